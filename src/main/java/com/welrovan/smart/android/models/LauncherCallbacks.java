package com.welrovan.smart.android.models;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.FolderInfo;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.LauncherAppWidgetInfo;

import java.util.ArrayList;
import java.util.HashMap;

/** What the model tells the home screen while it loads and when apps change. Called on the main thread. */
public interface LauncherCallbacks {
    boolean setLoadOnResume();

    int getCurrentWorkspaceScreen();

    void startBinding();

    void bindScreens(ArrayList<Long> orderedScreenIds);

    void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end, boolean forceAnimateIcons);

    void bindFolders(HashMap<Long, FolderInfo> folders);

    void bindAppWidget(LauncherAppWidgetInfo info);

    void bindCustomWidget(LauncherAppWidgetInfo info);

    void onPageBoundSynchronously(int page);

    void finishBindingItems(boolean upgradePath);

    void bindAllApplications(ArrayList<AppInfo> apps);

    void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated,
                       ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps);

    void bindAppsUpdated(ArrayList<AppInfo> apps);

    void bindAppAdded(ArrayList<AppInfo> apps);

    void bindComponentsRemoved(ArrayList<String> packageNames, ArrayList<AppInfo> appInfos);

    void bindPackagesUpdated(ArrayList<Object> widgetsAndShortcuts);

    void onThemeDeleted();

    void onLoadingEnd(boolean stopped);
}
