package app.events;

/**
 * Asks for an XMDS collection now.
 */
public class LayoutRefreshEvent
{
}
