package app.media;

import android.view.View;

import java.io.IOException;
import java.net.SocketTimeoutException;

import o0.b0_2;
import o0.e0_2;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

import app.geometry.Bounds;

import v0.c0_2;

/**
 * Receives player callbacks for one AbstractExoVideoMedia. Both handlers catch their own
 * exceptions, so nothing propagates back to the caller.
 */
public final class VideoPlayerListener implements e0_2 {
    public final AbstractExoVideoMedia media;

    public VideoPlayerListener(AbstractExoVideoMedia media) {
        this.media = media;
    }

    @Override
    public final void r(int state) {
        AbstractExoVideoMedia media = this.media;
        try {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s. state: %s", media.describe(), Integer.valueOf(state));
            // State 4 decides what follows playback: restart in place, hand over to startRunnable,
            // or do nothing.
            if (state == 4) {
                // Restarting in place needs a positive loops count and the loop option "1". A
                // loops count of 0 runs startRunnable instead, and a negative count does neither.
                if (media.loops > 0 && media.options.getOrDefault("loop", "0").equals("1")) {
                    // Looping: seek back to the start and resume playback
                    ((c0_2) media.vidExoPlayer).b(0L);
                    c0_2 player = (c0_2) media.vidExoPlayer;
                    player.A();
                    if (player.d0.e == 3 && player.m()) {
                        player.A();
                        if (player.d0.n == 0) {
                            return;
                        }
                    }
                    AbstractExoVideoMedia.applyMute(media);
                    c0_2 resumedPlayer = (c0_2) media.vidExoPlayer;
                    resumedPlayer.A();
                    resumedPlayer.A();
                    int playbackState = resumedPlayer.d0.e;
                    int focusCommand = resumedPlayer.z.c(playbackState, true);
                    resumedPlayer.x(true, focusCommand, focusCommand == -1 ? 2 : 1);
                    return;
                }
                if (media.loops == 0) {
                    media.activity.runOnUiThread(media.startRunnable);
                    return;
                }
                return;
            }
            // State 3 builds the layout once per prepare. The prepared flag stops a repeated
            // callback from recomputing it or starting playback twice.
            if (state == 3 && media.isInitialised()) {
                if (media.prepared) {
                    LogManager.getLogger("XFA:ExoVideoMedia").error("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                    return;
                }
                View view = media.getView();
                if (view == null) {
                    // Thrown rather than returned so the catch below logs it and schedules the
                    // retry.
                    throw new Exception("VideoView is null");
                }
                media.durationMs = (int) ((c0_2) media.vidExoPlayer).l();
                AbstractExoVideoMedia.applyMute(media);
                int width = media.width;
                int height = media.height;
                int top = media.top;
                int left = media.left;
                // Fit the video inside the region, keeping its aspect ratio
                if (media.options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                    c0_2 player = (c0_2) media.vidExoPlayer;
                    player.A();
                    androidx.media3.common.b_2 format = player.L;
                    if (format == null) {
                        throw new Exception("No video playing");
                    }
                    // Same fit as ImageMedia.fitImage. Example: region 1920x1080 with s/t = 4/3
                    // gives 1.33, which is not above 1.78, so width becomes 1440 and "center" adds
                    // 240 to left. An unhandled valign or align keeps the region's top or left
                    // edge. Any scaleType other than "aspect" keeps the full region.
                    float ratio = (float) format.s / format.t;
                    if (ratio > (float) width / height) {
                        height = (int) (media.width / ratio);
                        String valign = media.options.getOrDefault("valign", "middle");
                        if (valign.equals("middle")) {
                            top += (media.height - height) / 2;
                        } else if (valign.equals("bottom")) {
                            top += media.height - height;
                        }
                    } else {
                        width = (int) (ratio * media.height);
                        String align = media.options.getOrDefault("align", "center");
                        if (align.equals("center")) {
                            left += (media.width - width) / 2;
                        } else if (align.equals("right")) {
                            left += media.width - width;
                        }
                    }
                }
                media.layout = new Bounds(top, left, width, height);
                media.prepared = true;
                LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", media.describe(), media.layout.toShortString());
                // With preload on and start not yet reached, only the layout is stored here and
                // playback begins later.
                if (!Configuration.isPreloadEnabled() || media.started) {
                    media.startExoVideoAfterDelay(view);
                    return;
                }
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").error("onPlaybackStateChanged: %s, state: %s, e: %s", media.describe(), Integer.valueOf(state), e.getMessage());
            // Only a failure in state 3 is retried, by posting startRunnable after one second.
            if (state == 3 && media.activity != null) {
                androidx.activity.h_2 startRunnable = media.startRunnable;
                if (startRunnable != null) {
                    media.handler.postDelayed(startRunnable, 1000L);
                }
            }
        }
    }

    @Override
    public final void t(b0_2 error) {
        AbstractExoVideoMedia media = this.media;
        boolean reportFault = true;
        // Set before anything can throw, so the media is flagged even if this handler fails.
        media.prepareFailed = true;
        try {
            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: %s", media.describe());
            v0.m_2 exception = (v0.m_2) error;
            String message = exception.getMessage();
            int errorType = exception.f;
            int faultCode = 2001;
            int expiry = 300;
            String underlyingError;
            String reason;
            // errorType decides which class the cause is cast to below. A cause of another class,
            // or no cause, throws into the outer catch, which then skips cleanUp and the restart.
            if (errorType == 0) {
                r0.a_2.k(errorType == 0);
                underlyingError = ((IOException) exception.getCause()).getMessage();
                // Optionally leave timeouts out of the fault report
                if ((Boolean) media.errorListener) {
                    r0.a_2.k(errorType == 0);
                    if ((IOException) exception.getCause() instanceof SocketTimeoutException) {
                        reportFault = false;
                    }
                }
                reason = "Loading video data failed";
                expiry = 300;
            } else if (errorType != 1) {
                if (errorType == 2) {
                    reason = "Unknown, error is " + message;
                    r0.a_2.k(errorType == 2);
                    underlyingError = ((RuntimeException) exception.getCause()).getMessage();
                    reportFault = false;
                    faultCode = 2099;
                } else if (errorType == 3) {
                    reason = "Remote component failed, error is " + message;
                    underlyingError = "Remote";
                    reportFault = false;
                    expiry = 300;
                } else {
                    reason = "Unknown, error is " + message;
                    underlyingError = "Unknown";
                    expiry = 60;
                    faultCode = 2099;
                }
            } else {
                r0.a_2.k(errorType == 1);
                underlyingError = ((Exception) exception.getCause()).getMessage();
                // The decoder path also needs a non-null message. It is the only path that raises
                // decoderFailureCount.
                if (message != null && underlyingError != null && underlyingError.contains("Decoder init failed")) {
                    LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: %s, decoder init failed ", media.describe());
                    Xibo.decoderFailureCount++;
                    reason = "Device Video Decoders will not initialise";
                    expiry = 60;
                    faultCode = 2002;
                } else {
                    reason = "Rendering Failed";
                    faultCode = 2003;
                    expiry = 300;
                }
            }
            LogManager.getLogger("XFA:ExoVideoMedia").critical("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", media.describe(), media.uri, message, Integer.valueOf(errorType), underlyingError);
            // Code 2002 is recorded even when reportAllFaults is off, and reportFault stays true
            // on that path. Other codes are recorded only with reportAllFaults on.
            if (reportFault && (faultCode == 2002 || Configuration.reportAllFaults)) {
                new FaultEvent(faultCode, reason, new LocalDateTime().C(expiry), media.region.layout.schedule.id, media.region.layout.id, media.getMediaId()).record(media.options.get("uri"));
            }
            // The counter is shared by all media and reset here, so the alert fires on the 11th
            // decoder failure since the last reset.
            if (Xibo.decoderFailureCount > 10) {
                Xibo.decoderFailureCount = 0;
                Dispatcher.raiseAlert(media.activity.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }
            media.cleanUp();
            // Media that has not started is cleaned up but not retried.
            if (media.started) {
                media.handler.postDelayed(media.startRunnable, 1000L);
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
    }
}
