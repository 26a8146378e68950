/*
 * Subclasses decide per component; AllAppsList.add skips any app answered false.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;

/** Decides which launcher activities are listed in the app drawer. */
public abstract class AppFilter {
    public abstract boolean shouldShowApp(ComponentName app);
}
