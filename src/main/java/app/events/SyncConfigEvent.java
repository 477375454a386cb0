package app.events;

/**
 * The sync group settings changed.
 */
public class SyncConfigEvent
{
    public boolean changed;

    /**
     * The kind only selects this constructor; the poster sets changed.
     */
    public SyncConfigEvent(int kind)
    {
        this.changed = false;
    }
}
