/*
 * Handles the media player's prepared event for a video widget by writing its results into the
 * shared VideoMediaBase. It stores the duration, applies mute, and works out the on-screen box
 * from the player's video size and the widget's options. Playback then starts unless preload is on
 * and the widget has not yet started. Any exception is logged, and the widget's expire runnable is
 * posted one second later.
 */
package callbacks;

import android.media.MediaPlayer;
import android.view.View;

import app.geometry.Bounds;
import app.media.VideoMediaBase;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;

/**
 * Prepared video played by the platform views (mode 1): stores the duration, mutes when asked,
 * fits the video into the widget's box and starts it, unless it was only preloaded.
 */
public final class PreparedCallback implements MediaPlayer.OnPreparedListener
{
    public final VideoMediaBase media;
    public final int kind;

    public PreparedCallback(VideoMediaBase media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        VideoMediaBase media = this.media;
        try
        {
            // A widget that is not initialised is left untouched: nothing is stored and nothing
            // starts.
            if (!media.isInitialised())
            {
                return;
            }
            // The prepared flag makes a repeat callback a logged no-op, so dimensions are not
            // recomputed and the video is not started twice.
            if (media.prepared)
            {
                LogManager.getLogger("XFA:VideoMedia").error("onPrepared: %s, prepare has already run", media.describe());
                return;
            }
            View view = media.getView();
            if (view == null)
            {
                // Throwing here sends control to the catch block, so a widget without a view
                // expires instead of stalling.
                throw new Exception("VideoView is null");
            }
            media.durationMs = mp.getDuration();
            if (media.options.getOrDefault("mute", "0").equals("1"))
            {
                mp.setVolume(0f, 0f);
            }
            int width = media.width;
            int height = media.height;
            int top = media.offsetTop;
            int left = media.offsetLeft;
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            // Fit the video inside the region, keeping its aspect ratio (as the ExoPlayer
            // listener does). A size not yet known keeps the full region.
            if (media.options.getOrDefault("scaleType", "aspect").equals("aspect") && videoWidth > 0 && videoHeight > 0)
            {
                float ratio = (float) videoWidth / videoHeight;
                // Example with a 1000x1000 region and 1920x1080 video: ratio 1.777 is greater than
                // 1, so height = (int)(1000 / 1.777) = 562. With "middle", top moves down by (1000
                // - 562) / 2 = 219. With "bottom", it moves down by 438.
                if (ratio > (float) width / height)
                {
                    height = (int) (media.width / ratio);
                    String valign = media.options.getOrDefault("valign", "middle");
                    if (valign.equals("middle"))
                    {
                        top += (media.height - height) / 2;
                    }
                    else if (valign.equals("bottom"))
                    {
                        top += media.height - height;
                    }
                }
                else
                {
                    // Example with a 1000x1000 region and 1080x1920 video: width = (int)(0.5625 *
                    // 1000) = 562. With "center", left moves by 219; with "right", by 438. Any
                    // other align value keeps the box at the left edge.
                    width = (int) (ratio * media.height);
                    String align = media.options.getOrDefault("align", "center");
                    if (align.equals("center"))
                    {
                        left += (media.width - width) / 2;
                    }
                    else if (align.equals("right"))
                    {
                        left += media.width - width;
                    }
                }
            }
            media.dimensions = new Bounds(top, left, width, height);
            // The prepared flag is set only after the dimensions exist, because the start path may
            // read them.
            media.prepared = true;
            LogManager.getLogger("XFA:VideoMedia").debug("onPrepared: %s, prepare finished with dimensions [%s]", media.describe(), media.dimensions.toShortString());
            // With preload on and start not yet reached, only the dimensions are stored here.
            if (!Configuration.isPreloadEnabled() || media.started)
            {
                media.startVideoAfterDelay(view);
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:VideoMedia").error("onPrepared: %s, e: %s", media.describe(), e.getMessage());
            // The expire runnable is posted only when both the activity and the runnable are
            // present.
            if (media.activity != null && media.expireRunnable != null)
            {
                media.mainHandler.postDelayed(media.expireRunnable, 1000L);
            }
        }
    }
}
