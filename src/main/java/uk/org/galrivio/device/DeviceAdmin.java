package uk.org.galrivio.device;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands for the player.
 */
public final class DeviceAdmin
{
    /**
     * What a command printed (standard output and error together).
     */
    public static final class Result
    {
        public final StringBuilder output = new StringBuilder();
    }

    /**
     * Runs the command with "sh -c" and waits for it. A non-zero exit status throws, with the
     * output in the message.
     */
    public static Result runShell(Context context, String command) throws Exception
    {
        Result result = new Result();
        java.lang.Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                result.output.append(line).append('\n');
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0)
        {
            throw new Exception("Command exited with " + exitCode + ": " + result.output);
        }
        return result;
    }
}
