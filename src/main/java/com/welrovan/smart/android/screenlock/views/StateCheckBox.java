/*
 * Tints every compound drawable on each setChecked call using the static colours, which are shared
 * by all instances and only take effect at the next setChecked.
 */
package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** A control-panel toggle whose icon takes the theme's on or off colour. */
public class StateCheckBox extends CheckBox {
    /** Icon colour when on, from the lock theme ("lock_control_enable"). */
    public static int colorSelect = 0xffffffff;
    /** Icon colour when off, from the lock theme ("lock_control_disable"). */
    public static int colorDeselect = 0x80ffffff;

    public StateCheckBox(Context context) {
        super(context);
    }

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        for (Drawable d : getCompoundDrawables()) {
            // mutate() gives this view its own drawable state so the tint does not reach other
            // views using the same resource; SRC_ATOP keeps the icon's shape and replaces its
            // colour.
            if (d != null) d.mutate().setColorFilter(checked ? colorSelect : colorDeselect, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
