/*
 * Holds the launcher's in-memory model and turns system broadcasts, loader requests and item edits
 * into work for one shared background handler thread, with results handed back through a deferred
 * handler to the main thread. Package, storage, locale, configuration and date broadcasts arrive
 * in onReceive and become PackageUpdatedTask, loader or calendar-icon runnables posted to the
 * worker. startLoader, stopLoader and resetLoadedState share mLoaderTask and the loaded flags
 * under mLock. The static helpers write favorites and screen rows through the ContentResolver and
 * then patch the LauncherAppsLoader collections under sBgLock. Results reach the UI only through
 * the weakly held LauncherCallbacks, so initialize must run before loads or binds have any effect.
 */
package com.welrovan.smart.android;

import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.models.ItemInfoFilter;
import com.welrovan.smart.android.models.LauncherAppsLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.models.tasks.CalenderIconChangeTask;
import com.welrovan.smart.android.models.tasks.OnlyActiveNotificationChangeTask;
import com.welrovan.smart.android.models.tasks.PackageUpdatedTask;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.NotificationData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Maintains in-memory state of the Launcher. It is expected that there should be only one
 * LauncherModel object held in a static. Also provide APIs for updating the database state
 * for the Launcher.
 */
public class LauncherModelNew extends BroadcastReceiver {

    public static final boolean LOGD = false;
    private static final long INVALID_SCREEN_ID = -1L;
    /**
     * Read once in the constructor from Environment.isExternalStorageRemovable(); it gates the
     * reload after external apps return and the icon checks in queueIconToBeChecked.
     */
    public final boolean mAppsCanBeOnRemoveableStorage;
    /**
     * Queue for main-thread work: runOnMainThread from the worker, the deferred page binds and the
     * settings and widget binds all post here, and page binds carry the
     * MAIN_THREAD_BINDING_RUNNABLE tag that unbindItemInfosAndClearQueuedBindRunnables later
     * cancels by.
     */
    private final DeferredHandler mHandler = new DeferredHandler();
    /**
     * Custom broadcast action; onReceive answers it by reposting the calendar icon task on the
     * worker.
     */
    public final static String ACTION_DATE_CHANGED = "com.welrovan.smart.android.action.DATE_CHANGED";
    public static final int LOADER_FLAG_NONE = 0;
    private static final int ITEMS_CHUNK = 6; // batch size for the workspace icons
    public static final boolean UPGRADE_USE_MORE_APPS_FOLDER = false;
    /**
     * Guards mCallbacks and mLoaderTask, and the loaded flags while resetLoadedState clears them.
     */
    public static final Object mLock = new Object();
    /**
     * Guards only mDeferredBindRunnables, kept apart from mLock so draining deferred binds does
     * not wait on a loader start or stop.
     */
    public static final Object mLock1 = new Object();
    private final LauncherAppState mApp;
    private final IconCache mIconCache;
    /**
     * The current loader; startLoader replaces it after stopLoaderLocked has stopped the previous
     * one.
     */
    public LauncherAppsLoader mLoaderTask;
    /**
     * Set true by flushWorkerThread before it waits and cleared by its waiter runnable once the
     * worker reaches it; volatile so other threads read the current value.
     */
    public volatile boolean mFlushingWorkerThread;
    /**
     * Together with mAllAppsLoaded decides whether startLoader may bind a page synchronously;
     * cleared by resetLoadedState.
     */
    public boolean mWorkspaceLoaded;

    /**
     * Single background thread shared by all instances because it is static; started in the static
     * block below, before any handler posts to it.
     */
    public static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");

    /**
     * Handler on sWorkerThread's looper; its posts run one at a time in posting order, which is
     * what lets later work rely on earlier work having finished.
     */
    private static final Handler sWorker;

    static {
        // start must come before getLooper, since getLooper returns null for a HandlerThread that
        // was never started.
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }

    /**
     * Tag passed to mHandler.post for page binds, so they can be cancelled as one group.
     */
    public static final int MAIN_THREAD_BINDING_RUNNABLE = 1;

    /**
     * Page binds held back during a synchronous bind; drained by bindRemainingSynchronousPages and
     * cleared at the start of every startLoader, under mLock1 in both places.
     */
    public static final ArrayList<Runnable> mDeferredBindRunnables = new ArrayList<Runnable>();

    /**
     * One reusable runnable, so removeCallbacks in onReceive can drop a pending copy before
     * posting it again.
     */
    private final CalenderIconChangeTask mCalenderIconTask;
    /**
     * Weak so the model does not keep a finished launcher alive; a cleared reference makes
     * startLoader return early and makes the bind runnables skip their work.
     */
    private WeakReference<LauncherCallbacks> mCallbacks;
    /**
     * Built lazily in getFallbackIcon from the icon cache's full-resolution default activity icon.
     */
    private Bitmap mDefaultIcon;
    /**
     * Cleared by resetLoadedState; both this and mWorkspaceLoaded must be true for startLoader to
     * take the synchronous bind path.
     */
    public boolean mAllAppsLoaded;
    public AllAppsList mBgAllAppsList;
    /**
     * Last seen mobile country code; onReceive compares each configuration change against it and
     * reloads when it differs.
     */
    protected int mPreviousConfigMcc;

