/*
 * Implementers receive the system bar insets through setInsets.
 */
package com.welrovan.smart.android;

import android.graphics.Rect;

/** A view that lays itself out inside the system bar insets it is given. */
public interface Insettable {
    void setInsets(Rect insets);
}
