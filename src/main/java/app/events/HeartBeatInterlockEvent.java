package app.events;

/**
 * Checks that the heartbeat alarm is still firing.
 */
public class HeartBeatInterlockEvent
{
}
