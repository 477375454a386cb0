package app.common;

/**
 * Small text helpers for log messages.
 */
public final class EventUtils
{
    private EventUtils()
    {
    }

    /**
     * The prefix followed by the exception's class and message.
     */
    public static String appendError(Exception e, StringBuilder prefix)
    {
        return prefix.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).toString();
    }

    public static String concat(int i, String s)
    {
        return i + s;
    }
}
