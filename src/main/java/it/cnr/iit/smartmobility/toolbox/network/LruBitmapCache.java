/*
 * Memory cache for Volley's ImageLoader: bitmaps keyed by URL, with the least recently used
 * evicted once their byte total passes the limit Networking computes.
 */
package it.cnr.iit.smartmobility.toolbox.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the images loaded by Volley's ImageLoader, sized after the screen.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        super(Networking.getBitmapCacheSize(context));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Weighs each entry by row stride times height, so the limit counts bytes rather than
        // entries.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
