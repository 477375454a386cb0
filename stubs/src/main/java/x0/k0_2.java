// Stand-in for an obfuscated AndroidX Media3 renderer statistics holder (androidx.media3).
package x0;

/**
 * Renderer statistics; V0 marks that a report is due.
 */
public class k0_2
{
    public boolean V0;
}
