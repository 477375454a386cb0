// Stand-in for an obfuscated AndroidX Activity holder of a pending runnable (androidx.activity).
package androidx.activity;

/**
 * Holds one runnable that is run at most once and then cleared by its caller.
 */
public class k_2
{
    public Runnable d;
}
