package app.events;

/**
 * A sync follower moves a region to the widget sequence the lead shows.
 */
public class SyncSubWidgetStartEvent
{
    public int scheduleId;
    public int sequence;
    /** The region's sync key. */
    public String regionId;
    public String mediaId;
    /** The lead's uptime tick. */
    public long offset;
}
