package app.events;

import app.layout.ScheduleItem;

/**
 * The schedule item to run next when the adspace slot is not filled.
 */
public class NextRunEvent
{
    public ScheduleItem item;
}
