package app.events;

/**
 * Runs the configured command with this code.
 */
public class CommandActionEvent
{
    public String command;
}
