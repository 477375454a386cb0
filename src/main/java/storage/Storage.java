package storage;

/**
 * Thrown when XMDS answers HTTP 429: calls wait until XmdsBase.retryAt.
 */
public class Storage extends Exception
{
    public Storage()
    {
        super("XMDS asked to back off (HTTP 429)");
    }
}
