// Stand-in for an obfuscated Kotlin standard-library string helper.
package d8;

/**
 * Number-to-text helper.
 */
public class d
{
    public static b_2 a = new b_2();

    /**
     * Appends the number to the builder.
     */
    public static void d(StringBuilder builder, int value)
    {
        builder.append(value);
    }
}
