package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import app.events.ScheduleEvent;

/**
 * Fires when the schedule next needs assessing (alarm set by the schedule assessment).
 */
public class ScheduleChangeReceiver extends BroadcastReceiver
{
    public static int requestCode = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        EventBus.getDefault().post(new ScheduleEvent());
    }
}
