package exceptions;

/**
 * Raised when the schedule holds no item to choose the next layout from.
 */
public class EmptyScheduleException extends Exception
{
    public EmptyScheduleException()
    {
        super("The schedule is empty");
    }
}
