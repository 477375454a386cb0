package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.signage.rjoqhcmffp.R;

import de.greenrobot.event.EventBus;

import app.device.AppUtils;
import app.events.ShowInfoScreenEvent;
import app.events.XmdsStartEvent;
import app.layout.DisplayManager;
import app.layout.Overlay;
import app.runnables.ActionRunnable;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.Configuration;

/**
 * The launcher activity: the screen layouts are played on. Without a CMS address the set-up wizard
 * is shown first; playback starts once an address is configured.
 */
public class Player extends Activity
{
    public DisplayManager scheduleManager;
    public Overlay overlay;
    public boolean overlayVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        if (Strings.isNullOrEmpty(Configuration.serverAddress))
        {
            LogManager.getLogger("XFA:Player").info("onCreate: no CMS address, starting the set-up wizard");
            startActivity(new Intent(this, ConfigActivity.class));
        }
        else
        {
            startPlayback();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Back from the set-up wizard: play once it has stored an address.
        if (this.scheduleManager == null)
        {
            Configuration.load(PreferenceManager.getDefaultSharedPreferences(this), this, true);
            if (!Strings.isNullOrEmpty(Configuration.serverAddress))
            {
                startPlayback();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (this.scheduleManager != null)
        {
            this.scheduleManager.stop();
            this.scheduleManager = null;
        }
        if (this.overlay != null)
        {
            this.overlay.dismiss();
            this.overlay = null;
            this.overlayVisible = false;
        }
        super.onDestroy();
    }

    /**
     * Starts the display manager, the collect cycle, the heartbeat and the licence check alarm.
     */
    public void startPlayback()
    {
        LogManager.getLogger("XFA:Player").info("startPlayback");
        // A display set up without a hardware key takes the device's serial (or Android id), once.
        if (Strings.isNullOrEmpty(Configuration.hardwareKey))
        {
            Configuration.saveHardwareKey(this, Strings.nullToEmpty(AppUtils.getInstance(this).device.getSerialNumber()));
        }
        this.scheduleManager = new DisplayManager(this);
        this.scheduleManager.start();
        EventBus.getDefault().post(new XmdsStartEvent());
        HeartBeatReceiver.schedule(this, HeartBeatReceiver.interval);

        // The same alarm the settings screen re-arms when the collect interval changes.
        PendingIntent licenceCheck = PendingIntent.getBroadcast(this, 0, new Intent(this, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), Configuration.collectIntervalMillis, licenceCheck);
    }

    /**
     * Shows the status overlay (info screen).
     */
    public void showInfoScreen()
    {
        if (this.overlay == null)
        {
            this.overlay = new Overlay(this);
        }
        this.overlay.show();
        this.overlayVisible = true;
    }

    /**
     * The menu, info or "i" key shows the info screen (and through it the settings) for 30 s.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_I)
        {
            ShowInfoScreenEvent showInfoScreen = new ShowInfoScreenEvent();
            showInfoScreen.seconds = 30;
            EventBus.getDefault().post(showInfoScreen);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A tap (on release) runs the touch action of the layout at that point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.scheduleManager != null)
        {
            this.scheduleManager.onTouch(event.getX(), event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hides the status overlay unless it is locked.
     */
    public void hideInfoScreen()
    {
        runOnUiThread(new ActionRunnable(this, 24));
    }
}
