package data;

import android.location.Location;

/**
 * One engagement of a proof-of-play record (location, criteria ...), stored as JSON.
 */
public class ReportEntry
{
    public String tag;
    public int duration;
    public int count;

    /**
     * An entry tagged "LOCATION|lat,lng", counted once.
     */
    public static ReportEntry forLocation(Location location)
    {
        ReportEntry entry = new ReportEntry();
        entry.tag = "LOCATION|" + location.getLatitude() + "," + location.getLongitude();
        entry.count = 1;
        return entry;
    }
}
