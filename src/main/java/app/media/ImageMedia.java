/*
 * Shows one still image in a layout region: it works out where the image sits and manages the view
 * and the shared cache entry behind it. prepare builds cacheKey from the uri, layout id and region
 * id, and preLoad looks that key up in ImageStore's cache. On a hit, preLoad raises the entry's
 * refCount and posts showTask to the UI thread; on a miss, it runs prepareTask on a new thread.
 * start either waits for that work or shows the image through startImage, and stop and preDestroy
 * both end in destroyView, which hides and recycles the view and gives back the cache reference.
 * The public flags record how far the current cycle has got, and the threads and UI posts read
 * them.
 */
package app.media;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

import app.cache.CachedImage;
import app.geometry.Bounds;
import app.layout.DurationStore;
import app.layout.ImageStore;

public final class ImageMedia extends Media {
    public Bounds dimensions;
    public CachedImage cacheEntry = null;
    /**
     * The same task type runs in two roles: with argument 0 it runs on a worker thread, and with
     * argument 1 it is posted to the UI thread.
     */
    public final PrepareTask prepareTask = new PrepareTask(this, 0);
    public final PrepareTask showTask = new PrepareTask(this, 1);
    public boolean prepareFinished = false;
    public boolean started = false;
    public boolean displayed = false;
    public String cacheKey = null;
    public boolean isBackground;
    public Thread prepareThread = null;
    /**
     * hasView tests only this reference, not its referent, so getView can still return null after
     * hasView has returned true.
     */
    public WeakReference viewRef;
    public boolean prepareStarted = false;

    /**
     * Only with scaleType "center", the default, is the image fitted into the region keeping its
     * aspect ratio; any other scaleType returns the full region. Example: an 800x600 region at
     * offset (0,0) with a 1600x900 image gives ratio 1.78, which is above 1.33, so height becomes
     * 800/1.78=450 and the "middle" valign adds (600-450)/2=75 to top, giving
     * Bounds(75,0,800,450).
     */
    public static Bounds fitImage(ImageMedia imageMedia, int imageWidth, int imageHeight) {
        String valign;
        int top = imageMedia.offsetTop;
        int left = imageMedia.offsetLeft;
        int width = imageMedia.width;
        int height = imageMedia.height;
        if (imageMedia.options.getOrDefault("scaleType", "center").equals("center")) {
            float ratio = (float) imageWidth / imageHeight;
            if (ratio > (float) width / height) {
                height = (int) (imageMedia.width / ratio);
                // A valign other than "middle" or "bottom" leaves the image against the region's
                // top edge.
                valign = imageMedia.options.getOrDefault("valign", "middle");
                if (valign.equals("middle")) {
                    top += (imageMedia.height - height) / 2;
                } else if (valign.equals("bottom")) {
                    top += imageMedia.height - height;
                }
            } else {
                // The image is relatively taller, so the full height is kept. Example: an 800x600
                // region with a 600x800 image gives ratio 0.75 and width 450, and "center" shifts
                // left by (800-450)/2=175.
                width = (int) (ratio * imageMedia.height);
                String align = imageMedia.options.getOrDefault("align", "center");
                if (align.equals("center")) {
                    left += (imageMedia.width - width) / 2;
                } else if (align.equals("right")) {
                    left += imageMedia.width - width;
                }
            }
        }
        return new Bounds(top, left, width, height);
    }

    public final void startImage() {
        // displayed is set before the early returns, so start will not call this again even when
        // nothing was shown.
        this.displayed = true;
        LogManager.getLogger("XFA:Image").debug("startImage: %s, dimensions: %s", describe(), this.dimensions.toShortString());
        if (!isInitialised()) {
            LogManager.getLogger("XFA:Image").warn("startImage: %s, not initialised.", describe());
            return;
        }
        if (!hasView()) {
            LogManager.getLogger("XFA:Image").warn("startImage: %s, view has gone, this image will be missing.", describe());
            return;
        }
        boolean useTransition = this.options.hasOption("transIn");
        // Background images are always placed directly, never animated.
        if (this.isBackground) {
            useTransition = false;
        }
        if (useTransition) {
            try {
                this.options.createTransition(this.region.layout.player, getView(), this.dimensions, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception unused) {
                // If building or starting the transition throws, the code falls back to setting
                // the layout params directly below.
                useTransition = false;
            }
        }
        if (useTransition) {
            return;
        }
        // No transition ran, so place the view directly
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(this.dimensions.width, this.dimensions.height, this.dimensions.left, this.dimensions.top));
    }

