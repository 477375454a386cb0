package app.events;

/**
 * Changes the duration of the widget a trigger points at.
 */
public class WebHookDurationActionEvent
{
    public int triggerId;
    public int duration;
    public String trigger;
}
