/*
 * Shows the app name, version and "Loading..." centred on screen, then posts ActionRunnable with
 * code 2 to run after SHOW_MILLIS.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.signage.rjoqhcmffp.R;

import app.runnables.ActionRunnable;

import uk.org.galrivio.xmds.AppState;

/**
 * A loading screen with the player's name and version, closed after a few seconds.
 */
public class LoadingActivity extends Activity
{
    /**
     * Time on screen before the runnable fires.
     */
    public static final long SHOW_MILLIS = 3000L;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText(getString(R.string.app_name) + " " + AppState.getVersionName(this) + "\nLoading...");
        setContentView(status);

        // Posted to the main looper, so the runnable runs on the UI thread 3000 ms after creation.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 2), SHOW_MILLIS);
    }
}
