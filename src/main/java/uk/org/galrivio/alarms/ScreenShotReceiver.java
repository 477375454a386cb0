/*
 * Arms a repeating screenshot alarm, and each of its broadcasts posts a ScreenCaptureEvent on the
 * default EventBus, leaving the capture itself to that event's subscribers.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import app.events.ScreenCaptureEvent;
import uk.org.galrivio.xmds.Configuration;

/**
 * Takes a screenshot every Configuration.screenShotRequestInterval minutes.
 */
public class ScreenShotReceiver extends BroadcastReceiver
{
    /**
     * (Re)arms the repeating alarm. Request code and flags match the cancel in the DisplayManager.
     */
    public static void schedule(Context context)
    {
        // The setting is in minutes: 15 gives 900000 ms, used both as the first delay and as the
        // repeat period.
        long interval = Configuration.screenShotRequestInterval * 60L * 1000L;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, ScreenShotReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a screenshot due while it sleeps is delivered when it
        // next wakes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        EventBus.getDefault().post(new ScreenCaptureEvent());
    }
}
