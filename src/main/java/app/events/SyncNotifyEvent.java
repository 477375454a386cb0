package app.events;

/**
 * The sync lead tells its followers to schedule normally.
 */
public class SyncNotifyEvent
{
}
