/*
 * Arms a repeating alarm that starts XmdsService on each broadcast, so collect cycles recur at the
 * collect interval while the alarm stays armed.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Starts a collect cycle (XmdsService) every collect interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver
{
    /**
     * (Re)arms the repeating alarm; the first cycle is due now.
     */
    public static void schedule(Context context)
    {
        // The same request code and intent on each call make the PendingIntent equal, so
        // rescheduling replaces the existing repeating alarm with one at the current interval.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, XmdsServiceReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is now, so the first cycle fires at once and later ones every
        // collectIntervalMillis, each waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Configuration.collectIntervalMillis, pendingIntent);

        LogManager.getLogger("XFA:XmdsServiceReceiver").debug("schedule: every %s ms", Configuration.collectIntervalMillis);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, XmdsService.class));
    }
}
