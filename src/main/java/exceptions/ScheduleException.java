package exceptions;

/**
 * Raised when the downloaded schedule file cannot be parsed.
 */
public class ScheduleException extends Exception
{
    public ScheduleException()
    {
        super("The schedule is invalid");
    }
}
