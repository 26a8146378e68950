package com.welrovan.smart.android;

import android.app.ActivityManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.search.normalizer.AppSearchIndex;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The home activity: the workspace pages with their icons, folders and widgets, the hotseat with
 * the all-apps button, and the app drawer. It shows what LauncherModelNew binds.
 */
public class Launcher extends AppCompatActivity implements LauncherCallbacks {
    static final String ONBOARDING_ACTIVITY = "com.welrovan.smart.android.OnBoardingActivity";
    static final int REQUEST_CREATE_SHORTCUT = 1;
    private static final int APPWIDGET_HOST_ID = 1024;

    /** Set when the launcher must be recreated at its next resume (theme applied, WebView updated). */
    public static boolean mShouldRestart = false;
    public static boolean mIsWallpaperChanged = false;
    public static boolean mShouldReloadSearch = false;

    public Workspace mWorkspace;
    public DeviceProfile mGrid;
    private LauncherModelNew mModel;
    private Hotseat mHotseat;
    private LinearLayout mPageIndicator;
    private AppsCustomizeLayout mAppsCustomizeLayout;
    private AppsCustomizePagedView mAppsCustomizeContent;
    private LinearLayout mRecentApps;
    private Stats mStats;
    private AppWidgetHost mAppWidgetHost;
    private FlashlightController mFlashlightController;

    private final HashMap<Long, FolderInfo> mFolders = new HashMap<>();
    private ArrayList<Object> mWidgetsAndShortcuts = new ArrayList<>();
    private boolean mPaused = true;
    private boolean mFirstResume = true;
    private boolean mOnResumeNeedsLoad;
    private boolean mLoadingDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState app = LauncherAppState.getInstance(this);
        mGrid = app.getDynamicGrid().getDeviceProfile();
        mModel = app.getModel();
        mModel.initialize(this);

        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.setGrid((int) mGrid.numColumns, (int) mGrid.numRows);
        mWorkspace.setPageListener(this::updatePageIndicator);
        mHotseat = findViewById(R.id.hotseat);
        mHotseat.resetSlots((int) mGrid.numHotseatIcons);
        mPageIndicator = findViewById(R.id.page_indicator);
        mAppsCustomizeLayout = findViewById(R.id.apps_customize_pane);
        mAppsCustomizeContent = findViewById(R.id.apps_customize_pane_content);
        mRecentApps = findViewById(R.id.apps_customize_recent);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        mStats = new Stats(this);

