package app.events;

/**
 * A screenshot has been requested.
 */
public class ScreenShotStartEvent
{
}
