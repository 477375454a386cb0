// Stand-in for an obfuscated AndroidX Lifecycle LifecycleRegistry (androidx.lifecycle).
package androidx.lifecycle;

/**
 * Dispatches lifecycle events to observers.
 */
public abstract class s_2
{
    /**
     * Handles one lifecycle event.
     */
    public abstract void d(k_2 event);
}
