// Stand-in for an obfuscated AndroidX Media3 renderer with a running time (androidx.media3).
package x0;

/**
 * A renderer: k0 the time since its last stats flag, s its owner whose d_2 holds the stats.
 */
public class h0_2
{
    public long k0;
    public h0_2 s;
    public Object d_2;
}
