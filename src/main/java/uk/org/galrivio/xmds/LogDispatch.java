/*
 * Sends locally stored log rows to the CMS in batches. sendLogs first purges rows older than
 * Configuration.maxLogAge days, then, if Xibo.canDispatch allows, flags up to 100 rows with
 * processing = 1, turns every flagged row into a trace element of one XML log document, submits it
 * through the XMDS client, deletes the flagged rows and records LogState.lastSent. If any step
 * throws, the processing flag of every row is set back to 0 and the problem is reported. run skips
 * sending while XmdsBase.retryAt is in the future; otherwise it sends once, or three times when
 * retry is set.
 */
package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import org.joda.time.LocalDateTime;

import app.zalsanex.request.XmdsBase;
import client.XmdsClientFactory;
import data.DatabaseHelper;
import data.LogEntry;
import logging.LogState;
import uk.org.galrivio.player.Xibo;

/**
 * Dispatch Log Entries to the server
 */
public final class LogDispatch implements Runnable
{
    /**
     * When true, run calls sendLogs three times instead of once.
     */
    public boolean retry = false;
    /**
     * Must be set before run, because no constructor here assigns it and it is used for the
     * database, the client and every reported entry.
     */
    public Context context;

    /**
     * Column Index Or Throw
     * @param cursor the cursor
     * @param columnName the column name
     * @return the index
     * @throws Exception if the column cannot be found
     */
    public static int getColumnIndexOrThrow(Cursor cursor, String columnName) throws Exception
    {
        // getColumnIndex gives -1 for an unknown column, so a missing column becomes an exception
        // that the per-row catch in sendLogs turns into a skipped row.
        int index = cursor.getColumnIndex(columnName);

        if (index < 0)
            throw new Exception("Invalid column");

        return index;
    }

    /**
     * Send Logs
     */
    public void sendLogs()
    {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getDatabase();

            // Delete logs older than Configuration.maxLogAge
            if (Configuration.maxLogAge != 0) {
                // With maxLogAge 7, a row is deleted when its dt is more than seven days before
                // now; the comparison is on text, so it orders correctly only for dt stored in the
                // same zero-padded format.
                LocalDateTime expiryDate = (new LocalDateTime()).minusDays(Configuration.maxLogAge);

                int rowsDeleted = db.delete("log", "dt < ?", new String[]{expiryDate.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())});

                if (rowsDeleted > 0)
                    Dispatcher.report(new LogEntry(this.context, 2, "LogDispatch", "Deleted " + rowsDeleted + " logs older than " + expiryDate.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())), true);
            }

            // The age purge above still runs when dispatch is not allowed.
            if (!Xibo.canDispatch())
                return;

            // Set all of the records to be processing
            ContentValues processingValues = new ContentValues();
            processingValues.put("processing", 1);

            // The subquery picks the 100 lowest _id values whatever their current flag, so the
            // count can include rows that were already flagged.
            int rows = db.update("log", processingValues, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[]{"100"});
            if (rows <= 0)
                return;

            // Build the log
            StringBuilder xmlLog = new StringBuilder();
            xmlLog.append("<log>");

            String[] columns = new String[]{"dt", "cat", "method", "event_type", "alert_type", "ref", "message"};
            String[] whereArgs = new String[]{"1"};
            // Reads every row flagged 1, ordered by dt, not only the rows flagged by the update
            // above.
            try (Cursor cursor = db.query("log", columns, "processing = ?", whereArgs, null, null, "dt ASC")) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    try {
                        String cat = cursor.getString(getColumnIndexOrThrow(cursor, "cat"));
                        // Event rows carry eventType, alertType and ref; any other category
                        // carries method instead.
                        boolean isEvent = cat.equalsIgnoreCase("event");

                        // Event or Trace Records?
                        if (!isEvent) {
                            xmlLog.append("<trace date=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "dt")) + "\" category=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "cat")) + "\"><method>" + cursor.getString(getColumnIndexOrThrow(cursor, "method")) + "</method><message>" + XmdsBase.escapeXml(cursor.getString(getColumnIndexOrThrow(cursor, "message"))) + "</message></trace>");
                        } else {
                            xmlLog.append("<trace date=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "dt")) + "\" category=\"" + cursor.getString(getColumnIndexOrThrow(cursor, "cat")) + "\"><eventType>" + cursor.getString(getColumnIndexOrThrow(cursor, "event_type")) + "</eventType><alertType>" + cursor.getString(getColumnIndexOrThrow(cursor, "alert_type")) + "</alertType><ref>" + cursor.getString(getColumnIndexOrThrow(cursor, "ref")) + "</ref><message>" + XmdsBase.escapeXml(cursor.getString(getColumnIndexOrThrow(cursor, "message"))) + "</message></trace>");
                        }
                    } catch (Exception e) {
                        // A row that fails is left out of the XML but keeps its flag, so it is
                        // still deleted after a successful submit.
                        Log.w("XFA:LogDispatch", e.getMessage());
                    }

                    // Next Record
                    cursor.moveToNext();
                }
            }

            xmlLog.append("</log>");

            // Submit the log
            XmdsClientFactory.getClient(this.context).submitLog(xmlLog.toString());

            // Delete the sent records
            db.delete("log", "processing = ?", whereArgs);

            // Record the time of the last dispatch
            LogState.lastSent = new LocalDateTime();

        } catch (Exception e) {
            // Reset the processing flag
            try {
                ContentValues processingValues = new ContentValues();
                processingValues.put("processing", 0);

                SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getDatabase();
                // With no where clause this clears the flag on every row in the table, so all of
                // them can be picked up on the next run.
                db.update("log", processingValues, null, null);
            } catch (Exception ignored) {
            }

            Dispatcher.report(new LogEntry(this.context, 2, "LogDispatch", "Problem sending logs to CMS: " + e.getMessage()), true);
        }
    }


    @Override
    public void run()
    {
        // While the server's back-off time lies in the future, nothing is sent and only a message
        // is reported.
        if (XmdsBase.retryAt != null && XmdsBase.retryAt.isAfter(new LocalDateTime())) {
            LocalDateTime until = XmdsBase.retryAt;

            String message = "run: XMDS has told us to back-off until " + org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(until);
            Dispatcher.report(new LogEntry(this.context, 2, "XFA:LogDispatch", message), true);
        } else if (this.retry) {
            // Each attempt is followed by a 10 second sleep, including the last; an interrupt ends
            // the loop early.
            int attempts = 3;
            while (attempts > 0) {
                try {
                    this.sendLogs();
                    Thread.sleep(10000);

                    attempts--;
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        } else {
            this.sendLogs();
        }
    }
}
