package app.events;

/**
 * Asks for the next layout to be prepared.
 */
public class ReadyEvent
{
}
