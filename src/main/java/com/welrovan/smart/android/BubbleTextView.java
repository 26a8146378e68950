/*
 * TextView subclass with the two standard view constructors and no behaviour of its own.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** An item's icon with its label under it, as the workspace and the hotseat show them. */
public class BubbleTextView extends TextView {
    public BubbleTextView(Context context) {
        super(context);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
