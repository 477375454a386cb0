package app.events;

/**
 * A sync follower asks its lead for the schedule.
 */
public class ScheduleRequestEvent
{
}
