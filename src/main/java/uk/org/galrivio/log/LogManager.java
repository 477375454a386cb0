package uk.org.galrivio.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one FaultLogger per tag.
 */
public final class LogManager
{
    private static final ConcurrentHashMap<String, FaultLogger> loggers = new ConcurrentHashMap<>();

    private LogManager()
    {
    }

    /**
     * The logger for this tag, created on first use and shared afterwards.
     */
    public static FaultLogger getLogger(String tag)
    {
        String key = (tag == null) ? "null" : tag;
        FaultLogger logger = loggers.get(key);
        if (logger == null) {
            logger = new FaultLogger(key);
            FaultLogger existing = loggers.putIfAbsent(key, logger);
            if (existing != null) {
                logger = existing;
            }
        }
        return logger;
    }
}
