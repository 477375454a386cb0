package data;

import android.content.Context;

import org.joda.time.LocalDateTime;

/**
 * One log record for the CMS: level 1 is an error, level 2 an audit message.
 */
public final class LogEntry
{
    public final Context context;
    public final int level;
    public final String method;
    public final String message;
    public final LocalDateTime dt = new LocalDateTime();
    /** "error" for level 1, "audit" otherwise. */
    public final String cat;

    /**
     * An error (level 1).
     */
    public LogEntry(Context context, String method, String message)
    {
        this(context, 1, method, message);
    }

    public LogEntry(Context context, int level, String method, String message)
    {
        this.context = context;
        this.level = level;
        this.method = method;
        this.message = message;
        this.cat = (level == 1) ? "error" : "audit";
    }
}
