package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** A short message toast, placed where the builder says. */
public class CustomToast {
    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage;
        private int mGravity = Gravity.BOTTOM;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int resId) {
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder center() {
            mGravity = Gravity.CENTER;
            return this;
        }

        public void show() {
            Toast toast = Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT);
            if (mGravity != Gravity.BOTTOM) toast.setGravity(mGravity, 0, 0);
            toast.show();
        }
    }
}
