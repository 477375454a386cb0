package app.events;

/**
 * Asks for the stats and logs to be sent now.
 */
public class RefreshEvent
{
}
