package app.events;

/**
 * The sync lead starts widget number sequence (mediaId) of its region with the given syncKey at an
 * uptime tick.
 */
public class SyncWidgetEvent
{
    public int scheduleId;
    public String syncKey;
    public int sequence;
    public String mediaId;
    public long tick;

    public SyncWidgetEvent(int scheduleId, String syncKey, int sequence, String mediaId, long tick)
    {
        this.scheduleId = scheduleId;
        this.syncKey = syncKey;
        this.sequence = sequence;
        this.mediaId = mediaId;
        this.tick = tick;
    }
}
