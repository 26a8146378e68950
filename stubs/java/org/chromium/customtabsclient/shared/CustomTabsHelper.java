// Stand-in for the custom-tabs-client "shared" CustomTabsHelper (never published to a registry):
// finds the package that handles Custom Tabs, from the package manager.
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public final class CustomTabsHelper {
    private static final String[] CHROME_PACKAGES = {
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome"};

    private CustomTabsHelper() {
    }

    /**
     * The browser to open Custom Tabs in: the user's default browser when it supports them, else
     * Chrome when it does, else the first one that does; null when none does.
     */
    public static String getPackageNameToUse(Context context) {
        // Unlike the library's helper, which caches its first answer in a static field, this stub
        // queries again on every call.
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultHandler = pm.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultHandler != null && defaultHandler.activityInfo != null
                ? defaultHandler.activityInfo.packageName : null;

        List<String> supporting = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            String pkg = info.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            if (pm.resolveService(service, 0) != null && !supporting.contains(pkg)) {
                supporting.add(pkg);
            }
        }
        if (supporting.isEmpty()) return null;
        if (defaultPackage != null && supporting.contains(defaultPackage)) return defaultPackage;
        for (String chrome : CHROME_PACKAGES) {
            if (supporting.contains(chrome)) return chrome;
        }
        // The library's helper gives null here instead.
        return supporting.get(0);
    }
}
