/*
 * Drives the heartbeat with a chain of one-shot alarms: schedule arms a single broadcast, and each
 * onReceive posts a HeartBeatEvent marked as coming from the alarm, then arms the next one.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import app.events.HeartBeatEvent;
import uk.org.galrivio.xmds.Configuration;

/**
 * One-shot heartbeat alarm that re-arms itself every collect interval.
 */
public class HeartBeatReceiver extends BroadcastReceiver
{
    /** Milliseconds between heartbeats (the collect interval). */
    public static int interval = Configuration.collectIntervalMillis;

    /**
     * Arms the heartbeat to fire once, delayMs from now.
     */
    public static void schedule(Context context, long delayMs)
    {
        // Request code 0 and the same intent each time give an equal PendingIntent, so arming
        // again replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, HeartBeatReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires even in idle mode and wakes the device; with delayMs of 300000 it fires five
        // minutes later.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        HeartBeatEvent event = new HeartBeatEvent();
        event.alarm = true;
        EventBus.getDefault().post(event);

        // Re-read here so that a changed collect interval applies from the next alarm.
        interval = Configuration.collectIntervalMillis;
        schedule(context.getApplicationContext(), interval);
    }
}
