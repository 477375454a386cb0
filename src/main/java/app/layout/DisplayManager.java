/*
 * Runs the player's display: it builds the main Layout and overlay Layouts into one shared scene
 * view, and holds the schedule, the layout-change action queue, trigger actions and data
 * connectors. It turns EventBus events into changes on these. start() sizes the display, creates
 * the play counter and the sync, location and adspace helpers, starts the local web server,
 * registers on the bus and seeds the layout manager with a splash item; stop() unregisters and
 * tears these down. Each handler runs on the main, background or async thread that its onEvent
 * method name selects, so shared state is guarded by lock, layoutManager.lock or PlayCounter.lock
 * where the code takes them.
 */
package app.layout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.p_2;

import app.actions.Action;
import app.actions.DataConnector;
import app.actions.DataConnectorChromeClient;
import app.actions.DataConnectorJsBridge;
import app.actions.DataConnectorViewClient;

import app.commands.CommandTask;

import app.common.ConnectionListener;
import app.common.EventUtils;

import app.device.AppUtils;
import app.device.DeviceInfo;

import app.events.AdspaceEvent;
import app.events.CommandActionEvent;
import app.events.HeartBeatEvent;
import app.events.HeartBeatInterlockEvent;
import app.events.IdleEvent;
import app.events.InfoScreenStatusEvent;
import app.events.InstallRequest;
import app.events.LayoutRefreshEvent;
import app.events.LayoutStartNextEvent;
import app.events.LicenceCheckEvent;
import app.events.LocationUpdateEvent;
import app.events.NextRunEvent;
import app.events.OverlayCheckEvent;
import app.events.OverlayEndEvent;
import app.events.OverlayManageEvent;
import app.events.OverlayStartEvent;
import app.events.PlaybackStateEvent;
import app.events.PlayerEvent;
import app.events.PurgeAllEvent;
import app.events.ReadyEvent;
import app.events.ReportFlushEvent;
import app.events.RevertToScheduleEvent;
import app.events.ScaleEvent;
import app.events.ScheduleChangeEvent;
import app.events.ScheduleEntry;
import app.events.ScheduleEvent;
import app.events.ScheduleItemsEvent;
import app.events.ScheduleRequestEvent;
import app.events.ScheduleSnapshotEvent;
import app.events.ScheduleUpdateEvent;
import app.events.ScreenCaptureEvent;
import app.events.ScreenshotIntervalEvent;
import app.events.ScreenshotRequest;
import app.events.ShowInfoScreenEvent;
import app.events.SplashRequest;
import app.events.SyncNotifyEvent;
import app.events.SyncSubLayoutNextEvent;
import app.events.SyncSubLayoutStartEvent;
import app.events.SyncSubScheduleNormalEvent;
import app.events.SyncSubWidgetStartEvent;
import app.events.WebHookDurationActionEvent;
import app.events.WebHookTriggerActionEvent;
import app.events.WidgetDataAvailableEvent;
import app.events.WidgetDataUpdateEvent;
import app.events.XmdsFullyProvisionedEvent;
import app.events.XmdsStartEvent;
import app.events.XmrReconfigureEvent;

import de.greenrobot.event.EventBus;

import app.exceptions.MissingFileException;

import app.geometry.Bounds;

import client.XmdsClientFactory;

import app.registration.Worker;

import app.reporting.BackgroundTask;
import data.LogEntry;
import data.ReportEntry;
import data.StatusReport;

import app.runnables.ActionRunnable;

import app.server.WebServer;

import app.sync.SyncManager;

import app.time.TimeUtils;

import app.zalsanex.request.XmdsBase;

import com.google.common.base.Strings;
import com.signage.rjoqhcmffp.R;

import uk.org.galrivio.adspace.AdspaceExchangeManager;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;

import uk.org.galrivio.log.ExpiredCriteriaFilter;
import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.log.LogManager;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

import uk.org.galrivio.update.InstallService;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.RequiredFileTask;
import uk.org.galrivio.xmds.XmdsService;

import uk.org.galrivio.xmr.XmrSubscriberService;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Constructs Layouts and concurrent Layouts to play, and holds a list of Schedule objects.
 */
public final class DisplayManager {

    /**
     * The hosting Activity. The code takes its application context, its window manager for the
     * screen size, its content root for screenshots and its main_layout view for the scene.
     */
    public final Player player;

    /**
     * Built in the constructor around the same scene, it plays the main Layout sequence. Several
     * handlers read its currentLayout and nextLayout while holding its lock.
     */
    public final LayoutManager layoutManager;
    /**
     * Created in start() when absent and set to null in stop(), so the playback handler copies the
     * field to a local and returns when it is null.
     */
    public PlayCounter statManager;

    /**
     * Wraps the main_layout AbsoluteLayout. The main Layout, the overlays and the data connector
     * WebViews are all added to this one view.
     */
    public final p_2 scene;

    /**
     * Monitor for the action queue updates in the ScheduleEntry handler and for the
     * executingAction check-and-set in the PlayerEvent handler, which arrive on different threads.
     */
    public final Object lock = new Object();

    /**
     * Set by start() and cleared by stop(). A second start() skips all setup while it is true, and
     * the schedule-change and overlay-check handlers return early while it is false.
     */
    public boolean running = false;

    /**
     * Set by updateSchedule(). While it stays true, calls without override only log and return, so
     * repeated requests collapse into one pending run.
     */
    public boolean scheduleUpdatePending = false;

    /**
     * Set inside the PlayerEvent handler before an action runs; while it is true, further
     * PlayerEvents are logged and dropped.
     */
    public boolean executingAction = false;

    /**
     * stopXmr() unbinds the XMR connection only when this is true, then sets it to false.
     */
    public boolean xmrBound = false;
    /**
     * Holds the display size measured in start() or the scaled size from a ScaleEvent.
     * computeDisplayBounds hands out copies, so callers cannot change it.
     */
    public Bounds cachedBounds = null;

    /**
     * Pending layout-change actions in arrival order. Entries are matched by layoutId plus tag,
     * and a schedule item tagged "0" is never looked up against them.
     */
    public final ArrayList<ScheduleEntry> actionQueue = new ArrayList<>();

    /**
     * Set by NextRunEvent. startLayout() tries it first and falls back to the splash item when it
     * is null or cannot run.
     */
    public ScheduleItem defaultLayout;
    /**
     * Overlay schedule items, replaced with a copy on every ScheduleChangeEvent and compared
     * against runningLayouts by the OverlayManageEvent handler.
     */
    public ArrayList<ScheduleItem> scheduledLayouts = new ArrayList<>();
    /**
     * Overlay Layouts currently shown. As a CopyOnWriteArrayList, iterations in other handlers
     * work on a snapshot, so the OverlayManageEvent handler can remove items while others read the
     * list.
     */
    public final CopyOnWriteArrayList<Layout> runningLayouts = new CopyOnWriteArrayList<>();

    /**
     * Actions not tied to a Layout, replaced wholesale by ScheduleSnapshotEvent and appended last
     * by getAllActions().
     */
    public ArrayList<Action> triggerActions = new ArrayList<>();

    /**
     * Data connectors currently running, each with its own tiny WebView in the scene; reconciled
     * against the list in each ScheduleItemsEvent.
     */
    public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();

    /*
     * All Schedule Entries
     */
    public boolean scheduleEnabled;
    public ArrayList scheduleEntries = new ArrayList<>();
    /**
     * Starts at construction time and is replaced by ScheduleUpdateEvent. The heartbeat starts a
     * schedule check itself once this time is more than 15 minutes in the past.
     */
    public LocalDateTime nextScheduleCheck;

    /*
     * SyncManager
     */
    public SyncManager syncManager;

    /*
     * Adspace Exchange Manager
     */
    public AdspaceExchangeManager adspaceManager;

    /*
     * LocationTracker
     */
    public LocationState locationTracker;

    /*
     * Web Server
     *  on-device web server which serves the library
     */
    public WebServer webServer;

    /*
     * HeartBeat
     */
    public LocalDateTime lastHeartBeat = null;

    /**
     * Connection object to interact with the XMR Service
     */
    public final ConnectionListener connection = new ConnectionListener(this, 3);

    public final XmrHandler xmrListener = new XmrHandler(this);

    /**
     * Constructs a DisplayManager
     */
    public DisplayManager(Player player) {
        this.player = player;

        // The Player must already hold a view with id main_layout, because the scene is built
        // around that view here and every Layout is later drawn into it.
        this.scene = new p_2((AbsoluteLayout) this.player.findViewById(R.id.main_layout));

        // Starting at "now" means the heartbeat's missed-check test first fires only after 15
        // minutes pass with no ScheduleUpdateEvent. Example: built at 10:00 with no update, a
        // heartbeat at 10:16 computes 10:01, which is after 10:00.
        this.nextScheduleCheck = new LocalDateTime();

        // Built after the scene because the layout manager draws into it.
        this.layoutManager = new LayoutManager(this.player, this, this.scene);

        // Copy Bundled Assets
        final DurationStore storage = DurationStore.getInstance(this.player);

        // Copies bundled files into local storage on every construction: the 0.xlf layout file,
        // the logo and splash images, the legacy script libraries, and the data connector page
        // with its script. The ScheduleItemsEvent handler later loads data_connector.html through
        // the local web server.
        storage.copyAsset(this.player, "0.xlf");
        storage.copyAsset(this.player, "logo.png");
        storage.copyAsset(this.player, "splash.png");
        storage.copyAsset(this.player, "legacy_jquery-cycle.min.js");
        storage.copyAsset(this.player, "legacy_jquery.fittext.js");
        storage.copyAsset(this.player, "legacy_jquery.marquee.js");
        storage.copyAsset(this.player, "legacy_jquery.min.js");
        storage.copyAsset(this.player, "legacy_xibo-text-render.js");
        storage.copyAsset(this.player, "data_connector.html");
        storage.copyAsset(this.player, "xiboDC.js");
    }

    //
    // Getters
    //

    /**
     * Construct the default Layout, falling back to the splash Layout if it cannot run.
     * @return Layout instance
     */
    public Layout startLayout() throws Exception {
        Layout layout;

        // With a default Layout set, it is constructed and must pass canRun(). A construct failure
        // and a false canRun() both land in the catch, which builds the splash Layout instead.
        if (this.defaultLayout != null) {
            try {
                // Every Layout gets the cached display bounds, or freshly measured ones when the
                // cache is empty, and the shared scene.
                layout = new Layout(this.player, this.computeDisplayBounds(false), this.defaultLayout, this.scene);
                layout.construct();

                // Check we can run before proceeding.
                if (!layout.canRun()) {
                    throw new Exception("canRun Test");
                }
            } catch (Exception e) {
                LogManager.getLogger("XFA:DisplayManager").debug("Default Layout Failed: %s", e.getMessage());
                layout = new Layout(this.player, this.computeDisplayBounds(false), ScheduleItem.forSplash(), this.scene);
                layout.construct();
            }
        } else {
            // Without a default Layout the splash is used directly. An exception while building
            // the splash is not caught here and leaves through the throws clause.
            layout = new Layout(this.player, this.computeDisplayBounds(false), ScheduleItem.forSplash(), this.scene);
            layout.construct();
        }

        return layout;
    }

