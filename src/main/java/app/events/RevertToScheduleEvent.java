package app.events;

/**
 * Drops the queued layout change actions and returns to the schedule.
 */
public class RevertToScheduleEvent
{
}
