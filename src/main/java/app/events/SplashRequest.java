/*
 * Carries an expired layout's id, name and schedule item; the constructor sets all three public,
 * mutable fields.
 */
package app.events;

import app.layout.ScheduleItem;

/**
 * A layout expired.
 */
public class SplashRequest
{
    public int layoutId;
    public ScheduleItem item;
    public String layoutName;

    public SplashRequest(int layoutId, ScheduleItem item, String layoutName)
    {
        this.layoutId = layoutId;
        this.item = item;
        this.layoutName = layoutName;
    }
}
