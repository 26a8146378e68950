package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.view.View;

/** A widget on the workspace: a system app widget (type 4) or the launcher's own clock (type 6). */
public class LauncherAppWidgetInfo extends ItemInfo {
    /** The app widget id given to the launcher's own clock widget, which has no AppWidgetHost id. */
    public static final int CUSTOM_WIDGET_ID = -100;

    public int appWidgetId;
    public ComponentName providerName;
    public int minSpanX = 1;
    public int minSpanY = 1;
    public View hostView;

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        itemType = appWidgetId == CUSTOM_WIDGET_ID ? 6 : LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
        spanX = -1;
        spanY = -1;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("appWidgetId", appWidgetId);
        if (providerName != null) {
            values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER, providerName.flattenToString());
        }
    }

    @Override
    public void unbind() {
        hostView = null;
    }
}
