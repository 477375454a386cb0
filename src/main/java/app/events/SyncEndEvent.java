package app.events;

/**
 * The sync lead left synchronised playback.
 */
public class SyncEndEvent
{
}
