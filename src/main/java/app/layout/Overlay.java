/*
 * Builds its own vertical panel of two status texts and a settings button, with the text supplied
 * by a replaceable StatusSource whose default reads static AppState fields. Showing the dialog
 * starts a refresh loop on a main-looper handler that runs an ActionRunnable on this dialog and
 * reposts itself only while the dialog is showing. Dismissing clears the handler's queue, ending
 * the loop. getStatusInfo packages the two status lines as JSON text.
 */
package app.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.runnables.ActionRunnable;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.xmds.AppState;

/**
 * The info screen: a dialog over the layouts with the player's status, refreshed every second
 * while it shows, and a way into the settings. A locked overlay is not hidden by its timer.
 */
public final class Overlay extends Dialog
{
    /** Where the status lines come from. */
    public interface StatusSource
    {
        CharSequence getPrimaryStatus();

        CharSequence getSecondaryStatus();
    }

    public TextView primaryText;
    public TextView secondaryText;
    public StatusSource statusSource;
    public boolean locked = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Overlay(Context context)
    {
        super(context);
        // The default source reads AppState on every call, so each refresh sees the values current
        // at that moment.
        this.statusSource = new StatusSource()
        {
            @Override
            public CharSequence getPrimaryStatus()
            {
                return "CMS: " + AppState.connectionStatus;
            }

            @Override
            public CharSequence getSecondaryStatus()
            {
                return "Schedule: " + AppState.scheduleStatus + "\nFiles: " + AppState.requiredFilesStatus + "\nLayout: " + AppState.currentLayoutId;
            }
        };

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        content.setBackgroundColor(Color.argb(220, 0, 0, 0));

        this.primaryText = new TextView(context);
        this.primaryText.setTextColor(Color.WHITE);
        this.primaryText.setTextSize(20f);
        content.addView(this.primaryText);

        this.secondaryText = new TextView(context);
        this.secondaryText.setTextColor(Color.LTGRAY);
        content.addView(this.secondaryText);

        Button settings = new Button(context);
        settings.setText("Settings");
        settings.setOnClickListener(v -> {
            Intent intent = new Intent(context, SettingsActivity.class);
            // The context need not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        content.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setTitle("Status");
        setContentView(content);
    }

    @Override
    public void show()
    {
        super.show();
        // The first refresh runs at once, so the status is filled in without waiting a second.
        refresh();
    }

    private void refresh()
    {
        new ActionRunnable(this, 22).run();
        // The showing check ends the loop once the dialog is hidden, so a hidden dialog does not
        // keep posting itself.
        if (isShowing())
        {
            this.handler.postDelayed(this::refresh, 1000L);
        }
    }

    @Override
    public void dismiss()
    {
        // Passing null removes every pending callback on this handler, so no queued refresh runs
        // after the dialog is gone.
        this.handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    /**
     * The status shown, as JSON text ({"primary": …, "secondary": …}).
     */
    public String getStatusInfo()
    {
        JSONObject status = new JSONObject();
        try
        {
            // String.valueOf turns a null status into the text "null", so the key is always
            // written rather than dropped.
            status.put("primary", String.valueOf(this.statusSource.getPrimaryStatus()));
            status.put("secondary", String.valueOf(this.statusSource.getSecondaryStatus()));
        }
        catch (JSONException e)
        {
            // After a failure the JSON holds only the keys put before it, at worst an empty
            // object.
            LogManager.getLogger("XFA:Overlay").error("getStatusInfo: e = %s", e.getMessage());
        }
        return status.toString();
    }
}
