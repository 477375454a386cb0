/*
 * Converts a Joda DateTime to epoch milliseconds; a null argument throws.
 */
package app.time;

import org.joda.time.DateTime;

/**
 * Time conversions.
 */
public final class TimeUtils
{
    private TimeUtils()
    {
    }

    public static long toMillis(DateTime d)
    {
        return d.getMillis();
    }
}
