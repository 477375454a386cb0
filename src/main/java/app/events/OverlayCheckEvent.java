package app.events;

/**
 * A layout file was downloaded again; running copies of it must be checked.
 */
public class OverlayCheckEvent
{
    public int layoutId;

    public OverlayCheckEvent(int layoutId)
    {
        this.layoutId = layoutId;
    }
}
