package app.events;

/**
 * The heartbeat alarm fired.
 */
public class HeartBeatEvent
{
}
