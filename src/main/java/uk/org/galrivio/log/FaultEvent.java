package uk.org.galrivio.log;

import org.joda.time.LocalDateTime;

/**
 * One fault to report to the CMS. Its fields are serialised by FaultRecorder.payload.
 */
public final class FaultEvent
{
    public int code;
    public String reason;
    /** When the fault stops being reported; null never expires. */
    public LocalDateTime expires;
    public int scheduleId;
    public int layoutId;
    public String mediaId;
    /** Key in FaultRecorder.faults when set, otherwise the code is the key. */
    public String eventName;
    public String ref;
    public LocalDateTime date = new LocalDateTime();

    public FaultEvent(int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }

    public FaultEvent(int code, String reason, LocalDateTime expires, int scheduleId, int layoutId, String mediaId)
    {
        this.code = code;
        this.reason = reason;
        this.expires = expires;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
    }

    public void setEventName(String eventName)
    {
        this.eventName = eventName;
    }

    /**
     * Stores the reference (e.g. the file concerned) and records this fault.
     */
    public void record(String ref)
    {
        this.ref = ref;
        FaultRecorder.record(this);
    }

    String getKey()
    {
        return (this.eventName != null) ? this.eventName : String.valueOf(this.code);
    }

    boolean isExpired()
    {
        return this.expires != null && this.expires.isBefore(new LocalDateTime());
    }
}
