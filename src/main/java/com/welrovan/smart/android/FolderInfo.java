/*
 * A folder item whose contents keep insertion order. When written to the database, it adds its
 * title and hidden flag to the base item's values.
 */
package com.welrovan.smart.android;

import android.content.ContentValues;

import java.util.ArrayList;

/** A folder on the workspace and the shortcuts it holds. */
public class FolderInfo extends ItemInfo {
    public final ArrayList<ShortcutInfo> contents = new ArrayList<>();
    public boolean hidden;

    public FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
    }

    public void remove(ShortcutInfo item) {
        contents.remove(item);
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // A null title is stored as null; hidden is stored as 1 or 0.
        values.put("title", title != null ? title.toString() : null);
        values.put("hidden", hidden ? 1 : 0);
    }
}
