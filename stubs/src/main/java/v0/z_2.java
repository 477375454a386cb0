// Stand-in for an obfuscated AndroidX Media3 video-surface listener (androidx.media3.exoplayer).
package v0;

/**
 * A listener of the spherical view's surface; c is the player component it forwards to.
 */
public abstract class z_2
{
    public z_2 c;

    /**
     * Sets (or clears, with null) the video output surface.
     */
    public abstract void v(Object surface);
}
