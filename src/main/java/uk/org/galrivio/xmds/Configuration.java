/*
 * Holds the player's settings as static fields that the rest of the program reads directly; load
 * fills them from SharedPreferences, and helper methods derive values from them. load reads each
 * key through getString, getInt or a guarded getBoolean, so a missing, empty or wrongly typed
 * value falls back to a default instead of throwing. Before overwriting, load snapshots the server
 * details, XMR address, collect interval, screenshot interval and sync settings. It then posts an
 * EventBus event for each group that changed, after the new values are already in place. The
 * helpers turn the stored strings into window times, an intent, video choices, a settings hash and
 * command lookups.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import org.joda.time.format.DateTimeFormatter;
import de.greenrobot.event.EventBus;
import app.device.AppUtils;
import app.events.XmdsStartEvent;
import app.events.MoveLibraryEvent;
import app.events.ScreenshotIntervalEvent;
import app.events.ScreenCaptureEvent;
import app.events.ScreenShotStartEvent;
import app.events.ServerChangedEvent;
import app.events.SyncConfigEvent;
import app.events.XmrReconfigureEvent;

import com.google.gson.Gson;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;

/**
 * Configuration static class containing various settings
 */
public abstract class Configuration
{
    /**
     * Set by the first load; later calls return at once unless refresh is true.
     */
    public static boolean configLoaded = false;

    public static boolean autoRestart = true;
    /**
     * load only ever sets this to true, when the XMDS URL, server key or hardware key differ from
     * the values held before reading.
     */
    public static boolean serverChanged = false;
    public static boolean startOnBoot = true;
    public static boolean blacklistVideo = true;
    public static boolean sendCurrentLayoutAsStatusUpdate = false;
    public static boolean screenShotRequested = false;
    public static boolean expireModifiedLayouts = false;
    public static boolean licenceProvidedByCms = false;
    public static boolean installWithAdb = false;
    public static boolean timeSyncFromCms = false;
    public static boolean statsEnabled = true;
    public static boolean useSurfaceVideoView = true;
    public static boolean webCacheEnabled = false;
    public static boolean restartWifiOnConnectionFailure = false;
    public static boolean externalStorageInUse = false;
    public static boolean installWithLoadedLinkLibraries = true;
    public static boolean forceHttps = false;
    public static boolean checkDateTimeOnStart = false;
    public static boolean isRecordGeoLocationOnProofOfPlay = true;
    public static boolean embeddedServerAllowWan = false;
    public static boolean isTouchEnabled = false;
    public static boolean isAdspaceEnabled = false;
    public static boolean preventDisableAdb = false;
    public static boolean reportAllFaults = false;

    public static String serverAddress = "";
    public static String xmdsUrl = "";
    public static String serverKey = "";
    public static String hardwareKey = "";
    public static String displayName = null;
    public static String emailAddress = null;
    public static String libraryPath = null;
    public static String settingsPassword = "";
    public static String splashScreenReplacement = "";
    public static String screenDimensions = "";
    public static String dashboardUrl = "";
    public static String xmdsMessage = "";
    public static String upgradeWindowStatus = "";
    public static String dashboardName = "";
    public static String screenShotIntent = null;
    public static String webViewPluginState = "";
    /**
     * Cached result of getSettingsHash; load sets it to null when the server details change, so
     * the next call recomputes it.
     */
    public static String settingsHash = null;
    /**
     * Null until load runs; then a websocket or network address, or the marker "DISABLED" while
     * xmrPort is -1 or lower, which isXmrEnabled checks for.
     */
    public static String xmrAddress = null;
    public static String xmrCmsKey = "";
    /**
     * Window bounds are "HH:mm" strings parsed by getUpdateStartTime and getUpdateEndTime; equal
     * update bounds mean the window covers the whole day.
     */
    public static String updateStartWindow = "00:00";
    public static String updateEndWindow = "00:00";
    public static String downloadStartWindow = "00:00";
    public static String downloadEndWindow = "00:00";
    public static String logLevel = "";
    public static String displayTimeZone = null;
    public static String actionBarIntent = "";
    public static String aggregationLevel = "Individual";
    public static String downloadWindowStatus = "";
    public static String licenceServerAddress = "";
    public static String backupServiceUrl = "https://backup-service.example/api/rdm/backup";
    public static String adspaceExchangeUrl = "";

