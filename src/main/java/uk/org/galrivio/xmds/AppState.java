package uk.org.galrivio.xmds;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.log.LogManager;

/**
 * Process-wide player state: CMS connection status, checksums, XMDS version, package details
 * and the licence state. Values marked persisted live in the default shared preferences.
 */
public final class AppState
{
    private static final String TAG = "XFA:AppState";

    private static final String PREF_XMDS_VERSION = "xmdsVersion";
    private static final String PREF_LICENCED = "licenced";
    private static final String PREF_LAST_LICENCE_CHECK = "lastLicenceCheck";
    private static final String PREF_INSTALL_DATE = "installDate";
    private static final String PREF_LAST_REMOTE_APPROVAL = "lastRemoteApproval";

    /** Days a licence check stays valid (same as LicenceService.LEASE_DURATION). */
    private static final int LEASE_DAYS = 15;

    /** Set by the Application. */
    public static OkHttpClient httpClient;

    public static String connectionStatus = "";
    public static String scheduleStatus = "";
    public static String requiredFilesStatus = "";
    public static int failedConnections;
    public static LocalDateTime lastCheckTime;
    public static String currentLayoutId = "";

    /** Checksums the CMS reported at registration. */
    public static String scheduleHash;
    public static String requiredFilesHash;
    /** Checksums of the last schedule and required-files list downloaded. */
    public static String newScheduleHash;
    public static String newRequiredFilesHash;

    public static int xmdsVersion;

    private static boolean readyToSync;

    public static boolean licenceRequested;
    /** "full", "trial" or "none"; only a licence server reply changes it. */
    public static String licenceType = "none";
    /** Trial days left according to the last licence server reply. */
    public static int trialDaysRemaining;

    private AppState()
    {
    }

    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when the last registration returned READY.
     */
    public static boolean isReadyToSync()
    {
        return readyToSync;
    }

    /**
     * Set by the registration task from the code of its reply.
     */
    public static void setReadyToSync(boolean ready)
    {
        readyToSync = ready;
    }

    /**
     * Stores the XMDS version the CMS reported (persisted). A working version clears the
     * failed connection count.
     */
    public static void setXmdsVersion(Context context, int version)
    {
        xmdsVersion = version;
        if (version != 0) {
            failedConnections = 0;
        }
        prefs(context).edit().putInt(PREF_XMDS_VERSION, version).apply();
    }

    /**
     * Sets the device clock to the CMS time; a refusal (no SET_TIME permission) throws.
     */
    public static void setClock(Context context, String body, DateTimeFormatter formatter)
    {
        DateTime cmsTime = formatter.parseDateTime(body.trim());
        LogManager.getLogger(TAG).debug("setClock: CMS time %s", body.trim());
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(cmsTime.getMillis());
    }

    public static boolean isStatsEnabled(Context context)
    {
        return Configuration.statsEnabled;
    }

    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context)
    {
        try {
            String versionName = getPackageInfo(context).versionName;
            return (versionName == null) ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.getLogger(TAG).error("getVersionName: %s", e.getMessage());
            return "";
        }
    }

    public static int getVersionCode(Context context)
    {
        try {
            return (int) getPackageInfo(context).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.getLogger(TAG).error("getVersionCode: %s", e.getMessage());
            return 0;
        }
    }

    /**
     * With major set, the leading number of the version name (4 for "4.0"); otherwise the
     * version code.
     */
    public static int getVersionCode(Context context, boolean major)
    {
        if (!major) {
            return getVersionCode(context);
        }

        String versionName = getVersionName(context);
        int end = 0;
        while (end < versionName.length() && Character.isDigit(versionName.charAt(end))) {
            end++;
        }
        return (end == 0) ? 0 : Integer.parseInt(versionName.substring(0, end));
    }

    //
    // Licence
    //

    /**
     * The stored licensed flag.
     */
    public static synchronized boolean hasLicence(Context context)
    {
        return prefs(context).getBoolean(PREF_LICENCED, false);
    }

    /**
     * The stored licensed flag. Preferences are read on every call, so the value is always the
     * stored one whether or not a reload is asked for.
     */
    public static synchronized boolean isLicenced(Context context, boolean reload)
    {
        return prefs(context).getBoolean(PREF_LICENCED, false);
    }

    /**
     * Stores the licensed flag; a checked result also stamps the time of the check.
     */
    public static synchronized void setLicenced(Context context, boolean licensed, boolean checked)
    {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PREF_LICENCED, licensed);
        if (checked) {
            editor.putLong(PREF_LAST_LICENCE_CHECK, System.currentTimeMillis());
        }
        editor.commit();
    }

    /**
     * 1 licensed; 3 checked or revoked and not licensed; 0 never checked.
     */
    public static synchronized int getLicenceState(Context context)
    {
        SharedPreferences preferences = prefs(context);
        if (preferences.getBoolean(PREF_LICENCED, false)) {
            return 1;
        }
        return preferences.contains(PREF_LICENCED) ? 3 : 0;
    }

    /**
     * True when there has been no licence check, or the last one is older than the lease.
     */
    public static synchronized boolean isOutsideLeaseWindow(Context context)
    {
        SharedPreferences preferences = prefs(context);
        if (!preferences.contains(PREF_LAST_LICENCE_CHECK)) {
            return true;
        }
        LocalDateTime lastCheck = new LocalDateTime(preferences.getLong(PREF_LAST_LICENCE_CHECK, 0));
        return lastCheck.plusDays(LEASE_DAYS).isBefore(new LocalDateTime());
    }

    /**
     * The time of the last licence check, or the epoch when there has been none.
     */
    public static synchronized Date getLastLicenceCheckDate(Context context)
    {
        return new Date(prefs(context).getLong(PREF_LAST_LICENCE_CHECK, 0));
    }

    /**
     * The time this player first asked, stored on that first call.
     */
    public static synchronized Date getInstallDate(Context context)
    {
        SharedPreferences preferences = prefs(context);
        if (!preferences.contains(PREF_INSTALL_DATE)) {
            preferences.edit().putLong(PREF_INSTALL_DATE, System.currentTimeMillis()).commit();
        }
        return new Date(preferences.getLong(PREF_INSTALL_DATE, 0));
    }

    public static int getTrialDaysRemaining(Context context)
    {
        return trialDaysRemaining;
    }

    /**
     * The time of the last licence server reply that granted a licence, or null.
     */
    public static synchronized Date getLastRemoteApproval(Context context)
    {
        SharedPreferences preferences = prefs(context);
        return preferences.contains(PREF_LAST_REMOTE_APPROVAL)
                ? new Date(preferences.getLong(PREF_LAST_REMOTE_APPROVAL, 0))
                : null;
    }

    /**
     * Stored by the licence checker when the licence server grants a licence.
     */
    public static synchronized void setLastRemoteApproval(Context context, Date approval)
    {
        prefs(context).edit().putLong(PREF_LAST_REMOTE_APPROVAL, approval.getTime()).commit();
    }
}
