package app.events;

/**
 * Asks for the schedule to be assessed.
 */
public class ScheduleEvent
{
    /** Assess even when an assessment is already pending. */
    public boolean force;

    public ScheduleEvent()
    {
        this.force = false;
    }

    /**
     * A forced assessment (missed-check recovery).
     */
    public ScheduleEvent(int kind)
    {
        this.force = true;
    }
}
