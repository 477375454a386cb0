/*
 * Writes to logcat under one tag: every level method turns its message into text and passes it to
 * write with the matching Log priority. The formatting overloads go through format, which runs
 * String.format, counts how many arguments the pattern consumed with countUsedArguments, and
 * appends any leftover arguments to the result.
 */
package uk.org.galrivio.log;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logger for one tag, writing to logcat. Formatting never throws: a format that does not fit
 * its arguments is logged as raw text followed by the arguments it did not use.
 */
public final class FaultLogger
{
    /** A java.util.Formatter conversion: %[index$][flags][width][.precision]conversion. */
    private static final Pattern SPECIFIER =
            Pattern.compile("%(\\d+\\$|<)?[-#+ 0,(]*\\d*(\\.\\d+)?([tT])?[a-zA-Z%]");

    /**
     * The tag every line is written under; LogManager passes "null" when asked for a null tag.
     */
    public final String tag;

    /**
     * Package-private: callers get a shared instance per tag from LogManager.getLogger.
     */
    FaultLogger(String tag)
    {
        this.tag = tag;
    }

    public void trace(String msg)
    {
        // String.valueOf logs a null message as the text null rather than passing null on to
        // Log.println.
        this.write(Log.VERBOSE, String.valueOf(msg));
    }

    public void trace(String fmt, Object... args)
    {
        this.write(Log.VERBOSE, format(fmt, args));
    }

    public void debug(String msg)
    {
        this.write(Log.DEBUG, String.valueOf(msg));
    }

    public void debug(String fmt, Object... args)
    {
        this.write(Log.DEBUG, format(fmt, args));
    }

    public void info(String msg)
    {
        this.write(Log.INFO, String.valueOf(msg));
    }

    public void info(String fmt, Object... args)
    {
        this.write(Log.INFO, format(fmt, args));
    }

    public void warn(String msg)
    {
        this.write(Log.WARN, String.valueOf(msg));
    }

    public void warn(String fmt, Object... args)
    {
        this.write(Log.WARN, format(fmt, args));
    }

    public void error(String msg)
    {
        this.write(Log.ERROR, String.valueOf(msg));
    }

    public void error(String fmt, Object... args)
    {
        this.write(Log.ERROR, format(fmt, args));
    }

    public void critical(String msg)
    {
        // Critical lines go out at Log.ASSERT, the highest logcat priority.
        this.write(Log.ASSERT, String.valueOf(msg));
    }

    public void critical(String fmt, Object... args)
    {
        this.write(Log.ASSERT, format(fmt, args));
    }

    private void write(int priority, String message)
    {
        Log.println(priority, this.tag, message);
    }

    /**
     * String.format, tolerant of a format that does not match its arguments.
     */
    static String format(String fmt, Object... args)
    {
        String text = String.valueOf(fmt);
        // Without arguments the text is returned untouched, so format("100%") gives "100%" where
        // String.format would throw.
        if (args == null || args.length == 0) {
            return text;
        }

        int used;
        String formatted;
        try {
            formatted = String.format(text, args);
            // Counted only after a successful format, so a pattern that throws never reaches the
            // regex.
            used = countUsedArguments(text);
        } catch (IllegalFormatException e) {
            // On a mismatch every argument is left over: format("%d", "x") gives "%d x".
            formatted = text;
            used = 0;
        }

        if (used >= args.length) {
            return formatted;
        }

        StringBuilder builder = new StringBuilder(formatted);
        for (int i = used; i < args.length; i++) {
            // A space goes between pieces unless the text is empty or already ends in whitespace:
            // format("count", 3, 4) gives "count 3 4".
            if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * How many arguments the format consumes: the highest explicit index, or the count of
     * ordinary conversions, whichever is larger.
     */
    private static int countUsedArguments(String fmt)
    {
        int ordinary = 0;
        int highestIndex = 0;
        Matcher matcher = SPECIFIER.matcher(fmt);
        while (matcher.find()) {
            String spec = matcher.group();
            char conversion = spec.charAt(spec.length() - 1);
            // %% and %n print text without consuming an argument.
            if (conversion == '%' || conversion == 'n') {
                continue;
            }

            String index = matcher.group(1);
            if (index == null) {
                ordinary++;
            } else if (!index.equals("<")) {
                // The group ends in '$', which is cut off before parsing: "3$" gives 3.
                highestIndex = Math.max(highestIndex, Integer.parseInt(index.substring(0, index.length() - 1)));
            }
        }
        // For "%2$s %s" ordinary is 1 and highestIndex 2, so two arguments count as used.
        return Math.max(ordinary, highestIndex);
    }
}
