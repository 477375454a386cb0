// Stand-in for an obfuscated Kotlin standard-library marker instance; no members used.
package d8;

/**
 * A marker object.
 */
public class b_2
{
}
