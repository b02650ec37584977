package ch.ixvano.data.tools;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * This cache uses a least-recently used algorithm with a limit of 1/8 of the application memory.
 */
public class ImageCache {
    private static int memClass = 8;
    private static ImageCache instance;
    private LruCache<String, Bitmap> lruCache;

    public static void setMemClass(int memClass) {
        ImageCache.memClass = memClass;
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache(memClass);
        }
        return instance;
    }

    private ImageCache(int memclass) {
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memclass / 8;

        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            /**
             * Measure item size in bytes, matching the byte-based cache size
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            lruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        Bitmap retval = null;
        if (key != null) {
            retval = lruCache.get(key);
        }
        return retval;
    }

}
