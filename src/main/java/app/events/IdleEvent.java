package app.events;

/**
 * The display is idle.
 */
public class IdleEvent
{
}
