package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's database: the log table (sent by LogDispatch) and the stat table (sent by
 * StatsDispatch). Dates are stored as text in Configuration.dateTimeFormatter's pattern.
 */
public final class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "player.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    /** The application context the database belongs to. */
    private final Context context;

    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The shared helper of this application; a new application (as under test) gets its own.
     */
    public static synchronized DatabaseHelper getInstance(Context context)
    {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase()
    {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, dt TEXT, cat TEXT, method TEXT, event_type TEXT, alert_type TEXT, ref TEXT, message TEXT, processing INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fromdt TEXT, todt TEXT, scheduleid INTEGER, layoutid INTEGER, mediaid TEXT, tag TEXT, engagements TEXT, processing INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS log");
        db.execSQL("DROP TABLE IF EXISTS stat");
        this.onCreate(db);
    }
}
