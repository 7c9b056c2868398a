/*
 * LRU bitmap cache that measures each entry by its allocated bytes, so maxSize is a byte budget.
 */
package app.home;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getAllocationByteCount();
    }
}
