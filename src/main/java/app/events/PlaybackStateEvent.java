package app.events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * A layout or widget started or ended, for proof of play.
 */
public class PlaybackStateEvent
{
    /** "layout_start", "layout_end", "widget_start" or "widget_end". */
    public String type;
    /** Pairs a start with its end. */
    public String key;
    public LocalDateTime time = new LocalDateTime();
    public ArrayList<String> criteria = new ArrayList<>();
    /** Whether the closed record is sent to the CMS. */
    public boolean upload;
    public int layoutId;
    public int scheduleId;
    public int maxPlays;
    public String widgetId;

    public PlaybackStateEvent(String type, boolean upload)
    {
        this.type = type;
        this.upload = upload;
    }
}
