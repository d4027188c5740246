/*
 * Process-wide map from image URL to decoded Bitmap that lets AsyncImageDownload skip repeat
 * downloads; entries stay until clearCache swaps in a new empty map. getImage returns null both
 * for an unknown key and for a key stored with null.
 */
package jp.zalvano.kumatoku.common;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCache {
    private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static Bitmap getImage(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        return null;
    }

    public static void setImage(String key, Bitmap image) {
        cache.put(key, image);
    }

    public static void clearCache() {
        cache = null;
        cache = new HashMap<String, Bitmap>();
    }

}
