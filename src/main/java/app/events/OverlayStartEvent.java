package app.events;

import app.layout.Layout;

/**
 * An overlay layout is to be shown.
 */
public class OverlayStartEvent
{
    public Layout layout;

    public OverlayStartEvent(Layout layout)
    {
        this.layout = layout;
    }
}
