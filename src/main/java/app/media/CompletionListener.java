package app.media;

import android.media.MediaPlayer;

import uk.org.galrivio.log.LogManager;

/**
 * End of a video played by the platform views (mode 1): restarts it when looping, otherwise
 * expires the widget. Same rule as the ExoPlayer listener's ended state.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener
{
    public final VideoMediaBase media;
    public final int kind;

    public CompletionListener(VideoMediaBase media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        LogManager.getLogger("XFA:VideoMedia").debug("onCompletion: %s", this.media.describe());
        // Looping needs a positive loops count and the loop option "1"; a loops count of 0
        // expires the widget, and a negative count does neither.
        if (this.media.loops > 0 && this.media.options.getOrDefault("loop", "0").equals("1"))
        {
            mp.seekTo(0);
            mp.start();
            return;
        }
        if (this.media.loops == 0)
        {
            this.media.activity.runOnUiThread(this.media.expireRunnable);
        }
    }
}
