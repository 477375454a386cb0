// Stand-in for an obfuscated AndroidX Lifecycle ProcessLifecycleOwner (androidx.lifecycle).
package androidx.lifecycle;

/**
 * Process lifecycle counters: c started and d resumed activities; f pause sent, g stop sent; j the
 * registry that dispatches the events.
 */
public class x_2
{
    public int c;
    public int d;
    public boolean f;
    public boolean g;
    public s_2 j;
}
