package app.events;

/**
 * The Let's Encrypt root CA check result.
 */
public class LeRootCaStatusEvent
{
    public String message;

    public LeRootCaStatusEvent(String message)
    {
        this.message = message;
    }
}
