package exceptions;

import app.flow.FlowSignal;

/**
 * Raised when the ad exchange has no ad to fill a slot; the slot is skipped.
 */
public class NoAdAvailableException extends FlowSignal
{
    public NoAdAvailableException()
    {
        super("No ad available");
    }

    public NoAdAvailableException(String message)
    {
        super(message);
    }
}
