/*
 * Reads a theme's named colours and booleans, each with a fallback default.
 */
package com.welrovan.smart.android.diy.theme;

/** Named colours and flags of a theme. */
public interface ThemeInterface {
    int getColor(String name, int defaultColor);

    boolean getBoolean(String name, boolean defaultValue);
}
