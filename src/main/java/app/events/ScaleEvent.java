package app.events;

/**
 * Scales the display area to a percentage of the screen, anchored at a position.
 */
public class ScaleEvent
{
    public int percent;
    /** e.g. "top-left", "bottom-right". */
    public String position;
}
