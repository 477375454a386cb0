package app.media;

import android.net.Uri;

import app.layout.DurationStore;

import uk.org.galrivio.xmds.Configuration;

/**
 * Video widget. Played by ExoPlayer (mode 0) when the configuration asks for it, otherwise by the
 * platform video views (mode 1).
 */
public final class VideoMedia extends VideoMediaBase
{
    public VideoMedia()
    {
        super(Configuration.useExoPlayer() ? 0 : 1);
    }

    @Override
    public void onInit()
    {
        super.onInit();
        // The video is the library file named by the "uri" option.
        this.uri = Uri.fromFile(DurationStore.getFile(this.activity, this.options.get("uri")));
    }

    @Override
    public boolean isCached()
    {
        return DurationStore.getInstance(this.activity).isValidFile(this.activity, this.options.get("uri"));
    }
}
