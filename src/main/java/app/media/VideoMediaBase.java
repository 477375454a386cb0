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

import geometry.Bounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import k1.c1_2;

import screen.Screen;

import tasks.DeferredTask;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.Configuration;

import v0.b0_2;
import v0.b1_2;
import v0.c0_2;
import v0.e0_2;
import v0.v0_2;
import v0.x0_2;

/**
 * Video media backed either by an ExoPlayer instance (mode 0) or by a platform
 * {@link VideoView} / {@link XiboTextureVideoView} (any other mode).
 */
public abstract class VideoMediaBase extends Media {
    public final int mode;

    public boolean preloaded;
    public boolean started;
    public boolean created;
    public boolean finished;
    public boolean videoStarted;
    // ExoPlayer in mode 0, weak reference to the texture video view otherwise
    public Object playerRef;
    public boolean prepared;
    public boolean prepareFailed;
    public int durationMs;
    public Uri uri;
    // SurfaceView in mode 0, weak reference to the VideoView otherwise
    public Object videoViewRef;
    public long seekPosition;
    public Handler expireHandler;
    public Handler startHandler;
    public Bounds layout;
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
        // Only case 1 builds the TimedTask, CompletionListener and callback objects that the
        // non-zero paths cast to. Only the default branch builds the TaskRunnable and
        // VideoPlayerListener objects that the mode 0 paths cast to. So modes 0 and 1 are the only
        // values whose objects and code paths line up.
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
                // In mode 1 stopTask holds the five-second task that start2 posts on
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

    public static void applyMute(VideoMediaBase videoMedia) {
        // Only the exact value "1" mutes; the default "0" and anything else leave volume alone.
        // playerRef is cast to c0_2, so this applies only to mode 0 with a built player.
        if (videoMedia.options.getOption("mute", "0").equals("1")) {
            c0_2 player = (c0_2) videoMedia.playerRef;
            player.A();
            float volume = r0.u_2.h(0.0F, 0.0F, 1.0F);
            // The volume and the event are sent only when the value changes, so repeat calls after
            // muting send nothing.
            if (player.X != volume) {
                player.X = volume;
                player.u(1, 2, player.z.e * volume);
                v0.u_2 event = new v0.u_2(volume);
                player.m.e(22, event);
            }
        }
    }

    @Override
    public final void start2(int transTimeMs) throws Exception {
        switch (this.mode) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("start: Video %s start on position %s", describe(), 0);
                beforeStart();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.get("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    Handler handler = mainHandler;
                    // After a failed prepare no view is built and no expiry handler is set. Only
                    // the inherited expireRunnable is scheduled, one second later.
                    handler.postDelayed(expireRunnable, 1000L);
                } else {
                    this.seekPosition = 0;
                    // created is set only by preLoad when multiple decoders are in use; otherwise
                    // the view is built here at start. A created view that is still unprepared, or
                    // already started, is not started here; only the log line records it.
                    if (!this.created) {
                        this.createExoView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startExoVideoAfterDelay(getView());
                    } else {
                        LogManager.get("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", describe());
                    }
                    this.expireHandler = new Handler();
                    // Posted five seconds after each successful start; destroyExoView removes it
                    // from the handler held at that time.
                    this.expireHandler.postDelayed((TaskRunnable) this.expireTask, 5000L);
                }
                return;
            default:
                LogManager.get("XFA:VideoMedia").info("start: Video %s start on position %s", describe(), 0);
                beforeStart();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.get("XFA:VideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    Handler handler = mainHandler;
                    handler.postDelayed(expireRunnable, 1000L);
                } else {
                    this.seekPosition = 0;
                    if (!this.created) {
                        this.createVideoView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startVideoAfterDelay(getView());
                    } else {
                        LogManager.get("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s", describe());
                    }
                    this.expireHandler = new Handler();
                    this.expireHandler.postDelayed((TimedTask) this.stopTask, 5000L);
                }
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.mode) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("stop: %s", describe());
                // Every flag is cleared, preloaded included, and the view is destroyed before
                // super.stop runs.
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
                LogManager.get("XFA:VideoMedia").info("stop: %s", describe());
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

