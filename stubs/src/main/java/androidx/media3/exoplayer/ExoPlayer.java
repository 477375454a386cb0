// Stand-in for androidx.media3.exoplayer.ExoPlayer (AndroidX Media3): the player interface and
// its Builder. build() returns a player that does the work with android.media.MediaPlayer.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

/**
 * A player for one media item, rendering video into a SurfaceView or TextureView.
 */
public interface ExoPlayer extends Player
{
    /**
     * Builds a player for the given context.
     */
    final class Builder
    {
        private final Context context;
        private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setVideoScalingMode(int videoScalingMode)
        {
            this.videoScalingMode = videoScalingMode;
            return this;
        }

        public ExoPlayer build()
        {
            return new MediaPlayerExoPlayer(this.context, this.videoScalingMode);
        }
    }

    void setVideoSurfaceView(SurfaceView surfaceView);

    void setVideoTextureView(TextureView textureView);

    void clearVideoSurface();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void addListener(Player.Listener listener);

    void removeListener(Player.Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void seekTo(long positionMs);

    long getDuration();

    Format getVideoFormat();

    boolean isPlaying();

    void setVolume(float volume);

    void stop();

    void release();
}