        if (AppSettings.get(this).isAppFirstLaunch()) {
            openOnBoarding();
        }
        mModel.startLoader(true, -1001);
    }

    /** First launch: the onboarding screens come first; they set the first launch done and come back home. */
    private void openOnBoarding() {
        try {
            startActivity(new Intent().setClassName(this, ONBOARDING_ACTIVITY));
        } catch (ActivityNotFoundException e) {
            // no onboarding in this build: the home screen is shown right away
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppWidgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAppWidgetHost.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        if (mShouldRestart) {
            mShouldRestart = false;
            recreate();
            return;
        }
        if (!mFirstResume) {
            // Rebind the page in view (the whole model when it was reset while paused).
            mModel.startLoader(false, mWorkspace.getCurrentPage());
        }
        mOnResumeNeedsLoad = false;
        mFirstResume = false;
        mAppsCustomizeLayout.onWindowVisible();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onDestroy() {
        mModel.stopLoader();
        mModel.unbindItemInfosAndClearQueuedBindRunnables();
        mStats.close(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isAppDrawerShown()) {
            if (!mAppsCustomizeLayout.onHideOnBackKey(this)) {
                hideAppDrawer();
            }
        }
    }

    /** Result of a shortcut's config activity (or of an own shortcut): the shortcut goes onto the workspace. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) {
            return;
        }
        ShortcutInfo info = new ShortcutInfo();
        info.intent = intent;
        info.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (icon != null) {
            info.setIcon(icon);
            info.customIcon = true;
        } else {
            info.setIcon(mModel.getFallbackIcon());
            info.usingFallbackIcon = true;
        }
        ArrayList<ItemInfo> items = new ArrayList<>();
        items.add(info);
        mModel.addAndBindAddedWorkspaceApps(this, items);
    }

    public LauncherModelNew getModel() {
        return mModel;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public Stats getStats() {
        return mStats;
    }

    /** The torch the search toggles switch; made on first use. */
    public FlashlightController getFlashlightController() {
        if (mFlashlightController == null) mFlashlightController = new FlashlightController(this);
        return mFlashlightController;
    }

    /** This layout has no overview panel (no view to spare when the drawer hides the workspace). */
    public View getOverviewPanel() {
        return null;
    }

    public boolean isLoadingDone() {
        return mLoadingDone;
    }

    ArrayList<Object> getWidgetsAndShortcuts() {
        return mWidgetsAndShortcuts;
    }

    public static int[] getMinSpanForWidget(Context context, LauncherAppWidgetProviderInfo info) {
        return new int[]{info.minSpanX, info.minSpanY};
    }

    // ---- app drawer ----

    public boolean isAppDrawerShown() {
        return mAppsCustomizeLayout.getVisibility() == View.VISIBLE;
    }

    public void showAppDrawer() {
        if (isAppDrawerShown()) return;
        mAppsCustomizeLayout.onLauncherTransitionPrepare(this, false, false);
        mAppsCustomizeLayout.setVisibility(View.VISIBLE);
        mAppsCustomizeLayout.onLauncherTransitionStart(this, false, false);
        mAppsCustomizeLayout.onLauncherTransitionEnd(this, false, false);
    }

    public void hideAppDrawer() {
        if (!isAppDrawerShown()) return;
        mAppsCustomizeLayout.onLauncherTransitionPrepare(this, false, true);
        mAppsCustomizeLayout.setVisibility(View.GONE);
        mAppsCustomizeLayout.onLauncherTransitionEnd(this, false, true);
        mAppsCustomizeContent.reset();
    }

    /** Starts the app and counts the launch. */
    public void launchApp(AppInfo app, View v) {
        if (Utilities.startActivitySafely(this, app.intent)) {
            mStats.recordLaunch(app.intent);
        }
    }

    /** Fills the drawer's recent row: the apps launched last, newest first. */
    public void updateHistoryApp() {
        ArrayList<AppInfo> recent = new ArrayList<>();
        for (AppInfo app : mAppsCustomizeContent.getApps()) {
            if (mStats.launchTime(app.intent) > 0) recent.add(app);
        }
        Collections.sort(recent, (a, b) -> Long.compare(mStats.launchTime(b.intent), mStats.launchTime(a.intent)));
        mRecentApps.removeAllViews();
        for (int i = 0; i < Math.min(recent.size(), mGrid.allAppsNumCols); i++) {
            final AppInfo app = recent.get(i);
            PagedViewIcon icon = (PagedViewIcon) getLayoutInflater().inflate(R.layout.apps_customize_application,
                    mRecentApps, false);
            icon.applyFromApplicationInfo(app, true, null);
            icon.setText(app.title);
            icon.setOnClickListener(v -> launchApp(app, v));
            mRecentApps.addView(icon, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mRecentApps.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Frees memory of the apps in the background (the booster icon). */
    public void boost() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int count = 0;
        for (AppInfo app : new ArrayList<>(mModel.mBgAllAppsList.getAllData())) {
            String pkg = app.componentName.getPackageName();
            if (!pkg.equals(getPackageName())) {
                am.killBackgroundProcesses(pkg);
                count++;
            }
        }
        Toast.makeText(this, getString(R.string.booster_done, count), Toast.LENGTH_SHORT).show();
    }

    // ---- item views ----

    private TextView createIconView(CharSequence title, Drawable icon) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setMaxLines(1);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mGrid.allAppsIconTextSizePx);
        ThemeSettings theme = ThemeSettings.get(this);
        view.setTextColor(theme.getWorkspaceAppTextColor());
        if (theme.isShadowWorkspaceDrawer()) {
            view.setShadowLayer(4f, 0f, 2f, 0xDD000000);
        }
        icon.setBounds(0, 0, mGrid.iconSizePx, mGrid.iconSizePx);
        view.setCompoundDrawables(null, icon, null, null);
        view.setCompoundDrawablePadding(mGrid.iconDrawablePaddingPx);
        view.setPadding(0, mGrid.iconDrawablePaddingPx, 0, 0);
        view.setText(title);
        return view;
    }

    private View createShortcut(final ShortcutInfo info) {
        Drawable icon;
        if (info.itemType == 5) {
            icon = getDrawable(R.drawable.all_apps_button);
        } else if (info.itemType == 7) {
            icon = getDrawable(R.drawable.booster_button);
        } else {
            icon = Utilities.createIconDrawable(info.getIcon() != null ? info.getIcon() : mModel.getFallbackIcon());
        }
        TextView view = createIconView(info.title, icon);
        view.setTag(info);
        view.setOnClickListener(v -> onClickShortcut(info, v));
        return view;
    }

    private void onClickShortcut(ShortcutInfo info, View v) {
        if (info.itemType == 5) {
            showAppDrawer();
        } else if (info.itemType == 7) {
            boost();
        } else if (info.intent != null && Utilities.startActivitySafely(this, info.intent)) {
            mStats.recordLaunch(info.intent, info);
        }
    }

    private View createFolder(final FolderInfo info) {
        TextView view = createIconView(info.title, folderIcon(info));
        view.setTag(info);
        view.setOnClickListener(v -> openFolder(info));
        return view;
    }

    /** The folder's icon: the first four apps' icons on a rounded plate. */
    private Drawable folderIcon(FolderInfo info) {
        int size = mGrid.iconSizePx;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0x88FFFFFF);
        plate.setCornerRadius(size / 4f);
        plate.setBounds(0, 0, size, size);
        plate.draw(canvas);
        int cell = size * 2 / 5;
        int pad = (size - 2 * cell) / 3;
        for (int i = 0; i < Math.min(4, info.contents.size()); i++) {
            Bitmap icon = info.contents.get(i).getIcon();
            if (icon == null) continue;
            int left = pad + (i % 2) * (cell + pad);
            int top = pad + (i / 2) * (cell + pad);
            Drawable d = Utilities.createIconDrawable(icon);
            d.setBounds(left, top, left + cell, top + cell);
            d.draw(canvas);
        }
        return Utilities.createIconDrawable(b);
    }

    /** Shows the folder's apps; picking one launches it. */
    void openFolder(FolderInfo info) {
        final ArrayList<ShortcutInfo> contents = new ArrayList<>(info.contents);
        CharSequence[] titles = new CharSequence[contents.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = contents.get(i).title;
        }
        new AlertDialog.Builder(this)
                .setTitle(info.title)
                .setItems(titles, (dialog, which) -> onClickShortcut(contents.get(which), null))
                .show();
    }

    private void addToWorkspace(View view, ItemInfo item) {
        if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            mHotseat.addInSlot(view, (int) item.screenId);
        } else if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
            CellLayout page = mWorkspace.getPageForScreenId(item.screenId);
            if (page == null) {
                page = mWorkspace.addPage(item.screenId);
            }
            page.addView(view, new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY));
        }
    }

    private void bindItem(ItemInfo item) {
        View view;
        if (item instanceof ShortcutInfo) {
            view = createShortcut((ShortcutInfo) item);
        } else if (item instanceof FolderInfo) {
            mFolders.put(item.id, (FolderInfo) item);
            view = createFolder((FolderInfo) item);
        } else {
            return;
        }
        addToWorkspace(view, item);
    }

    private void updatePageIndicator(int current, int count) {
        if (mPageIndicator == null) return;
        mPageIndicator.removeAllViews();
        ThemeSettings theme = ThemeSettings.get(this);
        int dot = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View v = new View(this);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == current ? theme.getIndicatorSelected() : theme.getIndicatorNormal());
            v.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dot, dot);
            lp.setMargins(dot / 2, 0, dot / 2, 0);
            mPageIndicator.addView(v, lp);
        }
    }

    // ---- LauncherCallbacks ----

    @Override
    public boolean setLoadOnResume() {
        if (mPaused) {
            mOnResumeNeedsLoad = true;
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentWorkspaceScreen() {
        return mWorkspace != null ? mWorkspace.getCurrentPage() : 0;
    }

    @Override
    public void startBinding() {
        mWorkspace.removeAllViews();
        mHotseat.resetSlots((int) mGrid.numHotseatIcons);
        mFolders.clear();
    }

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        for (Long id : orderedScreenIds) {
            if (mWorkspace.getPageForScreenId(id) == null) {
                mWorkspace.addPage(id);
            }
        }
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end, boolean forceAnimateIcons) {
        for (int i = start; i < end; i++) {
            bindItem(shortcuts.get(i));
        }
    }

    @Override
    public void bindFolders(HashMap<Long, FolderInfo> folders) {
        mFolders.putAll(folders);
        for (int p = 0; p < mWorkspace.getPageCount(); p++) {
            ViewGroup page = (ViewGroup) mWorkspace.getPageAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View v = page.getChildAt(i);
                if (v.getTag() instanceof FolderInfo && v instanceof TextView) {
                    Drawable icon = folderIcon((FolderInfo) v.getTag());
                    icon.setBounds(0, 0, mGrid.iconSizePx, mGrid.iconSizePx);
                    ((TextView) v).setCompoundDrawables(null, icon, null, null);
                }
            }
        }
    }

    @Override
    public void bindAppWidget(LauncherAppWidgetInfo item) {
        AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(item.appWidgetId);
        if (providerInfo == null) {
            return;
        }
        AppWidgetHostView hostView = mAppWidgetHost.createView(this, item.appWidgetId, providerInfo);
        hostView.setTag(item);
        item.hostView = hostView;
        addToWorkspace(hostView, item);
    }

    @Override
    public void bindCustomWidget(LauncherAppWidgetInfo item) {
        ClockWidget clock = new ClockWidget(this);
        clock.setTag(item);
        item.hostView = clock;
        addToWorkspace(clock, item);
    }

    @Override
    public void onPageBoundSynchronously(int page) {
        mWorkspace.snapToPage(page);
        // The other pages were held back so the visible one shows first; bind them now.
        mWorkspace.post(() -> mModel.bindRemainingSynchronousPages());
    }

    @Override
    public void finishBindingItems(boolean upgradePath) {
        if (mWorkspace.getPageCount() == 0) {
            mWorkspace.addPage(0);
        }
        mWorkspace.snapToPage(mWorkspace.getCurrentPage());
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        mAppsCustomizeContent.setApps(apps);
        updateHistoryApp();
    }

    @Override
    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated,
                              ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        if (newScreens != null) {
            bindScreens(newScreens);
        }
        if (addNotAnimated != null) {
            bindItems(addNotAnimated, 0, addNotAnimated.size(), false);
        }
        if (addAnimated != null) {
            bindItems(addAnimated, 0, addAnimated.size(), true);
        }
        if (addedApps != null) {
            mAppsCustomizeContent.addApps(addedApps);
        }
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        mAppsCustomizeContent.updateApps(apps);
    }

    /** New apps were installed: the search index takes them in. */
    @Override
    public void bindAppAdded(ArrayList<AppInfo> apps) {
        LauncherModelNew.runOnWorkerThread(() ->
                AppSearchIndex.INSTANCE.rebuild(mModel.mBgAllAppsList.getAllAppModels()));
    }

    @Override
    public void bindComponentsRemoved(ArrayList<String> packageNames, ArrayList<AppInfo> appInfos) {
        mAppsCustomizeContent.removePackages(packageNames);
        mAppsCustomizeContent.removeApps(appInfos);
        HashSet<android.content.ComponentName> components = new HashSet<>();
        for (AppInfo info : appInfos) components.add(info.componentName);
        ArrayList<ViewGroup> containers = new ArrayList<>();
        for (int p = 0; p < mWorkspace.getPageCount(); p++) containers.add((ViewGroup) mWorkspace.getPageAt(p));
        for (int s = 0; s < mHotseat.getChildCount(); s++) containers.add((ViewGroup) mHotseat.getChildAt(s));
        for (ViewGroup container : containers) {
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                Object tag = container.getChildAt(i).getTag();
                if (tag instanceof ShortcutInfo && ((ShortcutInfo) tag).intent != null
                        && ((ShortcutInfo) tag).intent.getComponent() != null) {
                    android.content.ComponentName cn = ((ShortcutInfo) tag).intent.getComponent();
                    if (packageNames.contains(cn.getPackageName()) || components.contains(cn)) {
                        container.removeViewAt(i);
                    }
                } else if (tag instanceof FolderInfo) {
                    FolderInfo folder = (FolderInfo) tag;
                    for (int j = folder.contents.size() - 1; j >= 0; j--) {
                        Intent intent = folder.contents.get(j).intent;
                        if (intent != null && intent.getComponent() != null
                                && (packageNames.contains(intent.getComponent().getPackageName())
                                || components.contains(intent.getComponent()))) {
                            folder.remove(folder.contents.get(j));
                        }
                    }
                }
            }
        }
        bindFolders(new HashMap<>());
    }

    @Override
    public void bindPackagesUpdated(ArrayList<Object> widgetsAndShortcuts) {
        mWidgetsAndShortcuts = widgetsAndShortcuts;
    }

    /** The icon pack in use was uninstalled: back to the built-in theme, and the launcher rebuilt. */
    @Override
    public void onThemeDeleted() {
        AppSettings.get(this).setIconPack(getPackageName());
        mModel.getIconCache().flush();
        mWorkspace.post(this::recreate);
    }

    @Override
    public void onLoadingEnd(boolean stopped) {
        mLoadingDone = !stopped;
    }
}
