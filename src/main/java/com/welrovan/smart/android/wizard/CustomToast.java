/*
 * Builds and shows a Toast through a fluent Builder: the setters store the message, duration,
 * position and icon, and show() turns them into one Toast. Without an icon the platform's default
 * toast view is used; with one, a dark TextView built here replaces it. Of the position setters,
 * the last one called wins.
 */
package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** A short message toast, placed at the top, the centre or the bottom of the screen, with an optional icon. */
public class CustomToast {

    /**
     * Each setter returns the same Builder, so calls chain; each call to show() makes and shows a
     * new Toast.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage = "";
        private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        private int mDuration = Toast.LENGTH_SHORT;
        /**
         * 0 means no icon, since resource ids are never 0; show() tests for it.
         */
        private int mIcon;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int resId) {
            // The string is resolved at once with the builder's context, so a later
            // setMessage(String) simply replaces it.
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /** An icon before the message. */
        public Builder setIcon(int resId) {
            mIcon = resId;
            return this;
        }

        public Builder setTop() {
            mGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            return this;
        }

        public Builder center() {
            mGravity = Gravity.CENTER;
            return this;
        }

        public Builder setBottom() {
            mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            return this;
        }

        public Toast show() {
            Toast toast = Toast.makeText(mContext, mMessage, mDuration);
            // The default toast already shows mMessage; this branch swaps in a TextView so the
            // icon can sit at the left of the text.
            if (mIcon != 0) {
                TextView view = new TextView(mContext);
                view.setText(mMessage);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(0xDD323232);
                // Twelve density-independent pixels: at a density of 2.0 this gives 24 px, used
                // both as padding and as the gap between icon and text.
                int pad = Math.round(12 * mContext.getResources().getDisplayMetrics().density);
                view.setPadding(pad, pad, pad, pad);
                view.setCompoundDrawablePadding(pad);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setCompoundDrawablesWithIntrinsicBounds(mIcon, 0, 0, 0);
                toast.setView(view);
            }
            // Zero x and y offsets keep the toast exactly at the chosen edge or at the centre.
            toast.setGravity(mGravity, 0, 0);
            toast.show();
            return toast;
        }
    }
}
