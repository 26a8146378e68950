/*
 * Holds the context, package name and Resources of a theme pack. The factory method picks an
 * installed package's resources or the launcher's own, and getIdentifier looks names up in the
 * chosen package.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/** The resources of a theme pack: an installed theme package, or the launcher's own. */
public class BaseThemeHelper {
    protected final Context mContext;
    protected final String mPackageName;
    protected final Resources mResources;

    protected BaseThemeHelper(Context context, String packageName, Resources resources) {
        mContext = context;
        mPackageName = packageName;
        mResources = resources;
    }

    /**
     * A "package" pack reads the named installed package; an unknown type, an empty name or an
     * uninstalled package gives the launcher's own resources.
     */
    public static BaseThemeHelper getThemeHelperInstance(Context context, String packageName, String type) {
        // All conditions must hold: a non-empty name, a package other than this app's, and a type
        // that is null or "package"; for example, type "zip" falls straight to the launcher's
        // resources.
        if (packageName != null && !packageName.isEmpty() && !packageName.equals(context.getPackageName())
                && (type == null || "package".equals(type))) {
            try {
                return new BaseThemeHelper(context, packageName, context.getPackageManager().getResourcesForApplication(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // theme uninstalled: the launcher's own look
            }
        }
        return new BaseThemeHelper(context, context.getPackageName(), context.getResources());
    }

    public Context getContext() {
        return mContext;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Resources getResources() {
        return mResources;
    }

    /** The pack's resource id of that name and type, or 0. */
    public int getIdentifier(String name, String type) {
        // The lookup is scoped to mPackageName, so a name the pack lacks gives 0 even when the
        // launcher has it.
        return mResources.getIdentifier(name, type, mPackageName);
    }
}
