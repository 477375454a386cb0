// Stand-in for org.acra.ErrorReporter (ACRA crash reporting); no members used.
package org.acra;

/**
 * ACRA's error reporter.
 */
public interface ErrorReporter
{
}
