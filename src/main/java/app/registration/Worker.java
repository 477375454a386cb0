package app.registration;

import android.content.Context;
import android.content.Intent;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Heartbeat job run while the network and XMDS are up: makes sure collect cycles keep happening.
 */
public final class Worker
{
    public final Context context;

    public Worker(Context context)
    {
        this.context = context;
    }

    /**
     * Starts a collect cycle when the last one is older than the collect interval; returns whether
     * one was started.
     */
    public boolean doWork()
    {
        LocalDateTime lastCheck = AppState.lastCheckTime;

        if (lastCheck != null && lastCheck.plusMillis(Configuration.collectIntervalMillis).isAfter(new LocalDateTime())) {
            return false;
        }

        LogManager.getLogger("XFA:Worker").info("doWork: last collect at %s, starting one", lastCheck);
        this.context.startService(new Intent(this.context, XmdsService.class));
        return true;
    }
}
