package callbacks;

import android.media.MediaPlayer;

import org.joda.time.LocalDateTime;

import app.media.VideoMediaBase;

import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Error of a video played by the platform views (mode 1). Flags the failure, records its fault
 * (decoder failures always, others when all faults are reported), raises the alert after repeated
 * decoder failures, removes the view and, once started, expires the widget a second later.
 */
public final class ErrorCallback implements MediaPlayer.OnErrorListener
{
    public final VideoMediaBase media;
    public final int kind;

    public ErrorCallback(VideoMediaBase media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        VideoMediaBase media = this.media;
        media.prepareFailed = true;
        try
        {
            int faultCode;
            int expiry;
            String reason;
            boolean reportFault = true;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            {
                reason = "Remote component failed, error is " + what + "/" + extra;
                faultCode = 2099;
                expiry = 300;
                reportFault = false;
            }
            else if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
            {
                reason = "Loading video data failed";
                faultCode = 2001;
                expiry = 300;
            }
            else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED && !media.prepared)
            {
                // Unsupported before the video is prepared: the decoder will not initialise.
                Xibo.decoderFailureCount++;
                reason = "Device Video Decoders will not initialise";
                faultCode = 2002;
                expiry = 60;
            }
            else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
            {
                reason = "Rendering Failed";
                faultCode = 2003;
                expiry = 300;
            }
            else
            {
                reason = "Unknown, error is " + what + "/" + extra;
                faultCode = 2099;
                expiry = 60;
            }
            LogManager.getLogger("XFA:VideoMedia").critical("onError: Cannot display video: %s, Uri=%s. What=%s. Extra=%s.", media.describe(), media.uri, what, extra);
            // As with the player API, 2002 is always recorded, other codes only with reportAllFaults.
            if (reportFault && (faultCode == 2002 || Configuration.reportAllFaults))
            {
                new FaultEvent(faultCode, reason, new LocalDateTime().plusSeconds(expiry), media.region.layout.layoutSpec.scheduleId, media.region.layout.layoutId, media.name).record(media.options.get("uri"));
            }
            if (Xibo.decoderFailureCount > 10)
            {
                Xibo.decoderFailureCount = 0;
                Dispatcher.raiseAlert(media.activity.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }
            media.cleanUp();
            // Media that has not started is cleaned up but not retried.
            if (media.started)
            {
                media.mainHandler.postDelayed(media.expireRunnable, 1000L);
            }
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:VideoMedia").error("onError: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
        return true;
    }
}
