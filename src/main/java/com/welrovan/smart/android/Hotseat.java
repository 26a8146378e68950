/*
 * A horizontal row of equal-width FrameLayout slots made by resetSlots. addInSlot then places one
 * view per slot by index. Slots must exist before views are added, since addInSlot refuses indexes
 * outside them.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** The row of icons under the pages; an item's screen id is its slot. */
public class Hotseat extends LinearLayout {
    public Hotseat(Context context) {
        this(context, null);
    }

    public Hotseat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** The slot of a cell: the hotseat is one row, so the slot is the column. */
    public int getOrderInHotseat(int x, int y) {
        // y is ignored.
        return x;
    }

    /** Empties the hotseat and makes the given number of slots. */
    void resetSlots(int slots) {
        removeAllViews();
        for (int i = 0; i < slots; i++) {
            // Width 0 with weight 1 gives every slot an equal share of the row.
            addView(new FrameLayout(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Puts the view in its slot; false when the slot does not exist. */
    boolean addInSlot(View view, int slot) {
        if (slot < 0 || slot >= getChildCount()) {
            return false;
        }
        FrameLayout frame = (FrameLayout) getChildAt(slot);
        // Replaces whatever the slot held, so a slot never holds two views.
        frame.removeAllViews();
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return true;
    }
}
