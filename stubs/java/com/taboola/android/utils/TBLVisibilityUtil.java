// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.utils;

import android.content.res.Resources;

/** CSS pixels are density-independent pixels. */
public final class TBLVisibilityUtil {
    private TBLVisibilityUtil() {
    }

    public static int convertToCssPixel(int pixels) {
        return Math.round(pixels / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int convertCssPixelToPixel(int cssPixels) {
        return Math.round(cssPixels * Resources.getSystem().getDisplayMetrics().density);
    }
}
