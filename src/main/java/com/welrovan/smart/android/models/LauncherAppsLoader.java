/*
 * Loads the home-screen model on a background thread and hands it to the UI in ordered steps. run
 * first reads every row of the favorites table into the static sBg collections under sBgLock,
 * checking each item's grid placement, queueing unusable rows for deletion and rebuilding the
 * screen order. bindWorkspace then copies those collections and posts runnables to the main
 * thread: startBinding, the screen list, items on the current page, items on other pages (which
 * can be deferred), and finally finishBindingItems. After the main thread goes idle, the installed
 * launcher activities are loaded, preset folders may be created once, the search index is rebuilt
 * and the app list is bound. stopLocked sets mStopped, which the load loop, run and every posted
 * runnable check through tryGetCallbacks.
 */
package com.welrovan.smart.android.models;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.ClockWidget;
import com.welrovan.smart.android.DeviceProfile;
import com.welrovan.smart.android.FolderInfo;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.ItemInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherAppWidgetInfo;
import com.welrovan.smart.android.LauncherAppWidgetProviderInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.LauncherProvider;
import com.welrovan.smart.android.LauncherSettings;
import com.welrovan.smart.android.ModelUtils;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.core.utils.FolderDb;
import com.welrovan.smart.android.search.normalizer.AppSearchIndex;
import com.welrovan.smart.android.settings.AppSettings;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the launcher in background.
 */
public class LauncherAppsLoader implements Runnable {

    /**
     * bindWorkspaceItems posts one bindItems runnable for each slice of this many items; 14 items
     * give the ranges 0-6, 6-12 and 12-14.
     */
    private static final int ITEMS_CHUNK = 6; // batch size for the workspace icons
    /**
     * Used as the current screen id when no valid page is selected, so desktop items and widgets
     * go to the "other" lists unless their own screenId is also -1.
     */
    private static final long INVALID_SCREEN_ID = -1L;
    /**
     * Fixed at construction; run uses it to choose the starting thread priority and whether to
     * lower it after the workspace is bound.
     */
    private final boolean mIsLaunching;
    private final LauncherModelNew modelNew;
    /**
     * Set to null at the end of run so the loader does not keep the context while posted runnables
     * are still waiting.
     */
    private Context mContext;

    public static void logE(final String s) {
    }

    /**
     * Read and written only under LauncherModelNew.mLock; runBindSynchronousPage does nothing
     * while it is true because the load is still writing the sBg collections.
     */
    private boolean mIsLoaderTaskRunning;
    /**
     * Written by stopLocked under this object's monitor. It is checked before each favorites row,
     * after loading the workspace and all apps, in run, and by tryGetCallbacks whenever a posted
     * bind runnable runs.
     */
    private boolean mStopped;
    /**
     * Label cache that lives as long as this loader. Workspace shortcut creation, the app-name
     * sort comparator and each AppInfo built in loadAllApps all receive it.
     */
    private final HashMap<Object, CharSequence> mLabelCache;
    /**
     * Set only by the idle runnable posted in waitForIdle; once true, the wait loop there can
     * exit.
     */
    private boolean mLoadAndBindStepFinished;
    /**
     * Set to true when loadAndBindWorkspace starts. It is cleared by the finishBindingItems
     * runnable on the main thread and again at the end of run.
     */
    private boolean mIsLoadingAndBindingWorkspace;
    /**
     * Static monitor that guards every static sBg collection below, so loads, binds and database
     * updates from any loader instance share one lock. Java monitors are reentrant, so code
     * already holding it can call clearSBgDataStructures.
     */
    public static final Object sBgLock = new Object();


    // sBgItemsIdMap maps *all* the ItemInfos (shortcuts, folders, and widgets) created by
    // LauncherModelNew to their ids
    public static final HashMap<Long, ItemInfo> sBgItemsIdMap =
            new HashMap<>();

    // sBgWorkspaceItems is passed to bindItems, which expects a list of all folders and shortcuts
    //       created by LauncherModelNew that are directly on the home screen (however, no widgets or
    //       shortcuts within folders).
    public static final ArrayList<ItemInfo> sBgWorkspaceItems =
            new ArrayList<>();

    // sBgAppWidgets is all LauncherAppWidgetInfo created by LauncherModelNew. Passed to bindAppWidget()
    public static final ArrayList<LauncherAppWidgetInfo> sBgAppWidgets =
            new ArrayList<>();

    // sBgCustomAppWidgets is all custom LauncherAppWidgetInfo created by LauncherModelNew. Passed to bindCustomWidget()
    public static final ArrayList<LauncherAppWidgetInfo> sBgCustomAppWidgets =
            new ArrayList<>();

    // sBgFolders is all FolderInfos created by LauncherModelNew. Passed to bindFolders()
    public static final HashMap<Long, FolderInfo> sBgFolders =
            new HashMap<>();

    // sBgDbIconCache is the set of ItemInfos that need to have their icons updated in the database
    public static final HashMap<Object, byte[]> sBgDbIconCache =
            new HashMap<>();
    /**
     * Ordered screen ids; a page index is a position in this list, and bindWorkspace turns the
     * current page index into a screen id through it. loadWorkspace fills it from the screens
     * table, or from the screen ids of desktop items when an old database was just loaded.
     */
    public static final ArrayList<Long> sBgWorkspaceScreens = new ArrayList<>();




    public  boolean isLaunching() {
        return mIsLaunching;
    }

    public boolean isLoadingWorkspace() {
        return mIsLoadingAndBindingWorkspace;
    }

    /**
     * Empties all seven static collections in one locked step. loadWorkspace calls it before
     * reading rows and again if it was stopped; loadAndBindWorkspace calls it when loadWorkspace
     * throws, so a half-built model is never bound.
     */
    public void clearSBgDataStructures() {
        synchronized (sBgLock) {
            sBgWorkspaceItems.clear();
            sBgAppWidgets.clear();
            sBgCustomAppWidgets.clear();
            sBgFolders.clear();
            sBgItemsIdMap.clear();
            sBgDbIconCache.clear();
            sBgWorkspaceScreens.clear();
        }
    }

    /**
     * The label cache is new for each loader. Loaded and bound state lives on the LauncherModelNew
     * instance, so a new loader can skip loading that a previous loader completed.
     */
    public LauncherAppsLoader(Context context, LauncherModelNew launcherModelNew, boolean isLaunching, int synchronousBindPage) {
        mContext = context;
        mIsLaunching = isLaunching;
        modelNew = launcherModelNew;
        mLabelCache = new HashMap<>();
    }


    /**
     * Returns whether loadWorkspace reported that an old database was loaded; this value later
     * reaches finishBindingItems. The database is read only when the model's mWorkspaceLoaded is
     * false, but binding still happens on later runs using the background collections already in
     * memory. If the load throws, the collections are cleared and nothing is bound.
     */
    private boolean loadAndBindWorkspace() {

        mIsLoadingAndBindingWorkspace = true;
        logE("loadAndBindWorkspace :mWorkspaceLoaded:" + modelNew.mWorkspaceLoaded);
        boolean isUpgradePath = false;
        if (!modelNew.mWorkspaceLoaded) {
            try {
                // Exceptions that escape the per-row handling in loadWorkspace, such as a missing
                // cursor column, land in the catch below.
                isUpgradePath = loadWorkspace();
            } catch (Exception e) {
                Log.e("LauncherAppsLoader", "loadWorkspace failed", e);
                clearSBgDataStructures();
                return isUpgradePath;
            }
            // Synchronizing on this object, the same monitor stopLocked uses, means a stop cannot
            // slip between the mStopped check and marking the workspace as loaded. A stopped load
            // therefore is neither marked loaded nor bound, and the next loader reloads from the
            // database.
            synchronized (this) {
                // Prevent rebinding if we're stopped.
                if (mStopped) {
                    return isUpgradePath;
                }
                // An exception from loadWorkspace returns above, so the workspace is marked
                // loaded only after a complete load that was not stopped.
                modelNew.mWorkspaceLoaded = true;
            }
        }
        // Bind the workspace
        bindWorkspace(-1001, isUpgradePath);
        return isUpgradePath;
    }


