package app.layout;

import de.greenrobot.event.EventBus;

import app.events.SyncLayoutEvent;

/**
 * Tells the sync followers to prepare the layout of a sync event: a tick of 0 means "prepare next".
 */
public final class InformFollowersTask implements Runnable
{
    public final int scheduleId;

    public InformFollowersTask(int scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    @Override
    public void run()
    {
        EventBus.getDefault().post(new SyncLayoutEvent(this.scheduleId, 0));
    }
}
