/*
 * Plays one video item inside a layout, through an ExoPlayer in mode 0 or through a platform
 * VideoView or texture video view in other modes, with each public lifecycle method switching on
 * the mode. The usual order is preLoad, which resets the state flags and may build the view early,
 * then start, which builds the view if needed or starts playback once it is prepared, and arms a
 * five-second expiry task. Playback itself begins in the startVideo methods, which may be deferred
 * to delayedStartTime and then apply the entry transition or layout, seek, play and set the end
 * time. stop and preDestroy tear down the view or player and cancel pending tasks on the two
 * handlers. Several Object fields hold a different kind of value per mode, so each cast must match
 * the mode that stored the value.
 */
package app.media;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import callbacks.ErrorCallback;
import callbacks.PreparedCallback;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sprylab.android.widget.TextureVideoView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import app.geometry.Bounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import screen.Screen;

import tasks.DeferredTask;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.Configuration;

/**
 * Video media backed either by an ExoPlayer instance (mode 0) or by a platform
 * {@link VideoView} / {@link XiboTextureVideoView} (any other mode).
 */
public abstract class VideoMediaBase extends Media {
    /**
     * Set once in the constructor. Mode 0 selects the ExoPlayer paths, and mode 1 selects which
     * task and listener types the constructor builds.
     */
    public final int mode;

    /**
     * Set by preLoad and cleared by stop. While it is true, a repeated preLoad is ignored.
     */
    public boolean preloaded;
    public boolean started;
    /**
     * Guards view construction. preLoad sets it before posting createViewTask, and start builds
     * the view only while it is false.
     */
    public boolean created;
    /**
     * Set true at the end of either create method. A later create call while it is true only logs
     * a warning and builds again.
     */
    public boolean finished;
    /**
     * Set by the startVideo methods, so start does not launch playback a second time once the
     * player is prepared.
     */
    public boolean videoStarted;
    // ExoPlayer in mode 0, weak reference to the texture video view otherwise
    public Object playerRef;
    public boolean prepared;
    /**
     * When true, start posts expireRunnable after one second instead of building or playing.
     */
    public boolean prepareFailed;
    /**
     * Video length in milliseconds, starting at 0. It sets the watchdog delay, the seek limit and
     * endTime.
     */
    public int durationMs;
    public Uri uri;
    // SurfaceView in mode 0, weak reference to the VideoView otherwise
    public Object videoViewRef;
    /**
     * Offset in milliseconds passed to start and later read by the startVideo methods.
     */
    public long seekPosition;
    /**
     * Created by start to run the five-second task, and cancelled and cleared by the destroy
     * methods.
     */
    public Handler expireHandler;
    /**
     * Created by the startVideo methods only when duration is 0, to run a watchdog task.
     */
    public Handler startHandler;
    /**
     * Position and size used for the layout params and for the entry transition.
     */
    public Bounds dimensions;
    // TextureView in mode 0, expiry task otherwise
    public Object stopTask;
    public final Runnable expireTask;
    public final Object startTask;
    public Object errorListener;
    public final Object preparedListener;
    public final Runnable createViewTask;

    public VideoMediaBase(int mode) {
        super();
        this.mode = mode;
        // Mode 1 builds TimedTask, CompletionListener, ErrorCallback and PreparedCallback objects.
        // Every other mode builds TaskRunnable objects and a VideoPlayerListener, with
        // errorListener set to Boolean.FALSE. The casts elsewhere in the class rely on these
        // types.
        switch (mode) {
            case 1:
                preloaded = false;
                created = false;
                finished = false;
                started = false;
                videoStarted = false;
                prepared = false;
                prepareFailed = false;
                durationMs = 0;
                // In mode 1 stopTask holds the five-second task that start posts on
                // expireHandler. expireTask is the task startVideoView posts on startHandler.
                // destroyVideoView cancels them in that same pairing.
                stopTask = new TimedTask(this, 0);
                expireTask = new TimedTask(this, 1);
                seekPosition = 0;
                startTask = new CompletionListener(this, 1);
                errorListener = new ErrorCallback(this, 1);
                preparedListener = new PreparedCallback(this, 1);
                createViewTask = new TimedTask(this, 2);
                break;
            default:
                preloaded = false;
                created = false;
                finished = false;
                started = false;
                videoStarted = false;
                prepared = false;
                prepareFailed = false;
                durationMs = 0;
                expireTask = new TaskRunnable(this, 0);
                startTask = new TaskRunnable(this, 1);
                errorListener = Boolean.FALSE;
                seekPosition = 0;
                preparedListener = new VideoPlayerListener(this);
                createViewTask = new TaskRunnable(this, 2);
                break;
        }
    }

