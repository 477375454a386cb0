package app.events;

import java.util.ArrayList;

import app.actions.Action;

/**
 * The trigger actions of the assessed schedule.
 */
public class ScheduleSnapshotEvent
{
    public ArrayList<Action> actions;

    public ScheduleSnapshotEvent(ArrayList actions)
    {
        this.actions = actions;
    }
}
