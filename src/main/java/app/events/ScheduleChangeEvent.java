package app.events;

import java.util.ArrayList;

/**
 * The assessed schedule changed.
 */
public class ScheduleChangeEvent
{
    /** The layouts to play. */
    public ArrayList entries;
    /** The overlays. */
    public ArrayList items;
    /** The sync events. */
    public ArrayList schedules;
}
