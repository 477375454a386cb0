// Stand-in for an obfuscated ACRA log facade (org.acra.log).
package c5;

import android.util.Log;

/**
 * ACRA's logger.
 */
public class f_2
{
    public static void y(String message, Throwable error)
    {
        Log.w("ACRA", message, error);
    }
}
