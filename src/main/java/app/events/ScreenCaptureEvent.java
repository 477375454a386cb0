package app.events;

/**
 * Asks for a screenshot.
 */
public class ScreenCaptureEvent
{
}
