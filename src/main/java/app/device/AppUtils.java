package app.device;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import app.geometry.Bounds;
import device.control.DsDevicesClient;
import device.control.EthernetSerialProvider;
import device.control2.VendorDeviceControl;
import hardware.Worker;
import k6.AminoClient;

/**
 * Device-dependent answers about the screen and video playback, and the device control picked
 * once for the hardware the player runs on.
 */
public final class AppUtils
{
    private static AppUtils instance;

    public final Context context;

    public final Worker device;

    private AppUtils(Context context)
    {
        this.context = context;
        this.device = forHardware(context);
    }

    public static synchronized AppUtils getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppUtils(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Bounds a device reports for its screen; a plain Android device reports none, and the caller
     * measures the display itself.
     */
    public Bounds getScreenBounds()
    {
        try {
            return this.device.getClass().getMethod("getDisplayBounds").getDeclaringClass() == Worker.class
                ? null
                : this.device.getDisplayBounds();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The device control for Build.MANUFACTURER/MODEL: Philips (0), Sony (1) and Vestel (2)
     * displays, DS-devices players (the DSCS9 models take their serial from eth0) and Amino
     * players; any other hardware is a plain Android device.
     */
    public static Worker forHardware(Context context)
    {
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");

        if (manufacturer.contains("philips") || manufacturer.equals("tpv")) {
            return new VendorDeviceControl(context, 0);
        } else if (manufacturer.contains("sony")) {
            return new VendorDeviceControl(context, 1);
        } else if (manufacturer.contains("vestel")) {
            return new VendorDeviceControl(context, 2);
        } else if (manufacturer.contains("dsdevices")) {
            return model.startsWith("dscs9") ? new EthernetSerialProvider(context) : new DsDevicesClient(context);
        } else if (manufacturer.contains("amino")) {
            return new AminoClient(context);
        }

        return new Worker(context);
    }

    /**
     * Whether screenshots have been blocked on this display (preference screenShotBlocked).
     */
    public boolean isScreenshotBlocked()
    {
        try {
            return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("screenShotBlocked", false);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * A plain Android device has no reason to prefer the system video view over ExoPlayer.
     */
    public static boolean prefersSystemVideo()
    {
        return false;
    }
}
