package app.events;

/**
 * Starts (or re-arms) the XMDS collection alarm.
 */
public class XmdsStartEvent
{
}
