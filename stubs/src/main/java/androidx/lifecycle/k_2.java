// Stand-in for an obfuscated AndroidX Lifecycle Lifecycle.Event (androidx.lifecycle).
package androidx.lifecycle;

/**
 * The lifecycle events the process owner dispatches.
 */
public enum k_2
{
    ON_PAUSE,
    ON_STOP
}
