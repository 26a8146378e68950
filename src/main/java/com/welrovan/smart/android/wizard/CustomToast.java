package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.widget.Toast;

/** A toast built step by step. */
public class CustomToast {
    public static class Builder {
        private final Context context;
        private CharSequence message = "";
        private int duration = Toast.LENGTH_SHORT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int resId) {
            message = context.getText(resId);
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Toast show() {
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
            return toast;
        }
    }
}
