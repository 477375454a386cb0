// Stand-in for an obfuscated AndroidX Core ActivityRecreator reflection cache
// (androidx.core.app.ActivityRecreator): the reflective handles are not looked up, so
// p.RecreateOrFinishTask takes its plain activity.recreate() path.
package p;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective handles into the activity thread (all null) and the main-looper handler.
 */
public class ActivityRecreator
{
    public static Field mainThreadField;
    public static Field tokenField;
    public static Method performStopActivity3ParamsMethod;
    public static Method performStopActivity2ParamsMethod;
    public static Method requestRelaunchActivityMethod;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
}
