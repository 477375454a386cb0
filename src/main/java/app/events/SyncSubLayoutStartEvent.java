package app.events;

/**
 * A sync follower starts the layout of this schedule at the lead's uptime tick.
 */
public class SyncSubLayoutStartEvent
{
    public int scheduleId;
    public long tick;
}
