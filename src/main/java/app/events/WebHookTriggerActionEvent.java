package app.events;

/**
 * Fires the actions with this trigger code.
 */
public class WebHookTriggerActionEvent
{
    public String triggerCode;
    public int sourceId;
}
