/*
 * Checks that scheduled commands each run once and that their outcomes reach the log table. The
 * test configures a shell command that appends to a temp file, a shell command that exits with 3,
 * a tpv command and one of an unsupported type. It schedules those four plus an unconfigured code
 * and waits for the results. It then forces another schedule assessment and checks that the file
 * was written only once.
 */
package app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.layout.PlayerRig;
import commands.Command2;
import commands.CommandExecutor;
import data.DatabaseHelper;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Configured commands run from the schedule, each outcome logged.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest
{
    private PlayerRig rig;

    @After
    public void tearDown()
    {
        this.rig.stop();
        // Clears the static record kept by Command2, so it does not carry into another test.
        Command2.ran.clear();
    }

    private List<String> log()
    {
        List<String> messages = new ArrayList<>();
        try (Cursor cursor = DatabaseHelper.getInstance(this.rig.app).getDatabase().rawQuery("SELECT message FROM log", null))
        {
            while (cursor.moveToNext())
            {
                messages.add(cursor.getString(0));
            }
        }
        return messages;
    }

    @Test
    public void scheduledCommandsRunOnceAndTheirResultsAreLogged() throws Exception
    {
        File out = File.createTempFile("command", ".txt");
        // Only the reserved name is kept, so the file exists afterwards only if the stamp command
        // ran.
        out.delete();
        String commands = "[{\"code\":\"stamp\",\"commandString\":\"shell|echo ran >> " + out + " && echo stamped\"},"
                + "{\"code\":\"broken\",\"commandString\":\"shell|echo oops && exit 3\"},"
                + "{\"code\":\"mute\",\"commandString\":\"tpv|mute\"},"
                + "{\"code\":\"odd\",\"commandString\":\"telnet|x\"}]";
        // The audit log level makes Dispatcher.report store the non-error outcomes, so the
        // successful runs also appear in the log table.
        this.rig = new PlayerRig("logLevel=audit;commands=" + commands);
        this.rig.layout(10, "<region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\"><media id=\"101\" type=\"text\" duration=\"5\"/></region>");
        String now = new LocalDateTime().toString("yyyy-MM-dd HH:mm:ss");
        StringBuilder entries = new StringBuilder();
        for (String code : new String[] {"stamp", "broken", "mute", "odd", "missing"})
        {
            entries.append("<command code=\"").append(code).append("\" date=\"").append(now).append("\"/>");
        }
        this.rig.schedule(10, new int[0], entries.toString());
        CommandExecutor.executed.clear();
        this.rig.start();

        // The wait is for four, not five, because the missing code logs a message starting "Unable
        // to run", not "Command ".
        this.rig.idleUntil("the results in the log", () -> log().stream().filter(m -> m.startsWith("Command ")).count() == 4);
        List<String> log = log();
        assertTrue(log.toString(), log.contains("Command stamp ran: stamped\n"));
        assertTrue(log.toString(), log.contains("Command broken failed: Command exited with 3: oops\n"));
        assertTrue(log.toString(), log.contains("Command mute ran: ok"));
        assertTrue(log.toString(), log.contains("Command odd failed: unsupported command type: telnet"));
        assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("Unable to run command with code: missing")));
        // Only the tpv command reaches CommandExecutor; neither the shell commands nor the
        // unsupported one add an entry.
        assertEquals("[2:tpv|mute]", CommandExecutor.executed.toString());

        // Later assessments do not run them again
        this.rig.dm.updateSchedule(true);
        this.rig.idleUntil("another assessment", () -> !this.rig.dm.scheduleUpdatePending);
        // An empty task on the single-thread executor finishes only after every task queued before
        // it, so any repeated command run has completed before the file is read.
        Dispatcher.instance.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals("ran\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
