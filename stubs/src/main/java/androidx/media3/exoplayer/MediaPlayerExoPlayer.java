// Part of the stand-in for androidx.media3.exoplayer.ExoPlayer (AndroidX Media3): the player that
// ExoPlayer.Builder.build() returns, doing the real work with android.media.MediaPlayer.
package androidx.media3.exoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ExoPlayer on top of MediaPlayer. The surface comes from the SurfaceHolder callback or the
 * SurfaceTextureListener; prepare() opens the media item with prepareAsync(). Listeners are
 * called on the main looper. A MediaPlayer error releases the MediaPlayer, is reported as an
 * ExoPlaybackException and leaves the player idle.
 */
final class MediaPlayerExoPlayer implements ExoPlayer
{
    private final Context context;
    private final int videoScalingMode;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Callbacks callbacks = new Callbacks();
    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    private SurfaceHolder surfaceHolder;
    private TextureView textureView;
    private Surface surface;
    private boolean ownsSurface;
    private boolean playWhenReady;
    private boolean prepared;
    private int playbackState = Player.STATE_IDLE;
    private long durationMs = C.TIME_UNSET;
    private long pendingSeekMs;
    private Format videoFormat;
    private float volume = 1f;

    MediaPlayerExoPlayer(Context context, int videoScalingMode)
    {
        this.context = context;
        this.videoScalingMode = videoScalingMode;
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView)
    {
        clearVideoSurface();
        this.surfaceHolder = surfaceView.getHolder();
        this.surfaceHolder.addCallback(this.callbacks);
        Surface holderSurface = this.surfaceHolder.getSurface();
        // Until the view is attached its surface is not valid; surfaceCreated delivers it then.
        if (holderSurface != null && holderSurface.isValid())
        {
            setSurface(holderSurface, false);
        }
    }

