package app.events;

/**
 * The CMS address changed.
 */
public class ServerChangedEvent
{
}
