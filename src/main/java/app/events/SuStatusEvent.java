package app.events;

/**
 * The shell/su check result.
 */
public class SuStatusEvent
{
    public String message;

    public SuStatusEvent(String message)
    {
        this.message = message;
    }
}
