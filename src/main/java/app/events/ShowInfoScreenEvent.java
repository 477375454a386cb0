package app.events;

/**
 * Shows the info screen for a number of seconds.
 */
public class ShowInfoScreenEvent
{
    public int seconds;
}
