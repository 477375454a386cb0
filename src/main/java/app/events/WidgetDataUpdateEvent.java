package app.events;

/**
 * Asks for a widget data file to be fetched or checked.
 */
public class WidgetDataUpdateEvent
{
    public String fileName;
    public boolean force;
}
