/*
 * Reacts to ExoPlayer callbacks for one VideoMediaBase by reading and writing that media's fields
 * directly. onPlaybackStateChanged handles the end of playback by looping or expiring. It also
 * handles the first ready state, where it records the duration, fits the video frame into the
 * region, and then starts playback or leaves that for start. onPlayerError sorts a failure by
 * ExoPlaybackException type into a reason, fault code and expiry, and may record a FaultEvent. It
 * also counts decoder failures across all media, raising an alert past ten, then cleans up the
 * media and schedules expiry if it had started.
 */
package app.media;

import android.view.View;

import java.io.IOException;
import java.net.SocketTimeoutException;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

import app.geometry.Bounds;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

public final class VideoPlayerListener implements Player.Listener {
    public final VideoMediaBase media;

    public VideoPlayerListener(VideoMediaBase media) {
        this.media = media;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        VideoMediaBase media = this.media;
        // Any exception in either branch, including the two thrown below, ends in the catch at the
        // bottom.
        try {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s. state: %s", media.describe(), Integer.valueOf(state));
            // STATE_ENDED decides what follows playback: restart in place, hand over to
            // expireRunnable, or do nothing.
            if (state == Player.STATE_ENDED) {
                // Restarting in place needs a positive loops count and the loop option "1". A
                // loops count of 0 runs expireRunnable instead, and a negative count does neither.
                if (media.loops > 0 && media.options.getOrDefault("loop", "0").equals("1")) {
                    // Looping: seek back to the start and resume playback
                    ExoPlayer player = (ExoPlayer) media.playerRef;
                    player.seekTo(0L);
                    // After the seek, a player that is still playing needs nothing more; otherwise
                    // mute is re-applied before play resumes.
                    if (player.isPlaying()) {
                        return;
                    }
                    VideoMediaBase.applyMute(media);
                    player.play();
                    return;
                }
                if (media.loops == 0) {
                    media.activity.runOnUiThread(media.expireRunnable);
                    return;
                }
                return;
            }
            // STATE_READY sets the dimensions once per prepare. The prepared flag stops a repeated
            // callback from recomputing it or starting playback twice.
            if (state == Player.STATE_READY && media.isInitialised()) {
                if (media.prepared) {
                    LogManager.getLogger("XFA:ExoVideoMedia").error("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                    return;
                }
                View view = media.getView();
                if (view == null) {
                    // A missing view aborts this ready callback, which leads to the delayed expiry
                    // in the catch.
                    throw new Exception("VideoView is null");
                }
                // The player reports the duration in milliseconds as a long, and it is cast to int
                // here.
                media.durationMs = (int) ((ExoPlayer) media.playerRef).getDuration();
                VideoMediaBase.applyMute(media);
                int width = media.width;
                int height = media.height;
                int top = media.offsetTop;
                int left = media.offsetLeft;
                // Fit the video inside the region, keeping its aspect ratio
                if (media.options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                    Format format = ((ExoPlayer) media.playerRef).getVideoFormat();
                    if (format == null) {
                        throw new Exception("No video playing");
                    }
                    // Example: a 1920x1080 region with a 2000x800 video gives ratio 2.5, above
                    // 1.78, so height becomes 1920/2.5=768 and the "middle" valign adds
                    // (1080-768)/2=156 to top.
                    float ratio = (float) format.width / format.height;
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
                // With any scaleType other than "aspect", these are the unchanged region bounds.
                media.dimensions = new Bounds(top, left, width, height);
                // Setting this after the dimensions makes any later ready callback stop at the
                // check above.
                media.prepared = true;
                LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", media.describe(), media.dimensions.toShortString());
                // With preload on and start not yet reached, only the dimensions are stored here
                // and playback begins later.
                if (!Configuration.isPreloadEnabled() || media.started) {
                    media.startExoVideoAfterDelay(view);
                    return;
                }
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").error("onPlaybackStateChanged: %s, state: %s, e: %s", media.describe(), Integer.valueOf(state), e.getMessage());
            // Only a failure in STATE_READY is retried, by posting expireRunnable after one second.
            if (state == Player.STATE_READY && media.activity != null) {
                Runnable expireRunnable = media.expireRunnable;
                if (expireRunnable != null) {
                    media.mainHandler.postDelayed(expireRunnable, 1000L);
                }
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        VideoMediaBase media = this.media;
        boolean reportFault = true;
        // prepareFailed is set before anything that can throw, so it holds even if the handling
        // below fails.
        media.prepareFailed = true;
        try {
            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: %s", media.describe());
            ExoPlaybackException exception = (ExoPlaybackException) error;
            String message = exception.getMessage();
            int errorType = exception.type;
            // These defaults apply unless a branch below overrides them.
            int faultCode = 2001;
            int expiry = 300;
            String underlyingError;
            String reason;
            if (errorType == ExoPlaybackException.TYPE_SOURCE) {
                // For source errors the cause is read as an IOException.
                underlyingError = ((IOException) exception.getCause()).getMessage();
                // Optionally leave timeouts out of the fault report
                if ((Boolean) media.errorListener) {
                    if ((IOException) exception.getCause() instanceof SocketTimeoutException) {
                        reportFault = false;
                    }
                }
                reason = "Loading video data failed";
                expiry = 300;
            } else if (errorType != ExoPlaybackException.TYPE_RENDERER) {
                if (errorType == ExoPlaybackException.TYPE_UNEXPECTED) {
                    reason = "Unknown, error is " + message;
                    underlyingError = ((RuntimeException) exception.getCause()).getMessage();
                    reportFault = false;
                    faultCode = 2099;
                } else if (errorType == ExoPlaybackException.TYPE_REMOTE) {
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
                // Renderer errors are split by the cause message: a decoder init failure counts
                // toward the alert threshold and uses code 2002, and anything else uses code 2003.
                underlyingError = ((Exception) exception.getCause()).getMessage();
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
            // Code 2002 is always recorded when reportFault holds; other codes are recorded only
            // when the configuration asks for all faults. The fault expires the chosen number of
            // seconds from now.
            if (reportFault && (faultCode == 2002 || Configuration.reportAllFaults)) {
                new FaultEvent(faultCode, reason, new LocalDateTime().plusSeconds(expiry), media.region.layout.layoutSpec.scheduleId, media.region.layout.layoutId, media.name).record(media.options.get("uri"));
            }
            // The counter is shared by all media and reset here, so one alert is raised on the
            // eleventh counted failure since the last reset.
            if (Xibo.decoderFailureCount > 10) {
                Xibo.decoderFailureCount = 0;
                Dispatcher.raiseAlert(media.activity.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }
            media.cleanUp();
            // A media that never started is cleaned up but gets no expiry from here.
            if (media.started) {
                media.mainHandler.postDelayed(media.expireRunnable, 1000L);
            }
        } catch (Exception e) {
            // An exception anywhere above skips whatever steps remained, such as cleanUp or the
            // delayed expiry, and is only logged.
            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
    }
}
