/*
 * Sends stored stats or logs to the CMS synchronously on the calling thread, and each dispatch is
 * created with retrying turned on.
 */
package app.reporting;

import android.content.Context;

import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.LogDispatch;
import uk.org.galrivio.xmds.StatsDispatch;

/**
 * Flushes stored records to the CMS now: kind 1 the proof-of-play stats, kind 0 the logs, each
 * with retries.
 */
public final class BackgroundTask implements Runnable
{
    public final Context context;
    public final int kind;
    public Dispatcher dispatcher;

    public BackgroundTask(Context context, int kind)
    {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        // Only kind 1 sends stats; every other kind, unknown ones included, falls through to the
        // log dispatch.
        switch (this.kind) {
            case 1:
                new StatsDispatch(this.context, true).run();
                break;

            default:
                // The log dispatch is set up through its fields before it runs.
                LogDispatch logDispatch = new LogDispatch();
                logDispatch.context = this.context;
                logDispatch.retry = true;
                logDispatch.run();
                break;
        }
    }
}
