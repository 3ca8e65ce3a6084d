/*
 * Caches bitmaps by string key in least-recently-used order, weighing each entry by its pixel
 * bytes.
 */
package com.lanroza.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapCache extends LruCache<String, Bitmap> {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * maxSize is a byte budget, since sizeOf returns bytes.
     */
    BitmapCache(LocalImageLoader loader, int maxSize){
        super(maxSize);
    }
}
