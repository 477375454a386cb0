// Stand-in for an obfuscated AndroidX/Media3 assertion helper (androidx.media3.common.util.Assertions).
package r0;

/**
 * State assertions.
 */
public class a_2
{
    /**
     * Throws IllegalStateException when the expression is false.
     */
    public static void k(boolean expression)
    {
        if (!expression)
        {
            throw new IllegalStateException();
        }
    }
}