    @Override
    public final void preLoad() {
        switch (this.mode) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("preLoad: %s", describe());
                // While a stop is still in progress the request is only recorded in
                // preloadPending, and the reset below does not run.
                if (stopping) {
                    LogManager.get("XFA:ExoVideoMedia").info("preLoad: still stopping %s", describe());
                    preloadPending = true;
                } else if (this.preloaded) {
                    LogManager.get("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", describe());
                } else {
                    this.started = false;
                    this.created = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preloaded = true;
                    // With multiple decoders the view is built during preload on the UI thread.
                    // created is set before posting, so a start2 that arrives before the task runs
                    // does not build a second view. Without them nothing is built until start2.
                    if (Configuration.useMultipleVideoDecoders()) {
                        this.created = true;
                        LogManager.get("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", describe());
                        activity.runOnUiThread((TaskRunnable) this.createViewTask);
                    } else {
                        LogManager.get("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", describe());
                    }
                    loaded = true;
                }
                break;
            default:
                LogManager.get("XFA:VideoMedia").info("preLoad: %s", describe());
                if (stopping) {
                    LogManager.get("XFA:VideoMedia").info("preLoad: still stopping %s", describe());
                    preloadPending = true;
                } else if (this.preloaded) {
                    LogManager.get("XFA:VideoMedia").info("preLoad: has already been called. %s", describe());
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
                        LogManager.get("XFA:VideoMedia").info("preLoad: use multiple decoders, calling create video. %s", describe());
                        activity.runOnUiThread((TimedTask) this.createViewTask);
                    } else {
                        LogManager.get("XFA:VideoMedia").info("preLoad: do not use multiple decoders. %s", describe());
                    }
                    loaded = true;
                }
                break;
        }
    }

    public void createExoView() {
        LogManager.get("XFA:ExoVideoMedia").info("createViewVideo: %s", describe());
        if (!isInitialised()) {
            LogManager.get("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }
        // Only logs and does not return, so a repeat call still builds a new player and replaces
        // playerRef.
        if (this.finished) {
            LogManager.get("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", describe());
        }
        beforeCreateView();
        v0.o_2 builder = new v0.o_2(activity.getApplicationContext());
        // scaleType defaults to "aspect"; any other value, the empty string included, sets 2
        // instead of 1.
        boolean isAspectRatio = options.getOption("scaleType", "aspect").equals("aspect");
        r0.a_2.k(!builder.q);
        if (isAspectRatio) {
            builder.j = 1;
        } else {
            builder.j = 2;
        }
        r0.a_2.k(!builder.q);
        builder.q = true;
        this.playerRef = new c0_2(builder);
        SurfaceHolder surfaceHold;
        // This flag decides where the view is kept: a SurfaceView in videoViewRef or a TextureView
        // in stopTask. getView reads the flag again at call time, so changing it while a view
        // exists makes getView look in the other field.
        if (Configuration.useSurfaceVideoView) {
            SurfaceView surfaceView = new SurfaceView(activity.getApplicationContext());
            this.videoViewRef = surfaceView;
            c0_2 player = (c0_2) this.playerRef;
            player.A();
            if (surfaceView instanceof q1.p_2) {
                player.t();
                player.v(surfaceView);
                surfaceHold = surfaceView.getHolder();
                player.R = false;
                player.P = surfaceHold;
                surfaceHold.addCallback(player.w);
                Surface surface = player.P.getSurface();
                // A freshly built SurfaceView has no valid surface until it is attached. The
                // holder callback registered above is what receives the surface when it is
                // created, and until then a size of 0 by 0 is passed.
                if (surface != null && surface.isValid()) {
                    Rect frame = player.P.getSurfaceFrame();
                    player.r(frame.width(), frame.height());
                } else {
                    player.r(0, 0);
                }
            } else {
                surfaceHold = surfaceView.getHolder();
                player.A();
                if (surfaceHold == null) {
                    player.A();
                    player.t();
                    player.v(null);
                    player.r(0, 0);
                } else {
                    player.t();
                    player.R = true;
                    player.P = surfaceHold;
                    surfaceHold.addCallback(player.w);
                    Surface surface = surfaceHold.getSurface();
                    if (surface != null && surface.isValid()) {
                        player.v(surface);
                        Rect frame = surfaceHold.getSurfaceFrame();
                        player.r(frame.width(), frame.height());
                    } else {
                        player.v(null);
                        player.r(0, 0);
                    }
                }
            }
        } else {
            TextureView textureView = new TextureView(activity.getApplicationContext());
            this.stopTask = textureView;
            c0_2 player = (c0_2) this.playerRef;
            player.A();
            player.t();
            player.S = textureView;
            if (textureView.getSurfaceTextureListener() != null) {
                r0.a_2.z("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
            }
            textureView.setSurfaceTextureListener(player.w);
            SurfaceTexture surfaceTexture = null;
            // The view was just constructed and is not yet attached to a window, so isAvailable()
            // is false and the null branch runs. The listener set above is notified once the
            // texture becomes available.
            if (textureView.isAvailable()) {
                surfaceTexture = textureView.getSurfaceTexture();
            }
            if (surfaceTexture == null) {
                player.v(null);
                player.r(0, 0);
            } else {
                Surface surface = new Surface(surfaceTexture);
                player.v(surface);
                player.O = surface;
                player.r(textureView.getWidth(), textureView.getHeight());
            }
        }
        afterCreateView();
        c0_2 player = (c0_2) this.playerRef;
        player.A();
        player.A();
        int playbackState = player.d0.e;
        int playerCommand = player.z.c(playbackState, false);
        player.x(false, playerCommand, playerCommand == -1 ? 2 : 1);
        c0_2 listenerPlayer = (c0_2) this.playerRef;
        listenerPlayer.getClass();
        VideoPlayerListener listener = (VideoPlayerListener) this.preparedListener;
        listener.getClass();
        r0.k_2 listenerSet = listenerPlayer.m;
        listenerSet.a(listener);
        Uri uri = this.uri;
        o0.o_2 clipping = new o0.o_2();
        ImmutableMap.of();
        ImmutableList.of();
        List list = Collections.EMPTY_LIST;
        ImmutableList flatList = ImmutableList.of();
        o0.r_2 liveConfig = new o0.r_2();
        o0.u_2 defaultMediaItem = o0.u_2.a;
        o0.t_2 localConfiguration = null;
        // Without a uri, the media item is built with no local configuration.
        if (uri != null) {
            localConfiguration = new o0.t_2(uri, null, null, list, flatList, -9223372036854775807L);
        }
        o0.w_2 mediaItem = new o0.w_2("", new o0.q_2(clipping), localConfiguration, new o0.s_2(liveConfig), o0.y_2.y, defaultMediaItem);
        c0_2 playlistPlayer = (c0_2) this.playerRef;
        playlistPlayer.getClass();
        List mediaItems = ImmutableList.of(mediaItem);
        playlistPlayer.A();
        ArrayList sources = new ArrayList();
        for (int i = 0; i < mediaItems.size(); i++) {
            o0.w_2 item = (o0.w_2) mediaItems.get(i);
            sources.add(playlistPlayer.r.b(item));
        }
        playlistPlayer.A();
        playlistPlayer.k(playlistPlayer.d0);
        playlistPlayer.A();
        playlistPlayer.i(playlistPlayer.d0);
        int sdkInt = r0.u_2.a;
        playlistPlayer.D++;
        ArrayList holderList = playlistPlayer.p;
        if (!holderList.isEmpty()) {
            int removedMediaSourcesCount = holderList.size();
            // Removing from the end means ArrayList never shifts the remaining entries.
            for (int i = removedMediaSourcesCount - 1; i >= 0; i--) {
                holderList.remove(i);
            }
            // Every holder has just been removed, so removedMediaSourcesCount is the old list
            // size. Shuffled indices in [0, count) are dropped, later non-negative ones move down
            // by the count, and negative ones are copied unchanged, all in their old order. The
            // new array is sized old length minus count, so exactly count entries must fall in
            // that range. Example: {3, 1, 0, 2} with two removed gives {1, 0}.
            c1_2 oldShuffleOrder = playlistPlayer.H;
            int[] shuffledIndices = oldShuffleOrder.b;
            int[] newIndices = new int[shuffledIndices.length - removedMediaSourcesCount];
            int i = 0;
            int removedCount = 0;
            while (i < shuffledIndices.length) {
                int index = shuffledIndices[i];
                if (index >= 0 && index < removedMediaSourcesCount) {
                    removedCount++;
                } else {
                    newIndices[i - removedCount] = index >= 0 ? index - removedMediaSourcesCount : index;
                }
                i++;
            }
            // The new order takes its seed from the old order's Random, so successive rebuilds
            // follow one seeded sequence.
            playlistPlayer.H = new c1_2(newIndices, new Random(oldShuffleOrder.a.nextLong()));
        }
        ArrayList holders = new ArrayList();
        for (int i = 0; i < sources.size(); i++) {
            v0_2 holder = new v0_2((k1.a_2) sources.get(i), playlistPlayer.q);
            holders.add(holder);
            b0_2 holderInfo = new b0_2(holder.b, holder.a);
            holderList.add(i, holderInfo);
        }
        playlistPlayer.H = playlistPlayer.H.a(holders.size());
        b1_2 timeline = new b1_2(holderList, playlistPlayer.H);
        if (!timeline.p() && -1 >= timeline.d) {
            throw new o0.m_2();
        }
        int windowIndex = timeline.a(false);
        x0_2 currentPlaybackInfo = playlistPlayer.p(playlistPlayer.d0, timeline, playlistPlayer.q(timeline, windowIndex, -9223372036854775807L));
        int waitState = currentPlaybackInfo.e;
        if (windowIndex != -1 && waitState != 1) {
            waitState = (timeline.p() || windowIndex >= timeline.d) ? 4 : 2;
        }
        x0_2 waitPlaybackInfo = currentPlaybackInfo.f(waitState);
        long windowPositionUs = r0.u_2.K(-9223372036854775807L);
        c1_2 shuffleOrder = playlistPlayer.H;
        playlistPlayer.l.n.a(17, new e0_2(holders, shuffleOrder, windowIndex, windowPositionUs)).b();
        // Counts as a change only when the old timeline is non-empty and its period id differs
        // from the new one.
        boolean playingPeriodChanged = !playlistPlayer.d0.b.a.equals(waitPlaybackInfo.b.a) && !playlistPlayer.d0.a.p();
        playlistPlayer.y(waitPlaybackInfo, 0, playingPeriodChanged, 4, playlistPlayer.i(waitPlaybackInfo), -1);
        c0_2 preparePlayer = (c0_2) this.playerRef;
        preparePlayer.A();
        boolean playWhenReady = preparePlayer.m();
        int prepareCommand = preparePlayer.z.c(2, playWhenReady);
        preparePlayer.x(playWhenReady, prepareCommand, prepareCommand == -1 ? 2 : 1);
        x0_2 playbackInfo = preparePlayer.d0;
        // Only a player in playback state 1 gets a new info built and message 29 sent. In any
        // other state this block is skipped, so a repeated pass sends nothing.
        if (playbackInfo.e == 1) {
            x0_2 clearedInfo = playbackInfo.e(null);
            x0_2 preparingInfo = clearedInfo.f(clearedInfo.a.p() ? 4 : 2);
            preparePlayer.D++;
            r0.s_2 handler = preparePlayer.l.n;
            handler.getClass();
            r0.r_2 message = r0.s_2.b();
            message.a = handler.a.obtainMessage(29);
            message.b();
            preparePlayer.y(preparingInfo, 1, false, 5, -9223372036854775807L, -1);
        }
        onViewReady();
        // Marks that view creation completed, not that playback ended.
        this.finished = true;
    }

    public void createVideoView() {
        LogManager.get("XFA:VideoMedia").info("createViewVideo: %s", describe());
        if (!isInitialised()) {
            LogManager.get("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }
        if (this.finished) {
            LogManager.get("XFA:VideoMedia").warn("createViewVideo: %s, already finished", describe());
        }
        boolean useSurfaceView = Configuration.useSurfaceVideoView;
        PreparedCallback preparedCallback = (PreparedCallback) this.preparedListener;
        ErrorCallback errorCallback = (ErrorCallback) this.errorListener;
        CompletionListener completionListener = (CompletionListener) this.startTask;
        VideoView vv;
        if (useSurfaceView) {
            boolean isAspectRatio = options.getOption("scaleType", "aspect").equals("aspect");
            // Any scaleType other than "aspect" selects StretchVideoView here, matching
            // setOverrideOnMeasure(true) in the texture branch.
            if (isAspectRatio) {
                vv = new VideoView(activity.getApplicationContext());
            } else {
                vv = new StretchVideoView(activity.getApplicationContext());
            }
            // Only a weak reference is stored; the local variable keeps the view reachable for the
            // rest of this method.
            this.videoViewRef = new WeakReference(vv);
            beforeCreateView();
            // Listeners go on before setVideoURI, which starts opening the media.
            vv.setOnCompletionListener(completionListener);
            vv.setOnErrorListener(errorCallback);
            vv.setOnPreparedListener(preparedCallback);
            vv.setVideoURI(this.uri);
        } else {
            XiboTextureVideoView textureVideoView = new XiboTextureVideoView(activity.getApplicationContext(), null);
            this.playerRef = new WeakReference(textureVideoView);
            if (!options.getOption("scaleType", "aspect").equals("aspect")) {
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

    public void destroyExoView() {
        LogManager.get("XFA:ExoVideoMedia").info("destroyView: %s", describe());
        try {
            if (this.expireHandler != null) {
                Handler handler = this.expireHandler;
                handler.removeCallbacks((TaskRunnable) this.expireTask);
                this.expireHandler = null;
            }
            if (this.startHandler != null) {
                Handler handler = this.startHandler;
                handler.removeCallbacks((TaskRunnable) this.startTask);
                this.startHandler = null;
            }
            // A second call finds playerRef null and skips this block, so destroy can run from
            // both stop and preDestroy.
            if (this.playerRef != null) {
                c0_2 player = (c0_2) this.playerRef;
                VideoPlayerListener listener = (VideoPlayerListener) this.preparedListener;
                player.A();
                listener.getClass();
                r0.k_2 listenerSet = player.m;
                listenerSet.f();
                CopyOnWriteArraySet listeners = listenerSet.d;
                // CopyOnWriteArraySet iterates over a snapshot, so removing holders inside the
                // loop neither throws nor skips entries. Every holder whose listener equals
                // preparedListener is removed.
                for (r0.j_2 listenerHolder : (CopyOnWriteArraySet<r0.j_2>) listeners) {
                    if (listenerHolder.a.equals(listener)) {
                        r0.i_2 releasedEvent = listenerSet.c;
                        listenerHolder.d = true;
                        if (listenerHolder.c) {
                            listenerHolder.c = false;
                            o0.k_2 flags = listenerHolder.b.c();
                            releasedEvent.a(listenerHolder.a, flags);
                        }
                        listeners.remove(listenerHolder);
                    }
                }
                c0_2 stopPlayer = (c0_2) this.playerRef;
                stopPlayer.A();
                stopPlayer.z.c(1, stopPlayer.m());
                stopPlayer.w(null);
                ImmutableList emptyCues = ImmutableList.of();
                long positionUs = stopPlayer.d0.s;
                new q0.c_2(emptyCues);
                c0_2 surfacePlayer = (c0_2) this.playerRef;
                surfacePlayer.A();
                // The surface is detached and a 0 by 0 size is reported before the final call on
                // the player and onViewDestroyed.
                surfacePlayer.t();
                surfacePlayer.v(null);
                surfacePlayer.r(0, 0);
                c0_2 exoPlayer = (c0_2) this.playerRef;
                exoPlayer.s();
                onViewDestroyed();
                this.playerRef = null;
            }
            if (this.videoViewRef != null) {
                this.videoViewRef = null;
            }
            // In mode 0 this is the TextureView. Once it is cleared, getView returns null and
            // hasView reports false.
            if (this.stopTask != null) {
                this.stopTask = null;
            }
        } catch (Exception e) {
            // Any exception stops the remaining steps, so fields after the failing step keep their
            // values. The exception is logged, not rethrown.
            LogManager.get("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    public void destroyVideoView() {
        LogManager.get("XFA:VideoMedia").info("destroyView: %s", describe());
        try {
            // createVideoView sets only one of playerRef and videoViewRef, so onViewDestroyed runs
            // once per created view. A view already collected through its weak reference is
            // skipped and only the field is cleared.
            if (this.playerRef != null) {
                WeakReference textureRef = (WeakReference) this.playerRef;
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
                Handler handler = this.expireHandler;
                handler.removeCallbacks((TimedTask) this.stopTask);
                this.expireHandler = null;
            }
            if (this.startHandler != null) {
                Handler handler = this.startHandler;
                handler.removeCallbacks((TimedTask) this.expireTask);
                this.startHandler = null;
            }
        } catch (Exception e) {
            LogManager.get("XFA:VideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    public void startExoVideo(final View view) throws Exception {
        LogManager.get("XFA:ExoVideoMedia").info("startVideo called: %s", describe());
        this.videoStarted = true;
        if (duration == 0) {
            this.startHandler = new Handler();
            // Only when duration is 0: the wait is durationMs plus 20000 plus 3000 ms, so a 30000
            // ms video posts startTask after 53000 ms.
            long delay = this.durationMs + 20000;
            Date date = Xibo.date;
            delay += 3000L;
            Handler handler = this.startHandler;
            handler.postDelayed((TaskRunnable) this.startTask, delay);
        }
        // Layout params are set directly only when there is no transIn option, or building or
        // starting the transition threw. A transition that starts leaves them unset here.
        boolean in = options.hasOption("transIn");
        if (in) {
            try {
                options.createTransition(Screen.context, view, this.layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                in = false;
            }
        }
        if (!in) {
            Bounds bounds = this.layout;
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.x, bounds.y);
            view.setLayoutParams(layoutParams);
        }
        LogManager.get("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", describe(), this.seekPosition, this.durationMs);
        long seekTo = this.seekPosition;
        // A seek past the video's length falls back to 0. While durationMs is still 0, any
        // positive seek is dropped.
        if (seekTo > 0) {
            long videoDuration = this.durationMs;
            if (seekTo > videoDuration) {
                LogManager.get("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
                seekTo = 0;
            }
        }
        // requestLayout is skipped during a layout pass, where a new request would only take
        // effect after that pass.
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        if (seekTo > 0) {
            c0_2 seekPlayer = (c0_2) this.playerRef;
            seekPlayer.b(seekTo);
        }
        c0_2 player = (c0_2) this.playerRef;
        player.getClass();
        player.A();
        // Same sequence as at the end of view creation in createExoView, but with true as the
        // first argument where creation passed false.
        player.A();
        int playbackState = player.d0.e;
        int playerCommand = player.z.c(playbackState, true);
        player.x(true, playerCommand, playerCommand == -1 ? 2 : 1);
        if (duration == 0) {
            long l = SystemClock.uptimeMillis();
            startTime = l;
            // endTime is on the uptimeMillis clock. Example: durationMs 30000 and seekPosition
            // 10000, started at t, give t + 20000.
            endTime = (l + this.durationMs) - this.seekPosition;
            scheduleExpiry();
            onPlaybackStarted();
        } else {
            // With a nonzero duration, timing goes to super.start2 with the seek position cast to
            // int.
            super.start2((int) this.seekPosition);
        }
    }

    public void startVideoView(final View view) throws Exception {
        LogManager.get("XFA:VideoMedia").info("startVideo called: %s", describe());
        this.videoStarted = true;
        if (duration == 0) {
            long delay;
            this.startHandler = new Handler();
            // Same rule with a 10000 ms margin: a 30000 ms video posts expireTask after 43000 ms.
            delay = this.durationMs + 10000;
            Date date = Xibo.date;
            delay += 3000L;
            Handler handler = this.startHandler;
            handler.postDelayed((TimedTask) this.expireTask, delay);
        }
        boolean in = options.hasOption("transIn");
        if (in) {
            try {
                options.createTransition(Screen.context, view, this.layout, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                in = false;
            }
        }
        if (!in) {
            Bounds bounds = this.layout;
            AbsoluteLayout.LayoutParams alParams = new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.x, bounds.y);
            view.setLayoutParams(alParams);
        }
        LogManager.get("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", describe(), this.seekPosition, this.durationMs);
        long seekTo = this.seekPosition;
        if (seekTo > 0) {
            int videoDuration = this.durationMs;
            if (seekTo > videoDuration) {
                LogManager.get("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
                seekTo = 0;
            }
        }
        if (!view.isInLayout()) {
            view.requestLayout();
        }
        // The view is either a VideoView or an XiboTextureVideoView, matching the two branches of
        // createVideoView. The seek comes before start, and start is skipped when the view is
        // already playing.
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
            long l = SystemClock.uptimeMillis();
            startTime = l;
            endTime = (l + this.durationMs) - this.seekPosition;
            scheduleExpiry();
            onPlaybackStarted();
        } else {
            super.start2((int) this.seekPosition);
        }
    }

    public void startExoVideoAfterDelay(View view) throws Exception {
        // A positive delayedStartTime still ahead of elapsedRealtime defers the start and returns.
        // Zero or a past time starts at once.
        if (delayedStartTime > 0 && delayedStartTime > SystemClock.elapsedRealtime()) {
            LogManager.get("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), delayedStartTime);
            mainHandler.postAtTime(new DeferredTask(this, 18, view), delayedStartTime);
            return;
        }
        startExoVideo(view);
    }

    public void startVideoAfterDelay(View view) throws Exception {
        if (delayedStartTime > 0 && delayedStartTime > SystemClock.elapsedRealtime()) {
            LogManager.get("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), delayedStartTime);
            mainHandler.postAtTime(new DeferredTask(this, 19, view), delayedStartTime);
            return;
        }
        startVideoView(view);
    }

    @Override
    public final View getView() {
        switch (this.mode) {
            case 0:
                // Matches createExoView only while useSurfaceVideoView is unchanged since the view
                // was built.
                if (Configuration.useSurfaceVideoView) {
                    return (SurfaceView) this.videoViewRef;
                }
                return (TextureView) this.stopTask;
            default:
                // The texture view in playerRef wins when both are set, and a collected weak
                // reference yields null.
                if (this.playerRef != null) {
                    View view = (View) ((WeakReference) this.playerRef).get();
                    return view;
                } else if (this.videoViewRef != null) {
                    View view = (View) ((WeakReference) this.videoViewRef).get();
                    return view;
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
                // Checks the fields, not their referents, so a collected view still reports true
                // until destroyVideoView clears them.
                return this.playerRef != null || this.videoViewRef != null;
        }
    }

    @Override
    public void onInit() {
        this.initialised = true;
        // Only "1" switches to full-screen bounds, replacing left, top, width and height.
        if (options.getOption("showFullScreen", "0").equals("1")) {
            Bounds bounds = Screen.getFullScreenBounds();
            this.left = bounds.x;
            this.top = bounds.y;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public final void preDestroy() {
        switch (this.mode) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("preDestroy: %s", describe());
                // The view is released before super.preDestroy, and a view already released by
                // stop is skipped.
                this.destroyExoView();
                super.preDestroy();
                break;
            default:
                LogManager.get("XFA:VideoMedia").info("preDestroy: %s", describe());
                this.destroyVideoView();
                super.preDestroy();
        }
    }
}