    /**
     * Blocks the loader thread until the main thread has drained its queued work, so all apps load
     * only after the workspace has been bound. The wait ends when the loader is stopped, when the
     * idle runnable runs, or when the model reports mFlushingWorkerThread.
     */
    private void waitForIdle() {
        // Wait until the either we're stopped or the other threads are done.
        // This way we don't start loading all apps until the workspace has settled
        // down.
        synchronized (this) {
            // Posted while this monitor is held, and the runnable needs the same monitor to set
            // the flag. It therefore cannot run until wait releases the monitor, and checking the
            // flag in the loop condition keeps a notify from being lost.
            modelNew.runIdle(new Runnable() {
                @Override
                public void run() {
                    synchronized (LauncherAppsLoader.this) {
                        mLoadAndBindStepFinished = true;
                        LauncherAppsLoader.this.notify();
                    }
                }
            });

            // stopLocked also calls notify on this object, so stopping wakes the wait right away
            // instead of after the one-second timeout; interrupts are swallowed and the loop just
            // checks again.
            while (!mStopped && !mLoadAndBindStepFinished && !modelNew.mFlushingWorkerThread) {
                try {
                    // Just in case it isn't woken up from idle, wake up every 1s
                    this.wait(1000);
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
        }
    }


    /**
     * Rebinds a chosen page from data already in memory without touching the database. It returns
     * when the page is -1001, when apps or the workspace are not yet loaded, or while the loader
     * thread is running. Otherwise it flushes previously posted bind runnables, binds the
     * workspace with this page first, and rebinds the app list.
     */
    public void runBindSynchronousPage(int synchronousBindPage) {
        // Only bind a valid page once everything has been loaded
        if (synchronousBindPage == -1001 || !modelNew.mAllAppsLoaded || !modelNew.mWorkspaceLoaded) {
            return;
        }
        // The running flag is read under the same mLock that run uses to set and clear it.
        synchronized (LauncherModelNew.mLock) {
            if (mIsLoaderTaskRunning) {
                // The background loading also touches the background collections
                return;
            }
        }

        // Flush any bind runnables that we had previously posted
        modelNew.flush();
        logE("runBindSynchronousPage");
        // A page other than -1001 makes bindWorkspace store the binds for other pages in
        // LauncherModelNew.mDeferredBindRunnables instead of posting them, and resize the first
        // custom widget if its height changed.
        bindWorkspace(synchronousBindPage, false);
        // Binds a copy of the current app list. It runs directly when called off the worker thread
        // and is posted otherwise.
        onlyBindAllApps();
    }


    /**
     * Order of work: mark running, set priority, load and bind the workspace, and, unless stopped,
     * wait for idle, load and bind apps and post the loading-end callback. The icon save, the
     * context release and unregistering from the model run even when the loader was stopped.
     */
    public void run() {
        logE("run started");
        synchronized (LauncherModelNew.mLock) {
            mIsLoaderTaskRunning = true;
        }
        logE("keep_running started");
        // Elevate priority when Home launches for the first time to avoid
        // starving at boot time. Staring at a blank home is not cool.
        synchronized (LauncherModelNew.mLock) {
            // A first launch keeps default priority so the home screen fills quickly; other loads
            // start at background priority.
            Process.setThreadPriority(mIsLaunching ? Process.THREAD_PRIORITY_DEFAULT :
                    Process.THREAD_PRIORITY_BACKGROUND);
        }
        loadAndBindWorkspace();
        if (!mStopped) {
            synchronized (LauncherModelNew.mLock) {
                // Lower the priority again once the workspace has been bound
                if (mIsLaunching) {
                    // Only a launching load was raised above background priority, so only it needs
                    // lowering here before the long all-apps step.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }
            waitForIdle();

            //Check for applications
            loadAndBindAllApps();
            // Post an update to exit the launcher loading state, if necessary
            logE("final Loading done");
            // Posts onLoadingEnd to the main thread; the stopped state it passes is read when that
            // runnable runs.
            updateLoadingDone();


            // Restore the default thread priority after we are done loading items
            synchronized (LauncherModelNew.mLock) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            }
        }
        // Update the saved icons if necessary
        synchronized (sBgLock) {
            // Keys were queued by queueIconToBeChecked during loadWorkspace. Each key is cast to
            // ShortcutInfo, so the map must hold only shortcut keys or this loop throws
            // ClassCastException.
            for (Object key : sBgDbIconCache.keySet()) {
                ModelUtils.updateSavedIcon(mContext, modelNew.getIconCache(), (ShortcutInfo) key,
                        sBgDbIconCache.get(key));
            }
            // Cleared so a later loader does not save the same icons again.
            sBgDbIconCache.clear();
        }

        // Clear out this reference, otherwise we end up holding it until all of the
        // callback runnables are done.
        mContext = null;

        synchronized (LauncherModelNew.mLock) {
            // If we are still the last one to be scheduled, remove ourselves.
            if (modelNew.mLoaderTask == this) {
                // A newer loader may already have replaced this one in the model; only a matching
                // reference is cleared, so the newer task stays registered.
                modelNew.mLoaderTask = null;
            }
            // Both flags are cleared under mLock so runBindSynchronousPage can bind again once
            // this returns.
            mIsLoaderTaskRunning = false;
            mIsLoadingAndBindingWorkspace = false;
        }
    }

    /**
     * Wraps the loading-end notification in a runnable for the main thread. If the launcher has no
     * callbacks by then, the call is skipped and only logged.
     */
    private void updateLoadingDone() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LauncherCallbacks callbacks = modelNew.getCallback();
                if (callbacks != null) {
                    logE("finishBindingItems :called");
                    callbacks.onLoadingEnd(mStopped);
                } else {
                    logE("finishBindingItems :skipped");
                }
            }
        };
        modelNew.runOnMainThread(r);
    }


    /**
     * Stops the loader thread
     */
    public void stopLocked() {
        // Uses this object's monitor so the notify reaches a thread waiting in waitForIdle. Code
        // that only reads mStopped, such as the cursor loop, sees the flag at its next check.
        synchronized (this) {
            mStopped = true;
            this.notify();
        }
    }


    /**
     * Gets the callbacks object.  If we've been stopped, or if the launcher object
     * has somehow been garbage collected, return null instead.  Pass in the Callbacks
     * object that was around when the deferred message was scheduled, and if there's
     * a new Callbacks object around then also return null.  This will save us from
     * calling onto it with data that will be ignored.
     */
    LauncherCallbacks tryGetCallbacks(LauncherCallbacks oldCallbacks) {
        // Every bind runnable in this class calls this when it actually runs on the main thread,
        // so work queued before a stop or before the launcher swapped callbacks is dropped. The
        // comparison is by identity.
        synchronized (LauncherModelNew.mLock) {
            if (mStopped) {
                logE("tryGetCallbacks=> STOPPED" );
                return null;
            }

            if (modelNew.getCallback() == null) {
                logE("tryGetCallbacks=> mCallbacks null" );
                return null;
            }

            final LauncherCallbacks callbacks = modelNew.getCallback();
            if (callbacks != oldCallbacks) {
                logE("tryGetCallbacks=> not a valid callback" );
                return null;
            }
            if (callbacks == null) {
                return null;
            }
            return callbacks;
        }
    }



    /**
     * Gathers every loaded app that has no workspace item for its component, under sBgLock. The
     * resulting list is handed to addAndBindAddedWorkspaceApps outside the lock.
     */
    private void verifyApplications() {

        final Context context =  modelNew.getApp().getContext();
        final ArrayList<ItemInfo> added = new ArrayList<>();
        synchronized (sBgLock) {
            for (final AppInfo app : modelNew.mBgAllAppsList.getAllData()) {
                ArrayList<ItemInfo> infos = modelNew.getItemInfoForComponentName(app.componentName);
                if (infos.isEmpty()) {
                    added.add(app);
                }
            }
        }
        if (!added.isEmpty()) {
            modelNew.addAndBindAddedWorkspaceApps(context, added);
        }
    }

