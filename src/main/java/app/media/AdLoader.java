package app.media;

import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.p_2;

import app.runnables.ActionRunnable;

import uk.org.galrivio.player.Player;

/**
 * A region's ad widget (type "ssp"): each time it starts it loads an ad for its ad space from the
 * exchange, or a spacer when there is none (ActionRunnable kind 18), and plays it for the ad's
 * length. The ad, or the spacer under this widget's id, reports its own playback.
 */
public final class AdLoader extends Media
{
    public Player player;
    public String spaceId;
    public String mediaId;
    public p_2 scene;
    public Media media;
    public boolean started;
    public boolean preparing;

    @Override
    public String describe()
    {
        return "AdLoader spaceId: " + this.spaceId + ", mediaId: " + this.mediaId;
    }

    /**
     * Attaches the loaded widget to this loader's player, scene and region before it starts.
     */
    public void prepareStart()
    {
        this.media.activity = this.player;
        this.media.holder = this.scene;
        this.media.region = this.region;
    }

    @Override
    public void start(int offsetMs) throws Exception
    {
        stopAd();
        this.player = (Player) this.activity;
        this.scene = this.holder;
        this.spaceId = this.name;
        this.mediaId = this.name;
        this.startTime = 0;
        this.started = true;
        this.preparing = true;
        new ActionRunnable(this, 18).run();
        // Kind 18 copies the times of the ad it started: the ad's end ends this widget. Without
        // an ad the widget runs for its own duration.
        if (this.startTime > 0)
        {
            scheduleExpiry();
        }
        else
        {
            super.start(offsetMs);
        }
    }

    @Override
    public void stop()
    {
        stopAd();
        super.stop();
    }

    private void stopAd()
    {
        Media ad = this.media;
        this.media = null;
        this.started = false;
        if (ad != null)
        {
            View view = ad.getView();
            ad.stop();
            if (view != null && view.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
