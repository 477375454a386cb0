/*
 * Bundles many unrelated small jobs into one Runnable: each instance pairs a target object with an
 * integer kind, and run() picks the job by kind and casts the target to the type that job expects.
 * The jobs include finishing activities, counting down a latch, tearing down a layout and its
 * regions, reading size-prefixed packets from sockets, loading an ad or a spacer into a region,
 * and releasing video surfaces. An instance holds no state beyond its two final fields, so the
 * thread a job runs on is chosen by whoever posts the instance. The socket readers and the Looper
 * job block until their loops end, so run() does not return promptly for those kinds.
 */
package app.runnables;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.view.Surface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.q0_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.t_2;
import androidx.lifecycle.x_2;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import de.greenrobot.event.EventBus;

import e1.Latch;

import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import n1.SocketReader;

import app.geometry.Bounds;

import device.control2.PacketCodec;

import p6.SonyState;

import app.events.PlayerEvent;

import s6.NoAdException;

import exceptions.NoAdAvailableException;

import app.media.AdLoader;
import app.media.Media;
import app.media.MediaCallback;
import app.media.MediaController;
import app.media.Refresher;

import uk.org.galrivio.adspace.AdSpace;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;

import app.layout.CriteriaManager;
import app.layout.Layout;
import app.layout.Overlay;
import app.layout.Region;
import app.layout.WebResourceHandler;

import x0.h0_2;
import x0.k0_2;

