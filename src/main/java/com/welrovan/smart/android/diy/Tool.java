package com.welrovan.smart.android.diy;

import android.content.Context;

/** Small unit conversions for the launcher's views. */
public class Tool {
    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