    @Override
    public void setVideoTextureView(TextureView textureView)
    {
        clearVideoSurface();
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this.callbacks);
        if (textureView.isAvailable())
        {
            setSurface(new Surface(textureView.getSurfaceTexture()), true);
        }
    }

    @Override
    public void clearVideoSurface()
    {
        if (this.surfaceHolder != null)
        {
            this.surfaceHolder.removeCallback(this.callbacks);
            this.surfaceHolder = null;
        }
        if (this.textureView != null)
        {
            if (this.textureView.getSurfaceTextureListener() == this.callbacks)
            {
                this.textureView.setSurfaceTextureListener(null);
            }
            this.textureView = null;
        }
        setSurface(null, false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady)
    {
        this.playWhenReady = playWhenReady;
        if (!this.prepared)
        {
            return;
        }
        // Like ExoPlayer, an ended item does not restart on its own; a seek makes it ready again.
        if (playWhenReady && this.playbackState == Player.STATE_READY && !this.mediaPlayer.isPlaying())
        {
            this.mediaPlayer.start();
        }
        else if (!playWhenReady && this.mediaPlayer.isPlaying())
        {
            this.mediaPlayer.pause();
        }
    }

    @Override
    public void play()
    {
        setPlayWhenReady(true);
    }

    @Override
    public void addListener(Player.Listener listener)
    {
        this.listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Player.Listener listener)
    {
        this.listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem)
    {
        // Unlike ExoPlayer, which switches a prepared player to the new item at once, this stub
        // only stores the item. A MediaPlayer that is already open keeps playing the old one, and
        // the new item is opened only by a prepare() that runs after stop() has made the player
        // idle again.
        this.mediaItem = mediaItem;
        this.pendingSeekMs = 0;
    }

    @Override
    public void prepare()
    {
        // With no media item set, this stub stays in STATE_IDLE, while ExoPlayer with an empty
        // playlist moves to STATE_ENDED. A second prepare() while the player is not idle does
        // nothing, as in ExoPlayer.
        if (this.playbackState != Player.STATE_IDLE || this.mediaItem == null)
        {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this.callbacks);
        player.setOnCompletionListener(this.callbacks);
        player.setOnErrorListener(this.callbacks);
        player.setOnVideoSizeChangedListener(this.callbacks);
        player.setVolume(this.volume, this.volume);
        if (this.surface != null)
        {
            player.setSurface(this.surface);
        }
        this.mediaPlayer = player;
        setPlaybackState(Player.STATE_BUFFERING);
        try
        {
            player.setDataSource(this.context, this.mediaItem.uri);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Reported later on the main looper, as MediaPlayer reports its own errors.
            IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
            final ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "Source error", cause);
            this.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mediaPlayer == player)
                    {
                        fail(error);
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(long positionMs)
    {
        if (!this.prepared)
        {
            this.pendingSeekMs = positionMs;
            return;
        }
        this.mediaPlayer.seekTo((int) positionMs);
        if (this.playbackState == Player.STATE_ENDED)
        {
            setPlaybackState(Player.STATE_READY);
            if (this.playWhenReady && this.mediaPlayer != null && !this.mediaPlayer.isPlaying())
            {
                this.mediaPlayer.start();
            }
        }
    }

    @Override
    public long getDuration()
    {
        return this.prepared ? this.durationMs : C.TIME_UNSET;
    }

    @Override
    public Format getVideoFormat()
    {
        return this.videoFormat;
    }

    @Override
    public boolean isPlaying()
    {
        return this.prepared && this.mediaPlayer.isPlaying();
    }

    @Override
    public void setVolume(float volume)
    {
        if (volume == this.volume)
        {
            return;
        }
        this.volume = volume;
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void stop()
    {
        releaseMediaPlayer();
        setPlaybackState(Player.STATE_IDLE);
    }

    @Override
    public void release()
    {
        releaseMediaPlayer();
        clearVideoSurface();
        this.playbackState = Player.STATE_IDLE;
        this.listeners.clear();
    }

    private void releaseMediaPlayer()
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.prepared = false;
        this.durationMs = C.TIME_UNSET;
        this.videoFormat = null;
    }

    private void setSurface(Surface newSurface, boolean owned)
    {
        if (this.ownsSurface && this.surface != null && this.surface != newSurface)
        {
            this.surface.release();
        }
        this.surface = newSurface;
        this.ownsSurface = owned;
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.setSurface(newSurface);
        }
    }

    private void setPlaybackState(final int state)
    {
        if (state == this.playbackState)
        {
            return;
        }
        this.playbackState = state;
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                for (Player.Listener listener : MediaPlayerExoPlayer.this.listeners)
                {
                    listener.onPlaybackStateChanged(state);
                }
            }
        });
    }

    private void fail(final ExoPlaybackException error)
    {
        releaseMediaPlayer();
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                for (Player.Listener listener : MediaPlayerExoPlayer.this.listeners)
                {
                    listener.onPlayerError(error);
                }
            }
        });
        setPlaybackState(Player.STATE_IDLE);
    }

    private void runOnMain(Runnable task)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            task.run();
        }
        else
        {
            this.mainHandler.post(task);
        }
    }

    /**
     * Maps MediaPlayer's (what, extra) error codes to an ExoPlaybackException. An unsupported
     * stream is a decoder that will not initialise before the item is prepared, and a rendering
     * failure after.
     */
    static ExoPlaybackException toPlaybackException(int what, int extra, boolean prepared)
    {
        String detail = "MediaPlayer error what=" + what + ", extra=" + extra;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
        {
            return new ExoPlaybackException(ExoPlaybackException.TYPE_REMOTE, "Remote error", new RuntimeException(detail));
        }
        switch (extra)
        {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "Source error", new SocketTimeoutException(detail));
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "Source error", new IOException(detail));
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                if (prepared)
                {
                    return new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, "Renderer error", new Exception("Rendering failed: " + detail));
                }
                return new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, "Renderer error", new Exception("Decoder init failed: " + detail));
            default:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, "Unexpected runtime error", new RuntimeException(detail));
        }
    }

    /**
     * MediaPlayer and surface callbacks.
     */
    private final class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
            TextureView.SurfaceTextureListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != mediaPlayer)
            {
                return;
            }
            prepared = true;
            int duration = mp.getDuration();
            durationMs = duration < 0 ? C.TIME_UNSET : duration;
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0)
            {
                videoFormat = new Format(mp.getVideoWidth(), mp.getVideoHeight());
            }
            mp.setVideoScalingMode(videoScalingMode);
            if (pendingSeekMs > 0)
            {
                mp.seekTo((int) pendingSeekMs);
                pendingSeekMs = 0;
            }
            if (playWhenReady)
            {
                mp.start();
            }
            setPlaybackState(Player.STATE_READY);
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp == mediaPlayer)
            {
                setPlaybackState(Player.STATE_ENDED);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == mediaPlayer)
            {
                fail(toPlaybackException(what, extra, prepared));
            }
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            if (mp == mediaPlayer && width > 0 && height > 0)
            {
                videoFormat = new Format(width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            setSurface(holder.getSurface(), false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            setSurface(null, false);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            setSurface(new Surface(surfaceTexture), true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            setSurface(null, false);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    }
}
