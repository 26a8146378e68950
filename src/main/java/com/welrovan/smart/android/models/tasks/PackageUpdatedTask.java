/*
 * Applies one package-manager operation to a batch of packages, then syncs the all-apps list,
 * workspace database, install queue and widget list to it. run first applies the op to the shared
 * background list package by package and deletes widget preview rows. It then drains the list's
 * added, modified and removed buffers into local copies. With a callback registered, those copies
 * drive database edits on this thread and binds posted to the main thread, most of which first
 * check that the callback is still current. It ends with a widget and shortcut rebind unless the
 * op and flags rule it out.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.InstallShortcutReceiver;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.ModelUtils;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.WidgetPreviewLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Handles updates due to changes in package manager (app installed/updated/removed),
 * and also removing data from database when a package is uninstalled.
 */
public class PackageUpdatedTask extends ModelTask {

    /**
     * Operation codes passed as op. A value matching no case, such as OP_NONE, does no per-package
     * work but still drains the list buffers and reaches the widget rebind at the end.
     */
    public static final int OP_NONE = 0;
    public static final int OP_ADD = 1;
    public static final int OP_UPDATE = 2;
    public static final int OP_REMOVE = 3; // uninstalled
    public static final int OP_UNAVAILABLE = 4; // external media unmounted
    public static final int OP_REMOVE_THEME = 6;

    /**
     * Set in the constructor; a null mPackages makes run return before touching any state.
     */
    int mOp;
    String[] mPackages;
    private final IconCache mIconCache;

    public PackageUpdatedTask(LauncherModelNew model, int op, String[] packages) {
        super(model.getApp(), model, model.mBgAllAppsList);
        this.mOp = op;
        this.mPackages = packages;
        this.mIconCache = model.getIconCache();
    }

