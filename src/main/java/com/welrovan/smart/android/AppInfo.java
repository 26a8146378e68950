/*
 * Builds one drawer entry from a launcher activity. The component constructor sets the launch
 * intent and item type. The ResolveInfo constructor then adds install flags from the package
 * manager and has the icon cache fill in title and icon. flags is a bit set of DOWNLOADED_FLAG and
 * UPDATED_SYSTEM_APP_FLAG.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/** An app in the drawer: one launcher activity with its label and icon. */
public class AppInfo extends ItemInfo {
    static final int DOWNLOADED_FLAG = 1;
    static final int UPDATED_SYSTEM_APP_FLAG = 2;

    public Intent intent;
    public ComponentName componentName;
    public Bitmap iconBitmap;
    /** Unread notifications shown as a badge; -2 marks the settings badge. */
    public int unreadNum;
    /** Run on the main thread once an icon loaded later has been set. */
    public Runnable iconLoadCallback;
    int flags = 0;

    public AppInfo(PackageManager pm, ComponentName componentName) {
        this.componentName = componentName;
        this.container = NO_ID;
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        setActivity(componentName);
    }

    public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache,
                   HashMap<Object, CharSequence> labelCache) {
        this(pm, new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
        // A package the package manager does not know leaves flags at 0 instead of failing the
        // constructor.
        try {
            PackageInfo pi = pm.getPackageInfo(componentName.getPackageName(), 0);
            flags = initFlags(pi);
        } catch (PackageManager.NameNotFoundException e) {
            // keep no flags
        }
        // The icon cache fills title and iconBitmap. labelCache may be null, which is what
        // AllAppsList passes.
        iconCache.getTitleAndIcon(this, info, labelCache);
    }

    public static int initFlags(PackageInfo pi) {
        int appFlags = pi.applicationInfo.flags;
        int flags = 0;
        // Only non-system apps get flags, so a system app yields 0. UPDATED_SYSTEM_APP_FLAG is
        // only ever set together with DOWNLOADED_FLAG, giving 3.
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
            if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                flags |= UPDATED_SYSTEM_APP_FLAG;
            }
        }
        return flags;
    }

    private void setActivity(ComponentName className) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        // NEW_TASK lets the intent start from a non-activity context. RESET_TASK_IF_NEEDED brings
        // an existing task back to its root when launched.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    public ShortcutInfo makeShortcut() {
        return new ShortcutInfo(this);
    }

    @Override
    public String toString() {
        return "AppInfo(title=" + title + " component=" + componentName + ")";
    }
}
