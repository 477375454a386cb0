// Stand-in for an obfuscated AndroidX AppCompat delegate (androidx.appcompat.app).
package androidx.appcompat.app;

/**
 * The AppCompat delegate whose deferred work b() runs. The app shows no AppCompat UI, so a
 * delegate never has deferred work here.
 */
public class h_2
{
    /**
     * Runs the delegate's deferred work; a stand-in delegate has none.
     */
    public static void b(h_2 delegate)
    {
    }
}
