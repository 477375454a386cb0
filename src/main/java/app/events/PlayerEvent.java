/*
 * Wraps one Action in an event; the field stays public and replaceable.
 */
package app.events;

import app.actions.Action;

/**
 * Runs an action.
 */
public class PlayerEvent
{
    public Action action;

    public PlayerEvent(Action action)
    {
        this.action = action;
    }
}