    /**
     * Releases the view and the cache reference in separate try blocks, so a failure in the first
     * does not stop the second. The finally blocks null each field, which makes a repeat call a
     * no-op.
     */
    public final void destroyView() {
        LogManager.getLogger("XFA:Image").debug("destroyView: %s", describe());
        if (this.viewRef != null) {
            try {
                SelfRecyclingImageView selfRecyclingImageView = (SelfRecyclingImageView) this.viewRef.get();
                if (selfRecyclingImageView != null) {
                    selfRecyclingImageView.setVisibility(View.GONE);
                    selfRecyclingImageView.recycleImage();
                    selfRecyclingImageView.setImageDrawable(null);
                }
                this.viewRef.clear();
            } catch (Exception e) {
                LogManager.getLogger("XFA:Image").critical("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                this.viewRef = null;
            }
        }
        CachedImage cachedImage = this.cacheEntry;
        if (cachedImage != null) {
            try {
                synchronized (cachedImage) {
                    // The decrement is made under the entry's lock, matching the increment that
                    // preLoad makes under the same lock.
                    cachedImage.refCount--;
                }
                this.cacheEntry.release();
            } catch (Exception e2) {
                LogManager.getLogger("XFA:Image").critical("destroyView: %s, error: %s", describe(), e2.getMessage());
            } finally {
                this.cacheEntry = null;
            }
        }
    }

    /**
     * offsetMs is not used; the base class is always started at 0. With no cache entry yet,
     * prepareTask starts here only if preLoad has not already started it. With an entry and
     * prepare finished, the image is shown at once unless already displayed; otherwise showTask is
     * posted to the UI thread.
     */
    @Override
    public final void start(int offsetMs) throws Exception {
        this.started = true;
        // isBackground is decided here, so startImage reads the correct value only after start has
        // run.
        this.isBackground = this.type.equals("background");
        if (this.cacheEntry == null) {
            LogManager.getLogger("XFA:Image").debug("start: %s. Not quite finished caching: %s", describe(), this.cacheKey);
            if (!this.prepareStarted) {
                LogManager.getLogger("XFA:Image").debug("start: %s. Not preparing by the time we have reached start: %s", describe(), this.cacheKey);
                this.prepareStarted = true;
                Thread thread = new Thread(this.prepareTask, "PrepareImage" + this.type);
                this.prepareThread = thread;
                thread.setName("PrepareImage");
                this.prepareThread.start();
            }
        } else {
            LogManager.getLogger("XFA:Image").debug("start: %s. Normal run - image set before start: %s", describe(), this.cacheKey);
            if (this.prepareFinished) {
                LogManager.getLogger("XFA:Image").debug("start: %s. Prepare has finished.", describe());
                if (!this.displayed) {
                    startImage();
                }
            } else {
                this.activity.runOnUiThread(this.showTask);
            }
        }
        super.start(0);
    }

    @Override
    public final void stop() {
        LogManager.getLogger("XFA:Image").debug("stop: %s", describe());
        // Clearing these flags lets the next preLoad begin a fresh cycle.
        this.prepareFinished = false;
        this.started = false;
        this.displayed = false;
        destroyView();
        super.stop();
    }

    @Override
    public final boolean isCached() {
        // The check goes by the file behind the "uri" option, not by the in-memory ImageStore
        // cache.
        return DurationStore.getInstance(this.activity).isValidFile(this.activity, this.options.get("uri"));
    }

    @Override
    public final View getView() {
        WeakReference weakReference = this.viewRef;
        if (weakReference != null) {
            return (View) weakReference.get();
        }
        return null;
    }

    @Override
    public final boolean hasView() {
        return this.viewRef != null;
    }

    @Override
    public final void prepare() {
        this.ready = true;
        // Example: uri "a.jpg" in layout 12, region 3 gives "a.jpg_12_3", so the same file in
        // another region or layout gets its own cache entry.
        this.cacheKey = this.options.get("uri") + "_" + this.region.layout.layoutId + "_" + this.region.regionId;
        setPrepared(true);
    }

    @Override
    public final void preDestroy() {
        LogManager.getLogger("XFA:Image").debug("preDestroy: %s", describe());
        destroyView();
        super.preDestroy();
    }

    @Override
    public final void preLoad() {
        LogManager.getLogger("XFA:Image").debug("preLoad: %s", describe());
        if (!this.stopping) {
            this.prepareFinished = false;
            this.started = false;
            this.displayed = false;
            // A cache hit skips background preparation entirely and reuses the stored image.
            CachedImage cachedImage = ImageStore.instance.cache.get(this.cacheKey);
            this.cacheEntry = cachedImage;
            if (cachedImage == null) {
                LogManager.getLogger("XFA:Image").info("Not in Cache: %s, %s", this.cacheKey, describe());
                this.prepareStarted = true;
                Thread thread = new Thread(this.prepareTask, "PrepareImage" + this.type);
                this.prepareThread = thread;
                thread.setName("PrepareImage" + this.type);
                this.prepareThread.start();
            } else {
                LogManager.getLogger("XFA:Image").debug("Serve from Cache: %s, %s", this.cacheKey, describe());
                synchronized (cachedImage) {
                    // Each hit holds one reference, which destroyView gives back.
                    cachedImage.refCount++;
                }
                Activity activity = this.activity;
                // Without an activity, showTask is not posted, but the media is still marked
                // preloaded.
                if (activity != null) {
                    activity.runOnUiThread(this.showTask);
                }
            }
            this.preloaded = true;
            return;
        }
        // Still stopping: restart the preload once the stop completes
        LogManager.getLogger("XFA:Image").debug("preLoad: %s, still stopping", describe());
        this.preloadPending = true;
    }
}
