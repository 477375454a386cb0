// Stand-in for an obfuscated ACRA holder of the installed error reporter (org.acra.ACRA).
package i5;

import org.acra.ErrorReporter;

/**
 * The installed error reporter, null when ACRA is not set up.
 */
public class a_2
{
    public static ErrorReporter a;
}