    public static String newCmsAddress = null;
    public static String newCmsKey = null;
    public static String videoEngine = "default";
    /**
     * Null or empty means no sync; "lead" in any case makes this player the lead, and any other
     * value makes it a follower.
     */
    public static String syncGroup = null;
    public static String multipleVideoDecoders = "default";

    /**
     * load does not set this; while it stays -1, load stores "DISABLED" as the XMR address.
     */
    public static int xmrPort = -1;
    /**
     * Held in milliseconds although the preference is stored in seconds; load keeps it at or above
     * minCollectIntervalMillis.
     */
    public static int collectIntervalMillis = 60 * 1000;
    public static final int minCollectIntervalMillis = 30 * 1000;
    public static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static int startOnBootDelay = 60;
    public static int actionBarMode = 1;
    public static int actionBarDisplayDuration = 30;
    public static int maxLogAge = 10;
    public static int screenShotRequestInterval = 0;
    public static int hardwareAccelerateWebViewMode = 2;
    public static int screenShotSize = 0;
    public static int serverPort = 9696;
    public static int syncPublisherPort = 9590;
    public static int maxRegionCount = 0;
    public static int syncSwitchDelay = 750;
    public static int syncVideoPauseDelay = 100;

    /**
     * Both stay null until load replaces them with non-null lists, which are empty when the stored
     * JSON is empty or malformed.
     */
    public static ArrayList<Command> commands = null;
    public static ArrayList tags = null;

    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Synchronized on the class, so two loads cannot interleave their before-and-after
     * comparisons; with refresh false, only the first call does any work.
     */
    public static synchronized void load(SharedPreferences settings, Context context, boolean refresh)
    {
        if (configLoaded && !refresh)
        {
            return;
        }

        // Set before any reading, so it stays true even if a later step throws.
        configLoaded = true;

        // Store the current Server Data in a temporary variable
        String preServerAddress = xmdsUrl;
        String preServerKey = serverKey;
        String preHardwareKey = hardwareKey;
        // On the first load xmrAddress is still null, so the XMR change check below posts nothing.
        String preXmrAddress = xmrAddress;

        // Obtain Settings
        serverAddress = getString(settings, "serverAddress", "");
        // The service URL is always derived from the server address; an empty address gives just
        // "/xmds.php".
        xmdsUrl = serverAddress + "/xmds.php";

        serverKey = getString(settings, "serverKey", "");
        hardwareKey = getString(settings, "hardwareKey", "");
        newCmsAddress = getString(settings, "newCmsAddress", "");
        newCmsKey = getString(settings, "newCmsKey", "");

        // getBoolean throws ClassCastException when the stored value is not a boolean; this and
        // every guarded boolean below then fall back to its default.
        try
        {
            forceHttps = settings.getBoolean("forceHttps", false);
        }
        catch (ClassCastException e)
        {
            forceHttps = false;
        }

        // Handle if display name is null
        // Generate from Build.SERIAL
        displayName = getString(settings, "displayName", "");

        // Same rule as defaultDisplayName; the generated name is only held in memory and is not
        // written back to the preferences.
        if (Strings.isNullOrEmpty(displayName))
        {
            // set the display name based on :-
            // Build.MODEL + Build.SERIAL (if we can get it)
            String serial = Build.SERIAL;
            displayName = Build.MODEL + " Android Player";
            if (!Strings.isNullOrEmpty(serial))
            {
                displayName = Build.MODEL + "-" + serial;
            }
        }

        // do we have xmr?
        if (xmrPort > -1)
        {
            // "ws" in any case selects a websocket address; any other value selects the plain
            // network address.
            String xmrType = getString(settings, "xmrType", "zmq");
            if (xmrType.equalsIgnoreCase("ws"))
            {
                String xmrWebSocketAddress = getString(settings, "xmrWebSocketAddress", ""); // might be URI or URL
                // With no stored websocket address, one is derived from the server address by
                // turning https into wss, or http into ws, and appending "/xmr".
                if (Strings.isNullOrEmpty(xmrWebSocketAddress))
                {
                    // use the default
                    xmrWebSocketAddress = serverAddress.replace("https://", "wss://").replace("http://", "ws://") + "/xmr";
                }

                xmrAddress = xmrWebSocketAddress;
                // The CMS key is only refreshed for websocket XMR; with the network type it keeps
                // whatever value it had before.
                xmrCmsKey = getString(settings, "xmrCmsKey", "");
            }
            else
            {
                xmrAddress = getString(settings, "xmrNetworkAddress", "");
            }
        }
        else
        {
            // With this marker isXmrEnabled returns false.
            xmrAddress = "DISABLED";
        }

        // If any of the server details have changed, flag it and notify
        if (!(preServerAddress.equals(xmdsUrl) && preServerKey.equals(serverKey) && preHardwareKey.equals(hardwareKey)))
        {
            // On the first load the xmdsUrl snapshot is empty, while the new value always ends in
            // "/xmds.php", so the first load always counts as a server change.
            serverChanged = true;

            // Clear the settings hash
            settingsHash = null;

            // Notify an Event Bus
            EventBus.getDefault().post(new ServerChangedEvent());
        }

        // Notify if the XMR address has changed
        if (!Strings.isNullOrEmpty(preXmrAddress) && !preXmrAddress.equals(xmrAddress))
        {
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }

        // Convert collect interval, which is stored as seconds, to milliseconds (minimum of 30 seconds)
        int preCollectInterval = collectIntervalMillis;
        // Example: a stored "10" gives max(10000, 30000) = 30000 ms, and the default "300" gives
        // 300000 ms; a non-numeric value falls back to 300 seconds.
        collectIntervalMillis = Math.max(getInt(settings, "collectInterval", 300) * 1000, minCollectIntervalMillis);
        if (preCollectInterval != collectIntervalMillis)
        {
            // Posted only when the interval really changed; the field starts at 60000 ms, so a
            // stored 60 seconds posts nothing on the first load.
            EventBus.getDefault().post(new XmdsStartEvent());
        }

        // Library Path
        setLibraryPath(context, getString(settings, "externalStorageLocation", ""));

        try
        {
            autoRestart = settings.getBoolean("autoRestart", true);
        }
        catch (ClassCastException e)
        {
            autoRestart = true;
        }

        try
        {
            startOnBoot = settings.getBoolean("startOnBoot", true);
        }
        catch (ClassCastException e)
        {
            startOnBoot = true;
        }

        startOnBootDelay = getInt(settings, "startOnBootDelay", 60);

        actionBarMode = getInt(settings, "actionBarMode", 1);
        actionBarDisplayDuration = getInt(settings, "actionBarDisplayDuration", 30);
        actionBarIntent = getString(settings, "actionBarIntent", "");

        maxLogAge = getInt(settings, "maxLogAge", 10);
        webViewPluginState = getString(settings, "webViewPluginState", "DEMAND");
        hardwareAccelerateWebViewMode = getInt(settings, "hardwareAccelerateWebViewMode", 2);

        try
        {
            timeSyncFromCms = settings.getBoolean("timeSyncFromCms", false);
        }
        catch (ClassCastException e)
        {
            timeSyncFromCms = false;
        }

        try
        {
            statsEnabled = settings.getBoolean("statsEnabled", true);
        }
        catch (ClassCastException e)
        {
            statsEnabled = true;
        }

        try
        {
            isRecordGeoLocationOnProofOfPlay = settings.getBoolean("isRecordGeoLocationOnProofOfPlay", true);
        }
        catch (ClassCastException e)
        {
            isRecordGeoLocationOnProofOfPlay = true;
        }

        // Log information
        aggregationLevel = getString(settings, "aggregationLevel", "Individual");
        // The default here is "error"; isAuditOrDebugLogLevel compares this value
        // case-sensitively.
        logLevel = getString(settings, "logLevel", "error");

        displayTimeZone = getString(settings, "displayTimeZone", "");

        try
        {
            isTouchEnabled = settings.getBoolean("isTouchEnabled", false);
        }
        catch (ClassCastException e)
        {
            isTouchEnabled = false;
        }

        try
        {
            blacklistVideo = settings.getBoolean("blacklistVideo", true);
        }
        catch (ClassCastException e)
        {
            blacklistVideo = true;
        }

        emailAddress = getString(settings, "emailAddress", "");
        settingsPassword = getString(settings, "settingsPassword", "");
        splashScreenReplacement = getString(settings, "splashScreenReplacement", "");
        // Like every int in load, orientation is stored as a string and parsed; see getInt for the
        // fallbacks.
        orientation = getInt(settings, "orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        screenDimensions = getString(settings, "screenDimensions", "");

        try
        {
            sendCurrentLayoutAsStatusUpdate = settings.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        }
        catch (ClassCastException e)
        {
            sendCurrentLayoutAsStatusUpdate = false;
        }

        int preScreenShotRequestInterval = screenShotRequestInterval;

        screenShotRequestInterval = getInt(settings, "screenShotRequestInterval", 0);

        try
        {
            screenShotRequested = settings.getBoolean("screenShotRequested", false);
        }
        catch (ClassCastException e)
        {
            screenShotRequested = false;
        }

        // The default is null, so an unset or empty screenshot intent stays null rather than
        // empty.
        screenShotIntent = getString(settings, "screenShotIntent", null);
        // After load an unset size reads 640, not the field's initial 0.
        screenShotSize = getInt(settings, "screenShotSize", 640);

        // Notify the bus if we've changed our screen shot interval
        if (preScreenShotRequestInterval != screenShotRequestInterval)
        {
            EventBus.getDefault().post(new ScreenshotIntervalEvent());
        }

        // Both events are posted on every load while the stored flag is true, not only when it
        // changes.
        if (screenShotRequested) {
            EventBus.getDefault().post(new ScreenCaptureEvent());
            EventBus.getDefault().post(new ScreenShotStartEvent());
        }

        try
        {
            expireModifiedLayouts = settings.getBoolean("expireModifiedLayouts", false);
        }
        catch (ClassCastException e)
        {
            expireModifiedLayouts = false;
        }

        try
        {
            licenceProvidedByCms = settings.getBoolean("licenceProvidedByCms", false);
        }
        catch (ClassCastException e)
        {
            licenceProvidedByCms = false;
        }

        try
        {
            installWithAdb = settings.getBoolean("installWithAdb", false);
        }
        catch (ClassCastException e)
        {
            installWithAdb = false;
        }

        try
        {
            installWithLoadedLinkLibraries = settings.getBoolean("installWithLoadedLinkLibraries", true);
        }
        catch (ClassCastException e)
        {
            installWithLoadedLinkLibraries = true;
        }

        updateStartWindow = getString(settings, "updateStartWindow", "00:00");
        updateEndWindow = getString(settings, "updateEndWindow", "00:00");
        downloadStartWindow = getString(settings, "downloadStartWindow", "00:00");
        downloadEndWindow = getString(settings, "downloadEndWindow", "00:00");

        videoEngine = getString(settings, "videoEngine", "default");
        
        try
        {
            useSurfaceVideoView = settings.getBoolean("useSurfaceVideoView", true);
        }
        catch (ClassCastException e)
        {
            useSurfaceVideoView = true;
        }

        // The preference key "isUseMultipleVideoDecoders" differs from the field name;
        // useMultipleVideoDecoders interprets the values "off" and "default".
        multipleVideoDecoders = getString(settings, "isUseMultipleVideoDecoders", "default");

        try
        {
            webCacheEnabled = settings.getBoolean("webCacheEnabled", false);
        }
        catch (ClassCastException e)
        {
            webCacheEnabled = false;
        }

        try
        {
            restartWifiOnConnectionFailure = settings.getBoolean("restartWifiOnConnectionFailure", false);
        }
        catch (ClassCastException e)
        {
            restartWifiOnConnectionFailure = false;
        }

        // Deserialise commands and tags.
        commands = deserialiseCommands(getString(settings, "commands", ""));
        tags = deserialiseTags(getString(settings, "tags", ""));

        // Embedded server settings
        serverPort = getInt(settings, "serverPort", 9696);

        try
        {
            embeddedServerAllowWan = settings.getBoolean("embeddedServerAllowWan", false);
        }
        catch (ClassCastException e)
        {
            embeddedServerAllowWan = false;
        }

        // Sync Settings
        String preSyncGroup = syncGroup;
        int preSyncPublisherPort = syncPublisherPort;
        // The default is null, so an empty stored group becomes null and isSyncLead and
        // isSyncFollower both return false.
        syncGroup = getString(settings, "syncGroup", null);
        syncPublisherPort = getInt(settings, "syncPublisherPort", 9590);
        syncSwitchDelay = getInt(settings, "syncSwitchDelay", 750);
        syncVideoPauseDelay = getInt(settings, "syncVideoPauseDelay", 100);

        // A group change is only seen when the previous group was set: going from null to "lead"
        // posts nothing unless the port also changed, while going from "lead" to null posts,
        // because equalsIgnoreCase(null) is false.
        if ((preSyncGroup != null && !preSyncGroup.equalsIgnoreCase(syncGroup)) ||
            (preSyncPublisherPort != syncPublisherPort))
        {
            SyncConfigEvent event = new SyncConfigEvent(0);
            event.changed = true;
            EventBus.getDefault().post(event);
        }

        // Max Region Count
        maxRegionCount = getInt(settings, "maxRegionCount", 0);

        try
        {
            checkDateTimeOnStart = settings.getBoolean("checkDateTimeOnStart", false);
        }
        catch (ClassCastException e)
        {
            checkDateTimeOnStart = false;
        }

        // Adspace.
        try
        {
            isAdspaceEnabled = settings.getBoolean("isAdspaceEnabled", false);
        }
        catch (ClassCastException e)
        {
            isAdspaceEnabled = false;
        }

        try
        {
            preventDisableAdb = settings.getBoolean("preventDisableAdb", false);
        }
        catch (ClassCastException e)
        {
            preventDisableAdb = false;
        }

        try
        {
            reportAllFaults = settings.getBoolean("reportAllFaults", false);
        }
        catch (ClassCastException e)
        {
            reportAllFaults = false;
        }

        // Service addresses
        licenceServerAddress = getString(settings, "licenceServerAddress", "");
        backupServiceUrl = getString(settings, "backupServiceUrl", "https://backup-service.example/api/rdm/backup");
        adspaceExchangeUrl = getString(settings, "adspaceExchangeUrl", "");
    }

    /**
     * Save the Hardware Key
     */
    public static void saveHardwareKey(Context context, String newHardwareKey)
    {
        // Update the current hardware key
        hardwareKey = newHardwareKey;

        // Update the local preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The in-memory key changes first, so a later load that reads this same value sees no
        // difference, posts no ServerChangedEvent and keeps the cached settingsHash.
        editor.putString("hardwareKey", hardwareKey);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    /**
     * Set the Library Path, either internal storage or a folder under the given location
     */
    public static void setLibraryPath(Context context, String newLibraryLocation) {

        // Captured before any change, so the move event below can name the old location.
        final String preLibraryPath = libraryPath;

        // Get the package name
        final String packageName = AppState.getPackageName(context);
        // Appended to external locations, so "/mnt/sd" becomes
        // "/mnt/sd/Android/data/<package>/files/", with a trailing slash.
        final String folderName = "/Android/data/" + packageName + "/files/";

        // Three cases: an empty location means the internal files directory; a location that
        // already contains the package name is used as given; anything else gets the app folder
        // appended.
        if (Strings.isNullOrEmpty(newLibraryLocation)) {
            libraryPath = context.getFilesDir().getAbsolutePath();
        } else if (newLibraryLocation.contains(packageName)) {
            libraryPath = newLibraryLocation;
        } else {
            libraryPath = newLibraryLocation + folderName;
            File libraryFolder = new File(libraryPath);

            // When running under another package name, an existing library from the
            // "uk.org.galrivio.client" folder is moved into the new folder. This only happens if the
            // new folder does not exist yet, so existing content is never overwritten.
            if (!packageName.equals("uk.org.galrivio.client")) {
                String oldLibraryPath = newLibraryLocation + "/Android/data/uk.org.galrivio.client/files/";
                File oldLibraryFolder = new File(oldLibraryPath);

                if (oldLibraryFolder.exists()) {
                    if (!libraryFolder.exists()) {
                        // When the rename does not take place, mkdirs below still creates the new
                        // folder, and the library starts out empty there.
                        oldLibraryFolder.renameTo(libraryFolder);
                    }
                }
            }

            // create a folder with that name
            libraryFolder.mkdirs();
        }

        // Has this changed?
        if (!Strings.isNullOrEmpty(preLibraryPath) && !preLibraryPath.equals(libraryPath)) {
            // Notify our EventBus
            MoveLibraryEvent event = new MoveLibraryEvent();
            // Posted only when a previous path existed, so the first call never asks for a move.
            event.sourcePath = preLibraryPath;
            event.destinationPath = libraryPath;
            EventBus.getDefault().post(event);
        }

        // Set external storage in use flag
        externalStorageInUse = !context.getFilesDir().getAbsolutePath().equals(libraryPath);
    }

    /**
     * Utility function for looking up int preferences
     */
    public static int getInt(SharedPreferences settings, String key, int defaultValue)
    {
        try
        {
            // Ints are stored as strings, so the value is read with getString and parsed. A key
            // stored as a real int makes getString throw ClassCastException, and text such as
            // "abc" or "" throws NumberFormatException; both return the default. Example: "45"
            // gives 45.
            return Integer.parseInt(settings.getString(key, defaultValue + ""));
        }
        catch (ClassCastException | NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Utility function for looking up string preferences
     */
    public static String getString(SharedPreferences settings, String key, String defaultValue)
    {
        try
        {
            // An empty stored string counts as missing and the default is returned; with a null
            // default, a missing or empty value yields null.
            if (!Strings.isNullOrEmpty(settings.getString(key, defaultValue)))
            {
                return settings.getString(key, defaultValue);
            }
        }
        catch (ClassCastException e)
        {
            // Do nothing
        }

        return defaultValue;
    }

    public static ArrayList<Command> deserialiseCommands(String preferences)
    {
        ArrayList<Command> commands = new ArrayList<>();

        try
        {
            // The type field of CommandList tells Gson the list's element type.
            ArrayList<Command> parsed = new Gson().fromJson(preferences, new CommandList().type);
            // Gson gives null for an empty setting: no commands.
            return (parsed == null) ? commands : parsed;
        }
        catch (Exception e)
        {
            // Malformed JSON is logged as a warning and yields an empty list, so callers never
            // receive null.
            LogManager.getLogger("Configuration").warn("deserialiseCommands: unable to deserialize commands, e = %s", e.getMessage());
            return commands;
        }
    }

    public static ArrayList deserialiseTags(String preferences)
    {
        ArrayList tags = new ArrayList<>();

        try
        {
            // The type field of ItemList gives Gson the target type; the returned list is raw, so
            // its element types come from that token.
            ArrayList parsed = new Gson().fromJson(preferences, new ItemList().type);
            // Gson gives null for an empty setting: no tags.
            return (parsed == null) ? tags : parsed;
        }
        catch (Exception e)
        {
            LogManager.getLogger("Configuration").warn("deserialiseTags: unable to deserialize tags, e = %s", e.getMessage());
            return tags;
        }
    }

    public static String getDisplayName()
    {
        return displayName;
    }

    public static String getXmdsMessage()
    {
        return xmdsMessage;
    }

    public static String getLocalUrl()
    {
        // Addresses the embedded server on this device at serverPort, which is 9696 by default.
        return "http://localhost:" + serverPort + "/";
    }

    public static int getScreenShotRequestInterval()
    {
        return screenShotRequestInterval;
    }

    public static LocalDateTime getUpdateEndTime()
    {
        try
        {
            // Example: "23:30" gives today at 23:30:00.000. A string without a colon, non-numeric
            // parts or an out-of-range time such as "25:00" throws inside the try and falls back
            // to today at midnight.
            String[] elements = updateEndWindow.split(":");

            return todayAt(Integer.parseInt(elements[0]), // hour
                Integer.parseInt(elements[1])); // minute
        }
        catch (Exception e)
        {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    public static LocalDateTime getUpdateStartTime()
    {
        try
        {
            // Parses the same way as getUpdateEndTime and has the same fallback to midnight.
            String[] elements = updateStartWindow.split(":");

            return todayAt(Integer.parseInt(elements[0]), // hour
                Integer.parseInt(elements[1])); // minute
        }
        catch (Exception e)
        {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * Today at the given hour and minute, with seconds and millis cleared.
     */
    private static LocalDateTime todayAt(int hour, int minute)
    {
        // Uses the current local date, so start and end always fall on the same day.
        return new LocalDateTime().withTime(hour, minute, 0, 0);
    }

    public static String getDashboardUrl()
    {
        return dashboardUrl;
    }

    public static String getDashboardName()
    {
        return dashboardName;
    }

    public static String getXmdsUrl()
    {
        return xmdsUrl;
    }

    public static String getXmrAddress()
    {
        return xmrAddress;
    }

    public static boolean isAdspaceEnabled()
    {
        return isAdspaceEnabled;
    }

    public static boolean isAuditOrDebugLogLevel()
    {
        // Case-sensitive: "Debug" does not match.
        return Configuration.logLevel.equals("audit") || Configuration.logLevel.equals("debug");
    }

    public static boolean isInsideUpgradeWindow()
    {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime upgradeStartTime = getUpdateStartTime();
        // Both bounds are dated today, so only the time of day is compared.
        LocalDateTime upgradeEndTime = getUpdateEndTime();

        // The window may run over midnight, in which case the start comes after the end
        if (upgradeStartTime.compareTo(upgradeEndTime) == 0
            || (upgradeStartTime.isBefore(upgradeEndTime)
                ? upgradeStartTime.isBefore(now) && now.isBefore(upgradeEndTime)
                : !upgradeEndTime.isBefore(now) || !now.isBefore(upgradeStartTime))) {

            // Equal bounds, including the default 00:00 to 00:00, always count as inside. For
            // 01:00 to 05:00, now must lie strictly between the bounds. For 22:00 to 04:00, now
            // must be at or after 22:00 or at or before 04:00.
            upgradeWindowStatus = "Inside Upgrade Window";

            return true;
        }
        else
        {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            // Example status: "Now: 06:10 not between 22:00 and 04:00".
            upgradeWindowStatus = "Now: " + formatter.print(now)
                + " not between "
                + formatter.print(upgradeStartTime)
                + " and " + formatter.print(upgradeEndTime);

            return false;
        }
    }

    public static boolean isSyncFollower()
    {
        // Any non-empty group other than "lead" (in any case) makes this player a follower.
        return !Strings.isNullOrEmpty(Configuration.syncGroup) && !Configuration.syncGroup.equalsIgnoreCase("lead");
    }

    public static boolean isSyncLead()
    {
        return !Strings.isNullOrEmpty(Configuration.syncGroup) && Configuration.syncGroup.equalsIgnoreCase("lead");
    }

    public static boolean useExoPlayer()
    {
        boolean isDefaultVideoEngine = Configuration.videoEngine.equalsIgnoreCase("default");
        boolean prefersSystemVideo = AppUtils.prefersSystemVideo();

        // Only the exact, case-sensitive "exoplayer" forces it; "default" in any case picks it
        // unless the device prefers system video; any other value gives false.
        return (Configuration.videoEngine.equals("exoplayer")
            || (isDefaultVideoEngine && !prefersSystemVideo));
    }

    public static boolean useMultipleVideoDecoders()
    {
        boolean isVideoDecodersOff = Configuration.multipleVideoDecoders.equalsIgnoreCase("off");
        boolean isDefaultVideoDecoders = Configuration.multipleVideoDecoders.equalsIgnoreCase("default");
        boolean prefersSystemVideo = AppUtils.prefersSystemVideo();
        boolean sonyBuild = android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony");

        // Outcomes: "off" in any case gives false; any value other than "off" or "default" gives
        // true; "default" gives true unless the device prefers system video or its manufacturer is
        // Sony.
        return !isVideoDecodersOff && (!isDefaultVideoDecoders || !(prefersSystemVideo || sonyBuild));
    }

    /**
     * Preloading of the next video needs a second decoder, so it follows useMultipleVideoDecoders().
     */
    public static boolean isPreloadEnabled()
    {
        return useMultipleVideoDecoders();
    }

    public static boolean isSurfaceVideoViewEnabled()
    {
        return Configuration.useSurfaceVideoView;
    }

    public static boolean isXmrEnabled()
    {
        // False before load, while the address is null, and also when load stored the "DISABLED"
        // marker.
        return !Strings.isNullOrEmpty(Configuration.xmrAddress)
            && !Configuration.xmrAddress.equalsIgnoreCase("DISABLED");
    }

    public static String defaultDisplayName() {

        // Uses the same naming rule that load applies when no display name is stored.
        String deviceSerial = Build.SERIAL;

        if (Strings.isNullOrEmpty(deviceSerial)) {
            return Build.MODEL + " Android Player";
        } else {
            return Build.MODEL + "-" + deviceSerial;
        }
    }

    public static Intent buildActionBarIntent() {

        Intent actionBarIntent = new Intent();

        // Expected form is "action|key,value". Example: "a.b.C|k,v" sets action "a.b.C" and one
        // string extra k=v; "a.b.C|k" adds no extra; in "a|k,v,w" or "a|k,v|x,y" only k=v is used.
        // An empty setting yields an empty action.
        String[] actionAndExtras = Configuration.actionBarIntent.split("\\|");

        actionBarIntent.setAction(actionAndExtras[0]);

        // Do we have extras?
        if (actionAndExtras.length > 1) {

            String[] extras = actionAndExtras[1].split(",");
            if (extras.length > 1) {
                actionBarIntent.putExtra(extras[0], extras[1]);
            }
        }

        return actionBarIntent;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    public static String getSettingsHash()
    {
        // MD5 of the XMDS URL, server key and hardware key joined together in the platform default
        // charset, as lowercase hex; it is computed once and kept until load clears it.
        if (Strings.isNullOrEmpty(settingsHash)) {
            // Make use of the XMDS URL, ServerKey and HardwareKey
            settingsHash = Hashing.md5()
                .hashString(Configuration.xmdsUrl + Configuration.serverKey + Configuration.hardwareKey,
                    Charset.defaultCharset())
                .toString();
        }

        return settingsHash;
    }

    public static Command getCommand(String commandCode)
    {
        // Iterate the existing commands
        for (Command command : Configuration.commands)
        {
            // Returns the first command whose code matches exactly, case-sensitively; load must
            // have filled commands beforehand.
            if (command.code.equals(commandCode))
            {
                return command;
            }
        }

        // An unknown code throws NoSuchElementException instead of returning null.
        throw new NoSuchElementException("Command not found");
    }
}
