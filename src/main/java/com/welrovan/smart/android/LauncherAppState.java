package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welrovan.smart.android.config.SearchAppFilter;

import java.lang.ref.WeakReference;

/** The launcher's process-wide state: the model, the icon cache, the grid and the provider. */
public class LauncherAppState {
    private static final String SHARED_PREFERENCES_KEY = "com.welrovan.smart.android.prefs";

    private static Context sContext;
    private static LauncherAppState INSTANCE;
    private static WeakReference<LauncherProvider> sLauncherProvider;

    private final LauncherModelNew mModel;
    private final IconCache mIconCache;
    private DynamicGrid mDynamicGrid;
    private WidgetPreviewLoader.CacheDb mWidgetPreviewCacheDb;

    /** The instance, or null before the application (or a getInstance(Context) call) created it. */
    public static LauncherAppState getInstance() {
        return INSTANCE;
    }

    /** The state of this application (one per application object). */
    public static synchronized LauncherAppState getInstance(Context context) {
        if (INSTANCE == null || sContext != context.getApplicationContext()) {
            if (INSTANCE != null) {
                // the state of an earlier application object: its loader must not hold the worker thread
                INSTANCE.mModel.stopLoader();
            }
            sContext = context.getApplicationContext();
            INSTANCE = new LauncherAppState();
        }
        return INSTANCE;
    }

    private LauncherAppState() {
        INSTANCE = this;
        mDynamicGrid = new DynamicGrid(sContext);
        mIconCache = new IconCache(sContext);
        mWidgetPreviewCacheDb = new WidgetPreviewLoader.CacheDb(sContext);
        mModel = new LauncherModelNew(this, mIconCache, new SearchAppFilter(sContext));

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        register(mModel, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(LauncherModelNew.ACTION_DATE_CHANGED);
        register(mModel, filter);
        register(new NotificationBadgeReceiver(mModel), NotificationBadgeReceiver.filter());
        // The system's date change is relayed to the model's own action (calendar icons show the day).
        filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent(LauncherModelNew.ACTION_DATE_CHANGED).setPackage(context.getPackageName()));
            }
        }, filter);
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            sContext.registerReceiver(receiver, filter);
        }
    }

    public Context getContext() {
        return sContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public DynamicGrid getDynamicGrid() {
        return mDynamicGrid;
    }

    public LauncherModelNew getModel() {
        return mModel;
    }

    /** A changed setting (icon size): the grid is built again from the stored settings, and the icons drawn at the old size are loaded again. */
    void reloadDynamicGrid() {
        mDynamicGrid = new DynamicGrid(sContext);
        mIconCache.flush();
        mModel.resetLoadedState(true, true);
    }

    public WidgetPreviewLoader.CacheDb getWidgetPreviewCacheDb() {
        return mWidgetPreviewCacheDb;
    }

    /** Drops the widget previews (after a theme change) and opens an empty cache. */
    public void recreateWidgetPreviewDb() {
        mWidgetPreviewCacheDb.close();
        sContext.deleteDatabase(WidgetPreviewLoader.CacheDb.DB_NAME);
        mWidgetPreviewCacheDb = new WidgetPreviewLoader.CacheDb(sContext);
    }

    static void setLauncherProvider(LauncherProvider provider) {
        sLauncherProvider = new WeakReference<>(provider);
    }

    /** The provider; one not created yet is asked for through the resolver, which creates it. */
    public static LauncherProvider getLauncherProvider() {
        LauncherProvider provider = sLauncherProvider == null ? null : sLauncherProvider.get();
        if ((provider == null || provider.getContext().getApplicationContext() != sContext) && sContext != null) {
            ContentProviderClient client = sContext.getContentResolver()
                    .acquireContentProviderClient(LauncherSettings.AUTHORITY);
            if (client != null) {
                client.close();
            }
        }
        return sLauncherProvider == null ? null : sLauncherProvider.get();
    }

    public static String getSharedPreferencesKey() {
        return SHARED_PREFERENCES_KEY;
    }

    /** Apps always have the drawer; new apps go there rather than onto the workspace. */
    public static boolean isDisableAllApps() {
        return false;
    }
}
