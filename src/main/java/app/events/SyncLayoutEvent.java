package app.events;

/**
 * The sync lead starts a layout at an uptime tick; tick 0 means "prepare the next one".
 */
public class SyncLayoutEvent
{
    public int scheduleId;
    public long tick;

    public SyncLayoutEvent(int scheduleId, long tick)
    {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }
}
