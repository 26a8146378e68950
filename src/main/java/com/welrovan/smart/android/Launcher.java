/*
 * Runs the home screen. onCreate builds the workspace, hotseat, drawer and search overlay and
 * starts the model's loader. The model then delivers its results through the LauncherCallbacks
 * methods, which turn ItemInfo rows into views. A load runs startBinding (clear, left page first),
 * then bindScreens, bindItems, onPageBoundSynchronously and finishBindingItems, and ends in
 * onLoadingEnd. Model screen indexes are offset by the optional left page, which sits at workspace
 * index 0. Static flags set elsewhere are consumed in onResume, and touches on the bare home
 * screen are mapped to LauncherAction actions.
 */
package com.welrovan.smart.android;

import android.app.ActivityManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.core.utils.BannerHelper;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.search.SearchLayout;
import com.welrovan.smart.android.search.normalizer.AppSearchIndex;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.WelcomeWizard;
import com.welrovan.smart.android.weather.WeatherLayout;
import com.welrovan.smart.android.widget.ContentLeftPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * The home activity: the workspace pages with their icons, folders and widgets, the hotseat with
 * the all-apps button, and the app drawer. It shows what LauncherModelNew binds.
 */
public class Launcher extends AppCompatActivity implements LauncherCallbacks {
    /**
     * Activities are started by class-name string, so they resolve only when that class is
     * declared; openOnBoarding relies on ActivityNotFoundException when it is not.
     */
    static final String ONBOARDING_ACTIVITY = "com.welrovan.smart.android.OnBoardingActivity";
    static final String SETTINGS_ACTIVITY = "com.welrovan.smart.android.settings.ui.SettingsActivity";
    static final String THEMES_ACTIVITY = "com.welrovan.smart.android.settings.ui.ThemesActivity";
    /**
     * onActivityResult does not compare the request code: once search declines a result, any OK
     * result carrying EXTRA_SHORTCUT_INTENT becomes a shortcut.
     */
    static final int REQUEST_CREATE_SHORTCUT = 1;
    /**
     * Identifies this launcher's AppWidgetHost to the system; widget ids allocated under it belong
     * to this host, so the value must stay the same for saved widgets to bind again.
     */
    private static final int APPWIDGET_HOST_ID = 1024;

    /** Set when the launcher must be recreated at its next resume (theme applied, WebView updated). */
    public static boolean mShouldRestart = false;
    /**
     * Static, so it can be set without a reference to the activity; onResume clears it and
     * rebuilds the blur.
     */
    public static boolean mIsWallpaperChanged = false;
    /**
     * Static like the flags above; onResume clears it and runs the search layout's setup again.
     */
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
    private SearchLayout mSearchLayout;
    private BlurLayout mBlurLayout;
    private EffectLayoutContainer mWorkspaceEffect;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Product of the scale factors over one pinch. It is reset to 1 when the pinch begins and
     * compared against 0.7 and 1.4 when it ends.
     */
    private float mPinchScale = 1f;
    /**
     * Set when a pinch begins and cleared on ACTION_DOWN, so the lift that ends a pinch is not
     * also read as a swipe.
     */
    private boolean mScaled;
    /**
     * The largest number of pointers seen down in the current touch; more than one selects the
     * two-finger swipe actions.
     */
    private int mSwipePointers;
    private float mSwipeDownY;

    /**
     * Folders by item id. Filled as folders bind and cleared in startBinding, so a reload starts
     * empty.
     */
    private final HashMap<Long, FolderInfo> mFolders = new HashMap<>();
    /**
     * Starts true because the activity is not resumed until onResume; setLoadOnResume reads it.
     */
    private boolean mPaused = true;
    /**
     * Separates the first resume, whose load onCreate already started, from later resumes, which
     * rebind the page in view.
     */
    private boolean mFirstResume = true;
    private boolean mOnResumeNeedsLoad;
    private boolean mLoadingDone;
    /**
     * Limits the reminders to one run per activity instance. On later resumes it also makes
     * onResume refresh the default-home notification.
     */
    private boolean mRemindersShown;
    /** The desktop weather under the clock widget (made when the clock widget is bound). */
    private WeatherLayout mWeatherLayout;
    /** The left page (news feed or game): the workspace's first page, before the screens' pages. */
    private ContentLeftPage mLeftPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState app = LauncherAppState.getInstance(this);
        // The device profile supplies the grid size, hotseat count and icon and text sizes used by
        // every view built below.
        mGrid = app.getDynamicGrid().getDeviceProfile();
        mModel = app.getModel();
        // The model must have this activity as its callbacks before startLoader is called further
        // down.
        mModel.initialize(this);

