package app.events;

import app.layout.Layout;

/**
 * An overlay layout is to be removed.
 */
public class OverlayEndEvent
{
    public Layout layout;
}
