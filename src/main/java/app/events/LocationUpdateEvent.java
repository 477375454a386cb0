package app.events;

/**
 * The device location changed.
 */
public class LocationUpdateEvent
{
}
