package commands;

import org.joda.time.LocalDateTime;

/**
 * A command entry of the schedule: run the configured command with this code once, at runAt.
 */
public class Command2
{
    public String code;
    public boolean executed;
    public LocalDateTime runAt;
}
