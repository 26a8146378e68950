/*
 * Decides whether a URL can go to a Custom Tab. Any null argument, or a scheme other than http or
 * https, gives false; otherwise the answer depends on CustomTabsHelper finding a browser package
 * to use.
 */
package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

/** Tells whether a link can be opened in a Custom Tab on this device. */
public class CustomTabActivityHelper {

    /**
     * True when a browser that supports Custom Tabs is installed and the link is a web page; the
     * callers fall back to their own WebView otherwise.
     */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent customTabsIntent, String url) {
        if (activity == null || customTabsIntent == null || url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        // The comparison ignores case; a URL without a scheme parses to a null scheme and fails
        // both checks.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        return CustomTabsHelper.getPackageNameToUse(activity) != null;
    }
}
