/*
 * Runs one of two activity operations when posted: action 0 recreates the activity unless it is
 * already finishing, and any other action finishes it. On API 28 and later recreate is called
 * directly. Below that, it uses reflective handles held by ActivityRecreator and registers
 * LifecycleCheckCallbacks for the duration, posting CommandTask steps to the main handler before
 * and after. If a required handle is missing or any step throws, it falls back to a plain
 * recreate.
 */
package p;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import commands.CommandTask;

import java.lang.reflect.Method;

public final class RecreateOrFinishTask
    implements Runnable
{

    public RecreateOrFinishTask(Activity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final void run()
    {
        switch (action)
        {
        case 0:
            // A finishing activity is left alone; neither recreate nor finish is called.
            if (!activity.isFinishing())
            {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.P)
                {
                    activity.recreate();
                    return;
                }
                // API 26 and 27 relaunch the activity through the activity thread
                boolean relaunch = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
                Method requestRelaunchActivity = ActivityRecreator.requestRelaunchActivityMethod;
                // The relaunch path needs requestRelaunchActivity, and both paths need one of the
                // performStopActivity methods. Otherwise the activity falls through to a plain recreate.
                if ((!relaunch || requestRelaunchActivity != null)
                    && (ActivityRecreator.performStopActivity2ParamsMethod != null || ActivityRecreator.performStopActivity3ParamsMethod != null))
                {
                    try
                    {
                        // Token and main thread are read from the activity reflectively; if either
                        // is null the code skips to the plain recreate at the end.
                        Object token = ActivityRecreator.tokenField.get(activity);
                        if (token != null)
                        {
                            Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                            if (activityThread != null)
                            {
                                Application application = activity.getApplication();
                                LifecycleCheckCallbacks callbacks = new LifecycleCheckCallbacks(activity);
                                // The callbacks are registered before the recreate so they are in
                                // place for the lifecycle events that follow; the finally block
                                // posts the step taking application and callbacks even when invoke
                                // throws.
                                application.registerActivityLifecycleCallbacks(callbacks);
                                Handler handler = ActivityRecreator.mainHandler;
                                // This step is queued on the main handler with the callbacks and
                                // the token, so it runs later on that handler's thread, not
                                // inline.
                                handler.post(new CommandTask(callbacks, 2, token));
                                try
                                {
                                    if (relaunch)
                                    {
                                        // The arguments are positional. Their count and types must
                                        // match requestRelaunchActivity's parameters, or invoke throws
                                        // and the plain recreate runs.
                                        requestRelaunchActivity.invoke(activityThread, new Object[] {
                                            token, null, null, Integer.valueOf(0), Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE
                                        });
                                    } else
                                    {
                                        activity.recreate();
                                    }
                                }
                                finally
                                {
                                    handler.post(new CommandTask(application, 3, callbacks));
                                }
                                // Returning here skips the plain recreate below; a Throwable
                                // raised anywhere above goes to the catch and reaches that
                                // recreate instead.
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
            // Any action other than 0 finishes the activity, whatever its state.
            activity.finish();
            return;
        }
    }

    public final int action;
    public final Activity activity;
}
