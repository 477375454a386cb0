package app.events;

/**
 * The screenshot interval changed.
 */
public class ScreenshotIntervalEvent
{
}
