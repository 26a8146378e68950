/*
 * A ThemePack whose package name and resources are the launcher's own, so every lookup reads the
 * app's resources.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;

/** The launcher's built-in theme, from its own resources. */
public class DefaultThemePack extends ThemePack {
    public DefaultThemePack(Context context) {
        super(context, context.getPackageName(), context.getResources());
    }
}
