package app.events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * The result of a schedule assessment.
 */
public class ScheduleUpdateEvent
{
    public ArrayList entries;
    /** All global dependants are present. */
    public boolean enabled;
    public LocalDateTime nextCheck;
}
