package app.events;

import org.joda.time.LocalDateTime;

/**
 * A layout change action: play a layout now, a given number of times.
 */
public class ScheduleEntry
{
    public int layoutId;
    /** Plays counted so far. */
    public int count;
    /** Plays needed before the action is done. */
    public int plays = 1;
    /** Ties the layout played to this action (never "0", which marks scheduled items). */
    public String tag = "action";
    /** "replace" drops the queued actions first; anything else appends. */
    public String mode = "replace";
    /** Held back until the next collection has run. */
    public boolean immediate;
    public boolean overlay;
    public LocalDateTime date = new LocalDateTime();

    public boolean isFulfilled()
    {
        return this.count >= this.plays;
    }

    /**
     * More than a day old.
     */
    public boolean isExpired()
    {
        return this.date.plusDays(1).isBefore(new LocalDateTime());
    }
}