    /**
     * Captures the removable-storage flag and the starting MCC, builds the all-apps list over the
     * shared icon cache and app filter, and hands this model to the calendar icon task.
     */
    LauncherModelNew(LauncherAppState app, IconCache iconCache, AppFilter appFilter) {
        Context context = app.getContext();
        mAppsCanBeOnRemoveableStorage = Environment.isExternalStorageRemovable();

        mApp = app;
        mBgAllAppsList = new AllAppsList(iconCache, appFilter);
        mIconCache = iconCache;

        final Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        mCalenderIconTask = new CalenderIconChangeTask(this);
        mPreviousConfigMcc = config.mcc;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherAppState getApp() {
        return mApp;
    }

    /**
     * A null argument replaces the callbacks only on the very first call: with mCallbacks null it
     * stores a WeakReference to null, but once a reference exists a later null leaves it in place.
     */
    public void initialize(LauncherCallbacks callbacks) {
        synchronized (mLock) {
            // Keep the previous callback when the new one is null
            if (mCallbacks == null || callbacks != null) {
                mCallbacks = new WeakReference<>(callbacks);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The data URI carries the package as its scheme-specific part, so
            // package:com.example.app yields com.example.app.
            final String packageName = intent.getData().getSchemeSpecificPart();
            // EXTRA_REPLACING marks the remove and add pair that the system sends around an app
            // update.
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Operation codes handled by PackageUpdatedTask
            int op = PackageUpdatedTask.OP_ADD;

            if (packageName == null || packageName.isEmpty()) {
                // they sent us a bad intent
                return;
            }

            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                op = PackageUpdatedTask.OP_UPDATE;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // A remove that is part of a replace is followed by an ADDED broadcast with
                // EXTRA_REPLACING, and that one becomes an update. Acting on the remove as
                // well would drop the app's items only to re-add them.
                if (!replacing) {
                    op = PackageUpdatedTask.OP_REMOVE;

                    // Search filter entries for the package are dropped right away, on the
                    // receiving thread, and only for a true uninstall.
                    SearchAppFilter.removePackageOnUninstall(context, packageName);
                } else {
                    // Nothing to do while the package is being replaced
                    op = PackageUpdatedTask.OP_NONE;
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // If we're replacing, we don't want to remove all the apps
                if (replacing)
                    op = PackageUpdatedTask.OP_UPDATE;
                else
                    op = PackageUpdatedTask.OP_ADD;
            }

            // OP_NONE arises only for a replacing remove, so nothing is queued in that case.
            if (op != PackageUpdatedTask.OP_NONE) {
                // The removed package is compared with the icon pack setting before the task is
                // built, so a single task carries the icon-pack case as OP_REMOVE_THEME instead of OP_REMOVE.
                if (op == PackageUpdatedTask.OP_REMOVE) {
                    Log.d("OP_REMOVE", AppSettings.get().getIconPackOnly() + " : =>" + packageName);
                    // The removed package is the icon pack in use
                    if (packageName.equals(AppSettings.get().getIconPackOnly())) {
                        op = PackageUpdatedTask.OP_REMOVE_THEME;
                    }
                }
                // The task takes an array even for one package, the same shape the storage
                // broadcasts pass in.
                enqueuePackageUpdated(new PackageUpdatedTask(this, op, new String[]{packageName}));
            }

        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // First, schedule to add these apps back in.
            String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            // A broadcast without the changed-package list does nothing.
            if (packages != null) {
                if (replacing) {
                    // If we're replacing the items, we don't want to add all of them
                    enqueuePackageUpdated(new PackageUpdatedTask(this, PackageUpdatedTask.OP_UPDATE, packages));
                } else {
                    enqueuePackageUpdated(new PackageUpdatedTask(this, PackageUpdatedTask.OP_ADD, packages));
                    // With removable storage a full reload follows the add, and
                    // startLoaderFromBackground may hold it until the launcher resumes.
                    if (mAppsCanBeOnRemoveableStorage) {
                        // Reload the workspace to make sure all the icons are loaded.
                        startLoaderFromBackground();
                    }
                }
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A replacing unmount is ignored; only a true unavailability marks the packages
            // OP_UNAVAILABLE.
            if (!replacing) {
                String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (packages != null) {
                    enqueuePackageUpdated(new PackageUpdatedTask(this, PackageUpdatedTask.OP_UNAVAILABLE, packages));
                }
            }
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // Force reload the launcher so titles follow the new locale (labels read again).
            mIconCache.flush();
            // Runs after the cache flush, so the reload reads labels fresh instead of taking them
            // from cached entries.
            forceReload();
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // Reload when the mobile country code has changed.
            Resources res = context.getResources();
            Configuration currentConfig = res.getConfiguration();
            // Example: a stored MCC of 310 and a new MCC of 234 forces a reload, while a change of
            // other settings with the MCC still 310 does not.
            if (mPreviousConfigMcc != currentConfig.mcc) {
                forceReload();
            }
            // Stored on every configuration change, reload or not, so the next comparison is
            // against the latest value.
            mPreviousConfigMcc = currentConfig.mcc;
        } else if (ACTION_DATE_CHANGED.equals(action)) {
            // Removing first leaves at most one pending calendar task on the worker, however many
            // date broadcasts arrive.
            sWorker.removeCallbacks(mCalenderIconTask);
            sWorker.post(mCalenderIconTask);
        }
    }

    /**
     * Reloads the workspace items from the DB and re-binds the workspace.
     */
    void forceReload() {
        // Clearing both flags first also stops the current loader and keeps the following
        // startLoader off the synchronous-bind path.
        resetLoadedState(true, true);
        startLoaderFromBackground();
    }

    /**
     * Stops any running loader under mLock before clearing the chosen flags; passing false for a
     * flag leaves it as it was.
     */
    public void resetLoadedState(boolean resetAllAppsLoaded, boolean resetWorkspaceLoaded) {
        synchronized (mLock) {
            // Stop any existing loaders first, so they don't set mAllAppsLoaded or
            // mWorkspaceLoaded to true later
            stopLoaderLocked();
            if (resetAllAppsLoaded) mAllAppsLoaded = false;
            if (resetWorkspaceLoaded) mWorkspaceLoaded = false;
        }
    }

    /**
     * When the launcher is in the background, it's possible for it to miss paired
     * configuration changes.  So whenever we trigger the loader from the background
     * tell the launcher that it needs to re-run the loader when it comes back instead
     * of doing it now.
     */
    public void startLoaderFromBackground() {
        // Stays false when initialize was never called or the launcher has been collected, so
        // nothing loads.
        boolean runLoader = false;
        if (mCallbacks != null) {
            // Only actually run the loader if they're not paused.
            LauncherCallbacks callbacks = mCallbacks.get();
            if (callbacks != null) {
                // setLoadOnResume returning true means the launcher recorded the request for
                // later; only false starts a load now.
                if (!callbacks.setLoadOnResume()) {
                    runLoader = true;
                }
            }
        }
        if (runLoader) {
            // -1001 is the value startLoader treats as no synchronous page, so this load always
            // goes through the worker.
            startLoader(false, -1001);
        }
    }

    // If there is already a loader task running, tell it to stop.
    // returns true if isLaunching() was true on the old task
    private boolean stopLoaderLocked() {
        boolean isLaunching = false;
        LauncherAppsLoader oldTask = mLoaderTask;
        if (oldTask != null) {
            if (oldTask.isLaunching()) {
                isLaunching = true;
            }
            // Every caller shown here already holds mLock when this runs.
            oldTask.stopLocked();
        }
        return isLaunching;
    }

    public void startLoader(boolean isLaunching, int synchronousBindPage) {
        LauncherAppsLoader.logE("startLoader=> isLaunching:" + isLaunching + " synchronousBindPage:" + synchronousBindPage);
        startLoader(isLaunching, synchronousBindPage, LOADER_FLAG_NONE);
    }

    /**
     * Example: startLoader(false, 2) with both loaded flags true binds page 2 on the calling
     * thread; with either flag false, or with page -1001, the new task is posted to the worker
     * instead.
     */
    public void startLoader(boolean isLaunching, int synchronousBindPage, int loadFlags) {
        // Clear any deferred bind-runnables from the synchronized load process
        // We must do this before any loading/binding is scheduled below.
        synchronized (mLock1) {
            mDeferredBindRunnables.clear();
        }

        synchronized (mLock) {
            if (mCallbacks == null || mCallbacks.get() == null) {
                // This launcher has exited and nobody bothered to tell us.  Just bail.
                return;
            }

            // If there is already one running, tell it to stop.
            // also, don't downgrade isLaunching if we're already running
            isLaunching = isLaunching || stopLoaderLocked();
            // The new task stays in launching mode if the old one was, as reported by
            // stopLoaderLocked.
            mLoaderTask = new LauncherAppsLoader(mApp.getContext(), this, isLaunching, loadFlags);
            if (synchronousBindPage != -1001 && mAllAppsLoaded
                    && mWorkspaceLoaded) {
                mLoaderTask.runBindSynchronousPage(synchronousBindPage);
            } else {
                // The worker thread is put back to normal priority before the full load is queued
                // on it.
                sWorkerThread.setPriority(Thread.NORM_PRIORITY);
                sWorker.post(mLoaderTask);
            }
        }
    }

    /**
     * Moves each deferred page bind onto the main-thread queue with the binding tag, then empties
     * the list, all while holding mLock1; an exception is swallowed and skips the clear.
     */
    void bindRemainingSynchronousPages() {
        // Post the remaining side pages to be loaded
        synchronized (mLock1) {
            try {
                if (!mDeferredBindRunnables.isEmpty()) {
                    for (final Runnable r : mDeferredBindRunnables) {
                        mHandler.post(r, MAIN_THREAD_BINDING_RUNNABLE);
                    }
                    mDeferredBindRunnables.clear();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike startLoader, keeps mLoaderTask in place and leaves the loaded flags untouched.
     */
    public void stopLoader() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                mLoaderTask.stopLocked();
            }
        }
    }

    /**
     * All package updates share the worker queue, so they run in arrival order and after any
     * loader task already posted.
     */
    void enqueuePackageUpdated(PackageUpdatedTask task) {
        sWorker.post(task);
    }

    /**
     * Scans every item in sBgItemsIdMap through ModelUtils.filterItemInfos and keeps those whose
     * component belongs to the package pn.
     */
    public ArrayList<ItemInfo> getItemInfoForPackageName(final String pn){
        ItemInfoFilter filter  = new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName cn) {
                return cn.getPackageName().equals(pn);
            }
        };
        return ModelUtils.filterItemInfos(LauncherAppsLoader.sBgItemsIdMap.values(), filter);
    }

    /**
     * Same scan as getItemInfoForPackageName, but the component must equal cname exactly, class
     * name included.
     */
    public ArrayList<ItemInfo> getItemInfoForComponentName(final ComponentName cname) {

        ItemInfoFilter filter  = new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName component) {
                return component.equals(cname);
            }
        };
        return ModelUtils.filterItemInfos(LauncherAppsLoader.sBgItemsIdMap.values(), filter);
    }

