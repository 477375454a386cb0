// Stand-in for an obfuscated AndroidX Media3 session result (androidx.media3.session).
package w0;

/**
 * A session result code.
 */
public class c_2
{
    public final int code;

    public c_2(int code)
    {
        this.code = code;
    }
}
