package uk.org.galrivio.command;

/**
 * A command configured on the CMS: its code and the command string the player runs.
 */
public class Command
{
    public String code;
    public String commandString;

    public Command()
    {
    }

    public Command(String commandString)
    {
        this.commandString = commandString;
    }
}
