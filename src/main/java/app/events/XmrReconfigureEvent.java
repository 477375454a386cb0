package app.events;

/**
 * Starts or reconnects XMR.
 */
public class XmrReconfigureEvent
{
    /** The reconfigure follows a heartbeat timeout. */
    public boolean timeout;

    public XmrReconfigureEvent()
    {
    }

    /**
     * The kind only selects this constructor; the poster sets timeout.
     */
    public XmrReconfigureEvent(int kind)
    {
        this.timeout = false;
    }
}
