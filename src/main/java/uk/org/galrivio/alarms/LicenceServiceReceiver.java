/*
 * Starts LicenceService each time this receiver gets a broadcast, holding no state of its own and
 * doing nothing else.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.xmds.LicenceService;

/**
 * Starts the licence check when its alarm fires.
 */
public class LicenceServiceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, LicenceService.class));
    }
}
