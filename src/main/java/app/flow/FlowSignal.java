package app.flow;

/**
 * Unchecked signal that interrupts a normal flow (for example layout construction) and must be
 * passed through unchanged by the code it crosses.
 */
public class FlowSignal extends RuntimeException
{
    public FlowSignal()
    {
        super();
    }

    public FlowSignal(String message)
    {
        super(message);
    }
}