    /**
     * Sets the ExoPlayer volume to zero when the mute option is set; otherwise it leaves the
     * volume as it was.
     */
    public static void applyMute(VideoMediaBase videoMedia) {
        // Only the exact value "1" mutes; the default "0" and anything else leave volume alone.
        // playerRef is cast to ExoPlayer, so this applies only to mode 0 with a built player.
        if (videoMedia.options.getOrDefault("mute", "0").equals("1")) {
            ((ExoPlayer) videoMedia.playerRef).setVolume(0f);
        }
    }

    @Override
    public final void start(int offsetMs) throws Exception {
        switch (this.mode) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("start: Video %s start on position %s", describe(), 0);
                beforeStart();
                this.started = true;
                // A failed prepare skips view creation entirely. expireRunnable is posted on the
                // base class handler and ends the item after one second.
                if (this.prepareFailed) {
                    LogManager.getLogger("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    mainHandler.postDelayed(expireRunnable, 1000L);
                } else {
                    this.seekPosition = offsetMs;
                    // With multiple decoders preLoad has already set created, so here the view is
                    // built only when preLoad did not build it.
                    if (!this.created) {
                        this.createExoView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startExoVideoAfterDelay(getView());
                    } else {
                        LogManager.getLogger("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", describe());
                    }
                    // A no-argument Handler binds to the calling thread's looper, so start must
                    // run on a thread that has one.
                    this.expireHandler = new Handler();
                    this.expireHandler.postDelayed((TaskRunnable) this.expireTask, 5000L);
                }
                return;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("start: Video %s start on position %s", describe(), 0);
                beforeStart();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.getLogger("XFA:VideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    mainHandler.postDelayed(expireRunnable, 1000L);
                } else {
                    this.seekPosition = offsetMs;
                    if (!this.created) {
                        this.createVideoView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startVideoAfterDelay(getView());
                    } else {
                        LogManager.getLogger("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s", describe());
                    }
                    this.expireHandler = new Handler();
                    this.expireHandler.postDelayed((TimedTask) this.stopTask, 5000L);
                }
                return;
        }
    }