        setContentView(R.layout.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.setGrid((int) mGrid.numColumns, (int) mGrid.numRows);
        // The index passed in counts the left page, so index 0 is the left page only when one
        // exists.
        mWorkspace.setPageListener((current, count) -> {
            updatePageIndicator(current, count);
            onLeftPageVisible(mLeftPage != null && current == 0);
        });
        mHotseat = findViewById(R.id.hotseat);
        mHotseat.resetSlots((int) mGrid.numHotseatIcons);
        mPageIndicator = findViewById(R.id.page_indicator);
        mAppsCustomizeLayout = findViewById(R.id.apps_customize_pane);
        mAppsCustomizeContent = findViewById(R.id.apps_customize_pane_content);
        mRecentApps = findViewById(R.id.apps_customize_recent);
        // Created here so the listening started in onStart and stopped in onStop has a host to act
        // on.
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        mStats = new Stats(this);
        mBlurLayout = findViewById(R.id.blur_layout);
        // The blur is prepared in the background; showAppDrawer only switches it on.
        mBlurLayout.reloadBlurAsync();
        setupSearch();
        mWorkspaceEffect = findViewById(R.id.workspace_page_effect);
        // The effect layout is tied to the workspace so its chooser applies transitions to those
        // pages.
        mWorkspaceEffect.initEffect(mWorkspace);
        initGestures();
        loadAppConfig();

        mWorkspace.setOnLongClickListener(v -> {
            showShortcutPicker();
            return true;
        });

        // On the first launch the model loads when onboarding returns (onResume), after the smart-folder choice.
        if (!AppSettings.get(this).isAppFirstLaunch() || !openOnBoarding()) {
            mModel.startLoader(true, -1001);
        }
        // The launch intent itself may be a pin request or a setDefault notification, so it gets
        // the same checks as onNewIntent.
        addPinnedShortcut(getIntent());
        openHomeChoice(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addPinnedShortcut(intent);
        openHomeChoice(intent);
    }

    /** The default-home reminder's notification: the system's choice of the home app. */
    private void openHomeChoice(Intent intent) {
        // The extra is removed so the same intent object, which getIntent keeps returning, does
        // not open the home chooser a second time.
        if (intent != null && intent.getIntExtra("setDefault", 0) == 1) {
            intent.removeExtra("setDefault");
            HomeUtils.selectHome(this, Launcher.class);
        }
    }

    /** A pinned-shortcut request ("Add to home screen" in an app): accepted and put on the workspace. */
    private void addPinnedShortcut(Intent intent) {
        // Pin requests exist only from API 26; older systems and unrelated intents return without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || intent == null
                || !LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT.equals(intent.getAction())) {
            return;
        }
        ShortcutInfo info = PinRequestHelper.createWorkspaceItemFromPinItemRequest(this,
                PinRequestHelper.getPinItemRequest(intent));
        // A null result means the request produced no item, and nothing is added.
        if (info != null) {
            ArrayList<ItemInfo> items = new ArrayList<>();
            items.add(info);
            // Handed to the model as a one-item list; no cell is chosen here, so placement is left
            // to the model.
            mModel.addAndBindAddedWorkspaceApps(this, items);
        }
    }

    /** Long-press on the workspace: the apps' shortcuts (activities for ACTION_CREATE_SHORTCUT) to add. */
    void showShortcutPicker() {
        final ArrayList<ResolveInfo> shortcuts = new ArrayList<>();
        // The list mixes widgets and shortcut activities. Only ResolveInfo entries are kept, in
        // order, so labels[i] and shortcuts.get(i) always match.
        for (Object o : ModelUtils.getSortedWidgetsAndShortcuts(this)) {
            if (o instanceof ResolveInfo) shortcuts.add((ResolveInfo) o);
        }
        CharSequence[] labels = new CharSequence[shortcuts.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = shortcuts.get(i).loadLabel(getPackageManager());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_shortcut_title)
                .setItems(labels, (dialog, which) -> addShortcut(shortcuts.get(which)))
                .show();
    }

