package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import app.cache.CachedImage;
import app.layout.DurationStore;
import app.layout.ImageStore;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

/**
 * Image work by kind: 0 (worker thread) decodes the library file into the image store and hands
 * over to the UI thread; 1 (UI thread) puts the decoded image in the widget's view on the scene.
 */
public final class PrepareTask implements Runnable
{
    public final ImageMedia media;
    public final int kind;

    public PrepareTask(ImageMedia media, int kind)
    {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        if (this.kind == 0)
        {
            decode();
        }
        else
        {
            show();
        }
    }

    private void decode()
    {
        ImageMedia image = this.media;
        try
        {
            String uri = image.options.get("uri");
            File file = DurationStore.getFile(image.activity, uri);

            // Read the size first, then decode at the largest power-of-two reduction that still
            // covers the widget, e.g. a 4000x3000 file for a 1000x700 widget decodes at 1/2.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
            {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            {
                throw new Exception("Unable to read image " + uri);
            }
            int sampleSize = 1;
            while (image.width > 0 && image.height > 0
                    && bounds.outWidth / (sampleSize * 2) >= image.width
                    && bounds.outHeight / (sampleSize * 2) >= image.height)
            {
                sampleSize *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            Bitmap bitmap;
            try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
            {
                bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            }
            if (bitmap == null)
            {
                throw new Exception("Unable to decode image " + uri);
            }

            CachedImage entry;
            synchronized (ImageStore.instance.cache)
            {
                entry = ImageStore.instance.cache.get(image.cacheKey);
                if (entry != null && entry.bitmap != null)
                {
                    // Another widget decoded the same image meanwhile: share it.
                    synchronized (entry)
                    {
                        entry.refCount++;
                    }
                    bitmap.recycle();
                }
                else
                {
                    entry = new CachedImage(image.cacheKey, bitmap);
                    ImageStore.instance.cache.put(image.cacheKey, entry);
                }
            }
            image.cacheEntry = entry;
            image.activity.runOnUiThread(image.showTask);
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:Image").error("prepare: %s, e = %s", image.describe(), e.getMessage());
        }
    }

    private void show()
    {
        ImageMedia image = this.media;
        CachedImage entry = image.cacheEntry;
        if (entry == null || entry.bitmap == null || entry.bitmap.isRecycled())
        {
            LogManager.getLogger("XFA:Image").debug("show: %s, no image to show", image.describe());
            return;
        }

        // Stopped while the image was being decoded (no longer started, preloaded or shown by its
        // region): give the reference back.
        boolean shown = image.region != null && image.region.active && image.region.getCurrentMedia() == image;
        if (!image.started && !image.preloaded && !shown)
        {
            LogManager.getLogger("XFA:Image").debug("show: %s, stopped before the image was ready", image.describe());
            image.destroyView();
            return;
        }

        SelfRecyclingImageView view = image.viewRef == null ? null : (SelfRecyclingImageView) image.viewRef.get();
        if (view == null)
        {
            view = new SelfRecyclingImageView(image.activity);
            image.viewRef = new WeakReference(view);
        }
        // The bounds are fitted to the image (see ImageMedia.fitImage), so the image fills them.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(entry.bitmap);
        image.dimensions = ImageMedia.fitImage(image, entry.bitmap.getWidth(), entry.bitmap.getHeight());
        image.prepareFinished = true;
        image.onViewReady();
        if (image.started && !image.displayed)
        {
            image.startImage();
        }
    }
}
