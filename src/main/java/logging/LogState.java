package logging;

import org.joda.time.LocalDateTime;

/**
 * When log records were last sent to the CMS.
 */
public final class LogState
{
    public static LocalDateTime lastSent;

    private LogState()
    {
    }
}
