package app.events;

/**
 * Asks for the next layout to start, at once or at an uptime tick.
 */
public class LayoutStartNextEvent
{
    /** SystemClock.uptimeMillis time to start at, when yielding. */
    public long time;
    public boolean yielding;

    public LayoutStartNextEvent()
    {
    }

    public LayoutStartNextEvent(long time, boolean yielding)
    {
        this.time = time;
        this.yielding = yielding;
    }
}
