/*
 * Starts one video at a later time: the creator posts this task, and run calls the VideoMediaBase
 * start method chosen by kind on the given view.
 */
package tasks;

import android.view.View;

import app.media.VideoMediaBase;

import uk.org.galrivio.log.LogManager;

/**
 * Deferred start of a video posted for a later time: kind 18 starts an ExoPlayer video, kind 19
 * a platform video view.
 */
public final class DeferredTask implements Runnable
{
    public final VideoMediaBase media;
    public final int kind;
    public final View view;

    public DeferredTask(VideoMediaBase media, int kind, View view)
    {
        this.media = media;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run()
    {
        try
        {
            switch (this.kind)
            {
                case 18:
                    this.media.startExoVideo(this.view);
                    break;
                case 19:
                    this.media.startVideoView(this.view);
                    break;
                // Any other kind does nothing.
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions from either start are logged here and not rethrown; describe() runs
            // inside the catch, so this catch does not cover it.
            LogManager.getLogger("XFA:VideoMedia").error("deferredStart: %s, error: %s", this.media.describe(), e.getMessage());
        }
    }
}