/**
 * Each kind casts target to a different type, so a kind paired with a target of another type fails
 * with ClassCastException when run. Kinds 0 to 25 are listed, and any other value falls to the
 * default branch.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Decrements the latch under its lock and releases it when the count reaches exactly zero. For
     * example, a count of 2 needs two calls: the first leaves 1 and returns, and the second
     * reaches 0 and calls release(). While released is true, further calls change nothing.
     */
    private void countDown() {
        Latch latch = (Latch) target;
        synchronized (latch.lock) {
            if (latch.released) {
                return;
            }

            latch.count -= 1;
            if (latch.count > 0) {
                return;
            }
            // A count that drops below zero is not thrown but stored in latch.failure, so the
            // error reaches the latch's users rather than escaping this runnable. The inner
            // synchronized block is on the same lock, which is reentrant, so it cannot block.
            if (latch.count < 0) {
                IllegalStateException failure = new IllegalStateException();
                synchronized (latch.lock) {
                    latch.failure = failure;
                    return;
                }
            }

            latch.release();
        }
    }

    /**
     * Stops every region and then the drawer, drops the layout's references and marks it
     * destroyed. Each stop has its own try, so a region that throws is logged and the remaining
     * regions and the drawer are still stopped.
     */
    private void destroyLayout() {
        Layout layout = (Layout) target;
        LogManager.getLogger("XFA:Layout").info(
            "destroy: %s, in main thread.",
            layout.describe());

        ArrayList<Region> regions = layout.regions;
        if (regions != null) {
            for (Region region : regions) {
                try {
                    region.stop();
                } catch (Exception e) {
                    LogManager.getLogger("XFA:Layout").error(
                        "destroy: Exception stopping region %s, e = %s",
                        region.regionId,
                        e.getMessage());
                }
            }

            // Clearing the list before nulling the field also empties it for any other code still
            // holding the same list object.
            layout.regions.clear();
        } else {
            LogManager.getLogger("XFA:Layout").info(
                "destroy: %s. Regions null, this is odd.",
                layout.describe());
        }

        try {
            Region drawer = layout.drawer;
            if (drawer != null) {
                drawer.stop();
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:Layout").error(
                "destroy: Error clearing drawer, e = %s",
                e.getMessage());
        }

        layout.setStopping(false);

        layout.regions = null;
        layout.drawer = null;
        layout.player = null;
        layout.size = null;
        layout.layoutFile = null;
        layout.backgroundColour = null;
        layout.background = null;

        // destroyed is written under layout.lock, so a thread that reads it under the same lock
        // and sees true also sees every reference above cleared.
        synchronized (layout.lock) {
            layout.destroyed = true;
        }

        LogManager.getLogger("XFA:Layout").info(
            "destroy: %s, completed.",
            layout.describe());
    }

    @Override
    public void run() {
        switch(kind) {
            case 0:
                ((ConfigActivity) (((CriteriaManager) target).store)).finish();
                break;
            case 1:
                LicenceCheckActivity activity = (LicenceCheckActivity) target;
                try {
                    activity.finish();
                    activity.finish();
                } catch (NullPointerException ignored) {
                }

                break;
            case 2:
                ((LoadingActivity) target).finish();
                break;
            case 3:
                ((ComponentActivity) target).invalidateOptionsMenu();
                break;
            case 4:
                // Runs the stored runnable at most once, because the field is nulled after it
                // returns and a second run of this job finds null. If the runnable throws, the
                // field stays set.
                androidx.activity.k_2 holder = (androidx.activity.k_2) target;
                Runnable runnable = holder.d;
                if (runnable != null) {
                    runnable.run();
                    holder.d = null;
                }

                break;
            case 5:
                androidx.appcompat.app.h_2.b((androidx.appcompat.app.h_2) target);
                break;
            case 6:
                androidx.emoji2.text.q_2 processor = (androidx.emoji2.text.q_2) target;

                // The job does nothing when the callback field is already null on entry. The check
                // uses the same lock that later guards each callback call.
                synchronized (processor.d) {
                    if (processor.h == null) {
                        return;
                    }
                }

                try {
                    x.f_2 result = processor.c();
                    int resultCode = result.e;
                    if (resultCode == 2) {
                        synchronized (processor.d) {
                        }
                    }

                    // Any non-zero status from the fetch becomes a RuntimeException, which the
                    // outer catch hands to the callback's error method instead of letting it
                    // escape run().
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    t_2 metadataRepo;
                    try {
                        // Trace sections must close in pairs. On success, the inner endSection
                        // closes MetadataRepo.create and the one after the outer try closes
                        // buildTypeface. On an inner failure, both catches call endSection and
                        // close both sections. A failure before the inner begin closes only the
                        // outer one.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = processor.a;
                        processor.c.getClass();
                        x.f_2[] fonts = new x.f_2[]{result};
                        Typeface typeface = t.f_2.a.c(context, fonts, 0);
                        MappedByteBuffer buffer = i6.a_2.x(processor.a, result.a);
                        // A null buffer or typeface becomes a failure, so the metadata repository
                        // is built only from a loaded typeface and a mapped font file.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new t_2(typeface, i6.a_2.y(buffer));
                        } catch (Throwable innerError) {
                            Trace.endSection();

                            throw innerError;
                        }

                        Trace.endSection();
                    } catch (Throwable buildError) {
                        Trace.endSection();

                        throw buildError;
                    }

                    Trace.endSection();

                    // The callback is read again under the lock, so one that was cleared while the
                    // font loaded is skipped. processor.b() runs after success and after failure
                    // alike.
                    synchronized (processor.d) {
                        x5.a_2 callback = processor.h;
                        if (callback != null) {
                            callback.s(metadataRepo);
                        }
                    }

                    processor.b();
                } catch (Throwable error) {
                    synchronized (processor.d) {
                        x5.a_2 callback = processor.h;
                        if (callback != null) {
                            callback.r(error);
                        }
                    }

                    processor.b();
                }

                break;
            case 7:
                // ON_PAUSE is dispatched only when d is zero, and that branch also sets f. ON_STOP
                // additionally needs c at zero and f set, so this job dispatches a stop only when
                // f is already true.
                x_2 processLifecycleOwner = (x_2) target;
                if (processLifecycleOwner.d == 0) {
                    processLifecycleOwner.f = true;
                    processLifecycleOwner.j.d(androidx.lifecycle.k_2.ON_PAUSE);
                }

                if (processLifecycleOwner.c == 0 && processLifecycleOwner.f) {
                    processLifecycleOwner.j.d(androidx.lifecycle.k_2.ON_STOP);
                    processLifecycleOwner.g = true;
                }
                break;
            case 8:
                ((WebResourceHandler) target).reload();
                break;
            case 9:
                countDown();
                break;
            case 10:
                ((HandlerThread) target).quit();
                break;
            case 11:
                k5.d task = (k5.d) target;

                // Looper.prepare gives the current thread a message queue so a Toast can be shown
                // off the main thread. It throws if the thread already has a looper, so this job
                // needs a thread without one.
                Looper.prepare();
                Xibo app = task.a;
                try {
                    Toast.makeText(app, "Warning: Acra may behave differently with a debugger attached", Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) {
                    c5.f_2.y("Could not send crash Toast", e);
                }
                // loop() blocks and processes this thread's messages until its looper quits, so
                // run() does not return before then.
                Looper.loop();

                break;
            case 12:
                // Reads up to 64 bytes at a time until the thread is interrupted or the socket
                // closes. Each size byte counts itself, because the copy starts at the size byte.
                // For example, a read of 10 bytes with packet[0] = 4 and packet[4] = 6 decodes
                // bytes 0 to 3, then bytes 4 to 9, leaving bytesLeft at 0.
                SocketReader reader = (SocketReader) target;
                try {
                    while (!Thread.interrupted() && !((Socket) reader.socket).isClosed()) {
                        byte[] packet = new byte[64];
                        int bytesLeft = ((Socket) reader.socket).getInputStream().read(packet);
                        // read() returns -1 once the peer has closed its side, and does so at once
                        // on every later call, so the loop ends with the message in reader.error.
                        if (bytesLeft < 0) {
                            throw new Exception("End of stream");
                        }

                        // A single read may hold several messages, each prefixed by its size
                        int index = 0;
                        while (bytesLeft > 0) {
                            // The size is a signed byte, so a stored value above 127 reads as
                            // negative and, like zero, stops decoding the rest of this read.
                            byte messageSize = packet[index];
                            if (messageSize <= 0) {
                                break;
                            }
                            // A length larger than the bytes left is not decoded. Subtracting it
                            // drives bytesLeft to zero or below, which ends the loop.
                            if (messageSize > 0 && messageSize <= bytesLeft) {
                                byte[] message = new byte[messageSize];
                                System.arraycopy(packet, index, message, 0, messageSize);

                                PacketCodec.validate(message);
                                // Only the last decoded message is kept in reader.decoded. A
                                // validate or decode exception ends the whole read loop through
                                // the outer catch.
                                reader.decoded = PacketCodec.decode(message);
                            }

                            bytesLeft -= messageSize;
                            if (bytesLeft <= 0) {
                                break;
                            }

                            index += messageSize;
                        }
                    }
                } catch (Exception e) {
                    reader.error = e.getMessage();
                }

                break;
            case 13:
                // Each successful read of up to 24 bytes becomes one string in state.responses,
                // built with the platform default charset, and sets responded. A read of -1 throws
                // and leaves its message on the client, while interruption or a closed or null
                // socket ends the loop quietly.
                p6.SonyClient client = (p6.SonyClient) target;
                try {
                    while(!Thread.interrupted()) {
                        Socket socket = (Socket) client.c;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }

                        byte[] packet = new byte[24];
                        int size = ((Socket) client.c).getInputStream().read(packet);
                        if (size >= 0) {
                            LogManager.getLogger("SonySocketClient").info(
                                "sendCommand: data size = %s",
                                size);

                            SonyState state = (SonyState) client.d;
                            state.responded = true;
                            String packetString = new String(packet, 0, size);
                            state.responses.add(packetString);
                        } else {
                            throw new Exception("No response");
                        }
                    }
                } catch (Exception e) {
                    client.f = e.getMessage();
                }

                break;
            case 14:
                // Decrements k and calls c.a() only when k reaches exactly zero. For example, k =
                // 1 becomes 0 and triggers the call, while k = 0 becomes -1, which stays stored
                // and is thrown as an IllegalStateException with message -1.
                q1.f_2 instance = (q1.f_2) target;
                int count = instance.k - 1;
                instance.k = count;
                if (count <= 0) {
                    if (count < 0) {
                        throw new IllegalStateException(String.valueOf(instance.k));
                    }

                    instance.c.a();
                }

                break;
            case 15:
                SphericalGLSurfaceView sphericalView = (SphericalGLSurfaceView) target;
                // Each listener is called with null before the texture and surface are released.
                // The CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed
                // meanwhile do not disturb the loop.
                Surface surface = sphericalView.n;
                if (surface != null) {
                    for (v0.z_2 handler : (CopyOnWriteArrayList<v0.z_2>) sphericalView.c) {
                        handler.c.v(null);
                    }
                }

                SurfaceTexture oldSurfaceTexture = sphericalView.m;
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release();
                }

                if (surface != null) {
                    surface.release();
                }

                // Both fields are cleared, so a later run of this job finds nothing to release a
                // second time.
                sphericalView.m = null;
                sphericalView.n = null;

                break;
            case 16:
                ((q0_2) target).getClass();

                break;
            case 17:
                MediaController controller = (MediaController) target;
                // start(0) runs only for a playable controller, and any exception it throws is
                // dropped here.
                if (controller.isPlayable()) {
                    try {
                        controller.start(0);
                    } catch (Exception ignored) {
                    }
                }

                break;
            case 18:
                AdLoader loader = (AdLoader) target;

                try {
                    // When no ad is available, the region gets a native spacer sized and placed
                    // from the region's bounds. Load, prepare and, if already started, start then
                    // proceed the same way for either media.
                    try {
                        AdSpace ad = loader.player.scheduleManager.getAdspaceManager().requestAd(loader.spaceId, 0, 0, true);
                        loader.media = Media.fromAdSpace(loader.player, loader.scene, loader.region, ad);
                    } catch (NoAdAvailableException noAd) {
                        LogManager.getLogger("XFA:SSP").error("prepareAd: %s, no ad available, creating spacer", loader.describe());
                        Media spacer = Media.forType("native", "spacer");
                        spacer.activity = loader.player;
                        spacer.holder = loader.scene;
                        Bounds bounds = loader.region.getBounds();
                        // The geometry arguments go width, height, top, left, in that order, all
                        // taken from the region's bounds.
                        spacer.setup(
                            loader.region,
                            loader.mediaId,
                            "spacer",
                            bounds.width,
                            bounds.height,
                            bounds.top,
                            bounds.left,
                            2,
                            false,
                            new MediaCallback());
                        loader.media = spacer;
                    }

                    loader.media.load();
                    loader.media.prepare();
                    // If the loader was started while the ad was being prepared, playback begins
                    // at once and the start and end times are copied from the media.
                    if (loader.started) {
                        loader.prepareStart();
                        loader.media.start(0);
                        loader.startTime = loader.media.startTime;
                        loader.endTime = loader.media.endTime;
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:SSP").error("prepareAd: %s, e = %s", loader.describe(), e.getMessage());
                }

                // preparing is reset after success and after any logged Exception, so the loader
                // can prepare again. An Error thrown above would skip this step.
                loader.preparing = false;
                break;
            case 19:
                ((Refresher) target).refresh();
                break;
            case 20:
                p_2 scene = (p_2) target;
                LogManager.getLogger("XFA:Scene").info("clearOrphans");
                AbsoluteLayout layout = (AbsoluteLayout) scene.d;

                // Children for which scene.a(tag) returns true are removed. i is stepped back
                // after each removal because later children shift down one index. With children A,
                // B, C and A removed at i = 0, i returns to 0 and B is checked next instead of
                // being skipped.
                for(int i = 0; i < layout.getChildCount(); ++i) {
                    View child = layout.getChildAt(i);
                    String tag = child.getTag().toString();
                    if (scene.a(tag)) {
                        LogManager.getLogger("XFA:Scene").debug("clearOrphans: %s", tag);
                        layout.removeView(child);
                        i--;
                    }
                }

                break;
            case 21:
                EventBus.getDefault().post((PlayerEvent) target);
                break;
            case 22:
                Overlay overlay = (Overlay) target;
                // A NullPointerException anywhere in the update is ignored, so the primary text
                // may already be updated when the secondary one fails.
                try {
                    if (overlay.primaryText != null) {
                        overlay.primaryText.setText(overlay.statusSource.getPrimaryStatus());
                    }

                    if (overlay.secondaryText != null) {
                        overlay.secondaryText.setText(overlay.statusSource.getSecondaryStatus());
                    }
                } catch (NullPointerException ignored) {
                }

                break;
            case 23:
                destroyLayout();
                break;
            case 24:
                Player player = (Player) target;
                // A locked overlay is left showing, with overlayVisible still true. Only an
                // unlocked overlay is dismissed and forgotten.
                if (player.overlayVisible) {
                    Overlay currentOverlay = player.overlay;
                    if (currentOverlay != null && !currentOverlay.locked) {
                        player.overlay.dismiss();
                        player.overlay = null;
                        player.overlayVisible = false;
                    }
                }

                break;
            case 25:
                w0.f_2 session = (w0.f_2) target;
                session.H(session.C(), 1028, new w0.c_2(15));
                session.j.d();
                break;
            default:
                h0_2 filter = (h0_2) target;
                // Once k0 has reached 300000 or more, V0 is set on the object in s.d_2 and k0
                // starts again from zero.
                if (filter.k0 >= 300000L) {
                    k0_2 stats = (k0_2) filter.s.d_2;
                    stats.V0 = true;
                    filter.k0 = 0L;
                }
        }
    }
}
