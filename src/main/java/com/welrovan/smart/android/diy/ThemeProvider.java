/*
 * Resolves apps by role through PackageManager. getIntentByTag maps a lock screen tag to a query
 * intent and turns its default handler into a launchable intent. getFamousApp resolves a fixed
 * list of role intents into a set of package names.
 */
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
        // tag must not be null, because a Java switch on a null string throws
        // NullPointerException; any other unknown tag gives null.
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
        // MATCH_DEFAULT_ONLY keeps to activities that accept the default category, the ones an
        // implicit startActivity can reach.
        ResolveInfo info = pm.resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) return null;
        // The package's launcher entry is preferred; only when the package has none is the query
        // intent pointed at the resolved activity itself.
        Intent launch = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
        if (launch != null) return launch;
        return new Intent(query).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The kinds of app the theme draws its own icons for: dialler, messages, contacts, browser, camera, gallery, store. */
    private static Intent[] famousKinds() {
        return new Intent[]{
                new Intent(Intent.ACTION_DIAL),
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING),
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS),
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER),
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY),
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MARKET),
        };
    }

    /** The packages of the device's apps of those kinds (search ranks them after the much-used apps). */
    public static java.util.Set<String> getFamousApp(Context context) {
        // LinkedHashSet keeps the order of famousKinds and drops repeats, so an app that serves
        // two roles appears once.
        java.util.Set<String> packages = new java.util.LinkedHashSet<>();
        PackageManager pm = context.getPackageManager();
        for (Intent kind : famousKinds()) {
            ResolveInfo info = pm.resolveActivity(kind, PackageManager.MATCH_DEFAULT_ONLY);
            // When several apps match and none is the default, resolution gives the system
            // chooser, whose package is "android"; it is skipped so that only real apps are
            // listed.
            if (info != null && info.activityInfo != null && !"android".equals(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }
}
