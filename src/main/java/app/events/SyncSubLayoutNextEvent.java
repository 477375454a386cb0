package app.events;

/**
 * A sync follower prepares the layout of this schedule next.
 */
public class SyncSubLayoutNextEvent
{
    public int scheduleId;
}
