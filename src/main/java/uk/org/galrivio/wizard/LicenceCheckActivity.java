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
 * Shows the display's licence state for a few seconds, then closes.
 */
public class LicenceCheckActivity extends Activity
{
    public static final long SHOW_MILLIS = 5000L;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText(describe());
        setContentView(status);

        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 1), SHOW_MILLIS);
    }

    /**
     * The licence state as the player last learned it; nothing is checked or changed here.
     */
    public String describe()
    {
        switch (AppState.getLicenceState(this))
        {
            case 1:
                return "Licensed (" + AppState.licenceType + ")";
            case 3:
                return getString(R.string.cms_status_not_licenced);
            default:
                return "The licence has not been checked yet";
        }
    }
}
