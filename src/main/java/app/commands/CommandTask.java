/*
 * Runs one configured command when executed as a Runnable; a task of any kind other than 0 is only
 * logged. The command string is split on "|", and its first part, ignoring case, picks a shell, an
 * intent broadcast or the vendor executor. Output or failure is reported through Dispatcher, and
 * no exception leaves run.
 */
package app.commands;

import android.content.Context;
import android.content.Intent;

import commands.CommandExecutor;
import commands.CommandResult;
import data.LogEntry;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Runs a configured command (kind 0) by the prefix of its command string:
 * "shell|cmd" in a shell, "intent|action|key,value|..." as a broadcast, "tpv|..." and "sony|..."
 * through the vendor command channel. The outcome goes to the log.
 */
public final class CommandTask implements Runnable
{
    private static final String TAG = "XFA:CommandTask";

    public final Context context;
    public final int kind;
    public final Command command;

    public CommandTask(Context context, int kind, Command command)
    {
        this.context = context;
        this.kind = kind;
        this.command = command;
    }

    @Override
    public void run()
    {
        if (this.kind != 0) {
            Dispatcher.report(new LogEntry(this.context, TAG, "Unknown command task kind " + this.kind), true);
            return;
        }

        // A null command string is treated as empty. Splitting "" yields [""], so it ends in the
        // unsupported-type branch.
        String commandString = (this.command.commandString == null) ? "" : this.command.commandString;
        String[] parts = commandString.split("\\|");

        try {
            String output;

            switch (parts[0].toLowerCase()) {
                case "shell":
                    // The rest of the whole string is used rather than parts, so pipes inside the
                    // shell command survive: "shell|ls|wc" runs "ls|wc".
                    output = DeviceAdmin.runShell(this.context, commandString.substring("shell|".length())).output.toString();
                    break;

                case "intent":
                    output = broadcast(parts);
                    break;

                case "tpv":
                case "sony":
                    // "tpv" maps to executor kind 2 and "sony" to 3; a result without success is
                    // turned into an exception, so it is logged as a failure.
                    CommandResult result = new CommandExecutor(parts[0].equalsIgnoreCase("tpv") ? 2 : 3).execute(this.command);
                    if (!result.success) {
                        throw new Exception("device refused the command: " + result.getOutput());
                    }
                    output = result.getOutput();
                    break;

                default:
                    throw new Exception("unsupported command type: " + parts[0]);
            }

            Dispatcher.report(new LogEntry(this.context, 2, TAG, "Command " + this.command.code + " ran: " + output), true);
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(this.context, TAG, "Command " + this.command.code + " failed: " + e.getMessage()), true);
        }
    }

    /**
     * intent|action|key,value|key,value ...
     */
    private String broadcast(String[] parts) throws Exception
    {
        // A bare "intent" or "intent|" has no action and fails here.
        if (parts.length < 2 || parts[1].isEmpty()) {
            throw new Exception("intent command without an action");
        }

        Intent intent = new Intent(parts[1]);
        for (int i = 2; i < parts.length; i++) {
            // Limit 2 keeps commas in the value: "k,a,b" gives key k and value "a,b". Parts
            // without a comma are skipped silently, and every extra is a String.
            String[] extra = parts[i].split(",", 2);
            if (extra.length == 2) {
                intent.putExtra(extra[0], extra[1]);
            }
        }

        // The returned text only confirms that the broadcast was sent, not that anything received
        // it.
        this.context.sendBroadcast(intent);
        return "broadcast " + parts[1];
    }
}