    /**
     * Null both before initialize and after the launcher has been collected.
     */
    public LauncherCallbacks getCallback() {
        return mCallbacks != null? mCallbacks.get():null;
    }

    /**
     * Places each new app or shortcut in the next free workspace cell, writes it to the favorites
     * table and binds the new items; all placement work runs on the worker.
     */
    public void addAndBindAddedWorkspaceApps(
            final Context context, final ArrayList<ItemInfo> workspaceApps) {

        // Captured now so the later bind can tell whether the launcher changed in between.
        final LauncherCallbacks boundCallbacks = mCallbacks != null ? mCallbacks.get() : null;

        if (workspaceApps == null || workspaceApps.isEmpty()) {
            return;
        }

        runOnWorkerThread(new Runnable() {
            public void run() {

                final ArrayList<ItemInfo> addedItems = new ArrayList<ItemInfo>();
                final ArrayList<Long> newScreenIds = new ArrayList<Long>();
                final ArrayList<AppInfo> restoredApps = new ArrayList<AppInfo>();
                final ArrayList<Long> availableScreens = new ArrayList<Long>();
                // Screen ids are collected in the TreeMap's ascending key order, so the placement
                // search sees them in that order.
                final TreeMap<Integer, Long> orderedScreen = ModelUtils.loadWorkspaceScreensDb(context);
                for (Integer i : orderedScreen.keySet()) {
                    Long id = orderedScreen.get(i);
                    if (id != null) {
                        availableScreens.add(id);
                    }
                }

                // sBgLock is held for the whole placement loop, so other model writers wait until
                // every item has been placed.
                synchronized (LauncherAppsLoader.sBgLock) {
                    for (ItemInfo ai : workspaceApps) {
                        String title = ai.title.toString();

                        Intent intent = ai.getIntent();

                        // An existing shortcut with the same title and intent is not added again;
                        // if it belongs to a restored app it is only queued for an update bind.
                        if (ModelUtils.shortcutExists(context, title, intent)) {
                            if (ai instanceof AppInfo && ModelUtils.appWasRestored(context, intent)) {
                                restoredApps.add((AppInfo) ai);
                            }
                            continue;
                        }

                        // allowMinScreen chooses the fourth search argument: 1 when screens exist,
                        // 0 when the list is empty.
                        boolean allowMinScreen = !availableScreens.isEmpty();
                        Pair<Long, int[]> coords = ModelUtils.findNextAvailableIconSpace(
                                context, title, intent, allowMinScreen ? 1 : 0, availableScreens);

                        if (coords == null) {
                            LauncherProvider lp = LauncherAppState.getLauncherProvider();

                            // If we can't find a valid position, then just add new screens,
                            // as many as necessary to satisfy the startPosition.
                            int numPagesToAdd = Math.max(1, (allowMinScreen ? 1 : 0) + 1 - availableScreens.size());
                            // Example: no screens gives max(1, 0 + 1 - 0) = 1, one screen gives
                            // max(1, 1 + 1 - 1) = 1 and three give max(1, -1) = 1, so each failed
                            // search adds one new screen id.
                            while (numPagesToAdd > 0) {
                                long instId = lp.generateNewScreenId();
                                // New ids go into both lists: newScreenIds for the bind,
                                // availableScreens for the retry and for the screen-order write
                                // after the loop.
                                newScreenIds.add(instId);
                                availableScreens.add(instId);
                                numPagesToAdd--;
                            }

                            coords = ModelUtils.findNextAvailableIconSpace(context, title, intent,
                                    allowMinScreen ? 1 : 0, availableScreens);
                        }

                        // If even the added screen has no room the item is skipped, while the
                        // added screen stays in both lists.
                        if (coords == null) {
                            continue;
                        }

                        ShortcutInfo shortcutInfo;
                        // Apps become shortcuts through makeShortcut; items of any other type are
                        // dropped.
                        if (ai instanceof ShortcutInfo) {
                            shortcutInfo = (ShortcutInfo) ai;
                        } else if (ai instanceof AppInfo) {
                            shortcutInfo = ((AppInfo) ai).makeShortcut();
                        } else {
                            continue;
                        }

                        // Add the shortcut to the db
                        LauncherAppsLoader.addItemToDatabase(context, shortcutInfo,
                                LauncherSettings.Favorites.CONTAINER_DESKTOP,
                                coords.first,
                                coords.second[0], coords.second[1],
                                false);
                        // Save the ShortcutInfo for binding in the workspace
                        addedItems.add(shortcutInfo);
                    }
                }

                // Update the workspace screens
                updateWorkspaceScreenOrder(context, "addAndBindAddedWorkspaceApps", availableScreens);

                // The screen order is rewritten even when nothing was added; the bind runs only
                // when there is something to show.
                if (!addedItems.isEmpty()) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            LauncherCallbacks currentCallbacks = mCallbacks != null ? mCallbacks.get() : null;
                            // A different or missing launcher skips the bind, though the items are
                            // already in the database.
                            if (currentCallbacks != null && boundCallbacks == currentCallbacks) {
                                ArrayList<ItemInfo> addAnimated = new ArrayList<ItemInfo>();
                                ArrayList<ItemInfo> addNotAnimated = new ArrayList<ItemInfo>();
                                if (!addedItems.isEmpty()) {
                                    // Items on the screen of the last added item animate in and
                                    // all others appear without animation. Example: items placed
                                    // on screens 3, 3 and 4 give one animated item on 4 and two
                                    // plain ones on 3.
                                    final long lastScreenId = addedItems.get(addedItems.size() - 1).screenId;
                                    for (ItemInfo ii : addedItems) {
                                        if (ii.screenId == lastScreenId) {
                                            addAnimated.add(ii);
                                        } else {
                                            addNotAnimated.add(ii);
                                        }
                                    }
                                }
                                // Add the items to the workspace.
                                boundCallbacks.bindAppsAdded(newScreenIds, addNotAnimated, addAnimated, null);
                                // Restored apps are rebound only when at least one new item was
                                // added, since this check sits inside that branch.
                                if (!restoredApps.isEmpty()) {
                                    boundCallbacks.bindAppsUpdated(restoredApps);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The bitmap is built once from the icon cache, and each caller gets the result of
     * Bitmap.createBitmap applied to it.
     */
    public Bitmap getFallbackIcon() {
        if (mDefaultIcon == null) {
            Context c = LauncherAppState.getInstance().getContext();
            mDefaultIcon = Utilities.createIconBitmap(mIconCache.getFullResDefaultActivityIcon(), c);
        }
        return Bitmap.createBitmap(mDefaultIcon);
    }

    /**
     * Each call posts a fresh task, so the worker handles notification batches in call order.
     */
    public void updateNotifications(List<NotificationData> notifications){
        sWorker.post(new OnlyActiveNotificationChangeTask(notifications, this));
    }

    /**
     * Wraps the one notification in a singleton list and reuses the batch task.
     */
    public void updateNotification(NotificationData notification){
        sWorker.post(new OnlyActiveNotificationChangeTask(Collections.singletonList(notification), this));
    }

    /**
     * Binds apps into the all-apps list without writing anything to the database; restored apps
     * first have their preloaded icons deleted and get an update bind.
     */
    public void addAppsToAllApps(final Context ctx, final ArrayList<AppInfo> allAppsApps) {

        final LauncherCallbacks boundCallbacks = mCallbacks != null ? mCallbacks.get() : null;

        if (allAppsApps == null || allAppsApps.isEmpty()) {
            return;
        }

        final ArrayList<AppInfo> restoredApps = new ArrayList<AppInfo>();

        for (AppInfo ai : allAppsApps) {
            // The restored checks run on the calling thread, before any hop to another thread.
            if (ModelUtils.appWasRestored(ctx, ai.getIntent())) {
                restoredApps.add(ai);
            }
        }

        // Called off the worker, the hop there and back puts the bind behind all work already
        // queued on the worker.
        runOnWorkerThread(new Runnable() {
            public void run() {
                runOnMainThread(new Runnable() {
                    public void run() {
                        LauncherCallbacks currentCallbacks = mCallbacks != null ? mCallbacks.get() : null;
                        // Drops the bind if the launcher changed since the call or was never set.
                        if (boundCallbacks != currentCallbacks) {
                            return;
                        }
                        if (currentCallbacks == null) {
                            return;
                        }

                        if (!restoredApps.isEmpty()) {
                            for (AppInfo info : restoredApps) {
                                Intent intent = info.getIntent();
                                if (intent != null) {
                                    mIconCache.deletePreloadedIcon(intent.getComponent());
                                }
                            }
                            boundCallbacks.bindAppsUpdated(restoredApps);
                        }
                        // The apps go only in the last argument, with the screen and workspace
                        // lists passed as null.
                        boundCallbacks.bindAppsAdded(null, null, null, allAppsApps);
                    }
                });
            }
        });
    }

    public void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    public void runIdle(Runnable r) {
        mHandler.postIdle(r);
    }

    public void flush() {
        mHandler.flush();
    }

    public void runOnMainThread(Runnable r, int type) {
        if (sWorkerThread.getThreadId() == android.os.Process.myTid()) {
            // If we are on the worker thread, post onto the main handler
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Thread identity is checked by kernel thread id, so code already on the worker runs inline
     * instead of queueing behind itself.
     */
    public static void runOnWorkerThread(Runnable r) {
        if (sWorkerThread.getThreadId() == android.os.Process.myTid()) {
            r.run();
        } else {
            // If we are not on the worker thread, then post to the worker handler
            sWorker.post(r);
        }
    }

    public static Looper getWorkerLooper() {
        return sWorkerThread.getLooper();
    }

    /**
     * Looks up the model's own instance for itemId; the field comparison only happens when a
     * different object with that id is stored and both are shortcuts.
     */
    public static void checkItemInfoLocked(
            final long itemId, final ItemInfo item, StackTraceElement[] stackTrace) {
        ItemInfo modelItem = LauncherAppsLoader.sBgItemsIdMap.get(itemId);
        if (modelItem != null && item != modelItem) {
            // check all the data is consistent
            if (modelItem instanceof ShortcutInfo && item instanceof ShortcutInfo) {
                ShortcutInfo modelShortcut = (ShortcutInfo) modelItem;
                ShortcutInfo shortcut = (ShortcutInfo) item;
                // Any exception from a null title, intent or drop position during the comparison
                // is caught and ignored.
                try {
                    if (modelShortcut.title.toString().equals(shortcut.title.toString()) &&
                            modelShortcut.intent.filterEquals(shortcut.intent) &&
                            modelShortcut.id == shortcut.id &&
                            modelShortcut.itemType == shortcut.itemType &&
                            modelShortcut.container == shortcut.container &&
                            modelShortcut.screenId == shortcut.screenId &&
                            modelShortcut.cellX == shortcut.cellX &&
                            modelShortcut.cellY == shortcut.cellY &&
                            modelShortcut.spanX == shortcut.spanX &&
                            modelShortcut.spanY == shortcut.spanY &&
                            (modelShortcut.dropPos != null ||
                                    shortcut.dropPos != null) &&
                            (modelShortcut.dropPos != null &&
                                    shortcut.dropPos != null)
                            &&
                            (modelShortcut.dropPos[0] == shortcut.dropPos[0] &&
                                    modelShortcut.dropPos[1] == shortcut.dropPos[1])) {
                        // For all intents and purposes, this is the same object
                        return;
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Rebuilds the settings activity's entry on the worker with unreadNum set from setup, then
     * rebinds it on the main thread if the launcher is unchanged; exceptions are printed rather
     * than thrown.
     */
    public void updateSettingBadge(boolean setup) {
        try {
            final Context context = mApp.getContext();
            final LauncherCallbacks callbacks = getCallback();
            if(callbacks == null){
                LauncherAppsLoader.logE("updateSettingBadge=> Null Callback");
                return;
            }
            sWorker.post(() -> {
                try {
                    ComponentName componentName = new ComponentName(context, "com.welrovan.smart.android.settings.ui.SettingsActivity");
                    final ArrayList<AppInfo> arrayList = new ArrayList<>();
                    AppInfo app;
                    ResolveInfo resolve = null;
                    // The existing all-apps entry is reused when present, so the badge change
                    // lands on the object already in the list.
                    app = mBgAllAppsList.findApplicationInfoLocked(componentName);
                    if (app == null) {
                        app = new AppInfo(context.getPackageManager(), componentName);
                    }
                    mIconCache.removeIcon(app.componentName);
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0);

                        // resolve stays null when the package lookup fails; that branch first
                        // fills the app through the single-argument getTitleAndIcon.
                        resolve = context.getPackageManager().resolveActivity(
                                app.getIntent(), AppInfo.initFlags(packageInfo));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        mIconCache.getTitleAndIcon(app);
                    }

                    app.unreadNum = setup ?-2: 0;
                    mIconCache.getTitleAndIcon(app, resolve, null);

                    arrayList.add(app);
                    LauncherAppsLoader.logE("updateSettingBadge=> Changed badge "+setup+" "+app.unreadNum);
                    // The same capture-and-compare check as the other binds, so the update reaches
                    // only the launcher that asked for it.
                    mHandler.post(() -> {
                        LauncherCallbacks currentCallback = getCallback();
                        if (currentCallback != null && callbacks == currentCallback) {
                            LauncherAppsLoader.logE("UnreadNumberChangeTask:Settings" + arrayList.size());
                            callbacks.bindAppsUpdated(arrayList);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the values of the item in the DB on a background thread,
     * then refreshes the in-memory item lists.
     */
    static void updateItemInDatabaseHelper(Context context, final ContentValues values,
            final ItemInfo item, final String callingFunction) {
        // The id and URI are fixed on the calling thread, so a later change to item.id does not
        // redirect this update.
        final long itemId = item.id;
        final Uri uri = LauncherSettings.Favorites.getContentUri(itemId, false);
        final ContentResolver cr = context.getContentResolver();

        // The stack trace is taken on the calling thread, so the worker-side check receives the
        // original caller's frames.
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        LauncherModelNew.runOnWorkerThread(new Runnable() {
            public void run() {
                // The database write finishes before the in-memory lists are touched.
                cr.update(uri, values, null, null);
                updateItemArrays(item, itemId, stackTrace);
            }
        });
    }

    /**
     * valuesList must line up with items by index, and a shorter valuesList throws inside the
     * worker runnable; all updates go to the provider as a single batch.
     */
    static void updateItemsInDatabaseHelper(Context context, final ArrayList<ContentValues> valuesList,
            final ArrayList<ItemInfo> items, final String callingFunction) {
        final ContentResolver cr = context.getContentResolver();
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        LauncherModelNew.runOnWorkerThread(new Runnable() {
            public void run() {
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    ItemInfo item = items.get(i);
                    final long itemId = item.id;
                    final Uri uri = LauncherSettings.Favorites.getContentUri(itemId, false);
                    ContentValues values = valuesList.get(i);

                    ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
                    updateItemArrays(item, itemId, stackTrace);
                }
                try {
                    // A failed batch is only printed; nothing is retried.
                    cr.applyBatch(LauncherSettings.AUTHORITY, ops);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps sBgWorkspaceItems in step with an item's container: a desktop or hotseat item of a
     * listed type is added once, and an item whose container is neither is removed.
     */
    public static void updateItemArrays(ItemInfo item, long itemId, StackTraceElement[] stackTrace) {
        // Lock on mBgLock *after* the db operation
        synchronized (LauncherAppsLoader.sBgLock) {
            checkItemInfoLocked(itemId, item, stackTrace);

            // The model's instance is used rather than the passed item, so the list holds the same
            // object as sBgItemsIdMap.
            ItemInfo modelItem = LauncherAppsLoader.sBgItemsIdMap.get(itemId);
            // This is to include only top level componentInfos. This condition will be true only
            // for items that were originally present in workspace OR items that were folder contents
            if (modelItem != null &&
                    (modelItem.container == LauncherSettings.Favorites.CONTAINER_DESKTOP ||
                            modelItem.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT)) {

                switch (modelItem.itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    case 5: // all apps button
                    case 7: // booster
                        // The contains check keeps repeated updates from adding the same item
                        // twice.
                        if (!LauncherAppsLoader.sBgWorkspaceItems.contains(modelItem)) {
                            LauncherAppsLoader.sBgWorkspaceItems.add(modelItem);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                LauncherAppsLoader.sBgWorkspaceItems.remove(modelItem);
            }
        }
    }

    /**
     * Blocks the caller until everything already queued on the worker ahead of the waiter has run.
     */
    public void flushWorkerThread() {
        mFlushingWorkerThread = true;
        Runnable waiter = new Runnable() {
            public void run() {
                synchronized (this) {
                    notifyAll();
                    mFlushingWorkerThread = false;
                }
            }
        };

        // The caller takes the waiter's monitor before posting it; the waiter needs that monitor
        // to notify, which it gets only once wait releases it, so the notification cannot come
        // before the wait.
        synchronized (waiter) {
            runOnWorkerThread(waiter);
            if (mLoaderTask != null) {
                synchronized (mLoaderTask) {
                    // Wakes a loader task that is waiting on its own monitor.
                    mLoaderTask.notify();
                }
            }
            boolean success = false;
            // An interrupt only restarts the wait; the loop ends at the first normal return from
            // wait.
            while (!success) {
                try {
                    waiter.wait();
                    success = true;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Inserts one screen row with the given id and rank on the worker; failures are swallowed and
     * sBgWorkspaceScreens is not touched.
     */
    public void addNewScreenId(final Context context, final int rank, final Long screenId) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = LauncherSettings.WorkspaceScreens.CONTENT_URI;

        runOnWorkerThread(new Runnable() {
            public void run() {

                ArrayList<ContentProviderOperation> workspaceUpdate =
                        new ArrayList<>();
                ContentValues newScreenValues = new ContentValues();
                newScreenValues.put("_id", screenId);
                newScreenValues.put("screenRank", rank);
                workspaceUpdate.add(
                        ContentProviderOperation.newInsert(uri).withValues(newScreenValues)
                                .build());

                try {
                    cr.applyBatch(LauncherSettings.AUTHORITY, workspaceUpdate);
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Rewrites the whole screen table in list order on the worker, then mirrors it into
     * sBgWorkspaceScreens and the provider's max screen id.
     */
    public void updateWorkspaceScreenOrder(final Context context, final String caller, final ArrayList<Long> screens) {

        // Copied at call time so later edits to the caller's list do not change what gets written.
        final ArrayList<Long> screensCopy = new ArrayList<>(screens);
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = LauncherSettings.WorkspaceScreens.CONTENT_URI;

        // Remove any negative screen ids -- these aren't persisted
        Iterator<Long> iter = screensCopy.iterator();
        // Example: [3, -1, 7] becomes [3, 7].
        while (iter.hasNext()) {
            long id = iter.next();
            if (id < 0) {
                iter.remove();
            }
        }

        runOnWorkerThread(new Runnable() {
            public void run() {

                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<>();
                // The delete has no selection, so it targets all screen rows before they are
                // rewritten with ranks equal to list positions: [3, 7] gives rows (3, rank 0) and
                // (7, rank 1).
                ops.add(ContentProviderOperation.newDelete(uri).build());
                // An empty list falls back to the screens from loadWorkspaceScreensDbByFav rather
                // than writing no rows after the delete.
                if (screensCopy.size() == 0) {
                    screensCopy.addAll(ModelUtils.loadWorkspaceScreensDbByFav(context));
                }
                for (int i = 0; i < screensCopy.size(); i++) {
                    ContentValues values = new ContentValues();
                    Long v = screensCopy.get(i);
                    values.put("_id", v);
                    values.put("screenRank", i);
                    ops.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                }
                try {
                    cr.applyBatch(LauncherSettings.AUTHORITY, ops);
                } catch (Exception e) {
                }

                // Update the max workspace screen id
                synchronized (LauncherAppsLoader.sBgLock) {
                    // The in-memory screen list is replaced to match, and updateMaxScreenId
                    // receives the largest id, 7 in the example above.
                    LauncherAppsLoader.sBgWorkspaceScreens.clear();
                    LauncherAppsLoader.sBgWorkspaceScreens.addAll(screensCopy);
                    if (!LauncherAppsLoader.sBgWorkspaceScreens.isEmpty()) {
                        LauncherAppState.getLauncherProvider().updateMaxScreenId(Collections.max(LauncherAppsLoader.sBgWorkspaceScreens));
                    }
                }

            }
        });
    }

    /**
     * True as soon as one item of type 5 is found among the workspace items.
     */
    private static boolean hasAllAppsShortcut() {
        for (final ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            // 5 is the all apps button item type
            if (item.itemType == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the sorted widget and shortcut list on the worker and binds it on the main thread
     * through bindPackagesUpdated, skipping the bind if the launcher changed meanwhile.
     */
    public void getSortedWidgetsAndShortcutsInMain(Context context) {
        final LauncherCallbacks callbacks = mCallbacks != null ? mCallbacks.get():null;
        if(callbacks==null) return;
        sWorker.post(() -> {
            final ArrayList<Object> widgets = ModelUtils.getSortedWidgetsAndShortcuts(context);
            mHandler.post(() -> {
                if (callbacks == (mCallbacks != null ? mCallbacks.get():null)) {
                    callbacks.bindPackagesUpdated(widgets);
                }
            });
        });
    }

    /**
     * False when no loader has been started yet.
     */
    boolean isLoadingWorkspace() {
        synchronized (mLock) {
            if (mLoaderTask != null) {
                return mLoaderTask.isLoadingWorkspace();
            }
        }
        return false;
    }

    /**
     * Returns true at the second item of type 5, so the scan stops early.
     */
    static boolean hasMultipleAllAppsShortcuts() {
        boolean allAppsFound = false;
        for (final ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            if (item.itemType == 5) {
                if (!allAppsFound) {
                    allAppsFound = true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the all-apps button to the hotseat when the workspace has none and returns it,
     * otherwise returns null; the device profile's hotseat rank is used as both screenId and
     * cellX, with cellY 0.
     */
    public ItemInfo addAllAppsShortcutIfNecessary() {

        if (hasAllAppsShortcut()) {
            return null;
        }

        int hotseatallappsRank = mApp.getDynamicGrid().getDeviceProfile().hotseatAllAppsRank;

        ShortcutInfo allAppsButton = new ShortcutInfo();
        allAppsButton.itemType = 5;
        allAppsButton.title = mApp.getContext().getResources().getString(R.string.all_apps_button_label);
        allAppsButton.container = -1L;
        allAppsButton.spanX = 1;
        allAppsButton.spanY = 1;


        addOrMoveItemInDatabase(mApp.getContext(), allAppsButton,
                LauncherSettings.Favorites.CONTAINER_HOTSEAT, hotseatallappsRank, hotseatallappsRank, 0);

        return allAppsButton;
    }

    /**
     * Items with a positive id and a container other than NO_ID are moved; anything else is
     * inserted as new.
     */
    public static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, long screenId, int cellX, int cellY) {
        if (item.id > 0 && item.container != ItemInfo.NO_ID) {
            ModelUtils.moveItemInDatabase(context, item, container, screenId, cellX, cellY);
        } else {
            LauncherAppsLoader.addItemToDatabase(context, item, container, screenId, cellX, cellY, false);
        }
    }

    /**
     * Returns true only when the database blob was queued, keyed by the ShortcutInfo with the
     * stored icon bytes as value.
     */
    public boolean queueIconToBeChecked(HashMap<Object, byte[]> cache, ShortcutInfo info, Cursor c, int iconIndex) {
        // If apps can't be on SD, don't even bother.
        if (!mAppsCanBeOnRemoveableStorage) {
            return false;
        }
        // If this icon doesn't have a custom icon, check to see
        // what's stored in the DB, and if it doesn't match what
        // we're going to show, store what we are going to show back
        // into the DB.  We do this so when we're loading, if the
        // package manager can't find an icon (for example because
        // the app is on SD) we can still show something.
        if (!info.customIcon && !info.usingFallbackIcon) {
            cache.put(info, c.getBlob(iconIndex));
            return true;
        }
        return false;
    }

    /* whether a booster shortcut is on the workspace */
    static boolean hasBoosterShortcut() {
        for (final ItemInfo item : LauncherAppsLoader.sBgWorkspaceItems) {
            // 7 is the booster item type
            if (item.itemType == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the booster shortcut to the next free desktop cell when none exists and the settings
     * allow it, creating one screen id if needed, and returns it; otherwise returns null.
     */
    public ItemInfo addBoosterShortcutIfNecessaryEx() {
        if (hasBoosterShortcut()) {
            return null;
        }
        if (!AppSettings.get().canAddBooster()) {
            return null;
        }
        Context context = mApp.getContext();
        ShortcutInfo boosterShortcut = new ShortcutInfo();
        boosterShortcut.itemType = 7;
        boosterShortcut.title = context.getResources().getString(R.string.booster_button_label);
        boosterShortcut.container = -1L;
        boosterShortcut.spanX = 1;
        boosterShortcut.spanY = 1;

        final ArrayList<Long> availableScreens = new ArrayList<Long>();
        final TreeMap<Integer, Long> orderedScreen = ModelUtils.loadWorkspaceScreensDb(context);
        for (Integer i : orderedScreen.keySet()) {
            Long id = orderedScreen.get(i);
            if (id != null) {
                availableScreens.add(id);
            }
        }

        String title = context.getResources().getString(R.string.booster_button_label);

        Pair<Long, int[]> coords = ModelUtils.findNextAvailableIconSpaceBooster(context, title, null, 0, availableScreens);

        if (coords == null) {
            LauncherProvider lp = LauncherAppState.getLauncherProvider();

            // If we can't find a valid position, then just add a new screen.
            int numPagesToAdd = Math.max(1, 1 - availableScreens.size());
            while (numPagesToAdd > 0) {
                long instId = lp.generateNewScreenId();
                availableScreens.add(instId);
                numPagesToAdd--;
            }
            coords = ModelUtils.findNextAvailableIconSpaceBooster(context, title, null, 0, availableScreens);
        }
        if (coords == null) {
            return null;
        }

        boosterShortcut.screenId = coords.first;
        addOrMoveItemInDatabase(mApp.getContext(), boosterShortcut,
                LauncherSettings.Favorites.CONTAINER_DESKTOP, coords.first, coords.second[0], coords.second[1]);
        return boosterShortcut;
    }

    /**
     * Deletes the favorites row on the worker, then removes the item from the in-memory collection
     * that matches its type; every type also leaves sBgItemsIdMap and sBgDbIconCache.
     */
    public static void deleteItemFromDatabase(Context context, final ItemInfo item) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uriToDelete = LauncherSettings.Favorites.getContentUri(item.id, false);
        LauncherModelNew.runOnWorkerThread(new Runnable() {
            public void run() {
                cr.delete(uriToDelete, null, null);
                synchronized (LauncherAppsLoader.sBgLock) {
                    switch (item.itemType) {
                        case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                        case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                        case 7: // booster
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                            LauncherAppsLoader.sBgFolders.remove(item.id);
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                        case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                            LauncherAppsLoader.sBgAppWidgets.remove((LauncherAppWidgetInfo) item);
                            break;
                        case 6: // custom app widget
                            LauncherAppsLoader.sBgCustomAppWidgets.remove((LauncherAppWidgetInfo) item);
                            break;
                        case 5: // all apps button
                            LauncherAppsLoader.sBgWorkspaceItems.remove(item);
                            break;
                    }
                    LauncherAppsLoader.sBgItemsIdMap.remove(item.id);
                    LauncherAppsLoader.sBgDbIconCache.remove(item);
                }
            }
        });
    }

    /**
     * Deferred and queued page binds are dropped before the unbind is issued.
     */
    public void unbindItemInfosAndClearQueuedBindRunnables() {
        if (sWorkerThread.getThreadId() == android.os.Process.myTid()) {
            // Only runs from the main thread
            return;
        }

        // Clear any deferred bind runnables
        mDeferredBindRunnables.clear();
        // Remove any queued bind runnables
        mHandler.cancelAllRunnablesOfType(MAIN_THREAD_BINDING_RUNNABLE);

        // Unbind all the workspace items
        unbindWorkspaceItemsOnMainThread();
    }

    /**
     * The unbind goes through runOnMainThread, so from a thread other than the worker it runs
     * inline.
     */
    public void unbindWorkspaceItemsOnMainThread() {
        // Ensure that we don't use the same workspace items data structure on the main thread
        // by making a copy of workspace items first.
        final ArrayList<ItemInfo> tmpWorkspaceItems = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> tmpAppWidgets = new ArrayList<>();
        final ArrayList<LauncherAppWidgetInfo> tmpCustomAppWidgets =
                new ArrayList<>();
        synchronized (LauncherAppsLoader.sBgLock) {
            tmpWorkspaceItems.addAll(LauncherAppsLoader.sBgWorkspaceItems);
            tmpAppWidgets.addAll(LauncherAppsLoader.sBgAppWidgets);
            tmpCustomAppWidgets.addAll(LauncherAppsLoader.sBgCustomAppWidgets);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (ItemInfo item : tmpWorkspaceItems) {
                    item.unbind();
                }
                for (ItemInfo item : tmpAppWidgets) {
                    item.unbind();
                }
                for (ItemInfo item : tmpCustomAppWidgets) {
                    item.unbind();
                }
            }
        };
        runOnMainThread(r);
    }

    static boolean isValidProvider(AppWidgetProviderInfo provider) {
        // Null provider info, a null component or a component without a package all count as
        // invalid.
        return (provider != null) && (provider.provider != null) && (provider.provider.getPackageName() != null);
    }

    /**
     * Removes a folder and its children on the worker: first the folder row and its in-memory
     * entries, then every favorites row whose container is the folder id; any exception silently
     * stops the remaining steps.
     */
    public static void deleteFolderContentsFromDatabase(Context context, final FolderInfo info) {
        final ContentResolver cr = context.getContentResolver();

        LauncherModelNew.runOnWorkerThread(new Runnable() {
            public void run() {
                try {
                    // Remove it from the DB
                    cr.delete(LauncherSettings.Favorites.getContentUri(info.id, false), null, null);
                    // Remove it from the list of items
                    synchronized (LauncherAppsLoader.sBgLock) {
                        // The folder is removed from each collection it may sit in, including the
                        // workspace list.
                        LauncherAppsLoader.sBgItemsIdMap.remove(info.id);
                        LauncherAppsLoader.sBgFolders.remove(info.id);
                        LauncherAppsLoader.sBgDbIconCache.remove(info);
                        LauncherAppsLoader.sBgWorkspaceItems.remove(info);
                    }

                    // Don't notify content observers
                    cr.delete(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION,
                            LauncherSettings.Favorites.CONTAINER + "=" + info.id, null);
                    synchronized (LauncherAppsLoader.sBgLock) {
                        // Children are removed only from the id map and icon cache, using
                        // info.contents as it stands when this runs.
                        for (ItemInfo childInfo : info.contents) {
                            LauncherAppsLoader.sBgItemsIdMap.remove(childInfo.id);
                            LauncherAppsLoader.sBgDbIconCache.remove(childInfo);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Reads one row by id and fills a FolderInfo from findOrMakeFolder, so folderList gains or
     * reuses the entry for id; returns null when no row matches or the row is not a folder.
     */
    FolderInfo getFolderById(Context context,
            HashMap<Long, FolderInfo> folderList, long id) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null,
                "_id=? and (itemType=? or itemType=?)",
                new String[]{String.valueOf(id),
                        String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_FOLDER)}, null);

        try {
            // A missing column throws IllegalArgumentException before any row is read, and the
            // finally block still closes the cursor.
            final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            final int titleIndex = c.getColumnIndexOrThrow("title");
            final int containerIndex = c.getColumnIndexOrThrow("container");
            final int screenIndex = c.getColumnIndexOrThrow("screen");
            final int cellXIndex = c.getColumnIndexOrThrow("cellX");
            final int cellYIndex = c.getColumnIndexOrThrow("cellY");
            final int hiddenIndex = c.getColumnIndexOrThrow("hidden");

            if (!c.moveToFirst()) {
                return null;
            }

            final FolderInfo info;
            final int type = c.getInt(itemTypeIndex);
            if (type == LauncherSettings.Favorites.ITEM_TYPE_FOLDER) {
                info = ModelUtils.findOrMakeFolder(folderList, id);
            } else {
                info = null;
            }
            if (info == null) {
                return null;
            }

            info.title = c.getString(titleIndex);
            info.id = id;
            info.container = c.getInt(containerIndex);
            info.screenId = c.getInt(screenIndex);
            info.cellX = c.getInt(cellXIndex);
            info.cellY = c.getInt(cellYIndex);
            // Any positive hidden value counts as hidden; zero or a negative value does not.
            info.hidden = c.getInt(hiddenIndex)>0;

            return info;
        } finally {
            c.close();
        }
    }
}
