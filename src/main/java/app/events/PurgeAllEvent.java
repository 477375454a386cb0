package app.events;

/**
 * Asks for the whole library to be deleted and downloaded again.
 */
public class PurgeAllEvent
{
}
