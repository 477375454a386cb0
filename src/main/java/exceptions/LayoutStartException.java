package exceptions;

/**
 * Raised when the prepared layout cannot be started.
 */
public class LayoutStartException extends Exception
{
    public LayoutStartException(String message)
    {
        super(message);
    }
}
