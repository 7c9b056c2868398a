/*
 * Pairs a bitmap with a read-only copy of a map, so later changes to the passed HashMap do not
 * reach values.
 */
package app.home;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImageResult {
    public final Bitmap bitmap;
    public final Map values;

    public ImageResult(HashMap hashMap, Bitmap bitmap) {
        this.values = Collections.unmodifiableMap(new HashMap(hashMap));
        this.bitmap = bitmap;
    }
}
