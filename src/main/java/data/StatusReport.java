/*
 * A proof-of-play record whose public fields are filled in by callers. The constructors set the
 * type to "layout" or "media". setLocation adds location engagements and skips a location already
 * present. run() writes one row to the stat table: dates are formatted with
 * Configuration.dateTimeFormatter and engagements are serialised as a JSON array with Gson.
 */
package data;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * One proof-of-play record (a layout or widget play, or an event). Running it stores the record
 * in the stat table for the next stats dispatch.
 */
public class StatusReport implements Runnable
{
    public Context context;
    public String type;
    public String tag;
    public String mediaId;
    public int scheduleId;
    public int layoutId;
    public int count;
    public int duration;
    public LocalDateTime start;
    public LocalDateTime end;
    /**
     * Each entry becomes one element of the JSON stored in the engagements column.
     */
    public ArrayList<ReportEntry> entries = new ArrayList<>();
    public Dispatcher dispatcher;

    public StatusReport()
    {
    }

    /**
     * A layout play.
     */
    public StatusReport(Context context, int scheduleId, int layoutId)
    {
        this.context = context;
        this.type = "layout";
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
    }

    /**
     * A widget (media) play.
     */
    public StatusReport(Context context, int scheduleId, int layoutId, String mediaId)
    {
        // Builds a layout record first, then changes the type to "media" and adds the media id.
        this(context, scheduleId, layoutId);
        this.type = "media";
        this.mediaId = mediaId;
    }

    public StatusReport(StatusReport other)
    {
        this.context = other.context;
        this.type = other.type;
        this.tag = other.tag;
        this.mediaId = other.mediaId;
        this.scheduleId = other.scheduleId;
        this.layoutId = other.layoutId;
        this.count = other.count;
        this.duration = other.duration;
        this.start = other.start;
        this.end = other.end;
        // The list itself is copied, so adding entries to the copy leaves the original's list
        // unchanged. The ReportEntry objects inside are still shared between the two records.
        this.entries = new ArrayList<>(other.entries);
        this.dispatcher = other.dispatcher;
    }

    /**
     * Records where the play happened ("lat,lng") unless that location is already recorded.
     */
    public void setLocation(String location)
    {
        // Example: setLocation("51.5,-0.1") adds the tag "LOCATION|51.5,-0.1", and a second call
        // with the same string returns early. Matching is exact string comparison, so a
        // differently formatted coordinate counts as a new entry.
        String tag = "LOCATION|" + location;

        for (ReportEntry entry : this.entries) {
            if (tag.equals(entry.tag)) {
                return;
            }
        }

        ReportEntry entry = new ReportEntry();
        entry.tag = tag;
        entry.count = 1;
        this.entries.add(entry);
    }

    /**
     * Stores the record in the stat table.
     */
    @Override
    public void run()
    {
        // Both times are needed because they are printed into the fromdt and todt columns; a
        // record missing either one is dropped with a warning.
        if (this.start == null || this.end == null) {
            LogManager.getLogger("XFA:StatusReport").warn("run: %s record for layout %s has no start or end, not stored", this.type, this.layoutId);
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("type", this.type);
            values.put("fromdt", Configuration.dateTimeFormatter.print(this.start));
            values.put("todt", Configuration.dateTimeFormatter.print(this.end));
            values.put("scheduleid", this.scheduleId);
            values.put("layoutid", this.layoutId);
            values.put("mediaid", this.mediaId);
            values.put("tag", this.tag);
            // An empty list adds no engagements value, so that column stays NULL.
            if (!this.entries.isEmpty()) {
                values.put("engagements", new Gson().toJson(this.entries));
            }

            DatabaseHelper.getInstance(this.context).getDatabase().insert("stat", null, values);
        } catch (Exception e) {
            // The record is lost if storing fails; only the error message is logged.
            LogManager.getLogger("XFA:StatusReport").error("run: unable to store stat, e = %s", e.getMessage());
        }
    }
}
