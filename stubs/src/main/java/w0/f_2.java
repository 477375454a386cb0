// Stand-in for an obfuscated AndroidX Media3 session (androidx.media3.session).
package w0;

/**
 * A media session: C() gives its current state, H() sends a command with a result code, j is the
 * session it forwards to and d() flushes it.
 */
public abstract class f_2
{
    public f_2 j;

    public abstract Object C();

    public abstract void H(Object state, int command, c_2 result);

    public abstract void d();
}
