// Stand-in for com.sprylab.android.widget.TextureVideoView (the texture-video-view library, not on
// Maven Central): a VideoView-like TextureView backed by android.media.MediaPlayer.
package com.sprylab.android.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video into its own surface texture. setVideoURI opens the video at once with
 * prepareAsync(); the surface is attached whenever the texture becomes available. The view
 * measures itself to the video's aspect ratio, like VideoView.
 */
public class TextureVideoView extends TextureView
{
    private final Callbacks callbacks = new Callbacks();
    private Uri uri;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;
    private boolean startRequested;
    private int seekWhenPrepared;
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public TextureVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSurfaceTextureListener(this.callbacks);
    }

    public void setVideoURI(Uri uri)
    {
        this.uri = uri;
        this.seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        this.onErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        this.onPreparedListener = listener;
    }

    public void start()
    {
        if (this.prepared)
        {
            this.mediaPlayer.start();
        }
        this.startRequested = true;
    }

    public void seekTo(int msec)
    {
        if (this.prepared)
        {
            this.mediaPlayer.seekTo(msec);
            this.seekWhenPrepared = 0;
        }
        else
        {
            this.seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying()
    {
        return this.prepared && this.mediaPlayer.isPlaying();
    }

    public void stopPlayback()
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.stop();
        }
        releasePlayer();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Taken off the screen: the player and its decoder are given back, as VideoView does.
        releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The library measures by spec mode, as VideoView does; this stub takes getDefaultSize for
        // both sides and shrinks one to keep the aspect ratio, so a 1000x1000 space for a
        // 1920x1080 video gives 1000x562.
        int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
        // Fit inside the given size, keeping the video's aspect ratio.
        if (this.videoWidth > 0 && this.videoHeight > 0)
        {
            if (this.videoWidth * height > width * this.videoHeight)
            {
                height = width * this.videoHeight / this.videoWidth;
            }
            else if (this.videoWidth * height < width * this.videoHeight)
            {
                width = height * this.videoWidth / this.videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    private void openVideo()
    {
        releasePlayer();
        if (this.uri == null)
        {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this.callbacks);
        player.setOnCompletionListener(this.callbacks);
        player.setOnErrorListener(this.callbacks);
        player.setOnVideoSizeChangedListener(this.callbacks);
        // Unlike the library, which waits in openVideo until its surface texture exists, the
        // player here is created and prepared at once, with or without a surface.
        if (this.surface != null)
        {
            player.setSurface(this.surface);
        }
        this.mediaPlayer = player;
        try
        {
            player.setDataSource(getContext(), this.uri);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Reported later on the main looper, as MediaPlayer reports its own errors.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    callbacks.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }
    }

    private void releasePlayer()
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.prepared = false;
        this.startRequested = false;
    }

    /**
     * MediaPlayer and surface texture callbacks.
     */
    private final class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != mediaPlayer)
            {
                return;
            }
            prepared = true;
            onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
            if (onPreparedListener != null)
            {
                onPreparedListener.onPrepared(mp);
            }
            if (mp != mediaPlayer)
            {
                return;
            }
            if (seekWhenPrepared != 0)
            {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (startRequested && !mp.isPlaying())
            {
                mp.start();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp != mediaPlayer)
            {
                return;
            }
            startRequested = false;
            if (onCompletionListener != null)
            {
                onCompletionListener.onCompletion(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp != mediaPlayer)
            {
                return true;
            }
            startRequested = false;
            if (onErrorListener != null)
            {
                onErrorListener.onError(mp, what, extra);
            }
            // A player in error reports nothing more (no late prepare or completion).
            if (mp == mediaPlayer)
            {
                releasePlayer();
            }
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            if (width != videoWidth || height != videoHeight)
            {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            // The library opens the video at this point; this stub only attaches the new surface
            // to a player that setVideoURI already made.
            surface = new Surface(surfaceTexture);
            if (mediaPlayer != null)
            {
                mediaPlayer.setSurface(surface);
            }
        }

        /**
         * Empty here; in the library a size change that matches the video lets a pending seek and
         * start go ahead.
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            // As in the library, losing the surface ends the player.
            releasePlayer();
            if (surface != null)
            {
                surface.release();
                surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    }
}
