package data;

import org.joda.time.LocalDateTime;

/**
 * When proof-of-play records were last sent to the CMS.
 */
public final class StatsState
{
    public static LocalDateTime lastSent;

    private StatsState()
    {
    }
}
