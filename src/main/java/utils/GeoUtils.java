package utils;

import android.content.Context;
import android.os.Process;

import app.device.AppUtils;

/**
 * System helpers for the settings screen: whether the player runs with system rights, and the
 * device's network identity.
 */
public final class GeoUtils
{
    /**
     * The device's network identity.
     */
    public static final class NetworkInfo
    {
        public final String macAddress;

        public NetworkInfo(String macAddress)
        {
            this.macAddress = macAddress;
        }

        /**
         * "aa:bb:cc:dd:ee:ff", or null when no interface has one.
         */
        public String getMacAddress()
        {
            return this.macAddress;
        }
    }

    /**
     * True only when the player runs with the system uid.
     */
    public static boolean hasPermission()
    {
        return Process.myUid() == Process.SYSTEM_UID;
    }

    public static NetworkInfo getNetworkInfo(Context context)
    {
        return new NetworkInfo(AppUtils.getInstance(context).device.getMacAddress());
    }
}
