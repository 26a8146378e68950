/*
 * Loads fonts from assets and keeps them in a static map keyed by asset path.
 */
package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** Fonts from the app's assets, each loaded once. */
public class TypefaceHelper {
    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    /** The font at that asset path, or null when it cannot be read. */
    public static Typeface get(Context context, String assetPath) {
        // All callers share this lock, so each path is loaded at most once.
        synchronized (sCache) {
            if (!sCache.containsKey(assetPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                } catch (RuntimeException ignored) {
                }
                // A failed load is stored as null too, so that path is never retried.
                sCache.put(assetPath, typeface);
            }
            return sCache.get(assetPath);
        }
    }
}
