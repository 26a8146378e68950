/*
 * Names the content provider's authority, its tables and columns, and the constant values for item
 * types and containers, together with the URIs that address the favorites and workspace-screen
 * tables.
 */
package com.welrovan.smart.android;

import android.net.Uri;

/** Table and column names of LauncherProvider, and the item types and containers stored there. */
public class LauncherSettings {
    static final String AUTHORITY = "com.welrovan.smart.android.settings";

    public static final class Favorites {
        static final String TABLE_NAME = "favorites";
        public static final String _ID = "_id";
        public static final String CONTAINER = "container";
        public static final String APPWIDGET_PROVIDER = "appWidgetProvider";
        public static final String RESTORED = "restored";

        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;

        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_FOLDER = 2;
        public static final int ITEM_TYPE_APPWIDGET = 4;

        /**
         * Each URI carries a notify query parameter; the two favorites URIs differ only in whether
         * it is true or false.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "?notify=true");
        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "?notify=false");

        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + id + "?notify=" + notify);
        }
    }

    public static final class WorkspaceScreens {
        static final String TABLE_NAME = "workspaceScreens";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "?notify=true");
    }
}
