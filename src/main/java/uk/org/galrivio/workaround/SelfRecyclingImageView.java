package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.cache.CachedImage;
import app.layout.ImageStore;

/**
 * ImageView that can give back the memory of the bitmap it shows.
 */
public class SelfRecyclingImageView extends ImageView
{
    public SelfRecyclingImageView(Context context)
    {
        super(context);
    }

    /**
     * Detaches the bitmap and recycles it, unless the image store still shares it with other
     * widgets (the store's entry recycles it when its last user lets go).
     */
    public void recycleImage()
    {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable))
        {
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        setImageDrawable(null);
        if (bitmap == null || bitmap.isRecycled())
        {
            return;
        }

        synchronized (ImageStore.instance.cache)
        {
            for (CachedImage entry : ImageStore.instance.cache.values())
            {
                if (entry.bitmap == bitmap)
                {
                    return;
                }
            }
        }
        bitmap.recycle();
    }
}
