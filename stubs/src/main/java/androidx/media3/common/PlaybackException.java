// Stand-in for androidx.media3.common.PlaybackException (AndroidX Media3).
package androidx.media3.common;

/**
 * Error raised by a player while loading or playing media.
 */
public class PlaybackException extends Exception
{
    public PlaybackException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
