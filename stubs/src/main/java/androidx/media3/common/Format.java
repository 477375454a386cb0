// Stand-in for androidx.media3.common.Format (AndroidX Media3): only the video width and height.
package androidx.media3.common;

/**
 * Format of the video being played, in pixels.
 */
public final class Format
{
    public final int width;
    public final int height;

    public Format(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
