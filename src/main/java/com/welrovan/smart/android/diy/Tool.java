package com.welrovan.smart.android.diy;

import android.content.Context;
import android.util.DisplayMetrics;

/** Small unit conversions for the launcher's views. */
public class Tool {
    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(float dp, DisplayMetrics dm) {
        return Math.round(dp * dm.density);
    }
}
