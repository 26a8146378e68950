/*
 * Checks and changes which app handles the HOME intent. isDefaultSet resolves HOME the way the
 * system picks its default and compares that package with this one. selectHome opens the newest
 * mechanism the device offers; the result of the role request arrives in the calling activity's
 * onActivityResult under REQUEST_HOME. cleanHome clears this package's preferred-activity record.
 */
package com.welrovan.smart.android.config;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

/** Whether this launcher is the default home app, and asking the user to make it so. */
public final class HomeUtils {
    /** Request code of the home-role request. */
    public static final int REQUEST_HOME = 114;

    private HomeUtils() {
    }

    /** True when the system's HOME intent resolves to this package by default. */
    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves to the chosen default; when another app or no app is chosen,
        // the resolved package differs and the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Opens the system's way to pick the home app: the home role request (Android 10+), else the
     * home settings screen, else the HOME chooser. {@code from} names the screen that asks (the
     * role request's result goes back to {@code activity}).
     */
    public static void selectHome(Activity activity, Class<?> from) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            // The role may be missing on Android 10+ as well; then the settings fallbacks below
            // are used.
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                // The return keeps the settings screen from opening on top of the role dialog.
                activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_HOME);
                return;
            }
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(Intent.createChooser(home, null));
        }
    }

    /** Drops this package's stored preferred activities, so the system asks again for home. */
    public static void cleanHome(Context context) {
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
    }
}
