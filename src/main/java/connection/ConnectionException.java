package connection;

/**
 * A download that could not be queued.
 */
public class ConnectionException extends RuntimeException
{
    public ConnectionException(String message)
    {
        super(message);
    }
}
