/*
 * Closes a Closeable through a static helper: a null argument does nothing, and an IOException
 * from close is caught and dropped.
 */
package com.android.gallery3d.common;

import java.io.Closeable;
import java.io.IOException;

/** Small helpers of the wallpaper picker. */
public class Utils {
    /** Closes the stream, if any, ignoring a failing close. */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
