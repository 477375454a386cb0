package app.media;

import androidx.emoji2.text.p_2;

import app.layout.Region;

import uk.org.galrivio.player.Player;

/**
 * Loads the ad for one ad space of a region: the widget it made, and when it started and ends.
 */
public final class AdLoader
{
    public Player player;
    public String spaceId;
    public String mediaId;
    public p_2 scene;
    public Region region;
    public Media media;
    public boolean started;
    public boolean preparing;
    public long startTime;
    public long endTime;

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
}
