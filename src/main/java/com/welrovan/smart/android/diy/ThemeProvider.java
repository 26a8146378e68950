package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.provider.MediaStore;

/** Finds the installed app that serves one of the lock screen's quick launches. */
public class ThemeProvider {

    /**
     * The launch intent of the app for "app_camera", "app_calculator" or "app_clock", or null when
     * none is installed.
     */
    public static Intent getIntentByTag(Context context, String tag) {
        Intent query;
        switch (tag) {
            case "app_camera":
                query = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
                break;
            case "app_calculator":
                query = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR);
                break;
            case "app_clock":
                query = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                break;
            default:
                return null;
        }
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) return null;
        Intent launch = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
        if (launch != null) return launch;
        return new Intent(query).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
