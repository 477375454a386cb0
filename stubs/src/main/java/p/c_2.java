// Stand-in for an obfuscated AndroidX Core ActivityRecreator reflection cache
// (androidx.core.app.ActivityRecreator): the reflective handles are not looked up, so p.a_2
// takes its plain activity.recreate() path.
package p;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective handles into the activity thread (all null) and the main-looper Handler g.
 */
public class c_2
{
    public static Class a;
    public static Field b;
    public static Field c;
    public static Method d;
    public static Method e;
    public static Method f;
    public static Handler g = new Handler(Looper.getMainLooper());
}
