package p;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import commands.CommandTask;

import java.lang.reflect.Method;

import org.acra.ErrorReporter;

public final class a_2
    implements Runnable
{

    public a_2(Activity activity, int i)
    {
        action = i;
        this.activity = activity;
    }

    public final void run()
    {
        // Action 0 recreates the activity unless it is already finishing. Any other value finishes
        // it.
        switch (action)
        {
        case 0: // '\0'
            if (!activity.isFinishing())
            {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 28)
                {
                    Class class1 = c_2.a;
                    activity.recreate();
                    return;
                }
                Class class2 = c_2.a;
                // API 26 and 27 relaunch the activity through the activity thread
                boolean relaunch = sdk == 26 || sdk == 27;
                Method method = c_2.f;
                // The relaunch path needs c_2.f, and both paths need c_2.e or c_2.d. Otherwise the
                // activity falls through to a plain recreate.
                if ((!relaunch || method != null) && (c_2.e != null || c_2.d != null))
                {
                    try
                    {
                        Object obj1 = c_2.c.get(activity);
                        // If either reflective read returns null, or anything throws, control
                        // reaches the plain recreate below.
                        if (obj1 != null)
                        {
                            Object obj = c_2.b.get(activity);
                            if (obj != null)
                            {
                                Application application = activity.getApplication();
                                b_2 callbacks = new b_2(activity);
                                application.registerActivityLifecycleCallbacks(callbacks);
                                Handler handler = c_2.g;
                                handler.post(new CommandTask(callbacks, 2, obj1));
                                try
                                {
                                    if (relaunch)
                                    {
                                        // The arguments are positional. Their count and types must
                                        // match c_2.f's parameters, or invoke throws and the plain
                                        // recreate runs.
                                        method.invoke(obj, new Object[] {
                                            obj1, null, null, Integer.valueOf(0), Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE
                                        });
                                    } else
                                    {
                                        activity.recreate();
                                    }
                                }
                                finally
                                {
                                    // This is posted in finally so it is queued even when invoke
                                    // or recreate throws.
                                    handler.post(new CommandTask(application, 3, callbacks));
                                }
                                return;
                            }
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // falls back to a plain recreate
                    }
                }
                activity.recreate();
            }
            return;

        default:
            activity.finish();
            ErrorReporter errorreporter = i5.a_2.a;
            return;
        }
    }

    public final int action;
    public final Activity activity;
}
