// Stand-in for a vendor device command channel (the TPV/Philips and Sony display control
// services, which only exist on those displays): it records each command and reports success.
package commands;

import java.util.ArrayList;
import java.util.List;

import hardware.Worker;

import uk.org.galrivio.command.Command;

/**
 * Sends commands such as "tpv|screenoff" or "sony|macaddress" over a device channel (2 TPV,
 * 3 Sony). Every command sent is kept in executed; "sony|macaddress" answers with this device's
 * MAC address.
 */
public class CommandExecutor
{
    public static final List<String> executed = new ArrayList<>();

    public final int channel;

    public CommandExecutor(int channel)
    {
        this.channel = channel;
    }

    public CommandResult execute(Command command) throws Exception
    {
        if (command == null || command.commandString == null)
        {
            throw new Exception("No command to send");
        }

        synchronized (executed)
        {
            executed.add(this.channel + ":" + command.commandString);
        }

        String output = "ok";
        if (command.commandString.equalsIgnoreCase("sony|macaddress"))
        {
            output = new Worker(null).getMacAddress();
        }
        return new CommandResult(true, output);
    }
}
