package app.media;

import android.view.View;
import android.widget.VideoView;

import com.sprylab.android.widget.TextureVideoView;

import uk.org.galrivio.log.LogManager;

/**
 * Timed work of a video played by the platform views (mode 1). Kind 0 is the check five seconds
 * after start, kind 1 the fallback end when the widget follows the video's own length, kind 2
 * builds the video view.
 */
public final class TimedTask implements Runnable
{
    public final VideoMediaBase media;
    public final int kind;

    public TimedTask(VideoMediaBase media, int kind)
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
                if (!this.media.videoStarted || !isPlaying(this.media.getView()))
                {
                    LogManager.getLogger("XFA:VideoMedia").warn("checkPlaying: %s, not playing 5 seconds after start, expiring", this.media.describe());
                    this.media.cleanUp();
                }
                break;
            case 1:
                LogManager.getLogger("XFA:VideoMedia").warn("fallbackEnd: %s, video has not ended in time, expiring", this.media.describe());
                this.media.mainHandler.post(this.media.expireRunnable);
                break;
            case 2:
                this.media.createVideoView();
                break;
            default:
                break;
        }
    }

    private static boolean isPlaying(View view)
    {
        if (view instanceof VideoView)
        {
            return ((VideoView) view).isPlaying();
        }
        return view instanceof TextureVideoView && ((TextureVideoView) view).isPlaying();
    }
}
