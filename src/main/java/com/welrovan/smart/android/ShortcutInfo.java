/*
 * Holds what an icon launches and what it shows, and writes both into a row's values for the
 * launcher database. It is created empty as a shortcut, or from an app entry as an application,
 * and setActivity turns it into an application launch intent.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/** An icon on the workspace or in a folder: an app, a shortcut, the all-apps button (5) or the booster (7). */
public class ShortcutInfo extends ItemInfo {
    public Intent intent;
    public boolean customIcon;
    public boolean usingFallbackIcon;
    private Bitmap mIcon;

    public ShortcutInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
    }

    ShortcutInfo(AppInfo info) {
        title = info.title == null ? null : info.title.toString();
        // Copies the intent, so later changes to this icon's intent leave the app entry's intent
        // untouched.
        intent = new Intent(info.intent);
        mIcon = info.iconBitmap;
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    public void setIcon(Bitmap b) {
        mIcon = b;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public final void setActivity(Context context, ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // The title is stored as a plain string; a null title stays null.
        values.put("title", title != null ? title.toString() : null);
        // The intent is stored as a URI string with flags 0, and a null intent stores null.
        values.put("intent", intent != null ? intent.toUri(0) : null);
        if (customIcon) {
            values.put("iconType", 1);
        }
        // The bitmap is written only when there is one and it is not the fallback; otherwise the
        // icon column is left out of the values.
        if (mIcon != null && !usingFallbackIcon) {
            values.put("icon", flattenBitmap(mIcon));
        }
    }
}
