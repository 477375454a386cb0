package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Strings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import app.commands.CommandTask;
import app.layout.DurationStore;
import data.DatabaseHelper;
import data.LogEntry;
import uk.org.galrivio.log.LogManager;

/**
 * Runs the XMDS work off the UI thread and stores log records for the CMS.
 * One instance, created by the Application.
 */
public final class Dispatcher
{
    public static Dispatcher instance;

    /** Status, screenshot, command and single-request work, one at a time. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Chunked file downloads, two at a time. */
    public final ThreadPoolExecutor downloadExecutor =
            new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public Dispatcher()
    {
    }

    /**
     * Logs the entry, and when store is set keeps it in the log table for the CMS: errors
     * always, audit messages only at the audit or debug log level.
     */
    public static void report(LogEntry entry, boolean store)
    {
        if (entry.level == 1) {
            LogManager.getLogger(entry.method).error(String.valueOf(entry.message));
        } else {
            LogManager.getLogger(entry.method).info(String.valueOf(entry.message));
        }

        if (store && (entry.level == 1 || Configuration.isAuditOrDebugLogLevel())) {
            ContentValues values = new ContentValues();
            values.put("dt", Configuration.dateTimeFormatter.print(entry.dt));
            values.put("cat", entry.cat);
            values.put("method", entry.method);
            values.put("message", entry.message);
            insertLog(entry.context, values);
        }
    }

    /**
     * Runs a status or screenshot submission on the executor.
     */
    public static void submit(DispatchTask task)
    {
        task.lock = instance;
        instance.executor.execute(task);
    }

    /**
     * Runs a configured command on the executor.
     */
    public static void runCommand(CommandTask task)
    {
        instance.executor.execute(task);
    }

    /**
     * Queues a chunked download; every such task lowers the pending count when it ends.
     */
    public static void queueRequiredFile(RequiredFileTask task)
    {
        task.lock = instance;
        synchronized (DurationStore.countLock) {
            DurationStore.pendingCount++;
        }
        instance.downloadExecutor.execute(task);
    }

    /**
     * Runs a single-request download on the executor; only a task whose file has an id lowers
     * the pending count when it ends, so only those are counted here.
     */
    public static void submitRequiredFile(RequiredFileTask task)
    {
        task.lock = instance;
        if (!Strings.isNullOrEmpty(task.requiredFile.id)) {
            synchronized (DurationStore.countLock) {
                DurationStore.pendingCount++;
            }
        }
        instance.executor.execute(task);
    }

    /**
     * Stores an event record (category "event") for the CMS.
     */
    public static void raiseAlert(Context context, String eventType, String alertType, String ref, String message)
    {
        LogManager.getLogger("XFA:Dispatcher").warn("raiseAlert: %s, %s, %s: %s", eventType, alertType, ref, message);

        ContentValues values = new ContentValues();
        values.put("dt", Configuration.dateTimeFormatter.print(new LocalDateTime()));
        values.put("cat", "event");
        values.put("event_type", eventType);
        values.put("alert_type", alertType);
        values.put("ref", ref);
        values.put("message", message);
        insertLog(context, values);
    }

    private static void insertLog(Context context, ContentValues values)
    {
        try {
            DatabaseHelper.getInstance(context).getDatabase().insert("log", null, values);
        } catch (Exception e) {
            LogManager.getLogger("XFA:Dispatcher").error("insertLog: unable to store a log record, e = %s", e.getMessage());
        }
    }
}