    /**
     * Builds preset folders from FolderDb, a map from folder name to package names. For each
     * folder it gathers launcher apps whose package is listed, whose component PackageManager
     * still resolves, and that have no workspace item yet. It then writes the shared-preference
     * flag that keeps loadAllApps from calling this again.
     */
    private void loadFolder() {


        final ArrayList<ItemInfo> added = new ArrayList<>();
        final Context context =  modelNew.getApp().getContext();
        final PackageManager pm = context.getPackageManager();
        Map<String, List<String>> folderList = FolderDb.INSTANCE.getAllApps(context);

        for (String folderName : folderList.keySet()) {

            List<String> appList = folderList.get(folderName);

            ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
            for (AppInfo app : modelNew.mBgAllAppsList.getAllData()) {
                // Matching is by package name, so every launcher activity of a listed package
                // qualifies.
                if (appList.contains(app.componentName.getPackageName()) &&
                        ModelUtils.isValidPackageComponent(pm, app.componentName)) {
                    final ArrayList<ItemInfo> infos = modelNew.getItemInfoForComponentName(app.componentName);
                    // Apps already on the workspace or in a folder are left where they are and are
                    // not added again.
                    if (infos.isEmpty()) {
                        shortcuts.add(app.makeShortcut());
                    }
                }
            }

            // With 3 matches a 1x1 desktop folder holding all 3 is created; with 1 match that app
            // becomes a plain shortcut; with 0 the folder name is ignored.
            if (shortcuts.size() > 1) {
                // create folder
                FolderInfo folderInfo = new FolderInfo();
                folderInfo.title = folderName;
                folderInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                folderInfo.spanX = 1;
                folderInfo.spanY = 1;
                for (ShortcutInfo shortcut : shortcuts) {
                    folderInfo.add(shortcut);
                }

                added.add(folderInfo);
            } else if (shortcuts.size() == 1) {
                added.add(shortcuts.get(0));
            }

        }

        if (!added.isEmpty()) {
            // Placement, database writes and binding all happen later on the worker thread.
            addAndBindWorkspaceFolder(context, added);
        }

        // Written even when nothing was added, so the folder pass runs at most once per data set;
        // apply writes the preference in the background.
        mContext.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).edit()
                .putBoolean("folder_loaded_5", true).apply();

    }

    /**
     * Places each item in the next free desktop cell, writes it to the database and binds the
     * result. The callbacks seen at call time are captured, and the final bind runs only if the
     * launcher still has those same callbacks. A null or empty list returns before any work is
     * queued.
     */
    public void addAndBindWorkspaceFolder(
            final Context context,
            final ArrayList<ItemInfo> workspaceApps) {
        final LauncherCallbacks callbacks = modelNew.getCallback();

        if (workspaceApps == null || workspaceApps.isEmpty()) {
            return;
        }

        // Process the newly added applications and add them to the database first
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<ItemInfo> addAnimated = new ArrayList<>();
                ArrayList<Long> addedWorkspaceScreens = new ArrayList<Long>();
                ArrayList updatedApps = new ArrayList<>();
                ArrayList<Long> addedWorkspaceScreensFinal = new ArrayList<Long>();

                // Starts from the stored screen order, iterated in TreeMap key order; new screens
                // created below are appended to this list and saved with it.
                TreeMap<Integer, Long> orderedScreens = ModelUtils.loadWorkspaceScreensDb(context);
                for (Integer i : orderedScreens.keySet()) {
                    Long screenId = orderedScreens.get(i);
                    addedWorkspaceScreensFinal.add(screenId);
                }
                synchronized (sBgLock) {
                    for (ItemInfo item : workspaceApps) {
                        String title = item.title.toString();
                        // Items are keyed by title; any title for which
                        // ModelUtils.shortcutFolderExists reports true is skipped, so running this
                        // twice does not duplicate folders.
                        if (ModelUtils.shortcutFolderExists(context, title)) {
                            continue;
                        }

                        // When screens exist the search starts at page index 1 rather than 0.
                        int startSearchPageIndex = !addedWorkspaceScreensFinal.isEmpty() ? 1 : 0;
                        Pair<Long, int[]> coords = ModelUtils.findNextAvailableIconSpace(context, title,
                                null, startSearchPageIndex, addedWorkspaceScreensFinal);
                        if (coords == null) {
                            LauncherProvider lp = LauncherAppState.getLauncherProvider();
                            // If we can't find a valid position, then just add a new screen.
                            for (int numPagesToAdd = Math.max(1,
                                    startSearchPageIndex + 1 - addedWorkspaceScreensFinal.size());
                                 numPagesToAdd > 0; numPagesToAdd--) {
                                // Pages added = max(1, start + 1 - screenCount): with no screens
                                // and start 0 that is 1, and with 3 screens and start 1 it is
                                // max(1, -1) = 1, so at least one page is always added. Each new
                                // id goes both into the saved order and into the list reported to
                                // bindAppsAdded.
                                Long screenId = lp.generateNewScreenId();
                                addedWorkspaceScreensFinal.add(screenId);
                                addedWorkspaceScreens.add(screenId);
                            }
                            coords = ModelUtils.findNextAvailableIconSpace(context, title,
                                    null, startSearchPageIndex, addedWorkspaceScreensFinal);
                        }
                        // If even the new page has no room, the item is dropped without being
                        // stored.
                        if (coords == null) {
                            continue;
                        }
                        // Shortcuts are stored as applications; any item that is neither a
                        // shortcut nor a folder is skipped.
                        if (item instanceof ShortcutInfo) {
                            item.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
                        } else if (!(item instanceof FolderInfo)) {
                            continue;
                        }


                        // addItemToDatabase assigns item.id right away and queues the insert on
                        // the worker thread. Because this runnable already runs there, the insert
                        // happens after it finishes.
                        LauncherAppsLoader.addItemToDatabase(context, item,
                                LauncherSettings.Favorites.CONTAINER_DESKTOP, coords.first,
                                coords.second[0], coords.second[1], false);
                        // Each content row uses the new folder id as its container, screen 0,
                        // cellX equal to its rank and cellY 0; three apps get cellX 0, 1 and 2.
                        if (item instanceof FolderInfo) {
                            // The folder's id exists now; its contents are stored inside it, by rank.
                            int rank = 0;
                            for (ShortcutInfo shortcut : ((FolderInfo) item).contents) {
                                shortcut.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
                                LauncherAppsLoader.addItemToDatabase(context, shortcut,
                                        item.id, 0, rank++, 0, false);
                            }
                        }

                        // Only items that were actually written are reported to the launcher.
                        addAnimated.add(item);

                    }

                }

                // Saved even when no item was placed, so the order passed back is the stored order
                // plus any pages added here.
                modelNew.updateWorkspaceScreenOrder(context, "addAndBindWorkspaceFolder", addedWorkspaceScreensFinal);
                if (!addAnimated.isEmpty()) {
                    // The callbacks are compared with the ones seen when addAndBindWorkspaceFolder
                    // was called; if the launcher changed in between, nothing is bound.
                    modelNew.runOnMainThread(() -> {
                        final LauncherCallbacks cb = modelNew.getCallback();
                        if (callbacks == cb && cb != null) {
                            final ArrayList<ItemInfo> addedShortcutsFinal = new ArrayList<>();
                            final ArrayList<ItemInfo> addNotAnimated = new ArrayList<>();

                            // We add the items without animation on non-visible pages, and with
                            // animations on the new page (which we will try and snap to).
                            if (!addAnimated.isEmpty()) {
                                // Items on the same screen as the last placed item are bound with
                                // animation and the rest without; if items land on screens 3, 3
                                // and 4, only the one on screen 4 is animated.
                                long addAnimatedScreenId = addAnimated
                                        .get(addAnimated.size() - 1).screenId;
                                for (final ItemInfo info : addAnimated) {
                                    if (info.screenId == addAnimatedScreenId) {
                                        addedShortcutsFinal.add(info);
                                    } else {
                                        addNotAnimated.add(info);
                                    }
                                }
                            }
                            cb.bindAppsAdded(addedWorkspaceScreens, addNotAnimated, addedShortcutsFinal,
                                    null);

                            if (!updatedApps.isEmpty()) {
                                cb.bindAppsUpdated(updatedApps);
                            }
                        }
                    });
                }
            }
        };
        LauncherModelNew.runOnWorkerThread(r);
    }

    /**
     * Make sure the item container exists and is in expected state,
     *
     * @return False if item is invalid and should be deleted from DB
     */
    private boolean checkItemPlacement(HashMap<Long, ItemInfo[][]> occupied,
                                       ItemInfo item, AtomicBoolean deleteOnInvalidPlacement) {
        // Returns true and records the item's cells in occupied when it fits; returns false when
        // it does not. Only the hotseat-without-callbacks case sets deleteOnInvalidPlacement, so
        // other rejections drop the item from memory but leave its row in the database.
        LauncherAppState app = LauncherAppState.getInstance();
        DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        int countX = (int) grid.numColumns;
        int countY = (int) grid.numRows;

        // For hotseat items screenId is the slot index, and occupied holds one
        // numHotseatIcons-by-1 array under the hotseat container key.
        if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            // Without a launcher attached the hotseat item is marked for deletion
            if (modelNew.getCallback() == null) {
                deleteOnInvalidPlacement.set(true);
                return false;
            }

            ItemInfo[][] hotseatItems =
                    occupied.get((long) LauncherSettings.Favorites.CONTAINER_HOTSEAT);

            // Slots past the configured hotseat size are rejected; with 5 hotseat icons, screenId
            // 5 fails.
            if (item.screenId >= grid.numHotseatIcons) {
                return false;
            }
            if (hotseatItems != null) {
                // A second item in an occupied slot is rejected, so the first row read keeps the
                // slot.
                if (hotseatItems[(int) item.screenId][0] != null) {
                    return false;
                } else {
                    hotseatItems[(int) item.screenId][0] = item;
                    return true;
                }
            } else {
                // The array is created when the first hotseat item is checked and stored for later
                // rows.
                hotseatItems = new ItemInfo[(int) grid.numHotseatIcons][1];
                hotseatItems[(int) item.screenId][0] = item;
                occupied.put((long) LauncherSettings.Favorites.CONTAINER_HOTSEAT, hotseatItems);
                return true;
            }
        } else if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
            // Skip further checking if it is not the hotseat or workspace container
            return true;
        }

        // Each desktop screen gets its own (columns+1)-by-(rows+1) grid the first time an item on
        // it is checked.
        if (!occupied.containsKey(item.screenId)) {
            ItemInfo[][] items = new ItemInfo[countX + 1][countY + 1];
            occupied.put(item.screenId, items);
        }

        // The bounds check uses the real column and row counts: on a 4-column grid an item at
        // cellX 3 with spanX 2 ends at 5, exceeds 4 and is rejected.
        ItemInfo[][] screens = occupied.get(item.screenId);

                // Check if any workspace icons overlap with each other
                if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                        && ((item.cellX < 0 || item.cellY < 0
                            || item.cellX + item.spanX > countX
                            || item.cellY + item.spanY > countY))) {
                    return false;
                }

                // Every cell of the span is checked before any cell is marked, so a rejected item
                // leaves no partial marks in the grid.
                for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
                    for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                        if (screens[x][y] != null) {
                            return false;
                        }
                    }
                }

                // Marking stores the item itself, so later checks see it as occupying the whole
                // span.
                for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
                    for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                        screens[x][y] = item;
                    }
                }

                return true;
    }


    /**
     * Rebuilds all sBg collections from the favorites table while holding sBgLock for the whole
     * pass. Rows that cannot be used are skipped, and the ones that should disappear have their
     * ids queued and are deleted afterwards. Restored rows that resolve have their restored flag
     * cleared, and the screen order is rebuilt. Returns whether the provider just loaded an old
     * database; exceptions outside the per-row catch propagate to loadAndBindWorkspace.
     */
    private boolean loadWorkspace() throws Exception {
        final Context context = mContext;
        final ContentResolver contentResolver = context.getContentResolver();
        final PackageManager manager = context.getPackageManager();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final boolean isSafeMode = manager.isSafeMode();

        // Make sure the default workspace is loaded, if needed
        DeviceProfile grid = modelNew.getApp().getDynamicGrid().getDeviceProfile();
        // With no provider the collections are left untouched and no upgrade is reported.
        if (LauncherAppState.getLauncherProvider() == null) {
            return false;
        }
        // Grids with fewer than 4 rows get the small default layout resource; otherwise grids with
        // more than 5 columns pass -1 and the rest pass 0. A 3x4 grid takes the small layout, 5x6
        // passes -1 and 5x5 passes 0.
        LauncherAppState.getLauncherProvider().loadDefaultFavoritesIfNecessary(
                grid.numRows < 4 ? R.xml.default_workspace_small
                        : grid.numColumns > 5 ? -1 : 0,
                grid.numRows, grid.numColumns);

        // Check if we need to do any upgrade-path logic
        boolean loadedOldDb = LauncherAppState.getLauncherProvider().justLoadedOldDb();

        // The bind side copies these collections under the same lock, so it never sees a
        // half-built model.
        synchronized (sBgLock) {
            // Reentrant on sBgLock, which is already held here.
            clearSBgDataStructures();

            // ids of the rows to delete from the database
            final ArrayList<Long> workspaceItems = new ArrayList<>();
            // ids of the restored rows whose restored flag gets cleared
            final ArrayList<Long> appWidgets = new ArrayList<>();
            // Placement grids keyed by desktop screen id, plus one entry under the hotseat
            // container constant; they are filled as rows are checked.
            final HashMap<Long, ItemInfo[][]> occupied = new HashMap<>();

            // A null projection returns every column; the indexes below are resolved once rather
            // than per row.
            final Cursor c = contentResolver.query(LauncherSettings.Favorites.CONTENT_URI, null,
                    null, null, null);
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. That
                // escapes to loadAndBindWorkspace, which clears the collections; the finally block
                // still closes the cursor.
                final int idIndex = c.getColumnIndexOrThrow("_id");
                final int intentIndex = c.getColumnIndexOrThrow("intent");
                final int titleIndex = c.getColumnIndexOrThrow("title");
                final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                final int iconIndex = c.getColumnIndexOrThrow("icon");
                final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
                final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
                final int containerIndex = c.getColumnIndexOrThrow("container");
                final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
                final int appWidgetProviderIndex = c.getColumnIndexOrThrow("appWidgetProvider");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                final int spanXIndex = c.getColumnIndexOrThrow("spanX");
                final int spanYIndex = c.getColumnIndexOrThrow("spanY");
                final int restoredIndex = c.getColumnIndexOrThrow("restored");
                final int hiddenIndex = c.getColumnIndexOrThrow("hidden");

                // Parsed per row; item types without an intent (5, 7) get none
                Intent intent = null;

                // mStopped is checked before each row, so a stop ends the pass after the current
                // row.
                while (!mStopped && c.moveToNext()) {
                    // Any exception from a single row is caught below and only that row is
                    // skipped.
                    try {
                        // A new flag for each row, so a deletion mark never carries over to the
                        // next item.
                        AtomicBoolean deleteOnInvalidPlacement = new AtomicBoolean(false);

                        int itemType = c.getInt(itemTypeIndex);
                        boolean restored = 0 != c.getInt(restoredIndex);
                        switch (itemType) {
                            case LauncherSettings.Favorites.ITEM_TYPE_FOLDER: {
                                long id = c.getLong(idIndex);

                                // Looked up by id in sBgFolders through the same helper and map
                                // that the folder-child branch below uses with the child's
                                // container id.
                                FolderInfo folderInfo = ModelUtils.findOrMakeFolder(sBgFolders, id);
                                folderInfo.title = c.getString(titleIndex);
                                folderInfo.id = id;

                                folderInfo.container = c.getInt(containerIndex);
                                folderInfo.screenId = c.getInt(screenIndex);
                                folderInfo.cellX = c.getInt(cellXIndex);
                                folderInfo.cellY = c.getInt(cellYIndex);
                                // Folders are always 1x1, whatever span the row stores.
                                folderInfo.spanX = 1;
                                folderInfo.spanY = 1;
                                folderInfo.hidden = c.getInt(hiddenIndex) > 0;

                                // Add folder
                                deleteOnInvalidPlacement.set(false);
                                final boolean itemPlacementOk =
                                        checkItemPlacement(occupied, folderInfo,
                                                deleteOnInvalidPlacement);
                                // Only folders on the desktop or hotseat are top-level workspace
                                // items; others are kept only in the id and folder maps.
                                if (itemPlacementOk) {

                                    if (folderInfo.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                                            folderInfo.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                                        sBgWorkspaceItems.add(folderInfo);
                                    }

                                } else {
                                    // continue skips the restored handling and both map
                                    // registrations for a folder that cannot be placed.
                                    if (deleteOnInvalidPlacement.get()) {
                                        workspaceItems.add(id);
                                    }
                                    continue;
                                }

                                // A restored folder needs nothing extra; its id is queued so the
                                // flag is cleared after the pass.
                                if (restored) {
                                    appWidgets.add(id);
                                }

                                sBgItemsIdMap.put(folderInfo.id, folderInfo);
                                sBgFolders.put(folderInfo.id, folderInfo);

                                break;
                            }

                            case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                            case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                            case 5:
                            case 7: { // applications and shortcuts
                                long id = c.getLong(idIndex);
                                String intentDescription = c.getString(intentIndex);

                                // Types 5 and 7 carry no intent to parse
                                intent = null;
                                // Types 5 and 7 skip intent parsing, so info.intent stays null for
                                // them. A malformed URI skips the row without queueing it for
                                // deletion.
                                if (itemType != 5 && itemType != 7) {
                                    try {
                                        intent = Intent.parseUri(intentDescription, 0);
                                    } catch (URISyntaxException e) {
                                        continue;
                                    }
                                    ComponentName componentName = intent.getComponent();
                                    // A component PackageManager no longer resolves is dropped.
                                    // Non-restored rows are also queued for deletion unless apps
                                    // may live on removable storage. Restored rows keep going with
                                    // their restored data. A restored row whose component
                                    // resolves, or which has no component, is treated as normal
                                    // and its flag is queued for clearing.
                                    if (componentName != null && !ModelUtils.isValidPackageComponent(manager, componentName)) {
                                        if (!restored) {
                                            if (!modelNew.mAppsCanBeOnRemoveableStorage) {
                                                // Skip adding item that does not exist
                                                workspaceItems.add(id);
                                            }
                                            continue;
                                        }
                                    } else if (restored) {
                                        // no special handling necessary for this item
                                        appWidgets.add(id);
                                        restored = false;
                                    }
                                }

                                ShortcutInfo info;
                                // Only restored rows that still point at a missing component reach
                                // this branch; both the info and the intent come from the restored
                                // row.
                                if (restored && intent != null) {
                                    info = ModelUtils.getRestoredItemInfo(c, modelNew.getIconCache(), titleIndex, intent);
                                    intent = ModelUtils.getRestoredItemIntent(c, context, intent);
                                } else {
                                    if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                                        info = ModelUtils.getShortcutInfo(manager, modelNew, intent, context, c, iconIndex,
                                                titleIndex, mLabelCache);
                                    } else if (itemType == 5) {
                                        info = ModelUtils.getShortcutInfo(c, context, titleIndex);
                                    } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
                                        info = ModelUtils.getShortcutInfo(c, modelNew, context, iconTypeIndex,
                                                iconPackageIndex, iconResourceIndex, iconIndex, titleIndex);
                                        // Shortcut rows with a MAIN/LAUNCHER intent get NEW_TASK
                                        // and RESET_TASK_IF_NEEDED added.
                                        if (intent.getAction() != null && intent.getCategories() != null
                                                && intent.getAction().equals(Intent.ACTION_MAIN)
                                                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        }
                                    } else {
                                        // Only type 7 reaches here, because the other three types
                                        // match the branches above.
                                        info = ModelUtils.getShortcutBoosterInfo(c, titleIndex);
                                    }
                                }

                                // Skip rows that could not be turned into a shortcut
                                if (info == null) {
                                    // A row that produced no info is dropped from memory only; its
                                    // id is not queued for deletion.
                                    continue;
                                }

                                // The intent stored is the parsed or restored one, or null for
                                // types 5 and 7.
                                info.id = id;
                                info.intent = intent;
                                int container = c.getInt(containerIndex);
                                info.container = container;
                                info.screenId = c.getInt(screenIndex);
                                info.cellX = c.getInt(cellXIndex);
                                info.cellY = c.getInt(cellYIndex);
                                // Shortcuts are always 1x1, whatever span the row stores.
                                info.spanX = 1;
                                info.spanY = 1;
                                // check & update map of what's occupied
                                deleteOnInvalidPlacement.set(false);
                                // break leaves the type switch, so an item that cannot be placed
                                // is registered nowhere; its row is deleted only when the flag was
                                // set.
                                if (!checkItemPlacement(occupied, info, deleteOnInvalidPlacement)) {
                                    if (deleteOnInvalidPlacement.get()) {
                                        workspaceItems.add(id);
                                    }
                                    break;
                                }

                                // Any container other than desktop or hotseat is the id of a
                                // folder; the shortcut joins that folder even if the folder's own
                                // row has not been read yet.
                                switch (container) {
                                    case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                                    case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                                        sBgWorkspaceItems.add(info);
                                        break;
                                    default:
                                        // Item is in a user folder
                                        FolderInfo folderInfo = ModelUtils.findOrMakeFolder(sBgFolders, container);
                                        folderInfo.add(info);
                                        break;
                                }
                                sBgItemsIdMap.put(info.id, info);
                                // Icons queued here are saved by run after binding, which then
                                // clears the map.
                                modelNew.queueIconToBeChecked(sBgDbIconCache, info, c, iconIndex);
                                break;
                            }

                            case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                            // Type 6 is the custom widget backed by ClockWidget, and the branch
                            // below handles it separately from system app widgets.
                            case 6: { // app widgets and the custom clock widget

                                // Read all Launcher-specific widget details
                                long id = c.getLong(idIndex);
                                final LauncherAppWidgetInfo appWidgetInfo;
                                int appWidgetId = c.getInt(appWidgetIdIndex);
                                String savedProvider = c.getString(appWidgetProviderIndex);
                                // The custom widget uses CUSTOM_WIDGET_ID and a ClockWidget
                                // component instead of a system widget id; its minimum span equals
                                // its stored span.
                                if (itemType == 6) {
                                    appWidgetInfo = new LauncherAppWidgetInfo(
                                            LauncherAppWidgetInfo.CUSTOM_WIDGET_ID,
                                            new ComponentName(context, ClockWidget.class.getName()));
                                    appWidgetInfo.id = id;

                                    appWidgetInfo.screenId = c.getInt(screenIndex);
                                    appWidgetInfo.cellX = c.getInt(cellXIndex);
                                    appWidgetInfo.cellY = c.getInt(cellYIndex);
                                    appWidgetInfo.spanX = c.getInt(spanXIndex);
                                    appWidgetInfo.spanY = c.getInt(spanYIndex);
                                    appWidgetInfo.minSpanX = appWidgetInfo.spanX;
                                    appWidgetInfo.minSpanY = appWidgetInfo.spanY;

                                    int container = c.getInt(containerIndex);
                                    // A custom widget row outside the desktop is skipped but not
                                    // deleted.
                                    if (container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                                        continue;
                                    }
                                    appWidgetInfo.container = c.getInt(containerIndex);

                                    // The custom widget is kept only while the desktop-widget
                                    // setting is on and it spans the full width. On a 4-column
                                    // grid a stored spanX of 5 is deleted, and so is any placement
                                    // failure; with the setting off the row is deleted too.
                                    if (AppSettings.get().isDesktopWidgetInfo()) {


                                        int x = (int) grid.numColumns;
                                        if (appWidgetInfo.spanX != x) {
                                            workspaceItems.add(id);
                                            continue;
                                        }

                                        // check & update map of what's occupied
                                        deleteOnInvalidPlacement.set(false);
                                        boolean checked = checkItemPlacement(occupied, appWidgetInfo, deleteOnInvalidPlacement);

                                        if (!checked) {
                                            workspaceItems.add(id);
                                            continue;
                                        }


                                        sBgItemsIdMap.put(appWidgetInfo.id, appWidgetInfo);
                                        sBgCustomAppWidgets.add(appWidgetInfo);
                                    } else {
                                        workspaceItems.add(id);

                                    }

                                    break;
                                }

                                // Providers are looked up live from AppWidgetManager using the
                                // stored widget id.
                                final AppWidgetProviderInfo provider = widgetManager.getAppWidgetInfo(
                                        appWidgetId);

                                // Remove widgets whose provider is gone
                                if (!isSafeMode) {
                                    // A missing provider or package queues the row for deletion;
                                    // when PackageManager.isSafeMode is true this check is
                                    // skipped.
                                    boolean isIdValid = provider != null && provider.provider != null
                                            && provider.provider.getPackageName() != null;
                                    if (!isIdValid) {
                                        workspaceItems.add(id);
                                        continue;
                                    }
                                }

                                appWidgetInfo = new LauncherAppWidgetInfo(appWidgetId, provider.provider);
                                appWidgetInfo.id = id;
                                appWidgetInfo.screenId = c.getInt(screenIndex);
                                appWidgetInfo.cellX = c.getInt(cellXIndex);
                                appWidgetInfo.cellY = c.getInt(cellYIndex);
                                appWidgetInfo.spanX = c.getInt(spanXIndex);
                                appWidgetInfo.spanY = c.getInt(spanYIndex);

                                // If no launcher-side provider info can be built, the row is
                                // skipped without deleting it.
                                LauncherAppWidgetProviderInfo info = LauncherAppWidgetProviderInfo.fromProviderInfo(context, provider);
                                if (info == null) {
                                    continue;
                                }

                                // Minimum spans come from the provider, not the database row.
                                int[] minSpan = Launcher.getMinSpanForWidget(context, info);
                                appWidgetInfo.minSpanX = minSpan[0];
                                appWidgetInfo.minSpanY = minSpan[1];

                                int container = c.getInt(containerIndex);
                                // System widgets outside the desktop and hotseat are dropped from
                                // memory only.
                                if (container != LauncherSettings.Favorites.CONTAINER_DESKTOP
                                        && container != LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                                    break;
                                }

                                appWidgetInfo.container = c.getInt(containerIndex);

                                // check & update map of what's occupied
                                deleteOnInvalidPlacement.set(false);
                                if (!checkItemPlacement(occupied, appWidgetInfo,
                                        deleteOnInvalidPlacement)) {
                                    if (deleteOnInvalidPlacement.get()) {
                                        workspaceItems.add(id);
                                    }
                                    break;
                                }

                                // If the provider's component name differs from the stored string,
                                // the row is updated so the stored provider matches the live one.
                                String providerName = provider.provider.flattenToString();
                                if (!providerName.equals(savedProvider)) {
                                    ContentValues values = new ContentValues();
                                    values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER, providerName);
                                    String[] args = new String[]{Integer.toString(c.getInt(idIndex))};
                                    contentResolver.update(LauncherSettings.Favorites.CONTENT_URI,
                                            values, LauncherSettings.Favorites._ID + "= ?", args);
                                }

                                // Only widgets that passed every check get here, registered in
                                // both the id map and the widget list.
                                sBgItemsIdMap.put(appWidgetInfo.id, appWidgetInfo);
                                sBgAppWidgets.add(appWidgetInfo);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Logs the failure; the row is neither stored nor deleted.
                        e.printStackTrace();
                        continue;
                    }
                }
            } finally {
                // Runs on normal exit, on stop and on exceptions from the column lookups.
                if (c != null) {
                    c.close();
                }
            }

            // A stopped pass discards everything; loadAndBindWorkspace then sees mStopped and
            // neither marks the workspace loaded nor binds.
            if (mStopped) {
                clearSBgDataStructures();
                return false;
            }

            // Check/Add All Apps shortcuts if needed
            final ItemInfo allApps = modelNew.addAllAppsShortcutIfNecessary();
            // The all-apps shortcut takes the slot indexed [screenId][0] in its container's grid,
            // the hotseat layout. Whatever item was read into that slot is queued for deletion.
            if (allApps != null) {
                if (occupied.containsKey(allApps.container) &&
                        occupied.get(allApps.container)[(int) allApps.screenId][0] != null) {
                    workspaceItems.add(occupied.get(allApps.container)[(int) allApps.screenId][0].id);
                }
            }

            // The same slot rule applies to the booster shortcut.
            final ItemInfo booster = modelNew.addBoosterShortcutIfNecessaryEx();
            if (booster != null) {
                if (occupied.containsKey(booster.container) &&
                        occupied.get(booster.container)[(int) booster.screenId][0] != null) {
                    workspaceItems.add(occupied.get(booster.container)[(int) booster.screenId][0].id);
                }
            }

            // Remove dead item ids
            if (!workspaceItems.isEmpty()) {
                // Dead items are marked as deleted on invalid placement, that
                // will be actually deleted here
                ContentProviderClient cpc = null;
                // One provider client is used for all deletions. A RemoteException skips only that
                // id, any other exception abandons the rest, and the client is released in
                // finally.
                try {
                    cpc = contentResolver.acquireContentProviderClient(
                            LauncherSettings.Favorites.CONTENT_URI);
                    for (long itemId : workspaceItems) {
                        try {
                            logE("Deleted marked:" + itemId);
                            cpc.delete(LauncherSettings.Favorites.getContentUri(itemId, false),
                                    null, null);
                        } catch (RemoteException e) {
                            // Skip this row
                        }
                    }
                } catch (Exception e) {
                    // Could not clean up DB
                } finally {
                    if (cpc != null) {
                        cpc.release();
                    }
                }
            }

            // Update restored items that no longer require special handling
            if (!appWidgets.isEmpty()) {
                // One update clears the restored flag on every queued id; ids 4 and 9 give the
                // clause "_id IN (4, 9)".
                ContentProviderClient cpc = contentResolver.acquireContentProviderClient(
                        LauncherSettings.Favorites.CONTENT_URI);
                try {
                    String updateWhere = LauncherSettings.Favorites._ID + " IN (" + TextUtils.join(", ", appWidgets)
                            + ")";
                    ContentValues values = new ContentValues();
                    values.put(LauncherSettings.Favorites.RESTORED, 0);
                    cpc.update(LauncherSettings.Favorites.CONTENT_URI, values, updateWhere, null);

                } catch (RemoteException e) {
                    // Could not clean up DB
                } finally {
                    if (cpc != null) {
                        cpc.release();
                    }
                }
            }

            // For an old database the screen order is the sorted distinct screen ids of desktop
            // items; items on screens 3, 1 and 3 give [1, 3]. The largest screen id and the
            // largest item id are pushed to the provider so newly generated ids start above them.
            if (loadedOldDb) {
                long maxScreenId = 0;
                // If we're importing we use the old screen order.
                for (ItemInfo item : sBgItemsIdMap.values()) {
                    long screenId = item.screenId;
                    if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                            !sBgWorkspaceScreens.contains(screenId)) {
                        sBgWorkspaceScreens.add(screenId);
                        if (screenId > maxScreenId) {
                            maxScreenId = screenId;
                        }
                    }
                }
                Collections.sort(sBgWorkspaceScreens);
                Log.e("loadedOldDb ", "sBgWorkspaceScreens:" + sBgWorkspaceScreens);
                LauncherAppState.getLauncherProvider().updateMaxScreenId(maxScreenId);
                modelNew.updateWorkspaceScreenOrder(context, "loadedOldDb", sBgWorkspaceScreens);

                long maxItemId = 0;
                for (ItemInfo item : sBgItemsIdMap.values()) {
                    maxItemId = Math.max(maxItemId, item.id);
                }
                LauncherAppState.getLauncherProvider().updateMaxItemId(maxItemId);
            } else {

                // Otherwise the order comes from the screens table in TreeMap key order.
                TreeMap<Integer, Long> orderedScreens = ModelUtils.loadWorkspaceScreensDb(mContext);
                for (Integer i : orderedScreens.keySet()) {
                    sBgWorkspaceScreens.add(orderedScreens.get(i));
                }


                boolean needSave = false;
                // With the desktop-widget setting on and no custom widget loaded, one is created
                // spanning the full width with the height from ModelUtils.getSpanY. Its position
                // comes from findNextCustomWidgetCoordinates over the items currently stored.
                if (AppSettings.get().isDesktopWidgetInfo()) {
                    if (sBgCustomAppWidgets.isEmpty()) {
                        int spanX = (int) grid.numColumns;
                        int spanY = ModelUtils.getSpanY(mContext, grid);
                        LauncherAppWidgetInfo info = new LauncherAppWidgetInfo(LauncherAppWidgetInfo.CUSTOM_WIDGET_ID,
                                new ComponentName(mContext, ClockWidget.class.getName()));
                        info.cellX = 0;
                        info.cellY = 0;
                        info.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                        info.screenId = 1;
                        info.spanX = spanX;
                        info.spanY = spanY;
                        info.minSpanX = spanX;
                        info.minSpanY = spanY;
                        ArrayList<ItemInfo> currentItems = ModelUtils.getItemsInLocalCoordinates(context);

                        Pair<Long, int[]> coords = ModelUtils
                                .findNextCustomWidgetCoordinates(currentItems, sBgWorkspaceScreens,
                                        info.spanX, info.spanY);

                        // With no room anywhere a new screen is appended and searched on its own.
                        // needSave is set even if that search fails, so the new screen is still
                        // saved.
                        if (coords == null) {
                            LauncherProvider lp = LauncherAppState.getLauncherProvider();
                            // If we can't find a valid position, then just add a new screen.
                            long screenId = lp.generateNewScreenId();
                            sBgWorkspaceScreens.add(screenId);
                            int[] cordinates = new int[2];

                            if (ModelUtils.findNextAvailableCustomWidgetSpaceInScreen(currentItems, cordinates, screenId, spanX, spanY)) {
                                coords = new Pair<>(screenId, cordinates);
                            }
                            needSave = true;
                        }
                        // The widget gets a new provider id and is inserted without a change
                        // notification; it enters memory only if the insert does not throw.
                        if (coords != null) {
                            ContentValues values = new ContentValues();
                            info.cellX = coords.second[0];
                            info.cellY = coords.second[1];
                            info.screenId = coords.first;
                            info.onAddToDatabase(values);
                            info.id = LauncherAppState.getLauncherProvider().generateNewItemId();
                            values.put(LauncherSettings.Favorites._ID, info.id);
                            info.updateValuesWithCoordinates(values, info.cellX, info.cellY);
                            try {
                                context.getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, values);
                                sBgItemsIdMap.put(info.id, info);
                                sBgCustomAppWidgets.add(info);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                // Screens that hold no desktop item are dropped: with screens [1, 2, 3] and
                // desktop items on 1 and 3, screen 2 is removed. Custom widgets are in
                // sBgItemsIdMap, so the screen holding one is kept.
                boolean needSaveWorkspaceScreens = false;
                ArrayList<Long> toDeleteWorkspaceScreens = new ArrayList<>(sBgWorkspaceScreens);
                for (ItemInfo item : sBgItemsIdMap.values()) {
                    long screenId = item.screenId;
                    if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                            toDeleteWorkspaceScreens.contains(screenId)) {
                        // screenId is a primitive long, so it is boxed and remove(Object) deletes
                        // the value instead of an index.
                        toDeleteWorkspaceScreens.remove(screenId);
                    }
                }

                if (!toDeleteWorkspaceScreens.isEmpty()) {
                    sBgWorkspaceScreens.removeAll(toDeleteWorkspaceScreens);
                    needSaveWorkspaceScreens = true;
                }

                // The order is saved only when something changed; otherwise the provider's max
                // screen id is set to the largest id in the list, and an empty list updates
                // nothing.
                if (needSave || needSaveWorkspaceScreens) {
                    modelNew.updateWorkspaceScreenOrder(context, "not loadedOldDb", sBgWorkspaceScreens);
                } else {
                    if (!sBgWorkspaceScreens.isEmpty()) {
                        long maxId = Collections.max(sBgWorkspaceScreens);
                        LauncherAppState.getLauncherProvider().updateMaxScreenId(maxId);
                    }
                }
            }

            return loadedOldDb;
        }
    }


    /**
     * Splits items into those on the current page and the rest, and removes null entries from the
     * caller's list in place. Desktop items on the current screen and every hotseat item count as
     * current. Any other item counts as current only if its container id was already recorded as
     * on screen, so it must sort after that container.
     */
    private void filterCurrentWorkspaceItems(long currentScreenId,
                                             ArrayList<ItemInfo> allWorkspaceItems,
                                             ArrayList<ItemInfo> currentScreenItems,
                                             ArrayList<ItemInfo> otherScreenItems) {
        // Purge any null ItemInfos
        Iterator<ItemInfo> iter = allWorkspaceItems.iterator();
        while (iter.hasNext()) {
            ItemInfo i = iter.next();
            if (i == null) {
                iter.remove();
            }
        }

        // Order the set of items by their containers first, this allows use to walk through the
        // list sequentially, build up a list of containers that are in the specified screen,
        // as well as all items in those containers.
        Set<Long> itemsOnScreen = new HashSet<Long>();
        Collections.sort(allWorkspaceItems, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                // Sorts by ascending container value so desktop and hotseat entries are recorded
                // before anything placed inside them.
                return (int) (lhs.container - rhs.container);
            }
        });
        for (ItemInfo info : allWorkspaceItems) {
            if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                if (info.screenId == currentScreenId) {
                    currentScreenItems.add(info);
                    itemsOnScreen.add(info.id);
                } else {
                    otherScreenItems.add(info);
                }
            } else if (info.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                currentScreenItems.add(info);
                itemsOnScreen.add(info.id);
            } else {
                if (itemsOnScreen.contains(info.container)) {
                    currentScreenItems.add(info);
                    itemsOnScreen.add(info.id);
                } else {
                    otherScreenItems.add(info);
                }
            }
        }
    }

    /**
     * A widget is current only when it is on the desktop at the current screen id; hotseat widgets
     * always go to the other list.
     */
    private void filterCurrentAppWidgets(long currentScreenId,
                                         ArrayList<LauncherAppWidgetInfo> appWidgets,
                                         ArrayList<LauncherAppWidgetInfo> currentScreenWidgets,
                                         ArrayList<LauncherAppWidgetInfo> otherScreenWidgets) {
        for (LauncherAppWidgetInfo widget : appWidgets) {
            if (widget == null) continue;
            if (widget.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    widget.screenId == currentScreenId) {
                currentScreenWidgets.add(widget);
            } else {
                otherScreenWidgets.add(widget);
            }
        }
    }

    /**
     * Uses the same rule as filterCurrentAppWidgets, applied to the custom widget list.
     */
    private void filterCurrentCustomWidgets(long currentScreenId,
                                            ArrayList<LauncherAppWidgetInfo> appWidgets,
                                            ArrayList<LauncherAppWidgetInfo> currentScreenWidgets,
                                            ArrayList<LauncherAppWidgetInfo> otherScreenWidgets) {
        for (LauncherAppWidgetInfo widget : appWidgets) {
            if (widget == null) continue;
            if (widget.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    widget.screenId == currentScreenId) {
                currentScreenWidgets.add(widget);
            } else {
                otherScreenWidgets.add(widget);
            }
        }
    }

    /**
     * A folder's placement is read from the id map rather than the folder map; folders missing
     * from either map are skipped, and hotseat folders go to the other set.
     */
    private void filterCurrentFolders(long currentScreenId,
                                      HashMap<Long, ItemInfo> itemsIdMap,
                                      HashMap<Long, FolderInfo> folders,
                                      HashMap<Long, FolderInfo> currentScreenFolders,
                                      HashMap<Long, FolderInfo> otherScreenFolders) {
        for (long id : folders.keySet()) {
            ItemInfo info = itemsIdMap.get(id);
            FolderInfo folder = folders.get(id);
            if (info == null || folder == null) continue;
            if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP &&
                    info.screenId == currentScreenId) {
                currentScreenFolders.put(id, folder);
            } else {
                otherScreenFolders.put(id, folder);
            }
        }
    }

    /**
     * Orders items by container, then screen, then row, then column. On a 4x5 grid the screen
     * offset is 20 and the container offset 120, so a desktop item on screen 2 at cellX 1, cellY 3
     * scores container*120 + 40 + 12 + 1.
     */
    private void sortWorkspaceItemsSpatially(ArrayList<ItemInfo> workspaceItems) {
        final LauncherAppState app = LauncherAppState.getInstance();
        final DeviceProfile grid = app.getDynamicGrid().getDeviceProfile();

        Collections.sort(workspaceItems, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                int cellCountX = (int) grid.numColumns;
                int cellCountY = (int) grid.numRows;
                int screenOffset = cellCountX * cellCountY;
                int containerOffset = screenOffset * 6; // 6 item containers

                long lr = lhs.container * containerOffset + lhs.screenId * screenOffset +
                        lhs.cellY * cellCountX + lhs.cellX;
                long rr = rhs.container * containerOffset + rhs.screenId * screenOffset +
                        rhs.cellY * cellCountX + rhs.cellX;
                return (int) (lr - rr);
            }
        });
    }


    /**
     * Posts the screen list to the main thread; like every bind runnable here it is dropped if the
     * callbacks changed or the loader stopped.
     */
    private void bindWorkspaceScreens(final LauncherCallbacks oldCallbacks,
                                      final ArrayList<Long> orderedScreens) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                if (callbacks != null) {
                    callbacks.bindScreens(orderedScreens);
                }
            }
        };
        modelNew.runOnMainThread(r, 1);
    }

    /**
     * Applies the hidden-apps setting to the lists that are about to be bound and to the database.
     * Workspace shortcuts whose component is hidden are deleted. Ordinary folders lose hidden
     * apps, while folders marked hidden keep only hidden apps. Widgets are removed by package.
     */
    private void removeHiddenAppsWorkspaceItems(final ArrayList<ItemInfo> workspaceItems,
                                                final ArrayList<LauncherAppWidgetInfo> appWidgets,
                                                final ArrayList<LauncherAppWidgetInfo> customWidgets,
                                                final HashMap<Long, FolderInfo> folders) {
        ArrayList<ComponentName> hiddenItems = new ArrayList<>();
        ArrayList<String> hiddenPackages = new ArrayList<>();
        // Each entry is a flattened component name; entries that do not parse are ignored.
        for (String hiddenApp : AppSettings.get().getHiddenAppsList()) {
            ComponentName component = ComponentName.unflattenFromString(hiddenApp);
            if (component != null) {
                hiddenItems.add(component);
                hiddenPackages.add(component.getPackageName());
            }
        }

        //first we need to remove the hidden apps that are on workspace
        for (int i = workspaceItems.size() - 1; i >= 0; i--) {

            // The index runs backward so removing entry i does not shift entries not yet visited.
            ItemInfo item = workspaceItems.get(i);
            if (item instanceof ShortcutInfo) {

                ShortcutInfo shortcut = (ShortcutInfo) item;
                // Shortcuts without an intent component cannot be matched and are kept.
                if (shortcut.intent == null || shortcut.intent.getComponent() == null) {
                    continue;
                }

                boolean hiddenApp = hiddenItems.contains(shortcut.intent.getComponent());
                if (hiddenApp) {
                    LauncherModelNew.deleteItemFromDatabase(mContext, shortcut);
                    workspaceItems.remove(i);
                }
            } else {
                // Every workspace item that is not a ShortcutInfo is cast to FolderInfo.
                FolderInfo folderInfo = (FolderInfo) item;
                List<ShortcutInfo> folderShortcuts = folderInfo.contents;
                for (int j = folderShortcuts.size() - 1; j >= 0; j--) {
                    ShortcutInfo shortcutItem = folderShortcuts.get(j);
                    if (shortcutItem.intent == null || shortcutItem.intent.getComponent() == null) {
                        continue;
                    }
                    // A hidden folder is the reverse case: entries that are not hidden are removed
                    // from it.
                    if (!folderInfo.hidden) {
                        if (hiddenItems.contains(shortcutItem.intent.getComponent())) {
                            LauncherModelNew.deleteItemFromDatabase(mContext, shortcutItem);
                            folderInfo.remove(shortcutItem);
                        }
                    } else {
                        if (!hiddenItems.contains(shortcutItem.intent.getComponent())) {
                            LauncherModelNew.deleteItemFromDatabase(mContext, shortcutItem);
                            folderInfo.remove(shortcutItem);
                        }
                    }
                }

                // Final check on what is left in the folder
                if (folderInfo.contents.size() == 1) {
                    // A folder left with one app is removed, and that app is moved to the folder's
                    // container, screen and cell.
                    ShortcutInfo lastItem = folderInfo.contents.get(0);
                    lastItem.container = folderInfo.container;
                    LauncherModelNew.deleteItemFromDatabase(mContext, folderInfo);
                    LauncherModelNew.addOrMoveItemInDatabase(mContext, lastItem, folderInfo.container,
                            folderInfo.screenId, folderInfo.cellX, folderInfo.cellY);

                    // The promoted app is appended past index i, so the backward loop never visits
                    // it again.
                    workspaceItems.remove(i);
                    workspaceItems.add(lastItem);
                    folders.remove(item.id);

                } else if (folderInfo.contents.isEmpty()) {
                    // An empty folder's contents are removed from the database and the folder
                    // leaves both the bind list and the folder map.
                    LauncherModelNew.deleteFolderContentsFromDatabase(mContext, folderInfo);
                    workspaceItems.remove(i);
                    folders.remove(item.id);

                }

            }
        }

        // Next, check the app widgets
        for (int i = appWidgets.size() - 1; i >= 0; i--) {
            LauncherAppWidgetInfo widget = appWidgets.get(i);
            // Widgets are matched by package, so hiding any component of a package removes every
            // widget of that package.
            boolean removeApp = widget.providerName != null
                    && hiddenPackages.contains(widget.providerName.getPackageName());
            if (removeApp) {
                LauncherModelNew.deleteItemFromDatabase(mContext, widget);
                appWidgets.remove(i);
            }
        }

        for (int i = customWidgets.size() - 1; i >= 0; i--) {
            LauncherAppWidgetInfo widget = customWidgets.get(i);
            boolean removeApp = widget.providerName != null
                    && hiddenPackages.contains(widget.providerName.getPackageName());
            if (removeApp) {
                LauncherModelNew.deleteItemFromDatabase(mContext, widget);
                customWidgets.remove(i);
            }
        }
    }

    /**
     * Queues the binds for one group of items: items in ITEMS_CHUNK slices, then the folders in
     * one runnable, then each app widget, then each custom widget. With a deferred list every
     * runnable is stored in it; without one each is posted to the main thread at once. Hidden apps
     * are removed first, which can also delete database rows.
     */
    private void bindWorkspaceItems(final LauncherCallbacks oldCallbacks,
                                    final ArrayList<ItemInfo> workspaceItems,
                                    final ArrayList<LauncherAppWidgetInfo> appWidgets,
                                    final ArrayList<LauncherAppWidgetInfo> customWidgets,
                                    final HashMap<Long, FolderInfo> folders,
                                    ArrayList<Runnable> deferredBindRunnables) {

        final boolean postOnMainThread = (deferredBindRunnables != null);
        removeHiddenAppsWorkspaceItems(workspaceItems, appWidgets, customWidgets, folders);

        // Bind the workspace items
        int N = workspaceItems.size();
        for (int i = 0; i < N; i += ITEMS_CHUNK) {
            final int start = i;
            // With 14 items the slices start at 0, 6 and 12 with sizes 6, 6 and 2.
            final int chunkSize = (i + ITEMS_CHUNK <= N) ? ITEMS_CHUNK : (N - i);
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    final LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        // Every slice receives the same list with its own start and end, so the
                        // list must not change after the runnables are queued.
                        callbacks.bindItems(workspaceItems, start, start + chunkSize, false);
                        return;
                    } else {
                        logE("bindWorkspaceItems: null callback");
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, 1);
            }
        }

        // Bind the folders
        if (!folders.isEmpty()) {

            final Runnable r = new Runnable() {
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindFolders(folders);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, 1);
            }
        }

        // Bind the widgets, one at a time
        N = appWidgets.size();
        for (int i = 0; i < N; i++) {
            final LauncherAppWidgetInfo widget = appWidgets.get(i);
            final Runnable r = new Runnable() {
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindAppWidget(widget);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, 1);
            }
        }

        // Bind the custom widgets, one at a time
        N = customWidgets.size();
        for (int i = 0; i < N; i++) {
            final LauncherAppWidgetInfo widget = customWidgets.get(i);
            final Runnable r = new Runnable() {
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        callbacks.bindCustomWidget(widget);
                    }
                }
            };
            if (postOnMainThread) {
                deferredBindRunnables.add(r);
            } else {
                modelNew.runOnMainThread(r, 1);
            }
        }
    }


    /**
     * Returns desktop items whose screen sits at or after the active screen in the given order; if
     * the active id is not in the list, index 0 is used. With desktops [10, 20, 30] and active 20,
     * items on 20 and 30 are returned; items on screens not in the list are never returned.
     */
    public static ArrayList<ItemInfo> getLockedDesktopItems(Long activeDesktopId, ArrayList<Long> desktops) {

        ArrayList<ItemInfo> bgItems = new ArrayList<>();
        int selectedIndex = desktops.indexOf(activeDesktopId);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        HashMap<Long, Integer> orderedMap = new HashMap<>();
        for (int i = 0; i < desktops.size(); i++) {
            orderedMap.put(desktops.get(i), i);
        }


        for (ItemInfo item : sBgItemsIdMap.values()) {
            if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                continue;
            }

            Integer index = orderedMap.get(item.screenId);
            if (index != null && index >= selectedIndex) {
                bgItems.add(item);
            }
        }

        Log.e("MOVE", "Added locked Items " + bgItems.size() + " from " + sBgItemsIdMap.size());
        return bgItems;
    }

    /**
     * Brings the first custom widget to full width and the height from ModelUtils.getSpanY. When
     * the height grows, desktop items on the widget's screen that now overlap it are each moved to
     * the first free cell on that screen or a later one, or else to cell 0,0 of a new screen;
     * memory and the database are both updated. A shrink only changes the spans.
     */
    private void relocateOverlappingIconsOverCustomWidget(LauncherAppWidgetInfo customWidget) {

        // Move the icons overlapped by the custom widget if its spanY changed
        if (customWidget == null) {
            return;
        }
        DeviceProfile grid = modelNew.getApp().getDynamicGrid().getDeviceProfile();
        int spanY = ModelUtils.getSpanY(mContext, grid);
        int oldSpanY = customWidget.spanY;
        // Same height means nothing moves and the widget keeps its stored spans.
        if (spanY == oldSpanY) {
            return;
        }

        int spanX = (int) grid.numColumns;
        customWidget.spanX = spanX;
        customWidget.spanY = spanY;
        customWidget.minSpanX = spanX;
        customWidget.minSpanY = spanY;


        Map<Integer, ItemInfo> overlapedItemsIndexes = new HashMap<>();
        // Only growth can cover icons, so overlaps are collected only then, keyed by their index
        // in sBgWorkspaceItems.
        if (spanY > oldSpanY) {

            int curentMinX = customWidget.cellX;
            int curentMinY = customWidget.cellY;
            int currentMaxX = customWidget.cellX + customWidget.spanX;
            int currentMaxY = customWidget.cellY + customWidget.spanY;
            int index = 0;
            for (ItemInfo info : sBgWorkspaceItems) {

                // The widget itself, items on other screens and items outside the desktop are
                // skipped, but the index still advances so keys match list positions.
                if (info == customWidget || info.screenId != customWidget.screenId
                        || info.container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                    index++;
                    continue;
                }


                int itemMinX = info.cellX;
                int itemMaxX = info.cellX + info.spanX;
                int itemMinY = info.cellY;
                int itemMaxY = info.cellY + info.spanY;

                // Half-open rectangles: a widget at cellY 0 with spanY 3 covers rows 0-2, so an
                // icon at cellY 2 overlaps on the vertical axis and one at cellY 3 does not.
                if (itemMaxX <= curentMinX || currentMaxX <= itemMinX
                        || itemMaxY <= curentMinY || currentMaxY <= itemMinY) {
                    index++;
                    continue;
                }

                overlapedItemsIndexes.put(index, info);
                index++;
            }
        }


        // Works on a copy so new screens can be added while searching without changing the list
        // used for index lookups.
        ArrayList<Long> tmpWorkspaceScreens = new ArrayList<>(sBgWorkspaceScreens);
        int selectedScreenIndex = tmpWorkspaceScreens.indexOf(customWidget.screenId);

        // Occupancy for the free-cell search covers the widget's screen and all later screens.
        ArrayList<ItemInfo> bgItems = getLockedDesktopItems(customWidget.screenId, tmpWorkspaceScreens);


        for (Map.Entry<Integer, ItemInfo> entry : overlapedItemsIndexes.entrySet()) {

            // Only screens that existed when this item's search starts are scanned, from the
            // current start index onward.
            int lastOccupateScreen = tmpWorkspaceScreens.size();
            ItemInfo intersectedItem = entry.getValue();
            Log.e("MOVE", selectedScreenIndex + " searching Items overlapped " + intersectedItem.title + " " + intersectedItem.cellX + "x" + intersectedItem.cellY);

            Pair<Long, int[]> coords = null;
            for (int desktopIndex = selectedScreenIndex; desktopIndex < lastOccupateScreen;
                 desktopIndex++) {

                int[] pos = new int[2];

                Long desktop = tmpWorkspaceScreens.get(desktopIndex);
                if (desktop == null) {
                    continue;
                }

                if (ModelUtils.findNextAvailableIconSpaceInScreen(bgItems, pos, desktop)) {
                    coords = new Pair<>(desktop, pos);
                    Log.e("MOVE", "Found coordinates " + intersectedItem.title + " to Screen :" + desktop + " Pos " + pos[0] + " x " + pos[1]);
                    break;
                }

            }

            // A new screen is registered with the model at its position in the list, and later
            // items start searching from that new screen.
            if (coords == null) {

                long screenId = LauncherAppState.getLauncherProvider().generateNewScreenId();

                tmpWorkspaceScreens.add(screenId);
                sBgWorkspaceScreens.add(screenId);

                modelNew.addNewScreenId(mContext, tmpWorkspaceScreens.size() - 1, screenId);
                coords = new Pair<>(screenId, new int[]{0, 0});
                selectedScreenIndex = lastOccupateScreen;
            }

            intersectedItem.screenId = coords.first;
            intersectedItem.cellX = coords.second[0];
            intersectedItem.cellY = coords.second[1];

            // The item keeps its list position; only its screen and cells change.
            sBgWorkspaceItems.set(entry.getKey(), intersectedItem);
            sBgItemsIdMap.put(intersectedItem.id, intersectedItem);
            ModelUtils.moveItemInDatabase(mContext, intersectedItem,
                    intersectedItem.container, intersectedItem.screenId, intersectedItem.cellX,
                    intersectedItem.cellY);
            // Occupancy is re-read from the moved item's screen onward, and the id map now holds
            // the moved item, so the next item will not take the same cell.
            bgItems = getLockedDesktopItems(intersectedItem.screenId, tmpWorkspaceScreens);
            Log.e("MOVE", "Move item " + intersectedItem.title + " to Screen :" + intersectedItem.screenId + " Pos: " + intersectedItem.cellX + " x " + intersectedItem.cellY);
        }
    }

    /**
     * Binds all loaded data to actual views on the main thread.
     */
    private void bindWorkspace(int synchronizeBindPage, final boolean isUpgradePath) {

        // The callbacks captured here are what every posted runnable compares against, so a
        // launcher that changes its callbacks mid-bind receives none of this bind.
        final LauncherCallbacks oldCallbacks = modelNew.getCallback();
        if (oldCallbacks == null) {
            logE("bindWorkspace :oldCallbacks is null returning");
            return; // This launcher has exited and nobody bothered to tell us.  Just bail.
        }

        final ArrayList<LauncherAppWidgetInfo> customItems = sBgCustomAppWidgets;
        logE("bindWorkspace :started" + synchronizeBindPage + " "+customItems.size());
        // The custom widget is resized only for a page-specific bind, and only the first custom
        // widget is checked.
        if (!customItems.isEmpty() && synchronizeBindPage != -1001) {
            relocateOverlappingIconsOverCustomWidget(customItems.get(0));
        }

        Runnable r;

        final ArrayList<ItemInfo> fullWorkspaceItems = new ArrayList<>(); // This includes hotseat items
        final ArrayList<LauncherAppWidgetInfo> fullAppWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> fullCustomWidgets = new ArrayList<>();
        final HashMap<Long, FolderInfo> fullFolders = new HashMap<>();
        final HashMap<Long, ItemInfo> idMap = new HashMap<>();
        final ArrayList<Long> orderedScreenIds = new ArrayList<>();

        // Copies are taken under sBgLock; the filtering and binding below use the copies, though
        // the item objects themselves are shared.
        synchronized (sBgLock) {

            fullWorkspaceItems.addAll(sBgWorkspaceItems);
            fullAppWidgets.addAll(sBgAppWidgets);
            fullFolders.putAll(sBgFolders);
            fullCustomWidgets.addAll(customItems);
            idMap.putAll(sBgItemsIdMap);
            orderedScreenIds.addAll(sBgWorkspaceScreens);
        }

        int currentScreen;
        // The current page is an index into the screen order; an index past the end becomes -1001
        // and maps to INVALID_SCREEN_ID.
        if (synchronizeBindPage != -1001) {
            currentScreen = synchronizeBindPage;
        } else {
            // Only load the page synchronously if the user hasn't intentionally scrolled
            // away from the previous page.
            currentScreen = oldCallbacks.getCurrentWorkspaceScreen();
        }
        if (currentScreen >= orderedScreenIds.size()) {
            // There may be no workspace screens (just hotseat items and an empty page).
            currentScreen = -1001;
        }

        final int currentScreenPage = currentScreen;
        // With screens [5, 8, 9] and page 1 the current screen id is 8.
        final long currentScreenId = currentScreen < 0 ? INVALID_SCREEN_ID : orderedScreenIds.get(currentScreen);
        // True when a specific page was requested. Binds for other pages then go into
        // mDeferredBindRunnables instead of being posted.
        final boolean postOnMainThread = (synchronizeBindPage != -1001);
        logE("bindWorkspace :" + LauncherModelNew.mDeferredBindRunnables.size() + " index:" + currentScreen + " ID:" + currentScreenId + " " + postOnMainThread);

        // Load all the items that are on the current page first (and in the process, unbind
        // all the existing workspace items before we call startBinding() below.
        modelNew.unbindWorkspaceItemsOnMainThread();


        ArrayList<ItemInfo> currentWorkspaceItems = new ArrayList<>();
        ArrayList<ItemInfo> otherWorkspaceItems = new ArrayList<>();
        ArrayList<LauncherAppWidgetInfo> currentAppWidgets = new ArrayList<>();
        ArrayList<LauncherAppWidgetInfo> otherAppWidgets = new ArrayList<>();
        ArrayList<LauncherAppWidgetInfo> currentCustomWidgets = new ArrayList<>();
        ArrayList<LauncherAppWidgetInfo> otherCustomWidgets = new ArrayList<>();
        HashMap<Long, FolderInfo> currentFolders = new HashMap<>();
        HashMap<Long, FolderInfo> otherFolders = new HashMap<>();

        // get the hotseat items to be loaded first
        filterCurrentWorkspaceItems(currentScreenId, fullWorkspaceItems, currentWorkspaceItems,
                otherWorkspaceItems);

        // get the active widget to be loaded first
        filterCurrentAppWidgets(currentScreenId, fullAppWidgets, currentAppWidgets,
                otherAppWidgets);

        // get the active custom widget to be loaded first
        filterCurrentCustomWidgets(currentScreenId, fullCustomWidgets, currentCustomWidgets,
                otherCustomWidgets);

        // get the active folder to be loaded first
        filterCurrentFolders(currentScreenId, idMap, fullFolders, currentFolders,
                otherFolders);

        // Both groups are sorted into reading order before their slices are formed.
        sortWorkspaceItemsSpatially(currentWorkspaceItems);
        sortWorkspaceItemsSpatially(otherWorkspaceItems);

        r = new Runnable() {
            @Override
            public void run() {

                LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);

                if (callbacks != null) {
                    callbacks.startBinding();
                    logE("startBinding :called");
                }
            }
        };
        // startBinding is posted before the screens and items, so the launcher is ready before the
        // first bindItems.
        modelNew.runOnMainThread(r, 1);


        // Screens are bound before any item that refers to them.
        bindWorkspaceScreens(oldCallbacks, orderedScreenIds);

        // Load items on the current page
        bindWorkspaceItems(oldCallbacks, currentWorkspaceItems, currentAppWidgets,
                currentCustomWidgets, currentFolders, null);
        // onPageBoundSynchronously is sent only for a page-specific bind with a valid page index.
        if (synchronizeBindPage != -1001) {
            r = new Runnable() {
                @Override
                public void run() {
                    LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                    if (callbacks != null) {
                        if (currentScreenPage != -1001) {
                            callbacks.onPageBoundSynchronously(currentScreenPage);
                        }
                    }

                }
            };
            modelNew.runOnMainThread(r, 1);
        }

        // Load all the remaining pages (if we are loading synchronously, we want to defer this
        // work until after the first render)
        if (!postOnMainThread) {
            // A full bind clears deferred runnables left from an earlier page-specific bind, so
            // they cannot bind stale items later.
            synchronized (LauncherModelNew.mLock1) {
                LauncherModelNew.mDeferredBindRunnables.clear();
            }
        }
        // The current page was posted directly above; the other pages are either posted now or
        // stored for later.
        bindWorkspaceItems(oldCallbacks, otherWorkspaceItems, otherAppWidgets,
                otherCustomWidgets, otherFolders, postOnMainThread ? LauncherModelNew.mDeferredBindRunnables : null);

        // Tell the workspace that we're done binding items

        r = () -> {
            LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
            if (callbacks != null) {
                logE("finishBindingItems :called");
                callbacks.finishBindingItems(isUpgradePath);
            } else {
                logE("finishBindingItems :skipped");
            }
            // The loading flag is cleared when this runnable runs, even if the callbacks were gone
            // and the finish call was skipped.
            mIsLoadingAndBindingWorkspace = false;
        };

        // In the deferred case the finish call is the last stored runnable, so it runs after every
        // other page has been bound.
        if (postOnMainThread) {
            LauncherModelNew.mDeferredBindRunnables.add(r);
            logE("mDeferredBindRunnables :DONE");
        } else {
            modelNew.runOnMainThread(r, 1);
        }

    }


    /**
     * Loads all the applications this launcher handles and binds them.
     */
    private void loadAndBindAllApps() {
        // Reloads only when apps were never loaded or the list is empty; otherwise it just
        // rebinds. After a reload the loaded flag becomes true only if at least one app was found
        // and the loader was not stopped.
        logE("loadAndBindAllApps - mAllAppsLoaded:" + modelNew.mAllAppsLoaded);
        if (modelNew.mAllAppsLoaded && modelNew.mBgAllAppsList.size() != 0) {
            onlyBindAllApps();
        } else {
            loadAllApps();
            synchronized (LauncherAppsLoader.this) {
                if (mStopped) {
                    logE("loadAndBindAllApps: mStopped");
                    return;
                }
                modelNew.mAllAppsLoaded = modelNew.mBgAllAppsList.size() > 0;
                logE("loadAndBindAllApps: mAllAppsLoaded=>" + modelNew.mAllAppsLoaded);
            }
        }
    }

    /**
     * Binds all loaded data to actual views on the main thread.
     */
    private void onlyBindAllApps() {
        // Binds a copy of the full app list captured now. The runnable runs at once when the
        // current thread is not sWorkerThread and is posted to the main thread otherwise.
        final LauncherCallbacks oldCallbacks = modelNew.getCallback();
        if (oldCallbacks == null) {
            // This launcher has exited and nobody bothered to tell us.  Just bail.
            return;
        }
        logE("onlyBindAllApps:" + modelNew.mBgAllAppsList.size());
        // shallow copy
        final ArrayList<AppInfo> list = new ArrayList<>(modelNew.mBgAllAppsList.getAllData());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final LauncherCallbacks callbacks = tryGetCallbacks(oldCallbacks);
                if (callbacks != null) {
                    callbacks.bindAllApplications(list);
                } else {
                    logE("Callback is null to BindAllApps");
                }

            }
        };
        boolean isRunningOnMainThread = !(LauncherModelNew.sWorkerThread.getThreadId() == Process.myTid());
        if (isRunningOnMainThread) {
            r.run();
        } else {
            modelNew.runOnMainThread(r);
        }
    }

    /**
     * Loads all the applications list and adjusting the database
     */
    private void loadAllApps() {
        // Without callbacks it returns before clearing, so the previous list and loaded flag stay.
        // An empty activity query also returns early, skipping the folder pass, index rebuild and
        // bind. Exceptions while building the list are swallowed, and the steps after the try
        // block use whatever was added before the failure.
        LauncherCallbacks callbacks = modelNew.getCallback();
        if (callbacks == null) {
            logE("loadAllApps: callback is null");
            return;
        }
        logE("loadAllApps: callback Not null");
        try {
            final PackageManager packageManager = mContext.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            modelNew.mBgAllAppsList.clear();

            List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

            // Fail if we don't have any apps
            if (apps == null || apps.isEmpty()) {
                return;
            }

            // Sorting by label before insertion gives the all-apps list alphabetical order; labels
            // are cached in mLabelCache for later use.
            Collections.sort(apps, new AppComparator.ShortcutNameComparator(packageManager, mLabelCache));

            IconCache iconCache = modelNew.getIconCache();

            for (ResolveInfo app : apps) {
                AppInfo appInfo = new AppInfo(packageManager, app, iconCache, mLabelCache);
                modelNew.mBgAllAppsList.add(appInfo);
            }

        } catch (Exception e) {
        }
        logE("loadAllApps:" + modelNew.mBgAllAppsList.size());
        // Takes the model's added list and gives the model a fresh one; the bind below sends this
        // added list, not the whole app list.
        ArrayList<AppInfo> addedApps = modelNew.mBgAllAppsList.added;
        modelNew.mBgAllAppsList.added = new ArrayList<>();

        // Runs the preset-folder pass only until loadFolder has written its preference flag.
        if (!mContext.getSharedPreferences("smart_folder", Context.MODE_PRIVATE)
                .getBoolean("folder_loaded_5", false)) {
            loadFolder();
        }

        // The search index is rebuilt from the full, freshly loaded list on each load.
        AppSearchIndex.INSTANCE.rebuild(modelNew.mBgAllAppsList.getAllAppModels());

        Runnable r = () -> {

            // The callbacks seen at the start of loadAllApps must still be current when this runs.
            final LauncherCallbacks cb = tryGetCallbacks(callbacks);
            if (cb != null) {
                cb.bindAllApplications(addedApps);
            }
        };
        modelNew.runOnMainThread(r);
    }


    /**
     * Adds an item to the database at the given container and coordinates.
     */
    public static void addItemToDatabase(Context context, final ItemInfo item, final long container,
                                         final long screenId, final int cellX, final int cellY, final boolean notify) {
        // Updates the item's position fields right away; on the worker thread it then inserts the
        // row and registers the item in the sBg collections.
        item.container = container;

        item.cellX = cellX;
        item.cellY = cellY;
        // We store hotseat items in canonical form which is this orientation invariant position
        // in the hotseat
        if (context instanceof Launcher && screenId < 0 &&
                container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            // For the hotseat, when a negative screen is passed and the context is a Launcher, the
            // stored screen is the slot order from the hotseat's getOrderInHotseat, so the value
            // does not depend on orientation.
            item.screenId = ((Launcher) context).getHotseat().getOrderInHotseat(cellX, cellY);
        } else {
            item.screenId = screenId;
        }

        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        item.onAddToDatabase(values);

        // The id is assigned synchronously, so callers can use item.id straight away, as
        // addAndBindWorkspaceFolder does for folder contents.
        item.id = LauncherAppState.getLauncherProvider().generateNewItemId();
        values.put(LauncherSettings.Favorites._ID, item.id);
        item.updateValuesWithCoordinates(values, item.cellX, item.cellY);

        Runnable r = () -> {
            // notify picks the URI that notifies observers or the one that does not.
            cr.insert(notify ? LauncherSettings.Favorites.CONTENT_URI
                    : LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION, values);
            // Lock on mBgLock *after* the db operation
            synchronized (sBgLock) {
                // The item is checked before it is added to the id map.
                LauncherModelNew.checkItemInfoLocked(item.id, item, null);
                sBgItemsIdMap.put(item.id, item);
                // A folder falls through into the shortcut case so it is also a workspace item
                // when placed on the desktop or hotseat; item types not listed go only into the id
                // map.
                switch (item.itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                        sBgFolders.put(item.id, (FolderInfo) item);
                        // Fall through
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    case 5:
                    case 7:
                        if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                                item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                            sBgWorkspaceItems.add(item);
                        }
                        break;
                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                        sBgAppWidgets.add((LauncherAppWidgetInfo) item);
                        break;
                    case 6: // custom widget
                        sBgCustomAppWidgets.add((LauncherAppWidgetInfo) item);
                        break;
                }
            }
        };
        LauncherModelNew.runOnWorkerThread(r);
    }

    /**
     * The stack trace and id are captured at call time; the check runs later on the worker thread
     * under sBgLock, against an item whose fields may have changed since.
     */
    public static void checkItemInfo(final ItemInfo item) {

        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        final long itemId = item.id;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (sBgLock) {
                    LauncherModelNew.checkItemInfoLocked(itemId, item, stackTrace);
                }
            }
        };
        LauncherModelNew.runOnWorkerThread(r);
    }


}
