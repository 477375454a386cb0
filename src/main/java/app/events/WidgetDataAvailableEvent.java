package app.events;

/**
 * A data connector has data for a widget.
 */
public class WidgetDataAvailableEvent
{
    public String widgetId;
}
