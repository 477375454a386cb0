package client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.joda.time.DateTime;
import org.joda.time.Period;

import app.zalsanex.request.XmdsBase;
import app.zalsanex.request.XmdsLegacyRequest;
import app.zalsanex.request.XmdsV6Request;
import app.zalsanex.request.XmdsV7Request;
import app.zalsanex.request.XmdsVersion5;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * Builds the XMDS client for the protocol version the CMS reported, and answers network questions.
 */
public final class XmdsClientFactory
{
    private static final String TAG = "XFA:XmdsClientFactory";

    /** When the network was first seen down, or null while it is up. */
    private static DateTime outageStart;

    private XmdsClientFactory()
    {
    }

    /**
     * The client for AppState.xmdsVersion: 3 and 4 are the legacy protocols, 5, 6 and 7 their own
     * request classes; any later (or not yet probed) version talks v7.
     */
    public static XmdsBase getClient(Context context)
    {
        switch (AppState.xmdsVersion) {
            case 3:
                return new XmdsLegacyRequest(Configuration.xmdsUrl, 1, Configuration.serverKey);
            case 4:
                return new XmdsLegacyRequest(Configuration.xmdsUrl, 0, Configuration.serverKey);
            case 5:
                return new XmdsVersion5(Configuration.xmdsUrl, 0, Configuration.serverKey);
            case 6:
                return new XmdsV6Request(Configuration.xmdsUrl, 0, Configuration.serverKey);
            default:
                return new XmdsV7Request(Configuration.xmdsUrl, 0, Configuration.serverKey);
        }
    }

    /**
     * Whether the active network is connected. The first failed check starts the outage clock.
     */
    public static synchronized boolean isNetworkConnected(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        boolean connected = info != null && info.isConnected();

        if (connected) {
            outageStart = null;
        } else if (outageStart == null) {
            outageStart = new DateTime();
        }

        return connected;
    }

    /**
     * How long the network has been down, or null while it is up.
     */
    public static synchronized Period getOutagePeriod()
    {
        if (outageStart == null) {
            return null;
        }

        return new Period(outageStart, new DateTime());
    }

    /**
     * A Wi-Fi restart only helps when Wi-Fi is the active transport.
     */
    public static boolean isWifiRestartNeeded(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * true switches Wi-Fi on; false restarts it: off now, on again after 5 seconds.
     */
    public static void setWifiEnabled(Context context, boolean enabled)
    {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (enabled) {
            wifiManager.setWifiEnabled(true);
            return;
        }

        LogManager.getLogger(TAG).warn("setWifiEnabled: restarting Wi-Fi");
        wifiManager.setWifiEnabled(false);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                wifiManager.setWifiEnabled(true);
            }
        }, 5000);
    }

    private static NetworkInfo activeNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }
}
