package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** A short message toast, placed at the centre or the bottom of the screen. */
public class CustomToast {

    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage = "";
        private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        private int mDuration = Toast.LENGTH_SHORT;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int resId) {
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder setDuration(int duration) {
            mDuration = duration;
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
            toast.setGravity(mGravity, 0, 0);
            toast.show();
            return toast;
        }
    }
}