    /**
     * Collect the actions of the current Layout, the running overlays and the trigger list.
     */
    public ArrayList<Action> getAllActions() {
        // Builds a fresh list in a fixed order: actions of the current main Layout, then those of
        // each overlay in runningLayouts, then triggerActions. The webhook and touch handlers take
        // the first match, so this order decides which action wins when several match.
        final ArrayList<Action> actions = new ArrayList<>();

        // The currently active layout
        if (this.layoutManager != null) {
            ArrayList currentActions;
            // currentLayout is read under the layout manager's lock, so the reference cannot be
            // swapped halfway; a missing Layout contributes an empty list.
            synchronized (this.layoutManager.lock) {
                Layout currentLayout = this.layoutManager.currentLayout;
                currentActions = currentLayout != null ? currentLayout.actions : new ArrayList<>();
            }
            actions.addAll(currentActions);
        }

        // The CopyOnWriteArrayList iterator works on a snapshot, so overlays added or removed
        // meanwhile do not disturb this loop.
        Iterator<Layout> layoutIterator = this.runningLayouts.iterator();

        while (layoutIterator.hasNext()) {
            Layout layout = layoutIterator.next();
            actions.addAll(layout.actions);
        }

        actions.addAll(this.triggerActions);

        return actions;
    }

    /**
     * Throws while the manager is absent, that is, before start() has run or after stop().
     */
    public AdspaceExchangeManager getAdspaceManager() throws Exception {
        if (this.adspaceManager == null)
            throw new Exception("Adspace Exchange Manager not initialised");

        return this.adspaceManager;
    }

    /**
     * Get the Sync Status display
     */
    public String getSyncStatus() {
        // Returns an empty string when there is no sync manager or the device is neither lead nor
        // follower. A follower that has lost its subscription reports only that.
        if (this.syncManager != null) {
            if (Configuration.isSyncLead()) {
                return "Sync: Lead, Video Delay: " + Configuration.syncVideoPauseDelay;
            } else if (Configuration.isSyncFollower()) {
                if (this.syncManager.subscribed) {
                    // Prints the gap from the last heartbeat to now in words. A gap of 75 seconds
                    // prints as "1 minute and 15 seconds" with the default English PeriodFormat.
                    Period period = new Period(Xibo.getLastHeartbeat(), new DateTime());
                    return "Sync: Follower\nSubscribed to: " + Configuration.syncGroup + ":" + Configuration.syncPublisherPort + " (heartbeat: " + PeriodFormat.getDefault().print(period) + " ago)\nOffset: " + Xibo.clockOffset;
                } else {
                    return "Sync: Lost follower";
                }
            }
        }

        return "";
    }

    /**
     * Uses the cache when present, so repeated calls during playback do not re-read configuration
     * or the display.
     */
    public Bounds getDisplayBounds() {
        return this.computeDisplayBounds(false);
    }

