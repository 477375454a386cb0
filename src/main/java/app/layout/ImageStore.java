package app.layout;

import java.util.HashMap;

import app.cache.CachedImage;

/**
 * Process-wide cache of decoded images, keyed by "uri_layoutId_regionId". Lock the map itself
 * around compound updates.
 */
public final class ImageStore
{
    public static final ImageStore instance = new ImageStore();

    public final HashMap<String, CachedImage> cache = new HashMap<>();
}
