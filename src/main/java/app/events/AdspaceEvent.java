package app.events;

/**
 * Asks for the ad exchange to be refreshed.
 */
public class AdspaceEvent
{
}
