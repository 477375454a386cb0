// Stand-in for an obfuscated Kotlin standard-library string concatenation helper.
package a;

/**
 * String concatenation.
 */
public class a_2
{
    public static String s(String first, String second)
    {
        return first + second;
    }
}
