// Stand-in for androidx.media3.common.MediaItem (AndroidX Media3): an item that only carries the
// URI to play.
package androidx.media3.common;

import android.net.Uri;

/**
 * One piece of media to play, identified by its URI.
 */
public final class MediaItem
{
    public final Uri uri;

    private MediaItem(Uri uri)
    {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri)
    {
        return new MediaItem(uri);
    }
}