    @Override
    public void run() {
        final Context context = mApp.getContext();

        if (mPackages == null) {
            return;
        }

        final int n = mPackages.length;
        boolean updateDb = false;
        boolean isRefresh = false;

        switch (mOp) {
            case OP_ADD: {
                for (int i = 0; i < n; i++) {
                    // Clears the icon cache entry for the package before the package is added to
                    // the list.
                    mIconCache.remove(mPackages[i]);
                    mBgAllAppsList.addPackage(context, mPackages[i]);
                }
                break;
            }
            case OP_UPDATE:
                for (int i = 0; i < n; i++) {
                    final String packageName = mPackages[i];
                    // An update to any of these four WebView or browser packages sets isRefresh,
                    // which later forces the widget rebind and sets Launcher.mShouldRestart on the
                    // main thread.
                    if (Objects.equals(packageName, "com.google.android.webview") || Objects.equals(packageName, "com.android.webview") || Objects.equals(packageName, "com.google.android.trichromelibrary") || Objects.equals(packageName, "com.android.chrome")) {
                        isRefresh = true;
                    }
                    mBgAllAppsList.updatePackage(context, mPackages[i]);
                    // OR-assignment keeps updateDb true once any package had preview rows deleted;
                    // for example, counts 0, 3, 0 across three packages leave it true.
                    updateDb |= WidgetPreviewLoader.removePackageFromDb(mApp.getWidgetPreviewCacheDb(), mPackages[i]) != 0;
                }
                break;
            case OP_REMOVE:
            case OP_REMOVE_THEME:
            case OP_UNAVAILABLE:
                for (int i = 0; i < n; i++) {
                    mBgAllAppsList.removePackage(mPackages[i]);
                    updateDb |= WidgetPreviewLoader.removePackageFromDb(mApp.getWidgetPreviewCacheDb(), mPackages[i]) != 0;
                }
                break;
        }

        // Get the list of added/updated icons before they are applied
        ArrayList<AppInfo> added = null;
        ArrayList<AppInfo> modified = null;
        final ArrayList<AppInfo> removedApps = new ArrayList<>();

        // Copies are taken and the shared buffers cleared at once, so the binds posted later work
        // on these copies and the buffers start empty for the next task.
        if (!mBgAllAppsList.added.isEmpty()) {
            added = new ArrayList<>(mBgAllAppsList.added);
            mBgAllAppsList.added.clear();
        }
        if (!mBgAllAppsList.modified.isEmpty()) {
            modified = new ArrayList<>(mBgAllAppsList.modified);
            mBgAllAppsList.modified.clear();
        }
        if (!mBgAllAppsList.removed.isEmpty()) {
            removedApps.addAll(mBgAllAppsList.removed);
            mBgAllAppsList.removed.clear();
        }

        final LauncherCallbacks callback = model.getCallback();
        if (callback != null) {
            if (added != null) {
                // With all-apps disabled, new apps go onto the workspace as ItemInfo; otherwise
                // they are added to all apps. bindAppAdded is posted only for OP_ADD, even when
                // another op left entries in added.
                if (LauncherAppState.isDisableAllApps()) {
                    ArrayList<ItemInfo> addedFinal = new ArrayList<>(added);
                    model.addAndBindAddedWorkspaceApps(context, addedFinal);
                } else {
                    model.addAppsToAllApps(context, added);
                }
                if (mOp == OP_ADD) {
                    final ArrayList<AppInfo> addedApps = added;
                    model.runOnMainThread(() -> callback.bindAppAdded(addedApps));
                }
            }
            if (modified != null) {
                final ArrayList<AppInfo> modifiedFinal = modified;
                for (AppInfo app : modifiedFinal) {
                    // Each workspace item for an updated component that ModelUtils reports as
                    // updateable takes the app's new title and is saved back to the database.
                    final ArrayList<ItemInfo> infos = model.getItemInfoForComponentName(app.componentName);

                    for (ItemInfo itemInfo : infos) {
                        if (ModelUtils.isShortcutInfoUpdateable(itemInfo)) {
                            ShortcutInfo info = ((ShortcutInfo) itemInfo);
                            info.title = app.title.toString();
                            ModelUtils.updateItemInDatabase(context, info);
                        }
                    }
                }

                model.runOnMainThread(() -> {
                    if (callback == model.getCallback()) {
                        callback.bindAppsUpdated(modifiedFinal);
                    }
                });
            }
            final ArrayList<String> removedPackageNames = new ArrayList<>();

            // Removal ops mark every package in the batch, and updates mark only packages that
            // PackageManager reports as disabled. OP_UNAVAILABLE marks none here, so its items are
            // deleted only through removedApps.
            if (mOp == OP_REMOVE || mOp == OP_REMOVE_THEME) {
                // Mark all packages in the broadcast to be removed
                removedPackageNames.addAll(Arrays.asList(mPackages));
            } else if (mOp == OP_UPDATE) {
                // Mark disabled packages in the broadcast to be removed
                final PackageManager pm = context.getPackageManager();

                for (int i = 0; i < n; i++) {
                    if (ModelUtils.isPackageDisabled(pm, mPackages[i])) {
                        removedPackageNames.add(mPackages[i]);
                    }
                }
            }

            // Delete the items of the removed packages from the database
            for (String pn : removedPackageNames) {
                final ArrayList<ItemInfo> itemInfos = model.getItemInfoForPackageName(pn);

                for (ItemInfo itemInfo : itemInfos) {
                    LauncherModelNew.deleteItemFromDatabase(context, itemInfo);
                }
            }

            // Delete the items of the removed apps from the database
            for (AppInfo removedApp : removedApps) {
                final ArrayList<ItemInfo> itemInfos = model.getItemInfoForComponentName(removedApp.componentName);

                for (ItemInfo itemInfo : itemInfos) {
                    LauncherModelNew.deleteItemFromDatabase(context, itemInfo);
                }
            }

            // Pending install-queue entries for the removed packages are dropped. Then, on the
            // main thread, theme removal fires onThemeDeleted before bindComponentsRemoved.
            if (!removedPackageNames.isEmpty() || !removedApps.isEmpty()) {
                InstallShortcutReceiver.removeFromInstallQueue(context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE), removedPackageNames);
                model.runOnMainThread(() -> {
                    if (callback == model.getCallback()) {
                        if (mOp == OP_REMOVE_THEME) {
                            callback.onThemeDeleted();
                        }
                        callback.bindComponentsRemoved(removedPackageNames, removedApps);
                    }
                });
            }

            // Theme removal never refreshes widgets; an update refreshes them only if a package
            // had preview rows deleted or a restart is needed.
            if ((mOp == OP_REMOVE_THEME) || (!updateDb && !isRefresh && (mOp == OP_UPDATE))) {
                return;
            }

            // Update widget cache if (a) something has been removed or (b) a package has been updated
            final ArrayList<Object> widgetsAndShortcuts = ModelUtils.getSortedWidgetsAndShortcuts(context);
            final boolean isRefreshNeeded = isRefresh;
            model.runOnMainThread(() -> {
                if (callback == model.getCallback()) {
                    callback.bindPackagesUpdated(widgetsAndShortcuts);
                    if (isRefreshNeeded) {
                        Launcher.mShouldRestart = true;
                    }
                }
            });
        }
    }
}
