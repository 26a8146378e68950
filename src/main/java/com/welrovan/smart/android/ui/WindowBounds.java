/*
 * Pairs a window's full bounds with its system-bar insets, each copied into its own Rect.
 * fromWindowMetrics calls APIs that exist only from API level R, so callers check the level first,
 * for example with BasicActivity.ATLEAST_R.
 */
package com.welrovan.smart.android.ui;

import android.annotation.TargetApi;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowMetrics;

/** A window's bounds and the system-bar insets inside them. */
public class WindowBounds {
    public final Rect bounds;
    public final Rect insets;

    public WindowBounds(Rect bounds, Rect insets) {
        this.bounds = bounds;
        this.insets = insets;
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static WindowBounds fromWindowMetrics(WindowMetrics metrics) {
        // systemBars covers the status, navigation and caption bars together. Each side holds the
        // largest inset among them.
        Insets bars = metrics.getWindowInsets().getInsets(WindowInsets.Type.systemBars());
        return new WindowBounds(new Rect(metrics.getBounds()),
                new Rect(bars.left, bars.top, bars.right, bars.bottom));
    }
}
