/*
 * Runs one XMDS sync round on an IntentService worker thread. After loading configuration, it
 * returns early when the server address, server key or hardware key is missing, or when the
 * network or XMDS cannot be reached. When no back-off is in force and AppState is ready to sync,
 * it fetches and validates the schedule and fetches or reloads the required files list. It then
 * queues downloads within the download window and free storage, reports faults, refreshes weather
 * criteria, and submits stats, log and status tasks to the Dispatcher. Status strings go to
 * AppState and Configuration fields, and rounds that pass the early checks end by running
 * BackgroundSync.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.rjoqhcmffp.R;

import connection.ConnectionException;

import app.device.DeviceInfo;

import app.events.ScheduleEvent;
import app.events.XmdsFullyProvisionedEvent;

import com.google.gson.Gson;

import org.joda.time.format.DateTimeFormatter;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import client.XmdsClientFactory;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

import data.LogEntry;

import app.zalsanex.request.XmdsBase;
import app.zalsanex.request.XmdsException;

import status.StatusReporter;

import app.layout.CriteriaManager;
import app.layout.DurationStore;

import uk.org.galrivio.log.ExpiredCriteriaFilter;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;

import work.BackgroundSync;

/**
 * Check for updated content via XMDS
 */
public class XmdsService
    extends IntentService
{
    private static final String TAG = "XFA:XmdsService";
    /**
     * Log tag used only by the fault reporting step.
     */
    private static final String TAG_REPORT = "ReportFaults";

    public XmdsService()
    {
        // The simple class name becomes the name of the IntentService worker thread.
        super(XmdsService.class.getSimpleName());
    }

    @Override
    public final void onHandleIntent(Intent intent)
    {
        // Log some debug information about HTTP client connections.
        OkHttpClient httpClient = AppState.httpClient;
        // Pool counts logged at the start pair with the same figures logged at the end of the
        // round.
        LogManager.getLogger(TAG).info("onHandleIntent: XMDS intent received at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), httpClient.connectionPool().connectionCount(), httpClient.connectionPool().idleConnectionCount());

        // read in the configuration
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded before the checks below, which read serverAddress, serverKey and hardwareKey.
        Configuration.load(preferences, getApplicationContext(), false);

        // Make sure there is a CMS URL, CMS Key and Display name.
        if (Strings.isNullOrEmpty(Configuration.serverAddress) || Strings.isNullOrEmpty(Configuration.serverKey) || Strings.isNullOrEmpty(Configuration.hardwareKey)) {
            // Returns before a StatusReporter exists, so nothing is published on this path.
            AppState.connectionStatus = getString(R.string.cms_status_config_not_initialised);
            return;
        }

        StatusReporter reporter = new StatusReporter(getApplicationContext());

        // After 10 or more failed connections, and only when the setting is on, wifi is switched
        // off if the client factory reports that a restart is needed.
        if (Configuration.restartWifiOnConnectionFailure && AppState.failedConnections >= 10) {

            LogManager.getLogger(TAG).warn("onHandleIntent: There are %s failed XMDS connections.", AppState.failedConnections);

            if (XmdsClientFactory.isWifiRestartNeeded(getApplicationContext())) {
                XmdsClientFactory.setWifiEnabled(getApplicationContext(), false);
            }
        }

        // With no network the status is published and the round ends; failedConnections is not
        // incremented on this path.
        if (!XmdsClientFactory.isNetworkConnected(getApplicationContext())) {

            LogManager.getLogger(TAG).warn("onHandleIntent: Network status is disconnected, skipping XMDS check.");

            AppState.connectionStatus = getString(R.string.cms_status_connection_not_available);

            reporter.publish();

            return;
        } else {
            // A version result of 0 means XMDS is unreachable; any other value marks it reachable.
            Xibo.xmdsReachable = XmdsBase.fetchXmdsVersion(getApplicationContext(), Configuration.xmdsUrl + "?what", false) != 0;
        }

        // Each round that reaches the network but not XMDS increments failedConnections, the
        // counter compared with 10 above.
        if (!Xibo.isXmdsReachable()) {
            // Unable to connect to XMDS
            // (count the number of consecutive failed connections)
            AppState.failedConnections++;

            LogManager.getLogger(TAG).warn("onHandleIntent: Network status is connected, cannot reach XMDS.");

            AppState.connectionStatus = getString(R.string.cms_status_connection_not_available);

            reporter.publish();

            return;
        }

        // Set only once XMDS has answered the version request.
        AppState.lastCheckTime = new LocalDateTime();

        // Get the cached value.
        LocalDateTime retryTime = XmdsBase.retryAt;

        // there is no cached value if this is null - in that case
        // artificially set the retry time to just before now.
        if (retryTime == null) {
            // A time a year back is never after now, so a missing back-off lets the sync proceed.
            retryTime = (new LocalDateTime()).minusYears(1);
        }

        LocalDateTime now = new LocalDateTime();

        boolean attemptToSync;

        // For example, with retryAt at 10:05 and now at 10:00 the back-off branch runs; with
        // retryAt null or 09:55 the round goes on.
        if (!retryTime.isAfter(now)) {
            Context context = getApplicationContext();

            new androidx.emoji2.text.l_2(context, 1).b();

            // requery the retry time.
            retryTime = XmdsBase.retryAt;

            if (retryTime == null) {
                retryTime = (new LocalDateTime()).minusYears(1);
            }

            // we'll re-calculate attemptToSync
            attemptToSync = !retryTime.isAfter(new LocalDateTime());
        } else {
            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            // Logs the back-off end in yyyy-MM-dd HH:mm:ss form.
            LogManager.getLogger(TAG).info("onHandleIntent: XMDS has told us to back-off until %s", dateFormatter.print(retryTime));

            // there is nothing further to perform this round.
            attemptToSync = false;
        }

        // Both conditions are needed; otherwise the else branch at the end sets the not-active
        // statuses and publishes them.
        if (attemptToSync && AppState.isReadyToSync()) {
            Context context = getApplicationContext();

            // get new schedule
            boolean newSchedule = Strings.isNullOrEmpty(AppState.scheduleHash)
                    || !AppState.scheduleHash.equalsIgnoreCase(AppState.newScheduleHash);

            // A new schedule is fetched when no hash is stored or the stored hash differs from
            // newScheduleHash, ignoring case; "AB12" and "ab12" count as equal.
            if (newSchedule) {
                // Without a licence only the status is set and no schedule is fetched.
                if (!AppState.hasLicence(context)) {
                    AppState.scheduleStatus = context.getString(R.string.cms_status_not_licenced);
                } else {
                    AppState.scheduleStatus = "Pending...";

                    try {
                        XmdsBase xmds = XmdsClientFactory.getClient(context);

                        // The response is parsed only to prove it is well-formed XML, and the
                        // parsed document is discarded.
                        String schedule = xmds.getSchedule();

                        boolean valid = false;

                        try {
                            DocumentBuilder db = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder();

                            StringReader reader = new StringReader(schedule);
                            InputSource is = new InputSource(reader);
                            db.parse(is);

                            valid = true;
                        } catch (Exception e) {
                            // we can ignore
                        }

                        // Only valid XML is written to schedule.xml and hashed; invalid XML throws
                        // into the catch below, which reports it and sets the error status.
                        if (valid) {
                            // Save the schedule
                            Files.write(schedule.getBytes(), DurationStore.getFile(context, "schedule.xml"));

                            AppState.scheduleStatus = context.getString(R.string.cms_status_schedule_utd);
                            AppState.newScheduleHash = RequiredFile.hash(schedule);
                        } else {
                            throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                        }

                    } catch (Exception e) {
                        // The report carries the exception message under the "Schedule" tag.
                        Dispatcher.report(new LogEntry(context, "Schedule", e.getMessage()), true);

                        AppState.scheduleStatus = context.getString(R.string.cms_status_schedule_error);
                    }
                }
            } else {
                // An unchanged hash marks the schedule as skipped; the ScheduleEvent below is
                // still posted on every branch, including errors and no licence.
                AppState.scheduleStatus = getApplicationContext().getString(R.string.status_skipped);
            }

            // Tell the layout that we downloaded a new schedule,
            // if it wants to, it can use this to restart the layout
            EventBus.getDefault().post(new ScheduleEvent());

            // get the required files, but only if there are none currently pending.
            requiredFilesCheck:
            if (DurationStore.getPendingCount() > 0
                    && Dispatcher.instance.downloadExecutor.getQueue().size() + Dispatcher.instance.downloadExecutor.getActiveCount() != 0) {
                // This pending branch needs both pending files and queued or active download
                // tasks; if either is zero, the else branch refreshes the list. The break further
                // down leaves this labelled if-else.
                AppState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
            } else {
                Context downloadContext = getApplicationContext();
                LocalDateTime currentTime = new LocalDateTime();

                boolean downloadAllowed = true;

                // check the download time window and check the current time is between DownloadStartWindow and DownloadEndWindow
                LocalDateTime downloadStartWindowTime;
                LocalDateTime downloadEndWindowTime;

                try {
                    String[] downloadStartWindowString = Configuration.downloadStartWindow.split(":");
                    // Parses "HH:mm" onto today; for example "22:30" gives 22:30:00.000 today. A
                    // missing or non-numeric part falls back to midnight.
                    downloadStartWindowTime = (new LocalDateTime()).withTime(Integer.parseInt(downloadStartWindowString[0]), Integer.parseInt(downloadStartWindowString[1]), 0, 0);
                } catch (Exception e) {
                    downloadStartWindowTime = (new LocalDateTime()).withTime(0, 0, 0, 0);
                }
                try {
                    String[] downloadEndWindowString = Configuration.downloadEndWindow.split(":");
                    downloadEndWindowTime = (new LocalDateTime()).withTime(Integer.parseInt(downloadEndWindowString[0]), Integer.parseInt(downloadEndWindowString[1]), 0, 0);
                } catch (Exception e) {
                    // If both settings fail to parse, both times are midnight, the windows are
                    // equal and downloads are allowed.
                    downloadEndWindowTime = (new LocalDateTime()).withTime(0, 0, 0, 0);
                }

                boolean downloadWindowsEqual = downloadStartWindowTime.compareTo(downloadEndWindowTime) == 0;

                // 1. If the start is equal to the end, downloads are always allowed
                // 2. If the start is before the end, now must be between them
                // 3. If the end is before the start, now must not be between the end and the start
                if (downloadWindowsEqual) {
                    downloadAllowed = true;
                }
                else if (downloadStartWindowTime.isBefore(downloadEndWindowTime)) {
                    // The comparisons are strict: for 09:00–17:00, 12:00 is allowed while exactly
                    // 09:00 and 17:00 are not.
                    downloadAllowed = downloadStartWindowTime.isBefore(currentTime) && currentTime.isBefore(downloadEndWindowTime);
                }
                else if (downloadEndWindowTime.isBefore(currentTime)) {
                    downloadAllowed = !(currentTime.isBefore(downloadStartWindowTime));
                }

                if (downloadAllowed) {
                    Configuration.downloadWindowStatus = downloadContext.getString(R.string.status_download_window);
                } else {
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
                    // Produces, for example, "Now: 07:00 not between 22:00 and 06:00".
                    Configuration.downloadWindowStatus = "Now: " + formatter.print(currentTime) + " not between " + formatter.print(downloadStartWindowTime) + " and " + formatter.print(downloadEndWindowTime);
                }

                // Outside the window the status stays pending and no XMDS call is made.
                if (!downloadAllowed) {
                    // don't refresh
                    AppState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
                } else {
                    Context reporterContext = (Context) reporter.context;

                    if (!AppState.hasLicence(reporterContext)) {
                        AppState.requiredFilesStatus = reporterContext.getString(R.string.cms_status_not_licenced);
                    } else {
                        // Without storage the list is not refreshed and no downloads are queued.
                        if (!DurationStore.isStorageAvailable()) {
                            AppState.requiredFilesStatus = reporterContext.getString(R.string.status_storage_not_available);
                        } else {
                            // Cleared at the start of each pass and later handed to tidyLibrary.
                            reporter.libraryFiles.clear();

                            try {
                                AppState.requiredFilesStatus = reporterContext.getString(R.string.status_required_files_pending);

                                // Uses the same hash rule as the schedule, comparing
                                // requiredFilesHash with newRequiredFilesHash.
                                boolean newRequiredFiles = Strings.isNullOrEmpty(AppState.requiredFilesHash)
                                        || !AppState.requiredFilesHash.equalsIgnoreCase(AppState.newRequiredFilesHash);

                                if (newRequiredFiles) {
                                    XmdsBase xmds = XmdsClientFactory.getClient(reporterContext);

                                    String requiredFilesXml = xmds.getRequiredFiles();

                                    // An empty response leaves the whole labelled block. This
                                    // skips saving, downloads, clean-up and the timestamp, and
                                    // leaves the status pending.
                                    if (requiredFilesXml.isEmpty()) {
                                        break requiredFilesCheck;
                                    }

                                    // Save the required files
                                    Files.write(requiredFilesXml.getBytes(), DurationStore.getFile(reporterContext, "rf.xml"));
                                    // The hash is taken from the XML just saved to rf.xml.
                                    AppState.newRequiredFilesHash = RequiredFile.hash(requiredFilesXml);

                                    // Parse the required files XML
                                    reporter.saveRequiredFiles(requiredFilesXml);
                                } else {
                                    // With an unchanged hash, the previously saved rf.xml is
                                    // parsed from storage and handed to the reporter instead of
                                    // calling XMDS.
                                    DurationStore store = DurationStore.getInstance(reporterContext);

                                    FileInputStream fileInputStream = store.openFile(reporterContext, "rf.xml");

                                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder db = dbf.newDocumentBuilder();
                                    InputSource is = new InputSource(fileInputStream);

                                    reporter.setRequiredFiles(db.parse(is));
                                    fileInputStream.close();
                                }

                                // put them in a list
                                ArrayList<String> requiredFilesOnDisk = new ArrayList<>();

                                // Calculate the available space (bytes)
                                String path;

                                // Free space is measured on libraryPath when external storage is
                                // in use, otherwise on the app's internal files directory.
                                if (Configuration.externalStorageInUse) {
                                    path = Configuration.libraryPath;
                                } else {
                                    path = reporterContext.getFilesDir().getPath();
                                }

                                StatFs statFs = new StatFs(path);
                                // This value acts as a budget that is reduced by each file
                                // accepted for download.
                                long availableBytes = statFs.getAvailableBytes();

                                ArrayList<RequiredFile> requiredFiles = reporter.requiredFiles;

                                int filesToDownload = 0;

                                // for each one
                                for (RequiredFile requiredFile : requiredFiles) {

                                    // The status is refreshed before complete is read.
                                    requiredFile.refreshStatus();

                                    // make sure its valid
                                    if (!requiredFile.complete) {
                                        // check we've got space for it
                                        long fileSize = requiredFile.size;
                                        // With 500 MB free and incomplete files of 300 MB and 250
                                        // MB, the first leaves 200 MB and the second is reported
                                        // and skipped. A skipped file is not added to the keep
                                        // list.
                                        if (fileSize > availableBytes) {
                                            Dispatcher.report(new LogEntry(reporterContext, 1, "XFA:RequiredFiles", "Insufficient storage for " + requiredFile.saveAs), true);
                                            continue;
                                        }

                                        // Space is reserved before the download call, and stays
                                        // deducted even if that call throws ConnectionException.
                                        availableBytes -= fileSize;

                                        // queue or submit the download task
                                        try {
                                            // Files that are not forced, not of type "resource"
                                            // and not current are built with 0 and queued. All
                                            // others are built with 1 and submitted straight away.
                                            if (!requiredFile.forceRefresh
                                                    && !requiredFile.type.equalsIgnoreCase("resource")
                                                    && !requiredFile.isCurrent()) {
                                                RequiredFileTask task = new RequiredFileTask(reporterContext, requiredFile, 0);
                                                Dispatcher.queueRequiredFile(task);
                                            } else {
                                                RequiredFileTask task = new RequiredFileTask(reporterContext, requiredFile, 1);
                                                Dispatcher.submitRequiredFile(task);
                                            }
                                            filesToDownload++;
                                        } catch (ConnectionException e) {
                                            Dispatcher.report(new LogEntry(reporterContext, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                            // A file whose task could not be created is left out
                                            // of the keep list.
                                            continue;
                                        }
                                    }

                                    // Complete files and files with a download task both go on the
                                    // list of names to keep.
                                    requiredFilesOnDisk.add(requiredFile.saveAs);
                                }

                                // Reports, for example, "Need to download 3 out of 10 files",
                                // where 10 counts every required file, complete or not.
                                Dispatcher.report(new LogEntry(reporterContext, 2, "XFA:RequiredFiles", "Need to download " + filesToDownload + " out of " + requiredFiles.size() + " files"), true);

                                DurationStore.cleanUp(requiredFiles);

                                // The status is "skipped" when the cached list was reused and "up
                                // to date" when a new list was fetched.
                                if (!newRequiredFiles) {
                                    AppState.requiredFilesStatus = reporterContext.getString(R.string.status_skipped);
                                } else {
                                    AppState.requiredFilesStatus = reporterContext.getString(R.string.cms_status_schedule_utd);
                                }

                                // Update the timestamp
                                DurationStore.saveTimestamp(reporterContext);

                                // tidy up the library
                                try {
                                    // A tidy failure is only reported; the status and timestamp
                                    // already set stay as they are.
                                    DurationStore.tidyLibrary(reporterContext, requiredFilesOnDisk, reporter.libraryFiles, false);
                                } catch (Exception e) {
                                    Dispatcher.report(new LogEntry(reporterContext, "XFA:RequiredFiles", "Unable to tidy the library. " + e.getMessage()), true);
                                }

                                requiredFilesOnDisk.clear();

                            } catch (XmdsException se) {
                                // XmdsException supplies errorMessage, and the status becomes
                                // "SOAP " followed by the error string.
                                Dispatcher.report(new LogEntry(reporterContext, "XFA:RequiredFiles", se.errorMessage), true);

                                AppState.requiredFilesStatus = "SOAP " + reporterContext.getString(R.string.status_error);
                            } catch (Exception e) {
                                Dispatcher.report(new LogEntry(reporterContext, 2, "XFA:RequiredFiles", e.getMessage()), true);

                                AppState.requiredFilesStatus = reporterContext.getString(R.string.status_error);
                            }
                        }
                    }
                }
            }

            // Posted whenever nothing is pending, whichever branch above ran, including after
            // errors.
            if (DurationStore.getPendingCount() <= 0) {
                // Publish an update
                EventBus.getDefault().post(new XmdsFullyProvisionedEvent());
            }

            Context faultContext = getApplicationContext();

            // Report faults back to the CMS
            try {
                // Having no faults only logs; saving and reporting still run, so an empty list can
                // be sent.
                if (!FaultRecorder.hasFaults()) {
                    LogManager.getLogger(TAG_REPORT).info("No faults currently recorded");
                }

                FaultRecorder.getInstance().save(faultContext);

                XmdsBase xmds = XmdsClientFactory.getClient(faultContext);

                // Fault reporting needs XMDS version 6 or higher. The values of the faults map are
                // sent as a JSON array built with the recorder's Gson.
                if (xmds.getXmdsVersion() >= 6) {
                    Gson gson = FaultRecorder.getInstance().payload;
                    Collection faults = FaultRecorder.getInstance().faults.values();
                    if (!xmds.reportFaults(gson.toJson(new ArrayList<>(faults)))) {
                        // A false reply is only logged, and the faults stay recorded.
                        LogManager.getLogger(TAG_REPORT).warn("XMDS returned false when reporting faults.");
                    }
                }
            } catch (Exception e) {
                LogManager.getLogger(TAG_REPORT).warn(e.getMessage());
            }

            // get new weather
            if (CriteriaManager.getInstance().weatherRequests) {
                // Weather is fetched only when CriteriaManager has weather requests flagged.
                LogManager.getLogger(TAG).debug("onHandleIntent: weather criteria needed");
                // Get fresh data from the API
                // Store them in the CriteriaManager
                Context weatherContext = getApplicationContext();

                LogManager.getLogger("GetWeather").debug("start");

                try {
                    CriteriaManager cm = CriteriaManager.getInstance();

                    // Expired entries are removed from the criteria store with
                    // ExpiredCriteriaFilter(1) before new values are added.
                    LogManager.getLogger("CriteriaManager").debug("clearExpired");

                    ((HashMap) cm.store).entrySet().removeIf(new ExpiredCriteriaFilter(1));

                    XmdsBase xmds = XmdsClientFactory.getClient(weatherContext);

                    // do we have a weather data service available to us?
                    if (xmds.getXmdsVersion() >= 7) {
                        // Weather needs XMDS version 7 or higher; a lower version leaves the store
                        // with only the expired entries removed.
                        String weatherDetails = xmds.getWeather();
                        JSONObject weatherStore = new JSONObject(weatherDetails);
                        Iterator<String> keys = weatherStore.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                // Each key is stored with collectIntervalMillis in seconds; for
                                // example, 900000 ms becomes 900. A key whose value is not a
                                // string is logged and skipped.
                                CriteriaManager.getInstance().addOrReplace(key, Configuration.collectIntervalMillis / 1000, weatherStore.getString(key));
                            } catch (JSONException e) {
                                // not much we can do about this key
                                LogManager.getLogger("GetWeather").warn("start: invalid key %s in weather response", key);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this step, such as bad JSON or a client error, is logged and
                    // does not stop the tasks below.
                    LogManager.getLogger("GetWeather").warn(e.getMessage());
                }
            } else {
                LogManager.getLogger(TAG).debug("onHandleIntent: weather criteria not needed");
            }

            // Submit the stats/log tasks if XMDS is reachable
            Context statsContext = getApplicationContext();

            StatsDispatch statsDispatch = new StatsDispatch(statsContext);
            // Stats and log tasks run on the Dispatcher executor only while XMDS is still marked
            // reachable when this check is made.
            if (Xibo.isXmdsReachable()) {
                Dispatcher.instance.executor.execute(statsDispatch);
            }

            Context logContext = getApplicationContext();
            LogDispatch logDispatch = new LogDispatch();
            logDispatch.context = logContext;
            if (Xibo.isXmdsReachable()) {
                Dispatcher.instance.executor.execute(logDispatch);
            }

            // Submit the status update task
            Context statusContext = getApplicationContext();
            DeviceInfo deviceInfo = DeviceInfo.getInstance(getApplicationContext());
            DispatchTask statusUpdateTask = new DispatchTask(DispatchTask.TYPE_STATUS);
            statusUpdateTask.context = statusContext;
            try {
                // If device info cannot be read, the payload stays unset and the task is still
                // submitted.
                statusUpdateTask.payload = deviceInfo.getInfo().toString();
            } catch (Exception e) {
                Dispatcher.report(new LogEntry(statusContext, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
            }
            Dispatcher.submit(statusUpdateTask);

        } else {
            // Reached on back-off or when AppState is not ready; both statuses are set to not
            // active and published.
            AppState.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
            AppState.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);

            reporter.publish();
        }

        // Runs after both branches, but never after the early returns above.
        new BackgroundSync(getApplicationContext()).execute();

        // Log some debug information about HTTP client connections.
        httpClient = AppState.httpClient;
        // Pairs with the start log, so the two pool figures can be compared across the round.
        LogManager.getLogger(TAG).info("onHandleIntent: XMDS intent completed at %s. There are %s HTTP client connections in the pool and %s idle.", new DateTime(), httpClient.connectionPool().connectionCount(), httpClient.connectionPool().idleConnectionCount());
    }
}
