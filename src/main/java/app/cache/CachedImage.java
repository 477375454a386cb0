package app.cache;

import android.graphics.Bitmap;

import app.layout.ImageStore;

/**
 * A decoded image shared by the image widgets that show the same file in the same region; the
 * bitmap is recycled when the last user releases it.
 */
public final class CachedImage
{
    public Bitmap bitmap;
    public int refCount;
    public final String key;

    public CachedImage(String key, Bitmap bitmap)
    {
        this.key = key;
        this.bitmap = bitmap;
        this.refCount = 1;
    }

    /**
     * Drops the entry once nobody holds it: removed from the store, then its bitmap recycled.
     */
    public void release()
    {
        synchronized (this)
        {
            if (this.refCount > 0)
            {
                return;
            }
        }

        synchronized (ImageStore.instance.cache)
        {
            if (ImageStore.instance.cache.get(this.key) == this)
            {
                ImageStore.instance.cache.remove(this.key);
            }
        }

        Bitmap old = this.bitmap;
        this.bitmap = null;
        if (old != null && !old.isRecycled())
        {
            old.recycle();
        }
    }
}
