// Stand-in for a vendor device command channel's reply (see CommandExecutor).
package commands;

/**
 * Whether the device accepted a command, and what it answered.
 */
public class CommandResult
{
    public boolean success;
    public final String output;

    public CommandResult(boolean success, String output)
    {
        this.success = success;
        this.output = output;
    }

    public String getOutput()
    {
        return this.output;
    }
}
