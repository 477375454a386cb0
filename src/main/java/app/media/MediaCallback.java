package app.media;

/**
 * Empty options handed to a widget that is set up without any (the ad spacer).
 */
public final class MediaCallback extends MediaOptions
{
    public MediaCallback()
    {
        super();
    }
}
