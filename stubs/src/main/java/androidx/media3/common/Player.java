// Stand-in for androidx.media3.common.Player (AndroidX Media3): the playback-state constants and
// the listener interface the video media code uses.
package androidx.media3.common;

/**
 * Playback states and the listener through which a player reports them.
 */
public interface Player
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Receives state changes and errors on the main looper.
     */
    interface Listener
    {
        default void onPlaybackStateChanged(int playbackState)
        {
        }

        default void onPlayerError(PlaybackException error)
        {
        }
    }
}
