package com.welrovan.smart.android;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/** A widget provider with its size in workspace cells. */
public class LauncherAppWidgetProviderInfo {
    public final AppWidgetProviderInfo info;
    public final int minSpanX;
    public final int minSpanY;

    private LauncherAppWidgetProviderInfo(AppWidgetProviderInfo info, int minSpanX, int minSpanY) {
        this.info = info;
        this.minSpanX = minSpanX;
        this.minSpanY = minSpanY;
    }

    public static LauncherAppWidgetProviderInfo fromProviderInfo(Context context, AppWidgetProviderInfo info) {
        if (info == null || info.provider == null) {
            return null;
        }
        DeviceProfile grid = LauncherAppState.getInstance(context).getDynamicGrid().getDeviceProfile();
        int w = info.minResizeWidth > 0 ? Math.min(info.minResizeWidth, info.minWidth) : info.minWidth;
        int h = info.minResizeHeight > 0 ? Math.min(info.minResizeHeight, info.minHeight) : info.minHeight;
        return new LauncherAppWidgetProviderInfo(info, grid.spanForWidth(w), grid.spanForHeight(h));
    }
}
