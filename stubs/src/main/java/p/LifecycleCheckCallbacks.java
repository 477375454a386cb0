// Stand-in for an obfuscated AndroidX Core ActivityRecreator lifecycle watcher
// (androidx.core.app.ActivityRecreator.LifecycleCheckCallbacks).
package p;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity being recreated; the stand-in tracks nothing.
 */
public class LifecycleCheckCallbacks implements Application.ActivityLifecycleCallbacks
{
    public final Activity activity;

    public LifecycleCheckCallbacks(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    /**
     * Unlike AndroidX, which clears its activity reference and marks it destroyed here, this stub
     * keeps activity set.
     */
    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