    /** Own shortcuts go straight onto the workspace; others first run their config activity. */
    private void addShortcut(ResolveInfo shortcut) {
        PendingAddShortcutInfo info = new PendingAddShortcutInfo(shortcut.activityInfo);
        info.componentName = new android.content.ComponentName(shortcut.activityInfo.packageName, shortcut.activityInfo.name);
        info.label = shortcut.loadLabel(getPackageManager()).toString();
        info.isOwn = getPackageName().equals(shortcut.activityInfo.packageName);
        // The pending info's own config start is tried first. When it returns false,
        // ACTION_CREATE_SHORTCUT is sent straight to the component. A missing or protected
        // activity then shows a toast instead of throwing.
        if (!info.startConfigActivity(this, REQUEST_CREATE_SHORTCUT)) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.componentName),
                        REQUEST_CREATE_SHORTCUT);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The search overlay over the home screen, hidden until opened; initialize must come before setup. */
    private void setupSearch() {
        ViewGroup root = findViewById(R.id.launcher);
        // Inflated against root for its layout params and attached with addView, which puts it
        // last so it draws over the workspace.
        mSearchLayout = (SearchLayout) getLayoutInflater().inflate(R.layout.search_layout, root, false);
        root.addView(mSearchLayout);
        // The search layout's blur target is registered with the blur layout before the search
        // layout is initialized and set up.
        mBlurLayout.initSearchLayout(mSearchLayout.findViewById(R.id.blur_layout_search));
        mSearchLayout.initialize(this);
        mSearchLayout.setup(this);
    }

    public SearchLayout getSearchLayout() {
        return mSearchLayout;
    }

    /** First launch: the onboarding screens come first; they set the first launch done and come back home. */
    private boolean openOnBoarding() {
        try {
            startActivity(new Intent().setClassName(this, ONBOARDING_ACTIVITY));
            return true;
        } catch (ActivityNotFoundException e) {
            // no onboarding in this build: the home screen is shown right away
            return false;
        }
    }

    /** The remote app config (games, news-feed settings), fetched at most hourly and kept in prefs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadAppConfig() {
        // Only the application context is captured by the lambda, so the background work holds no
        // reference to the activity.
        final Context app = getApplicationContext();
        // Runs on the IO dispatcher inside the lifecycle scope, so it is cancelled when the
        // activity is destroyed. The suspend function is called from Java by passing the
        // continuation through, which needs the raw cast.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> BannerHelper.loadAppConfig(app, (Continuation) continuation));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Widget updates arrive only between startListening and stopListening, so widgets refresh
        // only while the activity is started.
        mAppWidgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSearchLayout.onStop();
        mAppWidgetHost.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The grid profile is rebuilt before recreate so the new activity reads the new sizes.
        // Nothing else in onResume runs on this path.
        if (mShouldRestart) {
            mShouldRestart = false;
            LauncherAppState.getInstance(this).reloadDynamicGrid();
            recreate();
            return;
        }
        // On the first resume onCreate has already started the load, or onboarding is pending, so
        // no rebind is started.
        if (!mFirstResume) {
            // Rebind the page in view (the whole model when it was reset while paused).
            mModel.startLoader(false, getCurrentWorkspaceScreen());
            if (mRemindersShown) {
                // Back from the home choice: the reminder and the settings badge follow the default home.
                WelcomeWizard.onlyHomeNotification(this);
            }
        }
        if (mIsWallpaperChanged) {
            // WallpaperChangedReceiver saw a new wallpaper: the drawer's blur is made again.
            mIsWallpaperChanged = false;
            mBlurLayout.reloadBlurAsync();
        }
        mOnResumeNeedsLoad = false;
        mFirstResume = false;
        // The drawer is told on every resume that the window is visible again.
        mAppsCustomizeLayout.onWindowVisible();
        if (mWeatherLayout != null) mWeatherLayout.onResume();
        if (mShouldReloadSearch) {
            mShouldReloadSearch = false;
            // The search layout is set up again as onCreate did, before its onResume below.
            mSearchLayout.setup(this);
        }
        mSearchLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        mSearchLayout.onPause();
    }

    @Override
    protected void onDestroy() {
        // The loader is stopped and bound items are unbound before the views go away, so no queued
        // bind runs against a destroyed activity.
        mModel.stopLoader();
        mModel.unbindItemInfosAndClearQueuedBindRunnables();
        mStats.close(null);
        mSearchLayout.onDestroy();
        if (mLeftPage != null) mLeftPage.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes only the top layer: search first, then the drawer (which may consume back
        // itself), then the effect chooser. On the plain home screen back does nothing, because
        // super is never called.
        if (mSearchLayout.isOpen()) {
            mSearchLayout.showSearch(false, true);
        } else if (isAppDrawerShown()) {
            if (!mAppsCustomizeLayout.onHideOnBackKey(this)) {
                hideAppDrawer();
            }
        } else if (mWorkspaceEffect.getVisibility() == View.VISIBLE) {
            mWorkspaceEffect.showEffectLayout(this, false);
        }
    }

    /** Result of a shortcut's config activity (or of an own shortcut): the shortcut goes onto the workspace. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search layout claims its own request codes first; only results it declines are read
        // as shortcuts.
        if (mSearchLayout.onActivityResultHandle(requestCode, resultCode, data)) {
            return;
        }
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
        // The returned bitmap becomes a custom icon. Without one, the model's fallback icon is
        // used, and the two flags record which case applied.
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

    /** The desktop weather widget asks for location (985) and opens the weather screen on a grant. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded to the weather layout (when one exists) and to the search
        // layout, whatever the request code.
        if (mWeatherLayout != null) mWeatherLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        if (requestCode == 11) {
            // the notification permission WelcomeWizard asked for: the default-home reminder follows
            WelcomeWizard.showNotification(this);
        }
        mSearchLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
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
        // Made on the first call and reused for the life of the activity.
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

    public static int[] getMinSpanForWidget(Context context, LauncherAppWidgetProviderInfo info) {
        return new int[]{info.minSpanX, info.minSpanY};
    }

    // ---- app drawer ----

    public boolean isAppDrawerShown() {
        // The drawer's visibility is its only open state; nothing else records whether it is
        // shown.
        return mAppsCustomizeLayout.getVisibility() == View.VISIBLE;
    }

    public void showAppDrawer() {
        if (isAppDrawerShown()) return;
        // prepare, start and end run back to back with no animation. The blur is switched on
        // before start, so the drawer opens over the blurred background.
        mAppsCustomizeLayout.onLauncherTransitionPrepare(this, false, false);
        mAppsCustomizeLayout.setVisibility(View.VISIBLE);
        mBlurLayout.setEnableBlur(true);
        mAppsCustomizeLayout.onLauncherTransitionStart(this, false, false);
        mAppsCustomizeLayout.onLauncherTransitionEnd(this, false, false);
    }

    public void hideAppDrawer() {
        if (!isAppDrawerShown()) return;
        mAppsCustomizeLayout.onLauncherTransitionPrepare(this, false, true);
        // The blur is switched off before the drawer hides. The content is reset after the end
        // callback, so the next opening starts over.
        mBlurLayout.setEnableBlur(false);
        mAppsCustomizeLayout.setVisibility(View.GONE);
        mAppsCustomizeLayout.onLauncherTransitionEnd(this, false, true);
        mAppsCustomizeContent.reset();
    }

    // ---- actions (LauncherAction, gestures, menu) ----

    /** Opens the search overlay. */
    public void openSearch() {
        onSearchClick(null);
    }

    public void onSearchClick(View v) {
        mSearchLayout.showSearch(true, true);
    }

    public void startThemeSettings() {
        Utilities.startActivitySafely(this, new Intent().setClassName(this, THEMES_ACTIVITY));
    }

    public void startLauncherSettings() {
        Utilities.startActivitySafely(this, new Intent().setClassName(this, SETTINGS_ACTIVITY));
    }

    /** Recent apps, through the lock service (LockAccessibilityService) that performs the global action. */
    public void showRecent() {
        sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT").setPackage(getPackageName()));
    }

    /** The launcher menu: page effect of the pager in view, wallpaper, themes, launcher settings. */
    public void showMenu() {
        CharSequence[] items = {getString(R.string.menu_effects), getString(R.string.menu_wallpaper),
                getString(R.string.menu_themes), getString(R.string.menu_launcher_settings)};
        // The item order fixes the indexes: 0 effects, 1 wallpaper, 2 themes, and any other index
        // opens launcher settings.
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            if (which == 0) {
                showEffectChooser();
            } else if (which == 1) {
                startWallpaper();
            } else if (which == 2) {
                startThemeSettings();
            } else {
                startLauncherSettings();
            }
        }).show();
    }

    /** The page-effect chooser of the drawer when it is open, else of the workspace. */
    void showEffectChooser() {
        // The chooser belongs to whichever pager is in view, so the same menu entry can change
        // either the drawer's or the workspace's effect.
        if (isAppDrawerShown()) {
            mAppsCustomizeLayout.showEffectLayout(this, true);
        } else {
            mWorkspaceEffect.showEffectLayout(this, true);
        }
    }

    public void startSettings() {
        Utilities.startActivitySafely(this, new Intent(Settings.ACTION_SETTINGS));
    }

    public void startWallpaper() {
        // Wrapped in a chooser so every app handling ACTION_SET_WALLPAPER is offered, under the
        // menu's wallpaper title.
        Utilities.startActivitySafely(this, Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                getString(R.string.menu_wallpaper)));
    }

    /** The hidden apps are a screen of the launcher settings (behind the lock when one is set). */
    public void showHiddenApps() {
        Intent intent = new Intent().setClassName(this, SETTINGS_ACTIVITY)
                .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps);
        Utilities.startActivitySafely(this, intent);
    }

    /** Double tap, one- and two-finger swipes up/down, pinch and spread run the actions mapped in AppSettings. */
    private void initGestures() {
        // Only double tap is taken from this detector; vertical swipes are measured separately in
        // detectSwipe.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                runGesture(AppSettings.get(Launcher.this).getGestureDoubleTap());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mPinchScale = 1f;
                mScaled = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factors multiply: 0.9 then 0.8 gives 0.72, still above 0.7, so nothing runs.
                // Below 0.7 runs the pinch action, above 1.4 the spread action, and values in
                // between are ignored.
                mPinchScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mPinchScale < 0.7f) {
                    runGesture(AppSettings.get(Launcher.this).getGesturePinch());
                } else if (mPinchScale > 1.4f) {
                    runGesture(AppSettings.get(Launcher.this).getGestureUnpinch());
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures are read only on the bare home screen: not with the drawer, the effect chooser
        // or search open. The detectors only observe events; super still dispatches every event to
        // the views.
        if (!isAppDrawerShown() && mWorkspaceEffect.getVisibility() != View.VISIBLE && mGestureDetector != null
                && !mSearchLayout.isOpen()) {
            mGestureDetector.onTouchEvent(ev);
            mScaleDetector.onTouchEvent(ev);
            detectSwipe(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A vertical swipe of a quarter of the screen height; two fingers make the "2" gestures. */
    private void detectSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeDownY = ev.getY();
                mSwipePointers = 1;
                mScaled = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count only rises: fingers lifting later never lower it, so a two-finger
                // swipe still counts if one finger lifts first.
                mSwipePointers = Math.max(mSwipePointers, ev.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mSwipeDownY;
                // On a 2000 px tall screen the threshold is 500 px. A lift 600 px above the down
                // point (dy = -600) runs swipe up, one lift 300 px away does nothing, and a pinch
                // earlier in the same touch cancels the swipe.
                if (mScaled || Math.abs(dy) < getResources().getDisplayMetrics().heightPixels / 4f) break;
                AppSettings settings = AppSettings.get(this);
                if (dy < 0) {
                    runGesture(mSwipePointers > 1 ? settings.getGestureSwipeUp2() : settings.getGestureSwipeUp());
                } else {
                    runGesture(mSwipePointers > 1 ? settings.getGestureSwipeDown2() : settings.getGestureSwipeDown());
                }
                break;
        }
    }

    private void runGesture(int action) {
        // ACTION_NONE means the gesture is switched off, so no haptic feedback is given either.
        if (action == LauncherAction.ACTION_NONE) return;
        if (AppSettings.get(this).isGestureFeedback()) {
            mWorkspace.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        LauncherAction.onAction(action, this);
    }

    /** Starts the app and counts the launch. */
    public void launchApp(AppInfo app, View v) {
        // The launch is recorded only when the start succeeds; the recorded time drives the
        // drawer's recent row and its order.
        if (Utilities.startActivitySafely(this, app.intent)) {
            mStats.recordLaunch(app.intent);
        }
    }

    /** Fills the drawer's recent row: the apps launched last, newest first. */
    public void updateHistoryApp() {
        ArrayList<AppInfo> recent = new ArrayList<>();
        for (AppInfo app : mAppsCustomizeContent.getApps()) {
            // Apps with no recorded launch time (0 or less) are left out.
            if (mStats.launchTime(app.intent) > 0) recent.add(app);
        }
        // b is compared before a, so the list is sorted newest first.
        Collections.sort(recent, (a, b) -> Long.compare(mStats.launchTime(b.intent), mStats.launchTime(a.intent)));
        mRecentApps.removeAllViews();
        // A single row, capped at the drawer's column count: with 5 columns and 8 recent apps, 5
        // icons are shown.
        for (int i = 0; i < Math.min(recent.size(), mGrid.allAppsNumCols); i++) {
            final AppInfo app = recent.get(i);
            PagedViewIcon icon = (PagedViewIcon) getLayoutInflater().inflate(R.layout.apps_customize_application,
                    mRecentApps, false);
            icon.applyFromApplicationInfo(app, true, null);
            icon.setText(app.title);
            icon.setOnClickListener(v -> launchApp(app, v));
            // Zero width with weight 1 splits the row evenly among the icons.
            mRecentApps.addView(icon, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mRecentApps.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
        // The search layout's own records are refreshed after the recent row, which keeps both
        // views in step with the launch stats.
        mSearchLayout.updateRecords();
    }

    /** The boost action (gesture, menu): frees memory; the result comes as a toast over the ripple. */
    public void boost() {
        // Anchored on the workspace with fromIcon false, so the ripple toast is shown instead of
        // the result panel.
        boost(mWorkspace, false);
    }

    /**
     * Frees memory of the apps in the background. From the booster icon the result panel follows,
     * with the rate prompt when it is due (or the native-ad slot); the clean's stats are kept.
     */
    private void boost(View anchor, boolean fromIcon) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        int count = 0;
        // A copy of the model's list is iterated, so changes to it during the loop cannot disturb
        // the walk. The launcher's own package is skipped, and every other app is counted whether
        // or not it had a process running.
        for (AppInfo app : new ArrayList<>(mModel.mBgAllAppsList.getAllData())) {
            String pkg = app.componentName.getPackageName();
            if (!pkg.equals(getPackageName())) {
                am.killBackgroundProcesses(pkg);
                count++;
            }
        }
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        // The freed amount is the rise in available memory, floored at 0 and truncated to whole
        // MiB. With 1.5 GiB before and 1.8 GiB after, this gives 307; a drop reports 0.
        long freedMb = Math.max(0, after.availMem - before.availMem) / (1024 * 1024);
        String result = getString(R.string.boost_freed, freedMb, count);
        // CleanWizard records the clean and returns whether the rate prompt is due; that answer is
        // passed on to the result panel.
        boolean rate = CleanWizard.onCleanCompleted(this, freedMb, fromIcon);
        if (fromIcon) {
            CleanWizard.showBoostResult(this, result, rate, anchor, false);
        } else {
            CleanWizard.showBoostRipple(this, result, anchor);
        }
    }

    // ---- item views ----

    private TextView createIconView(CharSequence title, Drawable icon) {
        TextView view = new BubbleTextView(this);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setMaxLines(1);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Text size comes from the drawer's icon text size, so workspace and drawer labels match.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mGrid.allAppsIconTextSizePx);
        ThemeSettings theme = ThemeSettings.get(this);
        view.setTextColor(theme.getWorkspaceAppTextColor());
        if (theme.isShadowWorkspaceDrawer()) {
            // A dark shadow, radius 4 and 2 px down, is drawn only when the theme asks for it.
            view.setShadowLayer(4f, 0f, 2f, 0xDD000000);
        }
        // setCompoundDrawables uses the drawable's own bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds are set here to make every icon an iconSizePx square.
        icon.setBounds(0, 0, mGrid.iconSizePx, mGrid.iconSizePx);
        view.setCompoundDrawables(null, icon, null, null);
        view.setCompoundDrawablePadding(mGrid.iconDrawablePaddingPx);
        view.setPadding(0, mGrid.iconDrawablePaddingPx, 0, 0);
        view.setText(title);
        return view;
    }

    private View createShortcut(final ShortcutInfo info) {
        Drawable icon;
        // Item type 5 gets the all-apps button and type 7 the booster button; onClickShortcut
        // branches on the same two values. Other items use their bitmap, or the model's fallback
        // when they have none.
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
            // When opened from a folder list, v is null, so the result anchors on the workspace.
            boost(v != null ? v : mWorkspace, true);
        } else if (info.intent != null && info.intent.hasExtra(PinRequestHelper.EXTRA_SHORTCUT_ID)) {
            startPinnedShortcut(info);
        } else if (info.intent != null && Utilities.startActivitySafely(this, info.intent)) {
            mStats.recordLaunch(info.intent, info);
        }
    }

    /** A pinned shortcut is started by its id through LauncherApps (this launcher is the shortcut host). */
    private void startPinnedShortcut(ShortcutInfo info) {
        try {
            ((LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE)).startShortcut(
                    info.intent.getComponent().getPackageName(), info.intent.getStringExtra(PinRequestHelper.EXTRA_SHORTCUT_ID),
                    null, null, android.os.Process.myUserHandle());
            mStats.recordLaunch(info.intent, info);
        } catch (RuntimeException e) {
            // not the default launcher any more, or the shortcut is gone
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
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
        // A 2x2 grid with equal gaps. For size 100, each cell is 40 and pad is (100 - 80) / 3 = 6,
        // so tiles start at 6 and 52 on each axis.
        int cell = size * 2 / 5;
        int pad = (size - 2 * cell) / 3;
        for (int i = 0; i < Math.min(4, info.contents.size()); i++) {
            Bitmap icon = info.contents.get(i).getIcon();
            if (icon == null) continue;
            // i % 2 gives the column and i / 2 the row, so the first four items fill left to
            // right, then top to bottom. An item with no bitmap leaves its tile empty.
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
        // Copied so that which indexes a list that stays fixed while the dialog is open.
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
        // Hotseat items use screenId as the slot index. Desktop items create their page on demand
        // if the screen is not bound yet. Items in any other container get no view here.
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
            // The folder is recorded before its view is built, so the map holds every folder that
            // has a view.
            mFolders.put(item.id, (FolderInfo) item);
            view = createFolder((FolderInfo) item);
        } else {
            // Only shortcuts and folders become views here; widgets arrive through bindAppWidget
            // and bindCustomWidget.
            return;
        }
        addToWorkspace(view, item);
    }

    /** Puts the left page first on the workspace; it is made (ContentLeftPage.onCreate) once. */
    private void addLeftPage() {
        // After startBinding clears the workspace, the same left-page instance is put back at
        // index 0. Only the first call creates and initializes it, so its state survives reloads.
        ContentLeftPage page = mLeftPage != null ? mLeftPage : new ContentLeftPage(this);
        mWorkspace.addView(page, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mLeftPage == null) {
            page.onCreate(this, () -> { });
            mLeftPage = page;
        }
    }

    private int leftPageCount() {
        // The offset between model screen indexes and workspace page indexes.
        return mLeftPage != null ? 1 : 0;
    }

    private boolean mLeftPageShown;

    /** The left page is told when it comes into view and when it is left. */
    private void onLeftPageVisible(boolean visible) {
        // Only changes are passed on, so calls to onShow and onHide alternate.
        if (visible == mLeftPageShown) return;
        mLeftPageShown = visible;
        if (visible) mLeftPage.onShow(false, () -> { });
        else if (mLeftPage != null) mLeftPage.onHide(false);
    }

    private void updatePageIndicator(int current, int count) {
        if (mPageIndicator == null) return;
        mPageIndicator.removeAllViews();
        ThemeSettings theme = ThemeSettings.get(this);
        // Dots are 8 dp with 4 dp margins on each side. At density 2.75 that is a 22 px dot with
        // 11 px margins.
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
        // While paused, the load is deferred and true is returned; the rebind happens when
        // onResume calls startLoader.
        if (mPaused) {
            mOnResumeNeedsLoad = true;
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentWorkspaceScreen() {
        // The left page is subtracted and the result clamped at 0. Workspace page 3 with a left
        // page is screen 2, and the left page itself reports screen 0.
        return mWorkspace != null ? Math.max(0, mWorkspace.getCurrentPage() - leftPageCount()) : 0;
    }

    @Override
    public void startBinding() {
        // Everything is cleared and the left page put back first, so screen pages bound afterwards
        // follow it.
        mWorkspace.removeAllViews();
        addLeftPage();
        mHotseat.resetSlots((int) mGrid.numHotseatIcons);
        mFolders.clear();
    }

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        for (Long id : orderedScreenIds) {
            // Existing pages are kept, so repeated calls never duplicate a screen.
            if (mWorkspace.getPageForScreenId(id) == null) {
                mWorkspace.addPage(id);
            }
        }
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end, boolean forceAnimateIcons) {
        // Binds the half-open range [start, end); forceAnimateIcons has no effect on this path.
        for (int i = start; i < end; i++) {
            bindItem(shortcuts.get(i));
        }
    }

    @Override
    public void bindFolders(HashMap<Long, FolderInfo> folders) {
        // The folder icons on the workspace pages are rebuilt from each folder's current contents;
        // hotseat slots are not walked here.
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
        // Without provider info for the id, the item gets no view.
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
        // the desktop weather (temperature and icon) under the date; hidden when the setting is off
        mWeatherLayout = new WeatherLayout(this);
        clock.addView(mWeatherLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mWeatherLayout.load();
        item.hostView = clock;
        addToWorkspace(clock, item);
    }

    @Override
    public void onPageBoundSynchronously(int page) {
        // The model's page index plus the left-page offset gives the workspace page.
        mWorkspace.snapToPage(page + leftPageCount());
        // The other pages were held back so the visible one shows first; bind them now.
        mWorkspace.post(() -> mModel.bindRemainingSynchronousPages());
    }

    @Override
    public void finishBindingItems(boolean upgradePath) {
        // With only the left page present, an empty screen with id 0 is added so there is always a
        // home page.
        if (mWorkspace.getPageCount() == leftPageCount()) {
            mWorkspace.addPage(0);
        }
        // the home screens start after the left page
        mWorkspace.snapToPage(Math.max(mWorkspace.getCurrentPage(), leftPageCount()));
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        mAppsCustomizeContent.setApps(apps);
        // The recent row is rebuilt from the new list, so it runs after setApps.
        updateHistoryApp();
        mSearchLayout.onAppsLoaded();
    }

    @Override
    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated,
                              ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        if (newScreens != null) {
            // Screens are bound before items so addToWorkspace finds their pages; null lists are
            // skipped.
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
        // The search index is rebuilt off the UI thread from the model's complete list, not just
        // the updated apps.
        LauncherModelNew.runOnWorkerThread(() ->
                AppSearchIndex.INSTANCE.rebuild(mModel.mBgAllAppsList.getAllAppModels()));
        // The app icons on the workspace and hotseat take the new icon too (badge, calendar day).
        HashMap<android.content.ComponentName, AppInfo> byComponent = new HashMap<>();
        for (AppInfo app : apps) byComponent.put(app.componentName, app);
        for (ViewGroup container : itemContainers()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                if (!(v.getTag() instanceof ShortcutInfo) || !(v instanceof TextView)) continue;
                ShortcutInfo info = (ShortcutInfo) v.getTag();
                // Only application items whose intent component matches an updated app take its
                // icon; other shortcuts keep theirs.
                AppInfo app = info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && info.intent != null
                        ? byComponent.get(info.intent.getComponent()) : null;
                if (app != null && app.iconBitmap != null) {
                    Drawable icon = Utilities.createIconDrawable(app.iconBitmap);
                    icon.setBounds(0, 0, mGrid.iconSizePx, mGrid.iconSizePx);
                    ((TextView) v).setCompoundDrawables(null, icon, null, null);
                }
            }
        }
    }

    /** The workspace pages and the hotseat slots: the views that hold item views. */
    private ArrayList<ViewGroup> itemContainers() {
        ArrayList<ViewGroup> containers = new ArrayList<>();
        for (int p = 0; p < mWorkspace.getPageCount(); p++) containers.add((ViewGroup) mWorkspace.getPageAt(p));
        // Each hotseat child is a slot ViewGroup that holds the item views.
        for (int s = 0; s < mHotseat.getChildCount(); s++) containers.add((ViewGroup) mHotseat.getChildAt(s));
        return containers;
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
        LauncherModelNew.runOnWorkerThread(() ->
                AppSearchIndex.INSTANCE.rebuild(mModel.mBgAllAppsList.getAllAppModels()));
        HashSet<android.content.ComponentName> components = new HashSet<>();
        for (AppInfo info : appInfos) components.add(info.componentName);
        for (ViewGroup container : itemContainers()) {
            // Walks backward so removing a child does not shift indexes still to be visited. A
            // shortcut goes when its package is in packageNames or its component belongs to one of
            // appInfos.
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
                    // Walked backward for the same reason; matching entries leave the folder, but
                    // the folder's view stays.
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
        // Called with an empty map only to redraw the folder icons after their contents shrank.
        bindFolders(new HashMap<>());
    }

    @Override
    public void bindPackagesUpdated(ArrayList<Object> widgetsAndShortcuts) {
        // No list is kept: the shortcut picker reads the apps' shortcuts when it opens.
    }

    /** The icon pack in use was uninstalled: back to the built-in theme, and the launcher rebuilt. */
    @Override
    public void onThemeDeleted() {
        // The icon pack is reset to this package and cached icons are flushed so they load again.
        // recreate is posted so this callback returns first.
        AppSettings.get(this).setIconPack(getPackageName());
        mModel.getIconCache().flush();
        mWorkspace.post(this::recreate);
    }

    @Override
    public void onLoadingEnd(boolean stopped) {
        // A stopped load does not count as done, and then no badge refresh or reminder runs.
        mLoadingDone = !stopped;
        if (mLoadingDone) {
            // The notification listener sends the active notifications again: the apps get their badges.
            NotificationBadgeReceiver.requestFullRefresh(this);
            if (!mRemindersShown) {
                // Once per start: the default-home notification (or the notification permission
                // request), then the reminder dialog the stored times call for.
                mRemindersShown = true;
                // The reminder dialog follows only when showNotification returns true.
                if (WelcomeWizard.showNotification(this)) {
                    WelcomeWizard.onLoadComplete(this);
                }
            }
        }
    }
}