    /**
     * Picks the size from these sources, in order: a copy of cachedBounds unless skipCache is set,
     * the configured screenDimensions string, the app's screen bounds, and the real display size.
     * Results from the last three are returned but not stored; only start() and ScaleEvent fill
     * the cache.
     */
    public Bounds computeDisplayBounds(boolean skipCache) {
        // Get the configured dimensions
        if (this.cachedBounds != null && !skipCache)
            return new Bounds(this.cachedBounds);

        try {
            if (!Strings.isNullOrEmpty(Configuration.screenDimensions)) {
                // The string needs at least four comma-separated integers, passed in order to
                // Bounds; extra fields are ignored. Example: "0,0,1280,720" gives Bounds(0, 0,
                // 1280, 720), while "1280,720" or a non-numeric field throws and falls to the
                // catch.
                String[] dimensions = Configuration.screenDimensions.split(",");

                if (dimensions.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                return new Bounds(
                        Integer.parseInt(dimensions[0]),
                        Integer.parseInt(dimensions[1]),
                        Integer.parseInt(dimensions[2]),
                        Integer.parseInt(dimensions[3])
                );
            } else {
                final Bounds bounds = AppUtils.getInstance(this.player.getApplicationContext()).getScreenBounds();
                // getRealSize covers the full display including system decoration areas.
                if (bounds == null) {
                    Point screenSize = new Point();
                    this.player.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
                    return new Bounds(0, 0, screenSize.x, screenSize.y);
                } else {
                    return bounds;
                }
            }
        } catch (Exception e) {
            // Any failure above falls back to getSize, whose size may leave out system decoration
            // areas.
            Point screenSize = new Point();
            this.player.getWindowManager().getDefaultDisplay().getSize(screenSize);
            return new Bounds(0, 0, screenSize.x, screenSize.y);
        }
    }

    /**
     * Counts a play against the matching layout action and returns true if we can proceed
     * with the next Layout.
     * @return whether the Layout action is now fulfilled
     */
    public boolean isLayoutActionFulfilled(ScheduleItem schedule) {
        // Returns true when nothing in the queue applies: an empty queue, a schedule item tagged
        // "0", or no entry with the same layoutId and tag. Otherwise only the first matching
        // entry's count is raised, and its isFulfilled() decides.
        LogManager.getLogger("XFA:DisplayManager").info("isLayoutActionFulfilled: %s", schedule.getKey());

        if (this.actionQueue.size() > 0) {
            if (!schedule.tag.equals("0")) {
                for (ScheduleEntry entry : this.actionQueue) {
                    if (entry.layoutId == schedule.layoutId && entry.tag.equals(schedule.tag)) {
                        // Each call counts one more play against the entry, so the count tracks
                        // plays only if this runs once per play of the Layout.
                        entry.count++;
                        return entry.isFulfilled();
                    }
                }
            }
        }

        return true;
    }

    //
    // Public API
    //

    /**
     * Start the DisplayManager
     */
    public void start() {
        LogManager.getLogger("XFA:DisplayManager").info("start");

        // Clear cached bounds and screen dimensions
        this.cachedBounds = null;

        // The cache is cleared on every call but refilled only inside this block. A start() while
        // already running therefore leaves it empty, and later lookups measure the display each
        // time until a ScaleEvent stores bounds.
        if (!this.running) {
            this.running = true;

            // Cache the display size
            Bounds bounds = this.computeDisplayBounds(true);
            // The measured size is also published to DeviceInfo before being cached.
            DeviceInfo.screenWidth = bounds.width;
            DeviceInfo.screenHeight = bounds.height;

            this.cachedBounds = bounds;

            // Create the play counter
            if (this.statManager == null)
                this.statManager = new PlayCounter(this.player.getApplicationContext());

            // Drop any existing reports
            this.statManager.reports.clear();

            // Create and start the Sync Manager
            if (this.syncManager == null)
                this.syncManager = new SyncManager(this.player.getApplicationContext());

            LogManager.getLogger("XFA:SyncManager").info("start");
            // The sync manager is registered as its own bus subscriber; stop() unregisters it
            // before close().
            EventBus.getDefault().register(this.syncManager);

            // Request the schedule
            EventBus.getDefault().post(new ScheduleRequestEvent());

            // Create (but don't start) the location tracker
            if (this.locationTracker == null)
                this.locationTracker = new LocationState(this.player.getApplicationContext());

            // The adspace manager is created here; in this class it is otherwise only refreshed on
            // AdspaceEvent and shut down in stop().
            if (this.adspaceManager == null)
                this.adspaceManager = new AdspaceExchangeManager(this.player.getApplicationContext());

            // new Handler() binds to the calling thread's Looper, so start() must run on a thread
            // that has one. DispatchTask 0 is posted to run 15 seconds later.
            new android.os.Handler()
                    .postDelayed(new DispatchTask(this, 0), 15000);

            // Start Web Server
            this.startWebServer();

            // Register for bus events.
            EventBus.getDefault().register(this);

            // Start the Layout Manager
            this.layoutManager.running = true;
            // A splash item is seeded under the layout manager's lock only when its schedule is
            // empty, so the first startNextLayout has something to play.
            ScheduleItem splash = ScheduleItem.forSplash();
            synchronized (this.layoutManager.lock) {
                if (this.layoutManager.schedule.size() <= 0) {
                    this.layoutManager.schedule.add(splash);
                }
            }

            // Schedule screenshots
            if (Configuration.screenShotRequestInterval > 0) {
                // Screenshot alarms are scheduled only for a positive interval;
                // ScreenshotIntervalEvent later cancels or reschedules them.
                ScreenShotReceiver.schedule(this.player.getApplicationContext());
            }

            // Run a startNextLayout
            new Handler().post(this.layoutManager.retryStartNextLayout);
        }

        // slight delay before resuming XMR
        new android.os.Handler()
                .postDelayed(new DispatchTask(this, 1), 2500);

        // This part runs on every call, running or not. DispatchTask 1 is posted after 2.5
        // seconds, and the XmrReconfigureEvent handler rebinds the XMR service when XMR is
        // enabled.
        EventBus.getDefault().post(new XmrReconfigureEvent());

        LogManager.getLogger("XFA:DisplayManager").info("started");
    }

    /**
     * Start the Web Server
     */
    public void startWebServer() {
        // Failures are only reported, not thrown. The heartbeat later probes the status page and
        // calls this method again when the server is missing or not answering.
        try {
            // The host is null when embeddedServerAllowWan is set and "localhost" otherwise; the
            // port comes from configuration.
            final String host = (Configuration.embeddedServerAllowWan) ? null : "localhost";
            final int port = Configuration.serverPort;
            final File libraryPath = new File(DurationStore.getLibraryPath(this.player.getApplicationContext()));

            // A server that stopped answering still holds its port: close it first
            if (this.webServer != null) {
                this.webServer.stop();
            }

            // Start a new web server
            this.webServer = new WebServer(host, port);
            // Each new server gets a fresh list whose only entry is the library directory.
            this.webServer.libraryPaths = new ArrayList<>();
            this.webServer.libraryPaths.add(libraryPath);

            // Start the web server
            this.webServer.start();
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    "XFA:DisplayManager",
                    EventUtils.appendError(e, new StringBuilder("startWebServer - cannot start webserver: "))
            ), true);
        }
    }

    /**
     * Stop the DisplayManager
     */
    public void stop() {
        LogManager.getLogger("XFA:DisplayManager").info("stop: running is %s", this.running);

        // The whole body is one try block, so an exception at any step is logged and the steps
        // after it are skipped.
        try {
            // Teardown runs only while running, but the schedule and action queue below are
            // cleared either way.
            if (this.running) {
                // Run the stop task off the main thread
                AsyncTask.execute(new DispatchTask(this, 2));

                // Unregister from bus events
                EventBus.getDefault().unregister(this);

                // Stop Stats Collection
                if (this.statManager != null) {
                    // Reports are dropped and the counter released; later PlaybackStateEvents
                    // return early because the field is null.
                    this.statManager.reports.clear();
                    this.statManager = null;
                }

                // Stop Sync Manager
                if (this.syncManager != null) {
                    // Unregistered from the bus before close(), so no new event is delivered to a
                    // closed sync manager.
                    LogManager.getLogger("XFA:SyncManager").info("stop");
                    EventBus.getDefault().unregister(this.syncManager);
                    this.syncManager.close();
                    LogManager.getLogger("XFA:SyncManager").info("stop: finished");
                    this.syncManager = null;
                }

                // Stop Location Tracker
                if (this.locationTracker != null) {
                    LocationManager locationManager = this.locationTracker.locationManager;
                    if (locationManager != null) {
                        // Location updates are removed, with the tracker as the listener, before
                        // the reference is dropped.
                        locationManager.removeUpdates(this.locationTracker);
                    }
                    this.locationTracker = null;
                }

                // Stop Adspace Manager
                if (this.adspaceManager != null) {
                    LogManager.getLogger("AdspaceExchangeManager").info("stop");
                    this.adspaceManager.state = 0;
                    // shutdown() stops the executor from accepting new tasks while letting tasks
                    // already submitted finish.
                    ExecutorService executor = this.adspaceManager.executor;
                    if (executor != null) {
                        executor.shutdown();
                    }
                    this.adspaceManager = null;
                }

                // running is cleared before the layout manager stops, so schedule-change and
                // overlay-check handlers that arrive during teardown return early.
                this.running = false;

                // Stop the Layout Manager
                this.layoutManager.stop();

                // Stop any running overlay layouts
                if (this.runningLayouts != null) {
                    // Each overlay is stopped with true and destroyed before the list is emptied.
                    for (Layout timeConstrainedLayout : this.runningLayouts) {
                        timeConstrainedLayout.stop(true);
                        timeConstrainedLayout.destroy();
                    }

                    this.runningLayouts.clear();
                }

                // Clear the main layout
                ((AbsoluteLayout) this.scene.d).removeAllViews();
            }

            // Clear the schedule
            if (this.scheduledLayouts != null)
                this.scheduledLayouts.clear();

            if (this.actionQueue != null)
                this.actionQueue.clear();
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").info(EventUtils.appendError(e, new StringBuilder("stop: ")));
        }

        LogManager.getLogger("XFA:DisplayManager").info("stopped");
    }

    /**
     * Stop the XMR Service
     */
    public void stopXmr() {
        try {
            // Unbinding happens only when bound. If unbindService throws, xmrBound keeps its value
            // and the error is reported instead of thrown.
            if (this.xmrBound) {
                this.player.getApplicationContext().unbindService(this.connection);
            }
            this.xmrBound = false;
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "DisplayManager - stopXMR",
                    "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()
            ), true);
        }
    }

    /**
     * Update the Schedule
     */
    public void updateSchedule(boolean override) {
        // A pending run blocks calls without override; override schedules another run regardless.
        // Each call creates its own single-thread executor, whose DispatchTask 4 runs after one
        // second. Example: while the flag stays set, two non-forced calls give one run and a
        // forced call adds a second.
        if (!this.scheduleUpdatePending || override) {
            LogManager.getLogger("XFA:DisplayManager").info("updateSchedule: force: %s", override);

            this.scheduleUpdatePending = true;
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(new DispatchTask(this, 4), 1, TimeUnit.SECONDS);
            // The queued run still goes ahead; the executor's thread ends after it.
            executor.shutdown();
        } else {
            LogManager.getLogger("XFA:DisplayManager").debug("updateSchedule: Schedule Update already running.");
        }
    }

    //
    // Events
    //

    public void onEventAsync(ScheduleSnapshotEvent event) {
        // The event's list is stored as the same object, not copied.
        this.triggerActions = event.actions;
    }

    /**
     * Subscribed Layout Start scheduled Tick event
     */
    public void onEventBackgroundThread(SyncSubLayoutStartEvent event) {
        // The lead's tick is shifted by Xibo.clockOffset into this device's SystemClock.uptimeMillis
        // base. The logged delay is how far the start lies ahead of local uptime; a negative delay
        // means the start time has already passed.
        long tick = event.tick + Xibo.clockOffset;
        // Example: a lead tick of 10,000 with clockOffset 250 gives 10,250; at a local uptime of
        // 10,100 the logged delay is 150 ms.
        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s", event.scheduleId, tick, (tick - SystemClock.uptimeMillis()));

        final Layout nextLayout = this.layoutManager.nextLayout;
        // A missing next Layout counts as scheduleId 0, so an event for scheduleId 0 is treated as
        // matching when nothing is prepared.
        if ((nextLayout == null ? 0 : nextLayout.layoutSpec.scheduleId) == event.scheduleId) {
            LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout set correctly");

            // Post LayoutStartNextEvent at uptimeMillis of tick (LayoutStartNextEvent may include a time stamp)
            EventBus.getDefault().post(new LayoutStartNextEvent(tick, true));
        } else {
            LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");
            // Both branches post the same start event; this branch first re-points the next Layout
            // at the lead's schedule. The yielding flag makes the LayoutStartNextEvent handler run
            // the start at that uptime through postAtTime.
            this.layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);

            // Post LayoutStartNextEvent at uptimeMillis of tick (LayoutStartNextEvent may include a time stamp)
            EventBus.getDefault().post(new LayoutStartNextEvent(tick, true));
        }
    }

    /**
     * Event to capture a ScreenShot
     */
    public void onEventMainThread(ScreenCaptureEvent event) {
        // Reset Config
        Configuration.screenShotRequested = false;

        // Update Shared Pref
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.player.getApplicationContext()).edit();
        // The request flag is cleared in memory and, as a string, in shared preferences before any
        // check. A blocked or device-handled capture therefore still counts as served.
        editor.putString("screenShotRequested", "false");
        editor.apply();

        // Are we allowed to?
        if (AppUtils.getInstance(this.player.getApplicationContext()).isScreenshotBlocked())
            return;

        // A device that captures its own screen sends the shot itself
        if (AppUtils.getInstance(this.player.getApplicationContext()).device.takeScreenshot())
            return;

        // Create Screenshot
        final View rootView = this.player.findViewById(android.R.id.content).getRootView();
        // The bitmap matches the root view's current size. At 1920 by 1080 with ARGB_8888 it takes
        // 1920 × 1080 × 4 = 8,294,400 bytes.
        int width = rootView.getWidth();
        int height = rootView.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw() renders the whole view tree, overlays included, onto the bitmap on this main
        // thread before it is handed to the dispatcher.
        rootView.draw(canvas);

        // Send
        Dispatcher.submit(new uk.org.galrivio.xmds.DispatchTask(this.player.getApplicationContext(), bitmap));
    }

    /**
     * Schedule update requested
     */
    public void onEventAsync(ScheduleEvent event) {
        // Forwards the event's force flag, so a forced event bypasses the pending check in
        // updateSchedule.
        updateSchedule(event.force);
    }

    /**
     * Use this event to either load or validate any widget data
     */
    public void onEventAsync(WidgetDataUpdateEvent event) {
        try {
            // Looks up the widget data file among the required files. A file not in that list
            // raises MissingFileException, which is ignored.
            RequiredFile file = DurationStore.findRequiredFile(event.fileName);

            // A download is queued when forced or when the file is not yet complete; a complete
            // file without force is left alone.
            if (event.force || !file.complete) {
                Dispatcher.submitRequiredFile(new RequiredFileTask(this.player.getApplicationContext(), file, 1));
            }
        } catch (MissingFileException e) {
        } catch(Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("onEventAsync: WidgetDataUpdateEvent: e = %s", e.getMessage());
        }
    }

    /**
     * ScheduleUpdateEvent received
     */
    public void onEventAsync(ScheduleUpdateEvent event) {
        // The three values are stored as given; nextScheduleCheck feeds the heartbeat's
        // missed-check test.
        this.scheduleEntries = event.entries;
        this.scheduleEnabled = event.enabled;
        this.nextScheduleCheck = event.nextCheck;
    }

    /**
     * Measures the display afresh, ignoring any earlier scaled cache, so scaling starts from full
     * size each time. Example: 1920 by 1080 at 50 percent "bottom-right" gives width 960, height
     * 540, left 960 and top 540. At 33 percent the width is 1920 × 33 / 100 = 633 after integer
     * division.
     */
    public void onEventMainThread(ScaleEvent event) {
        // Actually recalculate and notify the running layouts.
        Bounds bounds = this.computeDisplayBounds(true);

        // Modify the bounds according to the position
        if (event.percent < 100) {
            int oldWidth = bounds.width;
            int oldHeight = bounds.height;

            // For example, 1920 by 1080 at 50 percent gives 960 by 540.
            bounds.width = oldWidth * event.percent / 100;
            bounds.height = oldHeight * event.percent / 100;

            // Only a position ending in "-right" moves left, and only one starting with "bottom-"
            // moves top; other positions keep the measured origin. The new origin is computed from
            // the old width and height alone, and a percent of 100 or more leaves the bounds
            // unchanged.
            if (event.position.endsWith("-right")) {
                bounds.left = oldWidth - bounds.width;
            }

            if (event.position.startsWith("bottom-")) {
                bounds.top = oldHeight - bounds.height;
            }
        }

        // The scaled bounds become the cache, so Layouts built afterwards use them; overlays in
        // runningLayouts are not resized here.
        this.cachedBounds = bounds;

        if (this.layoutManager.currentLayout != null) {
            // Each Layout gets its own copy, so it cannot change the cached bounds.
            this.layoutManager.currentLayout.resize(new Bounds(bounds));
        }

        if (this.layoutManager.nextLayout != null) {
            this.layoutManager.nextLayout.resize(new Bounds(bounds));
        }
    }

    /**
     * Schedule the XMDS service alarm
     */
    public void onEventAsync(XmdsStartEvent event) {
        XmdsServiceReceiver.schedule(this.player.getApplicationContext());
    }

    /**
     * Update the Schedule
     */
    public void onEventBackgroundThread(ScheduleChangeEvent event)
    {
        // Order matters. The layout manager's schedule is replaced first and reports whether the
        // current Layout is still scheduled; then the overlay items and sync schedules are
        // replaced. All of this happens even when not running, so a later start() finds the new
        // schedule.
        LogManager.getLogger("XFA:DisplayManager").debug("ScheduleChangeNotifyEvent: processing a change in the schedule");

        try {
            // Tell the layout manager that the schedule has been updated.
            boolean isScheduleMaintained = this.layoutManager.replaceSchedule(event.entries);

            // Replace the schedules
            this.scheduledLayouts.clear();
            // The clone is shallow. Later changes to the event's list do not touch this one, but
            // the ScheduleItem objects, whose active flags the overlay handler sets, are shared.
            this.scheduledLayouts = (ArrayList<ScheduleItem>) event.items.clone();

            // Replace the sync schedules
            this.layoutManager.replaceSyncSchedule(event.schedules);

            if (!this.running) {
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: display manager not running.");
                return;
            }

            //
            // Call an overlay manage schedule event
            //
            EventBus.getDefault().post(new OverlayManageEvent());

            //
            // Test the current Layout to see if it should still be displayed
            //
            if (isScheduleMaintained) {
                // There is nothing to do. Don't change anything.
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                // Overlays are still reconciled through the OverlayManageEvent posted above when
                // the main Layout stays.
                return;
            }

            // Fire a Sync Notify event
            if (Configuration.isSyncLead()) {
                EventBus.getDefault().post(new SyncNotifyEvent());
            }

            // Post a ReadyEvent to the bus to prepare the next layout
            EventBus.getDefault().post(new ReadyEvent());

            //
            // Schedule it for stop
            //
            LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

            // Normal event
            synchronized (this.layoutManager.lock) {
                // layoutTriggered is set under the layout manager's own lock before the next
                // Layout is requested. The start event, with yielding false, is posted to run at
                // once on the main thread.
                this.layoutManager.layoutTriggered = true;
            }

            EventBus.getDefault().post(new LayoutStartNextEvent(SystemClock.uptimeMillis(), false));

        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * ScreenShot External Event received
     */
    public void onEventAsync(ScreenshotRequest event) {
        LogManager.getLogger("XFA:DisplayManager").info("onEventAsync[ScreenShotExternalEvent]");

        // An empty or missing path is reported, and nothing is sent.
        if (Strings.isNullOrEmpty(event.path)) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "External ScreenShot Event without Path"
            ), true);
            return;
        }

        LogManager.getLogger("XFA:DisplayManager").info("onEventAsync[ScreenShotExternalEvent]: checking path %s", event.path);

        try {
            Context context = this.player.getApplicationContext();

            // Create the bitmap directly from the path
            BitmapFactory.Options options = new BitmapFactory.Options();

            File file = new File(event.path);
            // The file is decoded with default options, and the bitmap goes to the dispatcher the
            // same way as an on-screen capture. Any read or decode exception is reported.
            InputStream inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Send
            Dispatcher.submit(new uk.org.galrivio.xmds.DispatchTask(context, bitmap));
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    EventUtils.appendError(e, new StringBuilder("Failed to capture external screenshot: "))
            ), true);
        }
    }

    /**
     * Refresh the location from the last known position
     * @param event the event
     */
    public void onEventMainThread(LocationUpdateEvent event) {
        // Pushes the tracker's last known fix as a new location; no fresh fix is requested here.
        this.locationTracker.updateLocation(this.locationTracker.getLastKnownLocation());
    }

    /**
     * Notification that the layout should start on the main thread
     */
    public void onEventMainThread(LayoutStartNextEvent event) {
        // For a yielding request, postAtTime takes an uptimeMillis time, the same clock as sync
        // ticks, so a follower starts the next Layout when local uptime reaches the shifted tick;
        // a time already passed runs at once. Other requests post straight away. Either way,
        // HeartBeatInterlockEvent follows, so each Layout change checks the heartbeat.
        try {
            if (event.yielding) {
                LogManager.getLogger("XFA:DisplayManager").debug("LayoutStartNextEvent: Yielding until %s", event.time);
                new Handler().postAtTime(this.layoutManager.retryStartNextLayout, event.time);
            } else {
                LogManager.getLogger("XFA:DisplayManager").debug("LayoutStartNextEvent: call normal layout startNextLayout");
                new Handler().post(this.layoutManager.retryStartNextLayout);
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error(EventUtils.appendError(e, new StringBuilder("LayoutStartNextEvent: ")));
        }

        // Check the heart beat
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    /**
     * Send the info screen status.
     */
    public void onEventAsync(InfoScreenStatusEvent event) {
        try {
            // Sent only when the info overlay exists. Its status text goes to the dispatcher under
            // the "statusDialog" name, and failures are reported.
            if (this.player.overlay != null) {
                Dispatcher.submit(new uk.org.galrivio.xmds.DispatchTask(
                        this.player.getApplicationContext(),
                        "statusDialog",
                        this.player.overlay.getStatusInfo())
                );
            }
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    2,
                    "XFA:DisplayManager",
                    EventUtils.appendError(e, new StringBuilder("Unable to scrape info screen. "))
            ), true);
        }
    }

    /**
     * Reset the Screenshot alarm
     */
    public void onEventBackgroundThread(ScreenshotIntervalEvent event) {
        // An interval of 0 cancels the alarm; any other value, including a negative one,
        // reschedules through ScreenShotReceiver.
        if (Configuration.screenShotRequestInterval == 0) {
            // Cancel the existing alarm
            Context context = this.player.getApplicationContext();
            // AlarmManager.cancel matches alarms by Intent.filterEquals, so this PendingIntent for
            // ScreenShotReceiver, with request code 0, cancels only an alarm set with an equal
            // Intent.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(context, ScreenShotReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(alarmIntent);
        } else {
            // Reschedule
            ScreenShotReceiver.schedule(this.player.getApplicationContext());
        }
    }

    public void onEventMainThread(OverlayStartEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("OverlayStartEvent: layoutId is %s", event.layout.layoutId);

        try {
            final Layout layout = event.layout;

            // start() runs only when no region is active, so the repeated OverlayStartEvents from
            // OverlayManageEvent do not restart a playing overlay. With a share-of-voice main
            // Layout the layout manager reorders the stack; otherwise only this overlay's regions
            // move up.
            if (!layout.hasActiveRegion())
                layout.start();

            // If the current Layout has a share of voice, then all of the overlays will need to go on top
            if (this.layoutManager.currentLayout != null && this.layoutManager.currentLayout.layoutSpec.hasShareOfVoice())
                this.layoutManager.bringToFront();
            else
                layout.bringRegionsToFront();

            ((AbsoluteLayout) this.scene.d).requestLayout();

        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayStartEvent: e=%s", e.getMessage());
        }
    }

    /**
     * Ready Event
     * used to prepare the next layout.
     */
    public void onEventAsync(ReadyEvent event) {
        try {
            // Prepares the next main Layout off the main thread. A NullPointerException there is
            // written to logcat rather than to the app log.
            this.layoutManager.setNextLayout();
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    /**
     * Start the XMDS service
     */
    public void onEventAsync(LayoutRefreshEvent event) {
        // Starting a service that is already running delivers another start command to it rather
        // than creating a second instance.
        Intent intent = new Intent(this.player.getApplicationContext(), XmdsService.class);
        this.player.getApplicationContext().startService(intent);
    }

    /**
     * Received when an update to the app is available
     */
    public void onEventAsync(InstallRequest event) {
        // The APK location and version code travel to InstallService as intent extras.
        Intent intent = new Intent(this.player.getApplicationContext(), InstallService.class);
        intent.putExtra("apkLocation", event.apkLocation);
        intent.putExtra("apkVersionCode", event.apkVersionCode);
        this.player.getApplicationContext().startService(intent);
    }

    /**
     * Update the default layout from the new schedule
     */
    public void onEventBackgroundThread(NextRunEvent event) {
        try {
            // Only stores the item; startLayout() reads it when a default Layout is next built.
            this.defaultLayout = event.item;
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * A Layout has expired
     */
    public void onEventBackgroundThread(SplashRequest event) {
        LogManager.getLogger("XFA:DisplayManager").info("LayoutExpiredEvent: Layout expired: " + event.layoutName);

        // Tag "0" marks an item that did not come from the action queue. Nothing is removed, and
        // the next Layout is started only when isOverlay is false.
        if (event.item.tag.equals("0")) {
            if (!event.item.isOverlay) {
                // Kick off when layout ends
                this.layoutManager.triggerStartNextLayout();
            }
            return;
        }

        // Test all commands in the action queue
        for (final ScheduleEntry item : this.actionQueue) {
            // An entry must match both layoutId and tag. Returning right after remove() ends the
            // for-each loop, which keeps the ArrayList iterator from throwing
            // ConcurrentModificationException.
            if (item.layoutId == event.layoutId && item.tag.equals(event.item.tag)) {
                LogManager.getLogger("XFA:DisplayManager").info("LayoutExpiredEvent: Removing action and calling for assessing schedule.");
                this.actionQueue.remove(item);
                // The call is non-forced, so it joins a run that is already pending.
                this.updateSchedule(false);
                return;
            }
        }

        // If we've got to here, then something has gone wrong...
        // we can't find the original action on the queue in order to remove it.
        LogManager.getLogger("XFA:DisplayManager").error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");
        // Recovery: an expiring override with no queue entry clears every queued action, forces a
        // schedule run past any pending one, and starts the next Layout.
        this.actionQueue.clear();
        this.updateSchedule(true);

        // Kick off when layout ends
        this.layoutManager.triggerStartNextLayout();
    }

    /**
     * Event to start/reconnect XMR
     */
    public void onEventAsync(XmrReconfigureEvent event) {
        LogManager.getLogger("XFA:DisplayManager").debug("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", (this.xmrBound ? "bound" : "not bound"), event.timeout);

        // stopXmr() runs first in both branches, so a bound connection is released before
        // rebinding, and XMR stays unbound when disabled.
        if (Configuration.isXmrEnabled()) {
            this.stopXmr();

            Intent intent = new Intent(this.player.getApplicationContext(), XmrSubscriberService.class);
            intent.putExtra("XMR_ADDRESS", Configuration.xmrAddress);
            // The channel is the settings hash, and the CMS key travels with it. BIND_AUTO_CREATE
            // creates the service if it is not running; xmrBound is not set in this method.
            intent.putExtra("XMR_CHANNEL", Configuration.getSettingsHash());
            intent.putExtra("XMR_CMS_KEY", Configuration.xmrCmsKey);

            this.player.getApplicationContext().bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        } else {
            this.stopXmr();
        }
    }

    public void onEventMainThread(OverlayEndEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("OverlayEndEvent: layoutId is ", event.layout.layoutId);
        try {
            final Layout layout = event.layout;

            // stop(false) is called only while a region is active. A Layout still stopping has the
            // same event re-posted on the main Looper after 500 ms, so destroy() waits until
            // stopping has finished.
            if (layout.hasActiveRegion())
                layout.stop(false);

            // Is the Layout Still Stopping?
            if (layout.isStopping()) {
                LogManager.getLogger("XFA:DisplayManager").info("OverlayEndEvent: layout still stopping");
                new Handler().postDelayed(() -> EventBus.getDefault().post(event), 500);
            } else {
                layout.destroy();
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayEndEvent: e=", e.getMessage());
        }
    }

    public void onEventMainThread(IdleEvent event) {
        try {
            // The main Layout is raised first. Unless it has a share of voice, each overlay's
            // regions are then raised in runningLayouts order before the scene view is laid out
            // again.
            this.layoutManager.bringToFront();

            // When the current Layout has a share of voice, the bringToFront call above has already placed
            // everything, so the overlays are not reordered again.
            if (this.layoutManager.currentLayout != null && this.layoutManager.currentLayout.layoutSpec.hasShareOfVoice()) {
                // Already dealt with
            } else {
                // Move all regions to the front for each Layout
                for (Layout layout : this.runningLayouts) {
                    layout.bringRegionsToFront();
                }
            }

            ((AbsoluteLayout) this.scene.d).requestLayout();
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    "XFA:DisplayManager",
                    EventUtils.appendError(e, new StringBuilder("RegionMediaSwitchedEvent: Cannot bring overlays on top: "))
            ), true);
        }
    }

    /**
     * Purge the library and download fresh files
     */
    public void onEventAsync(PurgeAllEvent event) {
        // The purge runs on this async thread before the refresh is posted, so the XMDS service is
        // started after the library has been emptied.
        LogManager.getLogger("XFA:DisplayManager").debug("PurgeAllEvent: we will delete the entire library and download fresh files.");

        // Clean the library
        DurationStore.purge(this.player.getApplicationContext(), new ArrayList<>(), new ArrayList<>(), true);

        // Phone home
        EventBus.getDefault().post(new LayoutRefreshEvent());
    }

    /**
     * Remove a Layout and re-check the overlays
     */
    public void onEventBackgroundThread(OverlayCheckEvent event) {
        // Does nothing while stopped, and any exception is swallowed without a log.
        try {
            if (!this.running) {
                return;
            }

            this.layoutManager.removeLayout(event.layoutId);

            // No need to manage overlays if none are running
            if (this.runningLayouts.size() > 0) {
                // Overlay management is requested only when at least one overlay is running.
                EventBus.getDefault().post(new OverlayManageEvent());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Run a manual licence check and report the result
     */
    public void onEventAsync(LicenceCheckEvent event) {
        // Checks remotely first and locally only when the remote check fails or says unlicensed.
        // The result is saved, and a status JSON is sent through the dispatcher.
        final Context c = this.player.getApplicationContext();
        LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: starting a manual licence check with email address %s", Configuration.emailAddress);

        final JSONObject status = new JSONObject();

        try {
            // Install and last-check dates go in as epoch milliseconds from getTime(). A JSON
            // failure is logged, and the check still runs.
            status.put("installDate", AppState.getInstallDate(c).getTime());
            status.put("lastLicenceCheckDate", AppState.getLastLicenceCheckDate(c).getTime());
        } catch (JSONException e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        boolean shouldBeLicensed = false;

        try {
            shouldBeLicensed = LicenceChecker.checkRemote(c);
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Error from Remote: %s", e.getMessage());
        }

        // Fall back to a local check
        if (!shouldBeLicensed) {
            try {
                shouldBeLicensed = LicenceChecker.checkLocal(c);
            } catch (Exception e) {
                LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Error from Local: %s", e.getMessage());
            }
        }

        LogManager.getLogger("XFA:DisplayManager").debug("LicenceCheckEvent: complete. Display is %s", (shouldBeLicensed) ? "licenced" : "not licenced");

        // Update the app state
        synchronized (AppState.class) {
            // Written under the AppState class monitor.
            AppState.setLicenced(c, shouldBeLicensed, true);
        }

        // The status message
        try {
            // There are three outcomes. Licensed clears recorded faults; unlicensed outside a
            // trial records fault 1000; a trial adds the days remaining and clears faults. A JSON
            // error here records the same unlicensed fault.
            if (shouldBeLicensed) {
                status.put("licenceResult", "Licensed fully");
                FaultRecorder.clear();
            } else if(!AppState.licenceType.equals("trial")) {
                status.put("licenceResult", "Not licenced");
                FaultRecorder.record(new FaultEvent(1000, "This display does not have a licence"));
            } else {
                status.put("licenceResult", "Trial");
                status.put("trialDaysRemaining", AppState.getTrialDaysRemaining(c));
                FaultRecorder.clear();
            }
        } catch (JSONException e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
            FaultRecorder.record(new FaultEvent(1000, "This display does not have a licence"));
        }

        // The status is sent whatever the outcome.
        Dispatcher.submit(new uk.org.galrivio.xmds.DispatchTask(c, status));
    }

    /**
     * Queue a layout change action
     */
    public void onEventBackgroundThread(ScheduleEntry event) {
        // Lock and check if we can do this action now
        synchronized (this.lock) {
            // "replace" drops all queued actions before this one is added; any other mode appends.
            if (event.mode.equals("replace")) {
                // Clear the action queue and start again.
                this.actionQueue.clear();
            }

            // Add this action onto the queue.
            this.actionQueue.add(event);

            // An immediate action starts an XMDS run instead of assessing the schedule.
            // XmdsFullyProvisionedEvent later clears immediate on every entry and requests the
            // schedule run.
            if (event.immediate) {
                // Trigger an on demand XMDS task
                EventBus.getDefault().post(new LayoutRefreshEvent());
            } else {
                // Otherwise assess the schedule now
                this.updateSchedule(false);
            }
        }
    }

    /**
     * Move a region of the current Layout to the sequence sent by the sync lead
     */
    public void onEventMainThread(SyncSubWidgetStartEvent event) {
        // Acts only while the current Layout is active and its scheduleId matches the lead's.
        // event.offset is passed as both of changeRegionView's offset arguments.
        if (this.layoutManager.isCurrentLayoutActive()) {
            synchronized (this.layoutManager.lock) {
                Layout currentLayout = this.layoutManager.currentLayout;
                if (currentLayout.layoutSpec.scheduleId == event.scheduleId) {
                    currentLayout.changeRegionView(event.sequence, event.offset, event.offset, event.regionId);
                } else {
                    LogManager.getLogger("XFA:LayoutManager").debug("changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running",
                            this.layoutManager.currentLayout.describe());
                }
            }
        }
    }

    /**
     * Release immediate actions once fully provisioned
     */
    public void onEventBackgroundThread(XmdsFullyProvisionedEvent event) {
        // Does nothing with an empty queue. Otherwise every queued entry loses its immediate flag
        // before a non-forced schedule run.
        if (this.actionQueue.size() > 0) {
            LogManager.getLogger("XFA:DisplayManager").info("XmdsFullyProvisionedEvent: fully provisioned");
            for (ScheduleEntry entry : this.actionQueue) {
                entry.immediate = false;
            }
            this.updateSchedule(false);
        }
    }

    /**
     * Drop all layout change actions and return to the schedule
     */
    public void onEventBackgroundThread(RevertToScheduleEvent event) {
        // A non-empty queue is emptied and the schedule re-assessed; an empty one is only logged.
        if (this.actionQueue.size() > 0) {
            this.actionQueue.clear();
            this.updateSchedule(false);
            return;
        }
        LogManager.getLogger("XFA:DisplayManager").debug("RevertToScheduleAction: no active layout change actions");
    }

    /**
     * Start, keep or end overlay Layouts according to the schedule
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        // Works in two passes. First each running overlay is kept or ended; then each scheduled
        // item is matched or started. Finally, the scene's e collection is rebuilt from the
        // instance ids in runningLayouts.
        try {
            // End overlays which are no longer scheduled or whose file has changed
            int i = 0;
            while (i < this.runningLayouts.size()) {
                Layout layout = this.runningLayouts.get(i);
                boolean stillScheduled = false;
                for (ScheduleItem item : this.scheduledLayouts) {
                    // An overlay is kept only if some scheduled item equals its spec and that
                    // item's file still has the lastModified time the Layout was built with. A
                    // changed file ends the old instance, and the second pass then builds a fresh
                    // one.
                    long lastModified = DurationStore.getFile(this.player, item.fileName).lastModified();
                    if (item.equals(layout.layoutSpec) && lastModified == layout.lastModified) {
                        // Kept overlays get an OverlayStartEvent too; that handler calls start()
                        // only when no region is active.
                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                        stillScheduled = true;
                        break;
                    }
                }
                if (!stillScheduled) {
                    OverlayEndEvent overlayEndEvent = new OverlayEndEvent();
                    overlayEndEvent.layout = layout;
                    EventBus.getDefault().post(overlayEndEvent);
                    // Removing shifts later items left, so i is stepped back before the increment.
                    // Example: with [A, B, C] and B ended at i = 1, i returns to 1 and the next
                    // check is C.
                    this.runningLayouts.remove(layout);
                    i--;
                }
                i++;
            }

            // Start any scheduled overlays which are not running yet
            items:
            for (ScheduleItem item : this.scheduledLayouts) {
                // A scheduled item that is already running is only re-posted when it has no active
                // region; "continue items" moves on to the next scheduled item.
                for (Layout layout : this.runningLayouts) {
                    if (item.equals(layout.layoutSpec)) {
                        if (!layout.hasActiveRegion()) {
                            EventBus.getDefault().post(new OverlayStartEvent(layout));
                        }
                        continue items;
                    }
                }

                // A new overlay joins runningLayouts only if canRun() passes. Otherwise it is
                // destroyed and its item marked inactive, and the attempt repeats on the next
                // OverlayManageEvent.
                Layout layout = new Layout(this.player, this.computeDisplayBounds(false), item, this.scene);
                layout.construct();
                if (layout.canRun()) {
                    item.active = true;
                    this.runningLayouts.add(layout);
                    EventBus.getDefault().post(new OverlayStartEvent(layout));
                    continue;
                }
                item.active = false;
                layout.destroy();
            }

            this.scene.e.clear();
            for (Layout layout : this.runningLayouts) {
                this.scene.e.add(layout.instanceId);
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayManageEvent: e=%s", e.getMessage());
        }
    }

    /**
     * Run the first webhook action matching the trigger
     */
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        // Ignored when there are no trigger actions, no overlays and no active main Layout, since
        // then nothing could hold a webhook action.
        if (this.triggerActions.size() <= 0 && this.runningLayouts.size() <= 0
                && (this.layoutManager == null || !this.layoutManager.isCurrentLayoutActive())) {
            LogManager.getLogger("XFA:DisplayManager").debug("WebHookTriggerActionEvent: Ignored as no running Layout");
            return;
        }

        actions:
        for (Action action : this.getAllActions()) {
            // Candidates are webhook actions whose triggerCode equals the event's. An event
            // sourceId of 0 accepts any source; otherwise the action's sourceId must equal it.
            if (!action.triggerType.equals("webhook") || !event.triggerCode.equals(action.triggerCode)) {
                continue;
            }

            int sourceId = event.sourceId;
            if (sourceId != 0 && action.sourceId != sourceId) {
                continue;
            }

            if (action.source.equals("widget")) {
                int widgetSourceId = action.sourceId;
                // A widget-sourced action counts only if its widget is in the current Layout or in
                // some overlay; otherwise the search moves on to the next action.
                if (this.layoutManager.currentLayout == null
                        || !this.layoutManager.currentLayout.hasWidget(EventUtils.concat(widgetSourceId, ""))) {
                    // Look for the widget in the running overlays
                    boolean found = false;
                    for (Layout layout : this.runningLayouts) {
                        if (layout.hasWidget("" + widgetSourceId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue actions;
                    }
                }
            }

            // Only the first qualifying action, in getAllActions() order, is run, through
            // PostEventTask 0 posted 20 ms later on this thread's Handler.
            new Handler().postDelayed(new PostEventTask(action, 0), 20L);
            break;
        }
    }

    /**
     * A tap at (x, y), in screen pixels, runs the first touch action whose area holds the point, as
     * a webhook runs its action. A widget-sourced action runs only where its widget shows.
     */
    public void onTouch(float x, float y) {
        // Coordinates must be in the same pixel space as the actions' bounds, and actions without
        // bounds are skipped.
        for (Action action : this.getAllActions()) {
            if (!action.triggerType.equals("touch") || action.bounds == null || !action.bounds.contains(x, y)) {
                continue;
            }

            if (action.source.equals("widget")) {
                // The widget test covers every overlay and the current Layout, and passes if any
                // of them shows the widget at (x, y).
                ArrayList<Layout> layouts = new ArrayList<>(this.runningLayouts);
                if (this.layoutManager != null && this.layoutManager.currentLayout != null) {
                    layouts.add(this.layoutManager.currentLayout);
                }
                boolean shown = false;
                for (Layout layout : layouts) {
                    shown = shown || layout.hasWidgetAt(action.sourceId + "", x, y);
                }
                if (!shown) {
                    continue;
                }
            }

            // As with webhooks, only the first qualifying action runs, 20 ms later, through
            // PostEventTask 1.
            new Handler().postDelayed(new PostEventTask(action, 1), 20L);
            break;
        }
    }

    /**
     * Dispatch the background report tasks
     */
    public void onEventAsync(ReportFlushEvent event) {
        // Two BackgroundTasks, with arguments 1 then 0, are queued in that order on the shared
        // dispatcher's executor.
        BackgroundTask task = new BackgroundTask(this.player.getApplicationContext(), 1);
        task.dispatcher = Dispatcher.instance;
        task.dispatcher.executor.execute(task);

        BackgroundTask secondTask = new BackgroundTask(this.player.getApplicationContext(), 0);
        secondTask.dispatcher = Dispatcher.instance;
        secondTask.dispatcher.executor.execute(secondTask);
    }

    /**
     * Handle Duration-based actions
     */
    public void onEventMainThread(WebHookDurationActionEvent event) {
        // Ignored when the layout manager is missing, its schedule is empty or the current Layout
        // is not active.
        if (this.layoutManager == null || this.layoutManager.schedule.size() <= 0 || !this.layoutManager.isCurrentLayoutActive()) {
            LogManager.getLogger("XFA:DisplayManager").debug("WebHookDurationActionEvent: Ignored as no running Layout");
            return;
        }

        // Find the region currently showing the triggering widget
        final int triggerId = event.triggerId;
        final Layout currentLayout = this.layoutManager.currentLayout;
        int regionId = -1;
        if (currentLayout != null) {
            try {
                // regionId becomes the numeric id of the first region whose current media is named
                // after the trigger id. It stays -1 when none matches or a lookup throws. Example:
                // trigger 42 matches media named "42" in region "3", giving 3.
                for (Region region : currentLayout.regions) {
                    if (region.getCurrentMedia().name.equals("" + triggerId)) {
                        regionId = Integer.parseInt(region.regionId);
                        break;
                    }
                }
            } catch (Exception e) {
                // Leave the region unresolved
            }
        }

        switch (event.trigger) {
            case "expire":
                // "expire" sends a key event to that region, even when regionId is still -1.
                this.layoutManager.sendKeyEvent(regionId);
                break;

            // "extend" and "set" both run under the layout manager's lock and only while the
            // current Layout has an active region. "set" changes the current media duration of
            // every region whose id string equals regionId.
            case "extend": {
                int duration = event.duration;
                synchronized (this.layoutManager.lock) {
                    Layout layout = this.layoutManager.currentLayout;
                    if (layout != null && layout.hasActiveRegion()) {
                        this.layoutManager.currentLayout.extendWidgetDuration(regionId, duration);
                    }
                }
                break;
            }

            case "set": {
                int duration = event.duration;
                synchronized (this.layoutManager.lock) {
                    Layout layout = this.layoutManager.currentLayout;
                    if (layout != null && layout.hasActiveRegion()) {
                        for (Region region : this.layoutManager.currentLayout.regions) {
                            if (region.regionId.equals("" + regionId)) {
                                region.getCurrentMedia().setDuration(duration);
                            }
                        }
                    }
                }
                break;
            }

            default:
                LogManager.getLogger("XFA:DisplayManager").info("WebHookDurationActionEvent: unmatched trigger: %s", event.trigger);
        }
    }

    /**
     * Execute a Command
     */
    public void onEventAsync(CommandActionEvent event) {
        // Looks up the configured command and runs it through the dispatcher; a
        // NoSuchElementException is logged as an unknown command.
        try {
            // Run an asynchronous version of the command
            Dispatcher.runCommand(new CommandTask(this.player.getApplicationContext(), 0, Configuration.getCommand(event.command)));
        } catch (NoSuchElementException e) {
            LogManager.getLogger("XFA:DisplayManager").error("CommandActionEvent: Unknown Command %s", event.command);
        }
    }

    /**
     * HeartBeatEvent received. Report in.
     */
    public void onEventAsync(HeartBeatEvent event) {
        // Heartbeat alarm received.
        LogManager.getLogger("XFA:DisplayManager").debug("HeartBeatEvent: Received at %s", ISODateTimeFormat.dateTime().print(new DateTime()));

        // An alarm-driven heartbeat removes the fault entry named "HeartBeatInterlockEvent", which
        // is the name the interlock handler gives the fault it records.
        if (event.alarm) FaultRecorder.getInstance().faults.remove("HeartBeatInterlockEvent");

        // Stamp
        this.lastHeartBeat = new LocalDateTime();

        // Is the network available?
        boolean networkAvailable = XmdsClientFactory.isNetworkConnected(this.player.getApplicationContext());

        // A version of 0 marks XMDS as unreachable; any other number marks it reachable.
        int version = XmdsBase.fetchXmdsVersion(this.player.getApplicationContext(), Configuration.xmdsUrl + "?what", false);
        Xibo.xmdsReachable = version != 0;

        boolean xmdsAvailable = Xibo.isXmdsReachable();

        // Is the xmrThread running correctly
        DateTime lastXmrHeartBeat = Xibo.getServerTime();
        // XMR counts as stale when the last server time is more than 15 minutes old. Example: a
        // last time of 10:00 and now 10:20 give a threshold of 10:15, which is before now, so XMR
        // is stale.
        BaseDateTime xmrThreshold = lastXmrHeartBeat.plusMinutes(15);

        long now = TimeUtils.toMillis(new DateTime());
        boolean xmrStale = xmrThreshold.getMillis() < now;

        // The branches are exclusive. A stale XMR with working network and XMDS gets a reconfigure
        // with timeout set; otherwise a network outage or unreachable XMDS is reported. Only when
        // none of these applies does the registration Worker run.
        if (Configuration.isXmrEnabled() && xmrStale && networkAvailable && xmdsAvailable) {
            DateTime xmrHeartBeat = Xibo.getServerTime();
            DateTime current = new DateTime();
            Period period = new Period(xmrHeartBeat, current);

            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + PeriodFormat.getDefault().print(period)
            ), true);

            XmrReconfigureEvent xmrReconfigureEvent = new XmrReconfigureEvent(0);
            xmrReconfigureEvent.timeout = true;
            EventBus.getDefault().post(xmrReconfigureEvent);
        } else if (!networkAvailable) {
            Period outage = XmdsClientFactory.getOutagePeriod();

            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: Network currently down " + ((outage != null) ? PeriodFormat.getDefault().print(outage) : "")
            ), true);
        } else if (!xmdsAvailable) {
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    1,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: XMDS not available."
            ), true);
        } else {
            final Worker worker = new Worker(this.player.getApplicationContext());
            worker.doWork();
        }

        // Check the local server
        if (this.webServer == null) {
            // A null server is restarted. Otherwise the status page is requested over HTTP, and an
            // unsuccessful answer or any exception restarts the server.
            Dispatcher.report(new LogEntry(
                    this.player.getApplicationContext(),
                    2,
                    "XFA:DisplayManager",
                    "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."
            ), true);

            // Start the web server
            this.startWebServer();
        } else {
            // Get the status page.
            final Request request = new Request.Builder()
                    .url(Configuration.getLocalUrl() + "status")
                    .build();

            try {
                // execute() blocks this async thread, not the main one; the body is closed
                // afterwards to free the connection.
                Response response = AppState.httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Web Server status return unsuccessful");
                }
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (Exception e) {
                Dispatcher.report(new LogEntry(
                        this.player.getApplicationContext(),
                        1,
                        "XFA:DisplayManager",
                        EventUtils.appendError(e, new StringBuilder("HeartBeatEvent: Local Web Server isnt running. e = "))
                ), true);

                // Start the web server
                this.startWebServer();
            }
        }

        // Run the scene task on the UI thread
        this.player.runOnUiThread(new ActionRunnable(this.scene, 20));

        // Check that we have had a recent sync event
        if (Configuration.isSyncFollower()) {
            // A follower counts as synced only if its last sync message is at most five minutes
            // old, and with no message yet it is not synced. Example: a last message at 10:00:00
            // is still synced at 10:05:00 but not at 10:05:01, which posts
            // SyncSubScheduleNormalEvent.
            boolean synced = false;

            DateTime lastSyncTime = Xibo.lastSyncTime;
            if (lastSyncTime != null) {
                BaseDateTime syncExpiry = lastSyncTime.plusSeconds(5 * 60);

                long currentMillis = TimeUtils.toMillis(new DateTime());
                synced = (syncExpiry.getMillis() >= currentMillis);
            }

            if (!synced) {
                LogManager.getLogger("XFA:DisplayManager").warn("HeartBeatEvent: %s, last sync message is old, reverting to normal scheduling");
                EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
            }
        }

        // Request a Schedule Check
        EventBus.getDefault().post(new ScheduleRequestEvent());

        // Clear expired criteria
        CriteriaManager criteriaManager = CriteriaManager.getInstance();
        // Expired criteria are removed in place from the criteria store's entry set through
        // removeIf with the filter.
        LogManager.getLogger("CriteriaManager").info("clearExpired");
        ((HashMap) criteriaManager.store).entrySet().removeIf(new ExpiredCriteriaFilter(1));

        // Has the Next Schedule Check passed in a certain time
        if (this.nextScheduleCheck != null) {
            // A schedule check is treated as missed once it is more than 15 minutes late. Example:
            // a next check of 10:00 and now 10:16 give 10:01, which is after 10:00, so a report is
            // sent and a ScheduleEvent is posted.
            LocalDateTime current = new LocalDateTime();
            LocalDateTime toleranceTime = current.minusMinutes(15);

            if (toleranceTime.isAfter(this.nextScheduleCheck)) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                Dispatcher.report(new LogEntry(
                        this.player.getApplicationContext(),
                        1,
                        "XFA:DisplayManager",
                        "HeartBeatEvent: We have missed our schedule check, start one manually. " +
                                "Next update set for: " + formatter.print(this.nextScheduleCheck)
                ), true);
                EventBus.getDefault().post(new ScheduleEvent(0));
            }
        }
    }

    /**
     * Subscribed Layout Next scheduled Tick event is being used to force this display onto a given scheduleId
     */
    public void onEventBackgroundThread(SyncSubLayoutNextEvent event) {
        // Unlike SyncSubLayoutStartEvent, this only re-points the next Layout and posts no start.
        // A null next Layout counts as scheduleId 0.
        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutNext: scheduleId: %s", event.scheduleId);

        final Layout nextLayout = this.layoutManager.nextLayout;
        if ((nextLayout == null ? 0 : nextLayout.layoutSpec.scheduleId) == event.scheduleId) {
            LogManager.getLogger("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout set correctly");
        } else {
            LogManager.getLogger("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");
            this.layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
        }
    }

    /**
     * Reset All Subscribed events back to the normal schedule
     */
    public void onEventBackgroundThread(SyncSubScheduleNormalEvent event) {
        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubScheduleNormal");

        if (Configuration.isSyncFollower()) {
            Layout currentLayout = this.layoutManager.currentLayout;
            // Only a follower whose current Layout spec is a sync event is moved on. Otherwise the
            // current Layout keeps playing.
            if (currentLayout != null && currentLayout.layoutSpec.isSyncEvent) {
                // Trigger layout start next
                LogManager.getLogger("XFA:DisplayManager").info("SyncSubScheduleNormal: currently synced, return to normal.");
                EventBus.getDefault().post(new LayoutStartNextEvent());
            }
        }
    }

    /**
     * The whole handler holds lock, so action handling is serialised against queue changes. A
     * missing or inactive main Layout, or an action still in progress, drops the event.
     */
    public void onEventMainThread(PlayerEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("ExecuteActionEvent: received %s event to action.", event.action.type);

        // Lock and check if we can do this action now
        synchronized (this.lock) {
            if (this.layoutManager == null
                    || !this.layoutManager.isCurrentLayoutActive()
            ) {
                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: layout not running");
                return;
            }

            if (this.executingAction) {
                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: prior action still being handled.");
                return;
            }

            // Block follow on actions
            this.executingAction = true;

            // Any exception from the action is caught and logged, so DispatchTask 3 is posted 1.5
            // seconds later whether the action succeeded or failed. The early returns above happen
            // before executingAction is set and post no task.
            try {
                switch (event.action.type) {

                    case "next":
                        // A "screen" target moves the whole Layout; any other target acts on the
                        // named region.
                        if (event.action.target.equals("screen")) {
                            new Handler().post(this.layoutManager.retryStartNextLayout);
                        } else {
                            this.layoutManager.sendKeyEvent(event.action.regionName);
                        }

                        break;

                    case "previous":
                        if (event.action.target.equals("screen")) {
                            this.layoutManager.layoutPrevious();
                        } else {
                            this.layoutManager.sendMotionEvent(event.action.regionName);
                        }

                        break;

                    case "navLayout":
                    case "navToLayout":
                        // The layout code maps to a layout id through storage's layoutCodes, and
                        // an id of 0 means not found. Hashtable rejects a null key with
                        // NullPointerException, so a missing layoutCode lands in the catch and
                        // leaves 0.
                        DurationStore storage = DurationStore.getInstance(this.player.getApplicationContext());
                        int layoutId = 0;
                        Hashtable layoutCodes = storage.layoutCodes;
                        try {
                            if (layoutCodes.containsKey(event.action.layoutCode)) {
                                layoutId = (Integer) layoutCodes.get(event.action.layoutCode);
                            }
                        } catch (NullPointerException e) {
                            // Swallow
                        }

                        if (layoutId != 0) {
                            // Layout Id
                            this.layoutManager.changeLayoutTo(layoutId);
                        } else {
                            LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: layout code %s not found", event.action.layoutCode);
                        }

                        break;

                    case "navWidget":
                        // Does this widget belong to the current Layout
                        boolean found = this.layoutManager.hasWidget(event.action.widgetId);

                        // The current Layout is searched first. Otherwise the first overlay whose
                        // drawer region holds the widget handles it, and a widget found nowhere is
                        // ignored.
                        if (found) {
                            // Yes
                            if (event.action.target.equals("screen")) {
                                this.layoutManager.forwardToCurrentLayout(event.action.widgetId);
                            } else {
                                this.layoutManager.sendTouch(event.action.regionName, event.action.widgetId);
                            }
                        } else {
                            // No
                            // Iterate through running layouts to see if we can find this widget
                            for (Layout timeConstrainedLayout : this.runningLayouts) {
                                Region rootRegion = timeConstrainedLayout.drawer;
                                if (rootRegion != null && rootRegion.findMedia(event.action.widgetId) != null) {
                                    // Found, execute this command but only on this layout.
                                    if (event.action.target.equals("screen")) {
                                        timeConstrainedLayout.executeShellCommand(event.action.widgetId);
                                    } else {
                                        timeConstrainedLayout.showWidget(event.action.regionName, event.action.widgetId);
                                    }

                                    break;
                                }
                            }
                        }

                        break;

                    // Commands run only when targeted at the screen, asynchronously through the
                    // dispatcher.
                    case "command":
                        // Lookup command
                        if (event.action.target.equals("screen")) {
                            // Run an asynchronous version of the command
                            Dispatcher.runCommand(new CommandTask(this.player.getApplicationContext(), 0, Configuration.getCommand(event.action.command)));
                        } else {
                            LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: command actions must be targeted to the screen");
                        }

                        break;

                    default:
                        LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: unknown action type %s", event.action.type);
                }
            } catch (Exception e) {
                LogManager.getLogger("XFA:DisplayManager").error("ExecuteActionEvent: exception = %s", e.getMessage());
            }

            // Reset the executing action state shortly after we finish handling the action
            new android.os.Handler().postDelayed(new DispatchTask(this, 3), 1500);
        }
    }

    /**
     * Widget Data Available
     */
    public void onEventMainThread(WidgetDataAvailableEvent event) {
        // The current Layout is told only while it has an active region, under the layout
        // manager's lock; every overlay is told regardless.
        LogManager.getLogger("XFA:DisplayManager").debug("WidgetDataAvailableEvent: %s", event.widgetId);

        // Update running layouts with the fact a new widget is available.
        synchronized (this.layoutManager.lock) {
            // Current Layout
            if (this.layoutManager.currentLayout != null && this.layoutManager.currentLayout.hasActiveRegion()) {
                this.layoutManager.currentLayout.notifyWidgets(event.widgetId);
            }
        }

        Iterator<Layout> layoutIterator = this.runningLayouts.iterator();

        while (layoutIterator.hasNext()) {
            Layout timeConstrainedLayout = layoutIterator.next();
            timeConstrainedLayout.notifyWidgets(event.widgetId);
        }
    }

    /**
     * If we haven't fulfilled our HeartBeat expectations then raise an event
     */
    public void onEventAsync(HeartBeatInterlockEvent event) {
        // With no heartbeat yet, nothing is checked. Example: with an interval of 15 minutes and
        // now 11:00, the threshold is 10:40, so a last heartbeat at 10:30 counts as missed.
        if (this.lastHeartBeat != null) {
            LocalDateTime thresholdHeartBeat = (new LocalDateTime())
                    .minusMillis(HeartBeatReceiver.interval)
                    .minusMinutes(5);

            if (thresholdHeartBeat.isAfter(this.lastHeartBeat)) {
                LogManager.getLogger("XFA:DisplayManager").warn("HeartBeatInterlockEvent: We have missed our heart beat, try to restart that.");
                // The fault is named "HeartBeatInterlockEvent" so that an alarm-driven heartbeat
                // can clear it. A HeartBeatEvent is posted directly, and the alarm is rescheduled
                // 300,000 ms, that is five minutes, ahead.
                FaultEvent faultEvent = new FaultEvent(1005, "Heartbeat missed. Android alarm missed.");
                faultEvent.setEventName("HeartBeatInterlockEvent");
                FaultRecorder.record(faultEvent);

                // Post Heartbeat directly rather than setting another wake alarm
                EventBus.getDefault().post(new HeartBeatEvent());

                // Attempt this action again in 5 minutes.
                HeartBeatReceiver.schedule(this.player.getApplicationContext(), 300000);
            }
        }

        // Log the scene state
        ViewGroup view = (AbsoluteLayout) this.scene.d;
        // Logs a JSON snapshot of the scene view: each child's tag and index, with the scene's
        // check on the tag marking orphans, plus counts and the scene's a, b and c values. A child
        // without a tag throws on toString(); the catch logs that, and the partly filled state is
        // still logged.
        JSONObject state = new JSONObject();
        JSONArray views = new JSONArray();
        int orphans = 0;
        try {
            for (int i = 0; i < view.getChildCount(); i++) {
                View childAt = view.getChildAt(i);
                JSONObject child = new JSONObject();
                child.put("id", childAt.getTag());
                child.put("view", view.indexOfChild(childAt));
                if (this.scene.a(childAt.getTag().toString())) {
                    orphans++;
                    child.put("orphaned", true);
                }
                views.put(child);
            }
            state.put("prior", this.scene.c);
            state.put("current", this.scene.a);
            state.put("next", this.scene.b);
            state.put("countOverlays", this.scene.e.size());
            state.put("countDataConnectors", this.scene.f.size());
            state.put("count", view.getChildCount());
            state.put("orphans", orphans);
            state.put("views", views);
        } catch (Exception e) {
            LogManager.getLogger("XFA:Scene").info("logState: %s", e.getMessage());
        }
        LogManager.getLogger("XFA:Scene").info("logState: %s", state.toString());
    }

    /**
     * Data Connector List Update Event
     */
    public void onEventMainThread(ScheduleItemsEvent event) {
        // Reconciles dataConnectors with the event's list using contains(), so DataConnector
        // equality decides identity. The scene's f collection is rebuilt to hold the ids of
        // connectors kept or added.
        LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: there are %s data connectors currently", this.dataConnectors.size());

        // Process the new list and add any data connectors which need to be
        // started, stopping those which are no longer scheduled
        final ArrayList<DataConnector> newDataConnectors = event.items;

        this.scene.f.clear();
        for (Iterator<DataConnector> iterator = this.dataConnectors.iterator(); iterator.hasNext(); ) {
            DataConnector dataConnector = iterator.next();

            // If the new list doesn't contain this DataConnector
            // clear it up and then remove it from our list
            if (!newDataConnectors.contains(dataConnector)) {
                // A connector no longer scheduled has its WebView paused and cleared, pointed at
                // about:blank below API 28, detached from the scene view and destroyed. The
                // reference is nulled in finally even on error, and Iterator.remove drops the
                // connector from the list without breaking the loop.
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: removing data connector %s which is no longer scheduled", dataConnector.getName());
                LogManager.getLogger("DataConnector").info("stop: %s", dataConnector.getName());

                WebView webView = dataConnector.webView;
                if (webView != null) {
                    try {
                        try {
                            webView.onPause();
                            dataConnector.webView.removeAllViews();
                            dataConnector.webView.destroyDrawingCache();
                        } catch (Exception e) {
                            LogManager.getLogger("DataConnector").error("stop: %s, clear resources error: %s", dataConnector.getName(), e.getMessage());
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            dataConnector.webView.loadUrl("about:blank");
                        }
                        String tag = dataConnector.id + "_dataConnector";
                        View connectorView = dataConnector.webView;
                        connectorView.setTag(tag);
                        ((AbsoluteLayout) this.scene.d).removeView(connectorView);
                        dataConnector.webView.destroy();
                    } catch (Exception e) {
                        LogManager.getLogger("DataConnector").error("stop: %s, error: %s", dataConnector.getName(), e.getMessage());
                    } finally {
                        dataConnector.webView = null;
                    }
                }

                iterator.remove();
            } else {
                this.scene.f.add(dataConnector.id);
            }
        }

        // Add any that don't currently exist to our current list
        for (final DataConnector ndc : newDataConnectors) {
            // If we didn't already have this one, then start it up
            // and add to our list
            if (!this.dataConnectors.contains(ndc)) {
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: new data connector %s", ndc.getName());

                // A new connector is listed and its id registered even when its WebView already
                // exists; only connectors without one get a new WebView.
                this.dataConnectors.add(ndc);
                int id = ndc.id;
                this.scene.f.add(id);

                // If it's already started. Bail
                if (ndc.webView != null) {
                    continue;
                }

                LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: starting data connector %s", ndc.getName());
                Context context = this.player.getApplicationContext();
                LogManager.getLogger("DataConnector").info("start: %s, dataSetId: %s", id, ndc.dataSetId);

                // Each connector runs in a 1 by 1 pixel WebView placed at (-2, -2) through
                // AbsoluteLayout.LayoutParams. JavaScript, DOM storage and file access are on, and
                // a DataConnectorJsBridge is exposed to page scripts as "Android". It loads
                // data_connector.html from the local web server.
                ndc.webView = new WebView(context);
                WebSettings settings = ndc.webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(true);
                ndc.webView.setWebChromeClient(new DataConnectorChromeClient(ndc, 0));
                ndc.webView.setWebViewClient(new DataConnectorViewClient(ndc, 0));
                ndc.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, -2, -2));
                ndc.webView.addJavascriptInterface(new DataConnectorJsBridge(), "Android");
                ndc.webView.loadUrl(Configuration.getLocalUrl() + "data_connector.html");

                // The tag "<id>_dataConnector" is the same one set on the view when it is removed.
                String tag = id + "_dataConnector";
                View connectorView = ndc.webView;
                connectorView.setTag(tag);
                ((AbsoluteLayout) this.scene.d).addView(connectorView);
            }
        }

        LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: there are %s data connectors after event", this.dataConnectors.size());
    }

    /**
     * Record playback state changes for proof of play
     */
    public void onEventAsync(PlaybackStateEvent event) {
        // Stat Manager
        final PlayCounter statManager = this.statManager;
        // The field is copied first, so a concurrent stop() that sets it to null cannot make this
        // handler fail midway; with no counter the event is dropped.
        if (statManager == null)
            return;
        try {
            // All report and count updates happen under PlayCounter.lock.
            synchronized (PlayCounter.lock) {
                LogManager.getLogger("XFA:StatManager").info("playbackStateChangedEvent: %s. key: %s", event.type, event.key);

                final StatusReport report;

                // Look up the report from the manager by id
                if (event.type.equals("layout_end") || event.type.equals("widget_end")) {
                    // An end event closes the report opened by the start event with the same key
                    // and removes it from the map. An end without a matching start is only logged.
                    if (statManager.reports.containsKey(event.key)) {
                        // Get the report from the set
                        report = (StatusReport) statManager.reports.get(event.key);
                        Objects.requireNonNull(report);
                        report.end = event.time;
                        statManager.reports.remove(event.key);

                        // Record available criteria
                        if (Configuration.isRecordGeoLocationOnProofOfPlay && LocationState.enabled) {
                            Location location = LocationState.lastLocation;
                            report.setLocation(location.getLatitude() + "," + location.getLongitude());

                            // LOCATION entries get the report's length in whole seconds. Example:
                            // a start of 10:00:00 and an end of 10:00:30 give 30; a missing start
                            // or end gives 0.
                            int duration = 0;
                            if (report.start != null && report.end != null) {
                                Seconds seconds = Seconds.secondsBetween(report.start, report.end);
                                duration = seconds.getSeconds();
                            }

                            for (ReportEntry entry : report.entries) {
                                if (entry.tag.startsWith("LOCATION")) {
                                    entry.duration = duration;
                                }
                            }
                        }

                        int duration = 0;
                        if (report.start != null && report.end != null) {
                            Seconds seconds = Seconds.secondsBetween(report.start, report.end);
                            duration = seconds.getSeconds();
                        }

                        // CRITERIA| entries and each extra criterion from the event get the same
                        // duration, and each new entry gets a count of 1.
                        for (ReportEntry entry : report.entries) {
                            if (entry.tag.startsWith("CRITERIA|")) {
                                entry.duration = duration;
                            }
                        }

                        // Add other criteria from the event
                        for (String criteria : event.criteria) {
                            int criteriaDuration = 0;
                            if (report.start != null && report.end != null) {
                                Seconds seconds = Seconds.secondsBetween(report.start, report.end);
                                criteriaDuration = seconds.getSeconds();
                            }

                            ReportEntry other = new ReportEntry();
                            other.tag = criteria;
                            other.duration = criteriaDuration;
                            other.count = 1;

                            report.entries.add(other);
                        }

                        // Upload this report if requested
                        if (event.upload) {
                            // The StatusReport copy is built whenever upload is requested, but it
                            // is queued on the dispatcher only when stats are enabled.
                            StatusReport statusReport = new StatusReport(report);
                            if (Configuration.statsEnabled) {
                                statusReport.dispatcher = Dispatcher.instance;
                                statusReport.dispatcher.executor.execute(statusReport);
                            }
                        }
                    } else {
                        LogManager.getLogger("XFA:StatManager").debug("Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s", event.type, event.layoutId, event.widgetId);
                    }

                    // Record
                    if (event.type.equals("layout_end")) {
                        // Increment the play count
                        if (statManager.lastCount.isBefore(new LocalDateTime().withMinuteOfHour(0))) {
                            // Counts are hourly. They reset when the last count is before the top
                            // of the current hour, and seconds are kept because only the minute is
                            // set to 0. Example: now 10:05:10 gives 10:00:10, so a last count at
                            // 09:58 clears the counts.
                            statManager.counts.clear();
                        }

                        int count = 0;
                        int scheduleId = event.scheduleId;
                        if (statManager.counts.containsKey(scheduleId)) {
                            try {
                                count = statManager.counts.get(scheduleId);
                            } catch (NullPointerException e) {
                                // Swallow
                            }
                        }

                        // A missing entry starts at 0, so the first end for a schedule stores 1.
                        count++;

                        // Update
                        statManager.counts.put(scheduleId, count);
                        statManager.lastCount = new LocalDateTime();

                        // If we have a max Value, tell the schedule
                        if (event.maxPlays > 0 && statManager.getHourlyCount(event.scheduleId) >= event.maxPlays) {
                            // Once the hourly count reaches maxPlays, a schedule run is requested.
                            // Example: maxPlays 3 posts on the third layout_end within the hour;
                            // maxPlays 0 never posts.
                            EventBus.getDefault().post(new ScheduleEvent());
                        }
                    }
                } else if (event.type.equals("layout_start")) {
                    // A start event opens a report under event.key with its start time and
                    // unexpired criteria, plus a location entry when geolocation proof of play is
                    // on. A widget start also records the widget id.
                    report = new StatusReport(statManager.context, event.scheduleId, event.layoutId);
                    report.start = event.time;

                    // Report unexpired Criteria
                    CriteriaManager.getInstance().reportUnexpired(report);

                    // Record Criteria immediately on start
                    if (Configuration.isRecordGeoLocationOnProofOfPlay && LocationState.enabled) {
                        ReportEntry entry = ReportEntry.forLocation(LocationState.lastLocation);
                        report.entries.add(entry);
                    }

                    statManager.reports.put(event.key, report);
                } else if (event.type.equals("widget_start")) {
                    report = new StatusReport(statManager.context, event.scheduleId, event.layoutId, event.widgetId);
                    report.start = event.time;

                    // Report unexpired Criteria
                    CriteriaManager.getInstance().reportUnexpired(report);

                    // Record Criteria immediately on start
                    if (Configuration.isRecordGeoLocationOnProofOfPlay && LocationState.enabled) {
                        ReportEntry entry = ReportEntry.forLocation(LocationState.lastLocation);
                        report.entries.add(entry);
                    }

                    statManager.reports.put(event.key, report);
                } else {
                    LogManager.getLogger("XFA:StatManager").debug("Unknown record type: %s", event.type);
                }
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:StatManager").error("Error processing playback state change: e = %s", e.getMessage());
        }
    }

    /**
     * Show the info screen
     */
    public void onEventMainThread(ShowInfoScreenEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("ShowInfoScreenEvent");

        Player player = this.player;
        if (player != null) {
            final int seconds = event.seconds;

            // A second request while the overlay is showing is ignored and does not extend the
            // display time.
            if (player.overlayVisible) {
                LogManager.getLogger("XFA:Player").info("showInfoScreen: already shown");
                return;
            }

            // Show runnable
            player.showInfoScreen();

            // Hide runnable after
            new Handler().postDelayed(() -> player.hideInfoScreen(), seconds * 1000L);
        }
    }

    /**
     * Pass the adspace event to the Adspace Exchange Manager
     */
    public void onEventAsync(AdspaceEvent event) {
        // The field is copied so that a concurrent stop() setting it to null cannot cause a
        // failure between the check and the call.
        AdspaceExchangeManager adspaceManager = this.adspaceManager;
        if (adspaceManager != null) {
            adspaceManager.refresh();
        }
    }
}
