package app.media;

import androidx.media3.exoplayer.ExoPlayer;

import uk.org.galrivio.log.LogManager;

/**
 * Timed work of a video played by ExoPlayer (mode 0). Kind 0 is the check five seconds after
 * start, kind 1 the fallback end when the widget follows the video's own length, kind 2 builds
 * the player and its view.
 */
public final class TaskRunnable implements Runnable
{
    public final VideoMediaBase media;
    public final int kind;

    public TaskRunnable(VideoMediaBase media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        switch (this.kind)
        {
            case 0:
                // A video that is not playing five seconds after start is given up on.
                if (!this.media.videoStarted || this.media.playerRef == null || !((ExoPlayer) this.media.playerRef).isPlaying())
                {
                    LogManager.getLogger("XFA:ExoVideoMedia").warn("checkPlaying: %s, not playing 5 seconds after start, expiring", this.media.describe());
                    this.media.cleanUp();
                }
                break;
            case 1:
                LogManager.getLogger("XFA:ExoVideoMedia").warn("fallbackEnd: %s, video has not ended in time, expiring", this.media.describe());
                this.media.mainHandler.post(this.media.expireRunnable);
                break;
            case 2:
                this.media.createExoView();
                break;
            default:
                break;
        }
    }
}
