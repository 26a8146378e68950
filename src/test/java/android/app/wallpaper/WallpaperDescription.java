/*
 * Declares a minimal android.app.wallpaper.WallpaperDescription on the test classpath, so classes
 * that refer to it can be resolved.
 */
package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Test-only: Android 16's WallpaperDescription, which Robolectric 4.18.1's ShadowWallpaperManager
 * names in its method signatures. android-all 15 (the SDK the tests run on) lacks it, so without this
 * type WallpaperManager cannot be loaded under Robolectric at all. Only API 36 paths would use it.
 */
public final class WallpaperDescription {
    /**
     * Returns a new empty array on every call, so any caller sees no crop hints.
     */
    public SparseArray<android.graphics.Rect> getCropHints() {
        return new SparseArray<>();
    }
}
