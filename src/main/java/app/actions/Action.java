package app.actions;

import app.geometry.Bounds;

/**
 * An interactive action of a layout, region, widget or schedule: what triggers it (triggerType
 * "touch"/"webhook", triggerCode), where it comes from (source "layout"/"region"/"widget",
 * sourceId), what it does (type "next", "previous", "navLayout", "navWidget", "command") and to
 * what (target "screen"/"region"/"widget", targetId, regionName, widgetId, layoutCode, command).
 * bounds is the touch area.
 */
public class Action
{
    public String triggerType;
    public String triggerCode;
    public String source;
    public String type;
    public String target;
    public String layoutCode;
    public String command;
    public int sourceId;
    public int regionName;
    public int widgetId;
    public int targetId;
    public boolean active;
    public Bounds bounds;
}
