package app.events;

/**
 * The heartbeat alarm fired.
 */
public class HeartBeatEvent
{
    /** Posted by the alarm (not by the interlock's direct run), so the alarm is working again. */
    public boolean alarm;
}
