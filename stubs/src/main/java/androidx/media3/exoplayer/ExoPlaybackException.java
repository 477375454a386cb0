// Stand-in for androidx.media3.exoplayer.ExoPlaybackException (AndroidX Media3): the error type
// and the cause the video listener reads.
package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;

/**
 * Playback error with the kind of component that failed. The cause is an IOException for
 * TYPE_SOURCE and a RuntimeException for TYPE_UNEXPECTED.
 */
public final class ExoPlaybackException extends PlaybackException
{
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;

    ExoPlaybackException(int type, String message, Throwable cause)
    {
        super(message, cause);
        this.type = type;
    }
}
