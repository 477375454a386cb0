package uk.org.galrivio.player;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;

import screen.Screen;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * The application: sets up the shared HTTP client, the dispatcher and the configuration before any
 * activity or service runs, and holds the process-wide clock and reachability state.
 */
public class Xibo extends Application
{
    /** Added to the sync lead's uptime ticks to give this device's ticks. */
    public static long clockOffset = 0L;
    /** The last XMDS version probe got an answer. */
    public static boolean xmdsReachable = false;
    /** Time of the last XMR message or heartbeat; the process start until one arrives. */
    public static DateTime serverTime = new DateTime();
    /** Time of the last sync heartbeat from the lead, null until one arrives. */
    public static DateTime lastHeartbeat;
    /** Time of the last sync message from the lead, null until one arrives. */
    public static DateTime lastSyncTime;
    /** When the process started. */
    public static Date date = new Date();
    /** Video decoder failures since the last alert. */
    public static int decoderFailureCount = 0;

    public static boolean isXmdsReachable()
    {
        return xmdsReachable;
    }

    public static DateTime getServerTime()
    {
        return serverTime;
    }

    public static DateTime getLastHeartbeat()
    {
        return lastHeartbeat;
    }

    /**
     * Logs and stats are only sent while XMDS answers.
     */
    public static boolean canDispatch()
    {
        return xmdsReachable;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Screen.context = this;
        AppState.httpClient = new OkHttpClient();
        Dispatcher.instance = new Dispatcher();
        Configuration.load(PreferenceManager.getDefaultSharedPreferences(this), this, false);
    }
}
