package commands;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDateTime;

/**
 * A command entry of the schedule: run the configured command with this code once, at runAt.
 */
public class Command2
{
    /** Entries (code and time) already run; each assessment reads the schedule anew. */
    public static final Set<String> ran = Collections.synchronizedSet(new HashSet<String>());

    public String code;
    public boolean executed;
    public LocalDateTime runAt;

    public String key()
    {
        return this.code + "@" + this.runAt;
    }
}
