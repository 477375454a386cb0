package app.device;

import android.content.Context;
import android.preference.PreferenceManager;

import app.geometry.Bounds;

/**
 * Device-dependent answers about the screen and video playback.
 */
public final class AppUtils
{
    private static AppUtils instance;

    public final Context context;

    private AppUtils(Context context)
    {
        this.context = context;
    }

    public static synchronized AppUtils getInstance(Context context)
    {
        if (instance == null) {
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
        return null;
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
