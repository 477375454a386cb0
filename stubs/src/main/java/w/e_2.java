// Stand-in for an obfuscated AndroidX Core trace helper (androidx.core.os.TraceCompat).
package w;

/**
 * Trace state read before each trace section.
 */
public class e_2
{
    public static int a;
}