    /**
     * Resets every state flag, so the next preLoad passes its preloaded guard, then destroys the
     * view before the base class stop runs.
     */
    @Override
    public final void stop() {
        switch (this.mode) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("stop: %s", describe());
                this.preloaded = false;
                this.started = false;
                this.created = false;
                this.finished = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                this.destroyExoView();
                super.stop();
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("stop: %s", describe());
                this.preloaded = false;
                this.started = false;
                this.created = false;
                this.finished = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                this.destroyVideoView();
                super.stop();
        }
    }

    /**
     * While the base class reports stopping, the call only sets preloadPending. Otherwise a second
     * call is ignored until stop clears preloaded. On the main path the flags are reset and loaded
     * is set whether or not the view was built.
     */
    @Override
    public final void preLoad() {
        switch (this.mode) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: %s", describe());
                if (stopping) {
                    LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: still stopping %s", describe());
                    preloadPending = true;
                } else if (this.preloaded) {
                    LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", describe());
                } else {
                    this.started = false;
                    this.created = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preloaded = true;
                    // With multiple decoders the view is built during preload on the UI thread.
                    // created is set before posting, so a start that arrives before the task runs
                    // does not build a second view. Without them nothing is built until start.
                    if (Configuration.useMultipleVideoDecoders()) {
                        this.created = true;
                        LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", describe());
                        activity.runOnUiThread((TaskRunnable) this.createViewTask);
                    } else {
                        LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", describe());
                    }
                    loaded = true;
                }
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("preLoad: %s", describe());
                if (stopping) {
                    LogManager.getLogger("XFA:VideoMedia").info("preLoad: still stopping %s", describe());
                    preloadPending = true;
                } else if (this.preloaded) {
                    LogManager.getLogger("XFA:VideoMedia").info("preLoad: has already been called. %s", describe());
                } else {
                    this.started = false;
                    this.created = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preloaded = true;
                    if (Configuration.useMultipleVideoDecoders()) {
                        this.created = true;
                        LogManager.getLogger("XFA:VideoMedia").info("preLoad: use multiple decoders, calling create video. %s", describe());
                        activity.runOnUiThread((TimedTask) this.createViewTask);
                    } else {
                        LogManager.getLogger("XFA:VideoMedia").info("preLoad: do not use multiple decoders. %s", describe());
                    }
                    loaded = true;
                }
                break;
        }
    }

    /**
     * Builds and prepares an ExoPlayer for uri without playing it; playback starts later in
     * startExoVideo.
     */
    public void createExoView() {
        LogManager.getLogger("XFA:ExoVideoMedia").info("createViewVideo: %s", describe());
        // Returns without building anything when the media is no longer initialised, leaving
        // playerRef unchanged.
        if (!isInitialised()) {
            LogManager.getLogger("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }
        // Only a warning: construction continues regardless.
        if (this.finished) {
            LogManager.getLogger("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", describe());
        }
        beforeCreateView();
        // scaleType defaults to aspect, which gives SCALE_TO_FIT. Any other value gives
        // SCALE_TO_FIT_WITH_CROPPING.
        boolean isAspectRatio = options.getOrDefault("scaleType", "aspect").equals("aspect");
        this.playerRef = new ExoPlayer.Builder(activity.getApplicationContext()).setVideoScalingMode(isAspectRatio ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT : C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING).build();
        // The view kind follows Configuration.useSurfaceVideoView. getView reads the same flag to
        // decide whether videoViewRef or stopTask holds the view.
        if (Configuration.useSurfaceVideoView) {
            SurfaceView surfaceView = new SurfaceView(activity.getApplicationContext());
            this.videoViewRef = surfaceView;
            ((ExoPlayer) this.playerRef).setVideoSurfaceView(surfaceView);
        } else {
            TextureView textureView = new TextureView(activity.getApplicationContext());
            this.stopTask = textureView;
            ((ExoPlayer) this.playerRef).setVideoTextureView(textureView);
        }
        afterCreateView();
        ((ExoPlayer) this.playerRef).setPlayWhenReady(false);
        // In mode 0 preparedListener is the VideoPlayerListener built by the constructor. The same
        // instance is removed again in destroyExoView.
        VideoPlayerListener listener = (VideoPlayerListener) this.preparedListener;
        ((ExoPlayer) this.playerRef).addListener(listener);
        ((ExoPlayer) this.playerRef).setMediaItem(MediaItem.fromUri(this.uri));
        ((ExoPlayer) this.playerRef).prepare();
        // Runs right after prepare is requested. ExoPlayer prepares asynchronously, so preparation
        // may not have completed yet.
        onViewReady();
        this.finished = true;
    }

    /**
     * Builds a platform video view for uri and hooks up completion, error and prepared callbacks;
     * in mode 1 these are the objects made by the constructor.
     */
    public void createVideoView() {
        LogManager.getLogger("XFA:VideoMedia").info("createViewVideo: %s", describe());
        if (!isInitialised()) {
            LogManager.getLogger("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }
        if (this.finished) {
            LogManager.getLogger("XFA:VideoMedia").warn("createViewVideo: %s, already finished", describe());
        }
        boolean useSurfaceView = Configuration.useSurfaceVideoView;
        PreparedCallback preparedCallback = (PreparedCallback) this.preparedListener;
        ErrorCallback errorCallback = (ErrorCallback) this.errorListener;
        CompletionListener completionListener = (CompletionListener) this.startTask;
        VideoView videoView;
        // Surface mode keeps a VideoView in videoViewRef, and texture mode keeps an
        // XiboTextureVideoView in playerRef, both as weak references. Only one of the two fields
        // is set per call.
        if (useSurfaceView) {
            // aspect, the default, uses a plain VideoView; any other scaleType uses
            // StretchVideoView.
            boolean isAspectRatio = options.getOrDefault("scaleType", "aspect").equals("aspect");
            if (isAspectRatio) {
                videoView = new VideoView(activity.getApplicationContext());
            } else {
                videoView = new StretchVideoView(activity.getApplicationContext());
            }
            this.videoViewRef = new WeakReference(videoView);
            // beforeCreateView is called after the view object exists but before its listeners and
            // URI are set.
            beforeCreateView();
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorCallback);
            videoView.setOnPreparedListener(preparedCallback);
            videoView.setVideoURI(this.uri);
        } else {
            XiboTextureVideoView textureVideoView = new XiboTextureVideoView(activity.getApplicationContext(), null);
            this.playerRef = new WeakReference(textureVideoView);
            // Non-aspect scaling on the texture view is switched on through setOverrideOnMeasure.
            if (!options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                textureVideoView.setOverrideOnMeasure(true);
            }
            beforeCreateView();
            textureVideoView.setOnCompletionListener(completionListener);
            textureVideoView.setOnErrorListener(errorCallback);
            textureVideoView.setOnPreparedListener(preparedCallback);
            textureVideoView.setVideoURI(this.uri);
        }
        afterCreateView();
        onViewReady();
        this.finished = true;
    }

    /**
     * Cancels both pending tasks first, so neither fires against a released player. It then
     * detaches the listener before stopping, so events from stop and release do not reach it.
     */
    public void destroyExoView() {
        LogManager.getLogger("XFA:ExoVideoMedia").info("destroyView: %s", describe());
        try {
            if (this.expireHandler != null) {
                this.expireHandler.removeCallbacks((TaskRunnable) this.expireTask);
                this.expireHandler = null;
            }
            if (this.startHandler != null) {
                this.startHandler.removeCallbacks((TaskRunnable) this.startTask);
                this.startHandler = null;
            }
            // The player is stopped, its video surface cleared, then released. A released player
            // cannot be reused, so playerRef is cleared and a later start must build a new one.
            if (this.playerRef != null) {
                ExoPlayer player = (ExoPlayer) this.playerRef;
                VideoPlayerListener listener = (VideoPlayerListener) this.preparedListener;
                player.removeListener(listener);
                player.stop();
                player.clearVideoSurface();
                player.release();
                onViewDestroyed();
                this.playerRef = null;
            }
            // Dropping the view references makes getView return null afterwards.
            if (this.videoViewRef != null) {
                this.videoViewRef = null;
            }
            if (this.stopTask != null) {
                this.stopTask = null;
            }
        } catch (Exception e) {
            // The exception is logged, not thrown, so stop and preDestroy still reach the base
            // class; steps after the failing one are skipped.
            LogManager.getLogger("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    /**
     * Stops whichever platform view is still reachable and playing and clears the weak references.
     * It then cancels the expiry task and the watchdog task.
     */
    public void destroyVideoView() {
        LogManager.getLogger("XFA:VideoMedia").info("destroyView: %s", describe());
        try {
            if (this.playerRef != null) {
                WeakReference textureRef = (WeakReference) this.playerRef;
                // The weak reference may already be cleared; then only the reference is dropped,
                // and onViewDestroyed still runs.
                TextureVideoView textureVideoView = (XiboTextureVideoView) textureRef.get();
                if (textureVideoView != null && textureVideoView.isPlaying()) {
                    textureVideoView.stopPlayback();
                }
                onViewDestroyed();
                ((WeakReference) this.playerRef).clear();
                this.playerRef = null;
            }
            if (this.videoViewRef != null) {
                WeakReference viewRef = (WeakReference) this.videoViewRef;
                VideoView videoView = (VideoView) viewRef.get();
                if (videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                onViewDestroyed();
                ((WeakReference) this.videoViewRef).clear();
                this.videoViewRef = null;
            }
            if (this.expireHandler != null) {
                this.expireHandler.removeCallbacks((TimedTask) this.stopTask);
                this.expireHandler = null;
            }
            if (this.startHandler != null) {
                this.startHandler.removeCallbacks((TimedTask) this.expireTask);
                this.startHandler = null;
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:VideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    /**
     * Starts ExoPlayer playback from the stored seek position and sets the item's timing.
     */
    public void startExoVideo(final View view) throws Exception {
        LogManager.getLogger("XFA:ExoVideoMedia").info("startVideo called: %s", describe());
        this.videoStarted = true;
        // With a duration of 0 the item runs for the video's own length, so a watchdog is armed at
        // durationMs plus 23 seconds. For example, a 30000 ms video gives 53000 ms. destroyExoView
        // cancels it.
        if (duration == 0) {
            this.startHandler = new Handler();
            long delay = this.durationMs + 20000;
            delay += 3000L;
            this.startHandler.postDelayed((TaskRunnable) this.startTask, delay);
        }
        // When a transIn transition is configured and can be built, it is started on the view. Any
        // exception falls back to setting AbsoluteLayout params from dimensions directly.
        boolean in = options.hasOption("transIn");
        if (in) {
            try {
                options.createTransition(Screen.context, view, this.dimensions, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                in = false;
            }
        }
        if (!in) {
            Bounds bounds = this.dimensions;
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
        LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", describe(), this.seekPosition, this.durationMs);
        // A seek beyond the video length starts from the beginning instead. For example,
        // seekPosition 40000 with durationMs 30000 gives seekTo 0. A seekTo of 0 issues no seek.
        long seekTo = this.seekPosition;
        if (seekTo > 0) {
            long videoDuration = this.durationMs;
            if (seekTo > videoDuration) {
                LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
                seekTo = 0;
            }
        }
        // Asks for a layout only when none is already in progress, so the new layout params are
        // applied.
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        if (seekTo > 0) {
            ((ExoPlayer) this.playerRef).seekTo(seekTo);
        }
        ((ExoPlayer) this.playerRef).play();
        // endTime covers the rest of the video from now using the stored seekPosition. For
        // example, now 100000, durationMs 30000 and seekPosition 5000 give 125000; scheduleExpiry
        // runs after that.
        if (duration == 0) {
            long now = SystemClock.uptimeMillis();
            startTime = now;
            endTime = (now + this.durationMs) - this.seekPosition;
            scheduleExpiry();
            onPlaybackStarted();
        } else {
            // With a nonzero duration, timing goes to super.start with the seek position cast to
            // int.
            super.start((int) this.seekPosition);
        }
    }

    /**
     * Follows the same steps as startExoVideo for the platform views, with a shorter watchdog of
     * durationMs plus 13 seconds; for example, 30000 ms gives 43000 ms.
     */
    public void startVideoView(final View view) throws Exception {
        LogManager.getLogger("XFA:VideoMedia").info("startVideo called: %s", describe());
        this.videoStarted = true;
        if (duration == 0) {
            long delay;
            this.startHandler = new Handler();
            delay = this.durationMs + 10000;
            delay += 3000L;
            this.startHandler.postDelayed((TimedTask) this.expireTask, delay);
        }
        boolean in = options.hasOption("transIn");
        if (in) {
            try {
                options.createTransition(Screen.context, view, this.dimensions, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                in = false;
            }
        }
        if (!in) {
            Bounds bounds = this.dimensions;
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
        LogManager.getLogger("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", describe(), this.seekPosition, this.durationMs);
        long seekTo = this.seekPosition;
        if (seekTo > 0) {
            int videoDuration = this.durationMs;
            if (seekTo > videoDuration) {
                LogManager.getLogger("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
                seekTo = 0;
            }
        }
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        // The view is a VideoView in surface mode and an XiboTextureVideoView otherwise, matching
        // what createVideoView stored. seekTo takes an int, so the long is narrowed, and start is
        // skipped when the view is already playing.
        if (view instanceof VideoView) {
            if (seekTo > 0) {
                ((VideoView) view).seekTo((int) seekTo);
            }
            VideoView videoView = (VideoView) view;
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        } else {
            if (seekTo > 0) {
                ((XiboTextureVideoView) view).seekTo((int) seekTo);
            }
            XiboTextureVideoView textureView = (XiboTextureVideoView) view;
            if (!textureView.isPlaying()) {
                textureView.start();
            }
        }
        if (duration == 0) {
            long now = SystemClock.uptimeMillis();
            startTime = now;
            endTime = (now + this.durationMs) - this.seekPosition;
            scheduleExpiry();
            onPlaybackStarted();
        } else {
            super.start((int) this.seekPosition);
        }
    }

    public void startExoVideoAfterDelay(View view) throws Exception {
        // A positive delayedStartTime still ahead of uptimeMillis defers the start and returns.
        // Zero or a past time starts at once.
        if (delayedStartTime > 0 && delayedStartTime > SystemClock.uptimeMillis()) {
            LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), delayedStartTime);
            // postAtTime uses the uptimeMillis clock, the same one delayedStartTime is compared
            // against. The DeferredTask carries this media and the view for the later run.
            mainHandler.postAtTime(new DeferredTask(this, 18, view), delayedStartTime);
            return;
        }
        startExoVideo(view);
    }

    /**
     * Same gate as startExoVideoAfterDelay, leading to startVideoView.
     */
    public void startVideoAfterDelay(View view) throws Exception {
        if (delayedStartTime > 0 && delayedStartTime > SystemClock.uptimeMillis()) {
            LogManager.getLogger("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), delayedStartTime);
            mainHandler.postAtTime(new DeferredTask(this, 19, view), delayedStartTime);
            return;
        }
        startVideoView(view);
    }

    @Override
    public final View getView() {
        switch (this.mode) {
            case 0:
                if (Configuration.useSurfaceVideoView) {
                    return (SurfaceView) this.videoViewRef;
                }
                return (TextureView) this.stopTask;
            default:
                if (this.playerRef != null) {
                    return (View) ((WeakReference) this.playerRef).get();
                } else if (this.videoViewRef != null) {
                    return (View) ((WeakReference) this.videoViewRef).get();
                } else {
                    return null;
                }
        }
    }

    @Override
    public final boolean hasView() {
        switch (this.mode) {
            case 0:
                return getView() != null;
            default:
                return this.playerRef != null || this.videoViewRef != null;
        }
    }

    @Override
    public void onInit() {
        this.initialised = true;
        if (options.getOrDefault("showFullScreen", "0").equals("1")) {
            Bounds bounds = Screen.getFullScreenBounds();
            this.offsetLeft = bounds.left;
            this.offsetTop = bounds.top;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public final void preDestroy() {
        switch (this.mode) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("preDestroy: %s", describe());
                this.destroyExoView();
                super.preDestroy();
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("preDestroy: %s", describe());
                this.destroyVideoView();
                super.preDestroy();
        }
    }
}
