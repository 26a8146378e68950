package com.welrovan.smart.android.diy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.provider.MediaStore;

import java.util.LinkedHashSet;
import java.util.Set;

/** The device's apps behind the theme's app tags ("app_clock", "app_camera", ...). */
public class ThemeProvider {
    /** The tags the theme draws its own icons for, in order. */
    private static final String[] FAMOUS_TAGS = {"app_phone", "app_message", "app_contact", "app_browser",
            "app_camera", "app_gallery", "app_google_play", "app_clock", "app_calculator"};

    /** The intent that asks for the kind of app the tag names; null for an unknown tag. */
    private static Intent queryIntent(String tag) {
        switch (tag) {
            case "app_phone":
                return new Intent(Intent.ACTION_DIAL);
            case "app_message":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);
            case "app_contact":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS);
            case "app_browser":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
            case "app_camera":
                return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            case "app_gallery":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
            case "app_google_play":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MARKET);
            case "app_clock":
                return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            case "app_calculator":
                return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR);
            default:
                return null;
        }
    }

    /** The package that answers the tag's intent, or null when none is installed. */
    private static String packageForTag(Context c, String tag) {
        Intent query = queryIntent(tag);
        if (query == null) return null;
        ResolveInfo info = c.getPackageManager().resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /** The launch intent of the app the tag names, or null when no such app is installed. */
    public static Intent getIntentByTag(Context c, String tag) {
        String pkg = packageForTag(c, tag);
        return pkg == null ? null : c.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /** The packages of the device's apps behind the theme's tags (dialer, messages, browser ...). */
    public static Set<String> getFamousApp(Context c) {
        Set<String> packages = new LinkedHashSet<>();
        for (String tag : FAMOUS_TAGS) {
            String pkg = packageForTag(c, tag);
            if (pkg != null) packages.add(pkg);
        }
        return packages;
    }
}
