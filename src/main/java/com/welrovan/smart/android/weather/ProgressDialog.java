/*
 * Builds an alert dialog whose body is a horizontal row of an indeterminate spinner followed by a
 * message label, padded on all sides.
 */
package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Builds the weather screen's wait dialog: a spinner beside a message. */
public class ProgressDialog extends AlertDialog.Builder {
    private final TextView mMessage;

    public ProgressDialog(Context context) {
        super(context);
        // This is 20 dp in pixels: at density 2.0 it comes to 40 px.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        mMessage.setPadding(pad, 0, 0, 0);
        layout.addView(mMessage);
        setView(layout);
    }

    /**
     * Sets the row's own label rather than the builder's message, and returns this type for
     * chaining.
     */
    @Override
    public ProgressDialog setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }
}
