// Stand-in for androidx.media3.common.C (AndroidX Media3): the constants the video media code uses.
package androidx.media3.common;

/**
 * Shared constants.
 */
public final class C
{
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    private C()
    {
    }
}
