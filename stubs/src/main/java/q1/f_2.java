// Stand-in for an obfuscated AndroidX reference-counted component (androidx.media3 / core).
package q1;

/**
 * Reference counted: k holders; when the last one lets go, c.a() is called.
 */
public abstract class f_2
{
    public int k;
    public f_2 c;

    /**
     * Called when the count reaches zero.
     */
    public abstract void a();
}
