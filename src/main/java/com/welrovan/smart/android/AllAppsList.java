/*
 * Keeps the master list of launcher activities plus three change lists (added, removed, modified)
 * that record what each operation did. Package events reach the package manager through
 * findActivitiesForPackage, which asks for the package's MAIN/LAUNCHER activities. add,
 * removePackage and updatePackage then edit data and log every change. Apps are matched by
 * component name through a linear scan. The icon cache drops its entries whenever an app is
 * removed or its title and icon are read again.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.search.model.AppModel;

import java.util.ArrayList;
import java.util.List;

/** The apps of the drawer, with the lists of apps added, changed and removed since the last bind. */
public class AllAppsList {
    /**
     * Current apps, unique by component name. The public lists only record changes, and only
     * clear() empties them here.
     */
    private final ArrayList<AppInfo> data = new ArrayList<>(42);
    public ArrayList<AppInfo> added = new ArrayList<>(42);
    public ArrayList<AppInfo> removed = new ArrayList<>();
    public ArrayList<AppInfo> modified = new ArrayList<>();

    private final IconCache mIconCache;
    private final AppFilter mAppFilter;

    public AllAppsList(IconCache iconCache, AppFilter appFilter) {
        mIconCache = iconCache;
        mAppFilter = appFilter;
    }

    /** Adds the app unless the filter hides it or it is listed already. */
    public void add(AppInfo info) {
        // A null filter shows every app. An app the filter hides is not recorded in added either.
        if (mAppFilter != null && !mAppFilter.shouldShowApp(info.componentName)) {
            return;
        }
        // A component already listed is ignored, so a rescan never lists an app twice.
        if (findApplicationInfoLocked(info.componentName) != null) {
            return;
        }
        data.add(info);
        added.add(info);
    }

    public void clear() {
        data.clear();
        added.clear();
        removed.clear();
        modified.clear();
    }

    public int size() {
        return data.size();
    }

    public ArrayList<AppInfo> getAllData() {
        return data;
    }

    public List<AppModel> getAllAppModels() {
        ArrayList<AppModel> models = new ArrayList<>(data.size());
        // Iterates over a copy rather than data itself. A null title skips setName.
        for (AppInfo info : new ArrayList<>(data)) {
            AppModel model = new AppModel(info);
            if (info.title != null) model.setName(info.title.toString());
            models.add(model);
        }
        return models;
    }

    /**
     * Linear search by component name. componentName must not be null, since equals is called on
     * it.
     */
    public AppInfo findApplicationInfoLocked(ComponentName componentName) {
        for (AppInfo info : data) {
            if (componentName.equals(info.componentName)) {
                return info;
            }
        }
        return null;
    }

    public void addPackage(Context context, String packageName) {
        for (ResolveInfo info : findActivitiesForPackage(context, packageName)) {
            add(new AppInfo(context.getPackageManager(), info, mIconCache, null));
        }
    }

    public void removePackage(String packageName) {
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppInfo info = data.get(i);
            if (info.componentName.getPackageName().equals(packageName)) {
                removed.add(info);
                data.remove(i);
            }
        }
        // Then drops the whole package from the icon cache.
        mIconCache.remove(packageName);
    }

    /** Brings the package's apps in line with the package manager: gone ones removed, others re-read, new ones added. */
    public void updatePackage(Context context, String packageName) {
        final List<ResolveInfo> matches = findActivitiesForPackage(context, packageName);
        // With no launcher activity left, the update is handled as a removal of the whole package.
        if (matches.isEmpty()) {
            removePackage(packageName);
            return;
        }
        // First pass: removes apps of this package whose activity class no longer appears in
        // matches. It walks backwards for the same reason as removePackage.
        for (int i = data.size() - 1; i >= 0; i--) {
            final AppInfo applicationInfo = data.get(i);
            final ComponentName component = applicationInfo.componentName;
            if (packageName.equals(component.getPackageName()) && !findActivity(matches, component)) {
                removed.add(applicationInfo);
                mIconCache.removeIcon(component);
                data.remove(i);
            }
        }
        // Second pass: a new activity goes through add, so the filter applies to it. An activity
        // already listed has its cached icon dropped, its title and icon read again into the same
        // AppInfo, and that AppInfo logged as modified.
        for (ResolveInfo info : matches) {
            ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            AppInfo applicationInfo = findApplicationInfoLocked(cn);
            if (applicationInfo == null) {
                add(new AppInfo(context.getPackageManager(), info, mIconCache, null));
            } else {
                mIconCache.removeIcon(cn);
                mIconCache.getTitleAndIcon(applicationInfo, info, null);
                modified.add(applicationInfo);
            }
        }
    }

    /** The calendar apps, their icons read again (a calendar icon shows the date). */
    public Iterable<AppInfo> getAllCalenderApps(Context context) {
        // Collects the packages with a calendar entry. Apps are matched by package, so every
        // listed activity of such a package is refreshed.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR);
        ArrayList<String> packages = new ArrayList<>();
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(intent, 0)) {
            packages.add(ri.activityInfo.packageName);
        }
        ArrayList<AppInfo> result = new ArrayList<>();
        for (AppInfo info : new ArrayList<>(data)) {
            if (packages.contains(info.componentName.getPackageName())) {
                mIconCache.removeIcon(info.componentName);
                mIconCache.getTitleAndIcon(info);
                result.add(info);
            }
        }
        return result;
    }

    /** Sets the unread count on the package's app; returns the app when the count changed, else null. */
    public AppInfo activeNumbersChanged(Context context, String packageName, int count) {
        // Stops at the first app of the package, whatever the outcome.
        for (AppInfo info : data) {
            if (info.componentName.getPackageName().equals(packageName)) {
                // An unchanged count returns null without touching the icon cache.
                if (info.unreadNum == count) {
                    return null;
                }
                info.unreadNum = count;
                // Drops the cached icon and reads title and icon again after the new count is set.
                mIconCache.removeIcon(info.componentName);
                mIconCache.getTitleAndIcon(info);
                return info;
            }
        }
        return null;
    }

    private static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // A null result becomes an empty list, so callers can test isEmpty and iterate without a
        // null check.
        return apps != null ? apps : new ArrayList<>();
    }

    private static boolean findActivity(List<ResolveInfo> apps, ComponentName component) {
        for (ResolveInfo info : apps) {
            // Compares the activity class name only; updatePackage has already checked the
            // package.
            if (info.activityInfo.name.equals(component.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
