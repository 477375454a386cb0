package app.events;

import java.util.ArrayList;

import app.actions.DataConnector;

/**
 * The data connectors of the assessed schedule.
 */
public class ScheduleItemsEvent
{
    public ArrayList<DataConnector> items;

    public ScheduleItemsEvent(ArrayList items)
    {
        this.items = items;
    }
}
