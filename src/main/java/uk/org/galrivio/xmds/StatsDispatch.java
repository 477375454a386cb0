package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

import app.zalsanex.request.XmdsBase;
import client.XmdsClientFactory;
import data.DatabaseHelper;
import data.LogEntry;
import data.ReportEntry;
import data.StatsState;
import data.StatusReport;
import org.joda.time.format.DateTimeFormatter;
import com.google.gson.Gson;

/**
 * Dispatch Stat Entries to the server
 */
public final class StatsDispatch implements Runnable
{
    /**
     * Used both to parse stored fromdt and todt and to format the todt bounds. Stored dates must
     * follow this pattern, which also sorts correctly as text.
     */
    public final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public final int _processing;
    public final boolean retry;

    public final Context context;

    public StatsDispatch(Context context)
    {
        this.context = context;
        this.retry = false;

        Random r = new Random();
        // The batch marker ranges from 20 to 619. It is never 0, which means unclaimed, so this
        // batch's rows can be told apart from free rows.
        this._processing = r.nextInt(600) + 20;
    }

    public StatsDispatch(Context context, boolean retry)
    {
        this.context = context;
        this.retry = retry;

        Random r = new Random();
        this._processing = r.nextInt(600) + 20;
    }

    /**
     * Append Aggregate Stats
     * @param stringBuilder the string builder
     * @param cursor the cursor of records to submit
     * @param dailyAggregate is this the dailyAggregate Time
     */
    public void appendStats(StringBuilder stringBuilder, Cursor cursor, boolean dailyAggregate)
    {
        // Read the values from the cursor
        HashMap<String, StatusReport> stats = new HashMap<>();

        // The caller must position the cursor on the first row, as sendStats does with
        // moveToFirst.
        while (!cursor.isAfterLast()) {
            // Pull out this parent
            String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDt = cursor.getString(cursor.getColumnIndex("todt"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
            int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
            String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String engagements = cursor.getString(cursor.getColumnIndex("engagements"));

            // Parse the dates
            LocalDateTime fromDate = this.formatter.parseLocalDateTime(fromDt);
            LocalDateTime toDate = this.formatter.parseLocalDateTime(toDt);

            // Duration
            int duration = Seconds.secondsBetween(fromDate, toDate).getSeconds();

            // Work out the aggregated range
            LocalDateTime aggregateFromDt;
            LocalDateTime aggregateToDt;
            if (dailyAggregate) {
                aggregateFromDt = fromDate.withTime(0, 0, 0, 0);
                aggregateToDt = fromDate.plusDays(1).withTime(0, 0, 0, 0);
            } else {
                aggregateFromDt = fromDate.withMinuteOfHour(0).withSecondOfMinute(0);
                aggregateToDt = fromDate.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0);
            }

            // Only move the stat into the aggregated range when its end date allows it
            if (!toDate.isAfter(aggregateToDt)) {
                fromDate = aggregateFromDt;
                toDate = aggregateToDt;
            }

            // See if we need to generate an aggregate stat record and store it
            // Check if there is already a stat that exists

            // Stat de-duping is based on type/schedule id/tag/media id/Fromdate/ToDate
            // with the dates being stripped down to their respective de-duping levels
            StatusReport parent;
            // Values are joined without separators, and a null tag becomes "null". For example,
            // media, schedule 3, no tag and media 7 start the key with "media3null7", followed by
            // the two formatted dates.
            String key = type + scheduleId + tag + mediaId + formatter.print(fromDate) + formatter.print(toDate);

            if (stats.containsKey(key))
                parent = stats.get(key);
            else
                parent = null;

            // The first row for a key fixes the record's dates. Later rows only add to count,
            // duration and engagements.
            if (parent == null) {
                // Construct a new parent
                if (type.equals("layout")) {
                    // Create a new parent with layout status data
                    parent = new StatusReport(context, scheduleId, layoutId);
                } else if (type.equals("media")) {
                    // Create a new parent with media status data
                    parent = new StatusReport(context, scheduleId, layoutId, mediaId);
                } else {
                    // Any type other than layout or media is reported as an event, with zeroed
                    // counters and an empty engagement list.
                    parent = new StatusReport();
                    parent.count = 0;
                    parent.duration = 0;
                    parent.context = context;
                    parent.type = "event";
                    parent.tag = tag;
                    parent.entries = new ArrayList<>();
                }

                parent.start = fromDate;
                parent.end = toDate;

                stats.put(key, parent);
            }

            parent.count++;
            // Duration is taken from the row's own dates, computed before they were widened to the
            // aggregate window.
            parent.duration = parent.duration + duration;

            // Handle engagements
            if (!Strings.isNullOrEmpty(engagements)) {
                try {
                    Gson converter = new Gson();
                    ArrayList<ReportEntry> reportEntries = converter.fromJson(engagements, new LogEntryListType().type);

                    for (ReportEntry engagement : reportEntries) {
                        boolean found = false;
                        // Engagements merge by tag. An unseen tag is appended as it was parsed.
                        for (ReportEntry current : parent.entries) {
                            if (current.tag.equals(engagement.tag)) {
                                current.duration += engagement.duration;
                                current.count += engagement.count;
                                found = true;
                            }
                        }

                        if (!found)
                            parent.entries.add(engagement);
                    }
                } catch (Exception e) {
                    // Bad engagement JSON loses only that row's engagements. Its count and
                    // duration are already added.
                    Dispatcher.report(new LogEntry(this.context, 2, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()), true);
                }
            }

            cursor.moveToNext();
        }

        // Now that we have done all of the stats, move the aggregates into the XML
        for (Map.Entry<String, StatusReport> entry : stats.entrySet()) {
            StatusReport status = entry.getValue();
            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            // Write the stats xml for this parent
            StringBuilder engagementsXml = new StringBuilder();
            engagementsXml.append("<engagements>");
            for (ReportEntry rec : status.entries) {
                engagementsXml.append("<engagement tag=\"" + rec.tag + "\" count=\"" + rec.count + "\" duration=\"" + rec.duration + "\"></engagement>");
            }
            engagementsXml.append("</engagements>");

            stringBuilder.append("<stat type=\"" + status.type + "\" fromdt=\"" + dateFormatter.print(status.start) + "\" todt=\"" + dateFormatter.print(status.end) + "\" layoutid=\"" + status.layoutId + "\" scheduleid=\"" + status.scheduleId + "\" mediaid=\"" + status.mediaId + "\" tag=\"" + status.tag + "\" duration=\"" + status.duration + "\" count=\"" + status.count + "\" >" + (status.entries.size() > 0 ? engagementsXml.toString() : "") + "</stat>");
        }

        stats.clear();
    }

    /**
     * Loop over each row in the cursor and add the XML record to the StringBuilder
     * @param stringBuilder the string builder
     * @param cursor the cursor of records to submit
     */
    public void appendIndividualStats(StringBuilder stringBuilder, Cursor cursor)
    {
        // One stat per row, with count always 1 and the dates written exactly as stored.
        while (!cursor.isAfterLast()) {
            StringBuilder engagementsXml = new StringBuilder();

            boolean hasEngagements = false;

            // Engagements
            try {
                String engagements = cursor.getString(cursor.getColumnIndex("engagements"));
                if (!Strings.isNullOrEmpty(engagements)) {
                    Gson converter = new Gson();
                    ArrayList<ReportEntry> reportEntries = converter.fromJson(engagements, new LogEntryListType().type);
                    engagementsXml.append("<engagements>");

                    for (ReportEntry rec : reportEntries)
                        engagementsXml.append("<engagement tag=\"" + rec.tag + "\" count=\"" + rec.count + "\" duration=\"" + rec.duration + "\"></engagement>");

                    engagementsXml.append("</engagements>");
                    hasEngagements = true;
                }
            } catch (Exception e) {
                // A parse failure omits the engagements element, but the stat is still written.
                Dispatcher.report(new LogEntry(this.context, 1, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()), true);
            }

            String fromDtUnAggregated = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDtUnAggregated = cursor.getString(cursor.getColumnIndex("todt"));

            // Parsed only to compute the duration. The XML keeps the stored strings.
            LocalDateTime fromDt = formatter.parseLocalDateTime(fromDtUnAggregated);
            LocalDateTime toDt = formatter.parseLocalDateTime(toDtUnAggregated);

            // Write the stats xml for this parent
            stringBuilder.append("<stat type=\""
                    + cursor.getString(cursor.getColumnIndex("type"))
                    + "\" fromdt=\""
                    + fromDtUnAggregated
                    + "\" todt=\""
                    + toDtUnAggregated
                    + "\" layoutid=\""
                    + cursor.getInt(cursor.getColumnIndex("layoutid"))
                    + "\" scheduleid=\""
                    + cursor.getInt(cursor.getColumnIndex("scheduleid"))
                    + "\" mediaid=\""
                    + cursor.getString(cursor.getColumnIndex("mediaid"))
                    + "\" tag=\""
                    + cursor.getString(cursor.getColumnIndex("tag"))
                    + "\" duration=\"" + Seconds.secondsBetween(fromDt, toDt).getSeconds()
                    + "\" count=\"1\">"
                    + (hasEngagements ? engagementsXml.toString() : "")
                    + "</stat>");

            cursor.moveToNext();
        }
    }

    public void sendStats()
    {
        int processing = this._processing;

        // With stats disabled, no rows are claimed or sent.
        if (!AppState.isStatsEnabled(context))
            return;

        try
        {
            String aggregationLevel = Configuration.aggregationLevel;

            // Update the rows that match the where clause to be processing = _processing
            ContentValues processingValues = new ContentValues();
            processingValues.put("processing", processing);

            // Query the table to determine how many to send, use the aggregation level to limit the number of individual to send
            String query = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
            int limit;
            ArrayList<String> args = new ArrayList<>();
            boolean individual = aggregationLevel.equalsIgnoreCase("individual");

            if (individual) {
                // Grab a max number of records
                limit = this.retry ? 300 : 50;
            } else if (aggregationLevel.equalsIgnoreCase("daily")) {
                // Aggregate the stats, adding a where clause to prevent todays that haven't a chance to aggregate
                args.add(new DateTime().withTimeAtStartOfDay().toString(this.formatter));
                // Only stats that end before the bound are aggregated. The bound text is compared
                // with the stored todt text.
                query += " AND todt < ? ";
                limit = 86400;
            } else {
                // Aggregate the stats, and determine the max number of records to process
                // Adding a where clause to prevent stats that haven't a chance to aggregate
                limit = this.retry ? 86400 : 3600;

                // Truncate the current time
                DateTime start = new DateTime();
                start = start.withMinuteOfHour(0);
                start = start.withSecondOfMinute(0);

                // add the limit date as a where clause
                query += " AND todt < ? ";
                args.add(start.toString(this.formatter));
            }

            // The limit is always the last argument. The date argument, when present, must precede
            // it to match the placeholder order.
            query += " ORDER BY _id LIMIT ?)";
            args.add(String.valueOf(limit));

            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();

            // Mark all of the rows we are about to process
            // we limit how many we are going to process at a time
            int rows = db.update("stat", processingValues, query, args.toArray(new String[0]));

            // No rows claimed means no XML and no network call.
            if (rows <= 0)
                return;

            String[] whereArgs = new String[]{ processing + "" };

            // Compile the XML to submit
            StringBuilder xmlStats = new StringBuilder();
            xmlStats.append("<log>");

            // Read the stat rows
            String sql = "SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag FROM stat WHERE processing = ? ORDER BY fromdt ASC";

            // Build the XML from the rows, individually or aggregated
            try (Cursor cursor = db.rawQuery(sql, whereArgs)) {
                cursor.moveToFirst();

                if (individual)
                    this.appendIndividualStats(xmlStats, cursor);
                else
                    this.appendStats(xmlStats, cursor, aggregationLevel.equalsIgnoreCase("daily"));
            }

            xmlStats.append("</log>");

            // Submit XML stats to CMS
            XmdsClientFactory.getClient(context).submitStats(xmlStats.toString());

            // Delete shown entries
            db.delete("stat", "processing = ?", whereArgs);

            StatsState.lastSent = new LocalDateTime();
        }
        catch (Exception e)
        {
            Dispatcher.report(new LogEntry(context, 1, "XFA:StatsDispatch", "send: " + e.getMessage()), true);
            // We are in a processing state, failed to collect it, revert the processing state
            try
            {
                // Reset the processing flag
                ContentValues processingValues = new ContentValues();
                processingValues.put("processing", 0);

                String[] whereArgs = new String[]{"" + processing};

                SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
                // Only this batch's rows are released back to 0, so other batches in progress are
                // untouched.
                db.update("stat", processingValues, "processing = ?", whereArgs);
            }
            catch (Exception ignored) {}
        }
    }


    @Override
    public void run()
    {
        if (XmdsBase.retryAt != null && XmdsBase.retryAt.isAfter(new LocalDateTime())) {
            LocalDateTime until = XmdsBase.retryAt;

            String message = "run: XMDS has told us to back-off until " + until.toString(this.formatter);
            Dispatcher.report(new LogEntry(this.context, 2, "XFA:StatsDispatch", message), true);
        } else if (this.retry) {
            // Retry sends three times, 10 seconds apart, stopping early on interrupt.
            int attempts = 3;
            while (attempts > 0) {
                try {
                    this.sendStats();
                    Thread.sleep(10000);

                    attempts--;
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        } else {
            this.sendStats();
        }
    }
}
