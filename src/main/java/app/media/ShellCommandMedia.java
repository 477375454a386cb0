package app.media;

import java.util.NoSuchElementException;

import app.commands.CommandTask;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Widget that runs a command when it starts. The command is the configured command named by the
 * "commandCode" option, or else the "command" option itself. It shows nothing.
 */
public final class ShellCommandMedia extends Media
{
    public String command;

    public ShellCommandMedia()
    {
        super();
    }

    /**
     * Resolves the command string; null when neither option gives one.
     */
    public String getCommand()
    {
        String code = this.options.get("commandCode");
        if (code != null && !code.isEmpty() && Configuration.commands != null)
        {
            try
            {
                this.command = Configuration.getCommand(code).commandString;
                return this.command;
            }
            catch (NoSuchElementException e)
            {
                LogManager.getLogger("XFA:ShellCommand").error("getCommand: %s, no configured command with code %s", describe(), code);
            }
        }
        String raw = this.options.get("command");
        this.command = raw == null || raw.isEmpty() ? null : raw;
        return this.command;
    }

    @Override
    public void start(int offsetMs) throws Exception
    {
        String commandString = getCommand();
        if (commandString != null)
        {
            LogManager.getLogger("XFA:ShellCommand").info("start: %s, running %s", describe(), commandString);
            Dispatcher.runCommand(new CommandTask(this.activity, 0, new Command(commandString)));
        }
        else
        {
            LogManager.getLogger("XFA:ShellCommand").error("start: %s, no command to run", describe());
        }
        super.start(offsetMs);
    }
}
