/*
 * Adds ads to the dynamic themes browser: rewarded videos that unlock theme views, a banner, an
 * interstitial shown on some returns from other activities, and an app-open ad at startup. On
 * Android M through 12 it requires storage read permission before it calls init, or defers init to
 * onResume after a permission request. init collects consent and then asks the application to show
 * the open ad. counterStep counts how many contentLoaded calls must arrive before the parent's
 * version runs. Static timestamps throttle banner and interstitial loads across all instances of
 * this activity. After the first load completes, a recommended-theme dialog may appear once per
 * eight hours.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.DynamicThemesActivity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.utils.AppOpenManager;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reward flow: startWatch shows a dialog, loadRewardVideo fetches an ad if none is ready, and
 * showRewardAd plays it and reports through the same RewardAdCallback.
 */
public class ThemesActivity extends DynamicThemesActivity {

    protected static final String TAG = "TAG";
    /**
     * Static, so it counts loadBanner calls that pass the existing-banner check in every instance
     * of this activity.
     */
    static int bannerCounter;

    private SharedPreferences mPreferences;
    private AdView mBannerAdmob;
    private RewardedAd mRewardedAd;
    /**
     * True from a successful load until the reward, a show failure or dismissal;
     * isRewardVideoLoaded also requires mRewardedAd to be non-null.
     */
    private boolean hasRewardVideoLoaded = false;
    /**
     * Blocks overlapping requests inside loadRewardVideo, while isRewardLoading does the same for
     * the dialog's OK button.
     */
    private boolean loadingRewarded = false;
    /**
     * Set when a rewarded ad appears; maybeShowInterstitialAd stays silent for two minutes after
     * it.
     */
    private long lastRewardedShowTime = 0;
    /**
     * Cleared before each show, set by the reward listener and passed to the callback on
     * dismissal, so closing the ad early reports false.
     */
    private boolean rewardEarned = false;
    private boolean isRewardLoading = false;
    /**
     * True only while the reward dialog is open; load results that arrive after it closes are
     * ignored.
     */
    private boolean isDialogShowing = false;
    /**
     * maybeShowInterstitialAd increments this before testing count % 3, so starting from 1 its
     * second, fifth, eighth and later calls can show an interstitial.
     */
    private int count = 1;
    /**
     * Set once the system permission request has started, so onResume knows to recheck the grant
     * and run the deferred init.
     */
    private boolean permissionRequested = false;
    /**
     * Pending contentLoaded calls: init sets 1, and a shown open ad adds 1, so the parent's
     * contentLoaded waits for both the content and the ad's dismissal.
     */
    private int counterStep = 1;
    private boolean openAdShowing = false;
    private InterstitialAd mInterstitialAdMob;
    private FrameLayout bannerParentLayout;

    /**
     * Set when an interstitial is dismissed and not cleared anywhere in this class, so after that
     * showInterstitials shows nothing more from this instance.
     */
    private boolean isAdMobClosed = false;
    /**
     * Makes the body of onLoadCompleted run once per instance, even if loading completes again.
     */
    private boolean statusBarColorChanged = false;

    @Override
    public boolean isRewardVideoLoaded() {
        return hasRewardVideoLoaded && mRewardedAd != null;
    }

    @Override
    public boolean shouldShowWatchButton(DyThemeEntity item) {
        // With AdMob off there is no ad to watch, so the watch button is hidden whatever the
        // parent decides.
        if (!LauncherApplication.SHOW_ADMOB()) {
            return false;
        }
        return super.shouldShowWatchButton(item);
    }

    public Intent getSearchIntent() {
        return new Intent(this, SearchThemesActivity.class);
    }

    /**
     * Calls back false at once when AdMob is off. If a load is already running, an ad is ready or
     * there is no network, it returns without calling the callback at all.
     */
    protected void loadRewardVideo(@NonNull RewardAdCallback callback) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            callback.onComplete(false);
            return;
        }
        if (!loadingRewarded && !isRewardVideoLoaded() && ExtensionKt.isNetworkAvailable(getApplicationContext())) {
            loadingRewarded = true;
            AdRequest adRequest = new AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build();
            RewardedAd.load(
                    adRequest,
                    new AdLoadCallback<>() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            // The success path calls back on the SDK's callback thread, while the
                            // failure path below posts to the UI thread because it also shows a
                            // Toast.
                            mRewardedAd = rewardedAd;
                            hasRewardVideoLoaded = true;
                            loadingRewarded = false;
                            callback.onComplete(true);
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull com.google.android.libraries.ads.mobile.sdk.common.LoadAdError loadAdError) {
                            Log.d(TAG, loadAdError.getCode() + "-" + loadAdError.getMessage());
                            mRewardedAd = null;
                            hasRewardVideoLoaded = false;
                            loadingRewarded = false;
                            runOnUiThread(() -> {
                                callback.onComplete(false);
                                Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
        }
    }

    /**
     * Does nothing when no ad is held, and then the callback is not invoked.
     */
    public void showRewardAd(String uuid, @NonNull RewardAdCallback callback) {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventCallback(
                    new RewardedAdEventCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(TAG, "onAdShowedFullScreenContent");
                            // Feeds the two-minute quiet period that maybeShowInterstitialAd
                            // applies after a rewarded ad.
                            lastRewardedShowTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                            RewardedAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
                            // A show failure reports false, so the theme stays locked, and it
                            // clears the ready flag so the next attempt loads a new ad.
                            callback.onComplete(false);
                            hasRewardVideoLoaded = false;
                            Log.d(TAG, "onAdFailedToShowFullScreenContent");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d(TAG, "onAdDismissedFullScreenContent");
                            // Dismissal is the one place that reports success, using whatever the
                            // reward listener recorded; dropping the ad forces a fresh load next
                            // time.
                            callback.onComplete(rewardEarned);
                            hasRewardVideoLoaded = false;
                            mRewardedAd = null;
                        }
                    }
            );

            // Reset before showing so a reward from an earlier ad cannot unlock this theme.
            rewardEarned = false;
            mRewardedAd.show(ThemesActivity.this, rewardItem -> {
                hasRewardVideoLoaded = false;
                rewardEarned = true;
                // Records the theme uuid as viewed in the pro-view tracker once the reward is
                // granted.
                getProViewTracker().markViewed(uuid);
                Log.d(TAG, "The user earned the reward.");
            });
        }
    }

    /**
     * Completes true at once when AdMob is off, so the theme opens without an ad. A finishing or
     * destroyed activity returns without any callback.
     */
    @Override
    public void startWatch(String uuid, boolean wall, DynamicThemesActivity.RewardAdCallback callback) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            callback.onComplete(true);
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_reward_video, null, false);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .create();
        View progressView = dialogLayout.findViewById(R.id.progress_loading);
        alertDialog.setContentView(dialogLayout);
        View btnOk = dialogLayout.findViewById(R.id.dialog_ok);
        // The view_click area is a larger tap target that forwards to the OK button.
        dialogLayout.findViewById(R.id.view_click).setOnClickListener(v -> btnOk.performClick());

        // The wall variant only swaps the dialog's title and message texts.
        if (wall) {
            TextView textView = dialogLayout.findViewById(R.id.dialog_message);
            TextView txtTitle = dialogLayout.findViewById(R.id.dialog_title);
            textView.setText(R.string.alert_reward_message_wall);
            txtTitle.setText(R.string.alert_reward_title_wall);
        }
        alertDialog.setOnDismissListener(dialog -> isDialogShowing = false);
        // Ready ad: close and show it. Load running: toast and wait. No network: complete true so
        // the user is not blocked. Otherwise load now and, if the dialog is still open, show on
        // success or complete true on failure.
        btnOk.setOnClickListener(v -> {
            if (!isDialogShowing) {
                return;
            }
            if (isRewardVideoLoaded()) {
                alertDialog.dismiss();
                showRewardAd(uuid, callback);
            } else {
                progressView.setVisibility(View.VISIBLE);
                // The progress view stays visible while a load runs; it is not hidden again here,
                // because each outcome dismisses the dialog.
                if (isRewardLoading) {
                    Toast.makeText(this, R.string.loading_please_wait, Toast.LENGTH_SHORT).show();
                } else if (!ExtensionKt.isNetworkAvailable(getApplicationContext())) {
                    alertDialog.dismiss();
                    callback.onComplete(true);
                } else {
                    isRewardLoading = true;
                    loadRewardVideo(loaded -> {
                        isRewardLoading = false;
                        // The user may have cancelled while loading; the result is then dropped
                        // and neither the ad nor the callback is used.
                        if (!isDialogShowing) {
                            return;
                        }
                        if (loaded) {
                            alertDialog.dismiss();
                            showRewardAd(uuid, callback);
                        } else {
                            alertDialog.dismiss();
                            callback.onComplete(true);
                        }
                    });
                }
            }
        });
        // Cancel closes the dialog without calling the callback, so the theme remains locked.
        alertDialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            isDialogShowing = false;
            alertDialog.dismiss();
        });
        // Set before showing so the first OK tap is accepted by the check at the top of its
        // listener.
        isDialogShowing = true;
        runOnUiThread(alertDialog::show);

    }

    /**
     * These timestamps are static, so throttling spans every instance of this activity in the
     * process; 0 means no load or error yet.
     */
    private static long lastAdMobInterstitialAdTime = 0;
    private static long lastAdMobInterstitialAdTimeError = 0;
    private static long lastAdMobBannerAdTime = 0;
    private static long lastAdMobBannerAdTimeError = 0;

    /**
     * After an error it waits more than 300000 ms (5 min) from that error, otherwise more than
     * 120000 ms (2 min) since the last success. Example: error at t, so the check is false at t+4
     * min and true at t+6 min; with both values 0 it is true at once.
     */
    static boolean shouldShowAdMobInterstitial() {
        if (lastAdMobInterstitialAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 300000;
        }
        return System.currentTimeMillis() - lastAdMobInterstitialAdTime > 120000;
    }

    /**
     * A success clears the error time, so the shorter two-minute rule applies again.
     */
    static void setAdMobInterstitialLoaded() {
        lastAdMobInterstitialAdTimeError = 0;
        lastAdMobInterstitialAdTime = System.currentTimeMillis();
    }

    static void setAdMobInterstitialError() {
        lastAdMobInterstitialAdTimeError = System.currentTimeMillis();
    }

    /**
     * Same rules as the interstitial check, but using the banner timestamps.
     */
    static boolean shouldShowAdMobBanner() {
        if (lastAdMobBannerAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobBannerAdTimeError > 300000;
        }
        return System.currentTimeMillis() - lastAdMobBannerAdTime > 120000;
    }

    /**
     * A success clears the error time, so the banner check goes back to the two-minute rule.
     */
    static void setAdMobBannerLoaded() {
        lastAdMobBannerAdTime = System.currentTimeMillis();
        lastAdMobBannerAdTimeError = 0;
    }

    /**
     * Records the failure time, which switches shouldShowAdMobBanner to the five-minute wait.
     */
    static void setAdMobBannerError() {
        lastAdMobBannerAdTimeError = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another activity is what counts toward the every-third-return
        // interstitial.
        maybeShowInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner and dismisses any open ad still tied to this activity before the
        // parent tears it down.
        destroyAd();
        Application application = getApplication();
        if (application instanceof LauncherApplication) {
            ((LauncherApplication) application).dismissOpenAd();
        }
        super.onDestroy();
    }

    /**
     * Below M it does nothing, which leaves the activity without init. Continue records the
     * request only when onWallpaperPermission returns true, and Not now closes the screen.
     */
    private void requestPermission() {
        if (!PermissionUtils.ATLEAST_M) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_title_other)
                .setCancelable(false)
                .setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermissionUtils.onWallpaperPermission(ThemesActivity.this)) {
                        permissionRequested = true;
                    }
                })
                .setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish()).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 13 (TIRAMISU) this permission is not checked; below it a missing grant
        // defers init until onResume sees the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermissionUtils.ATLEAST_M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
                return;
            }
        }
        init(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();

        // Only acts after requestPermission started a system request. It checks the same
        // READ_EXTERNAL_STORAGE as onCreate; if it is still not granted, the activity closes.
        if (permissionRequested && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = false;
            if (ContextCompat.checkSelfPermission(ThemesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // null is passed because the bundle from onCreate is not kept across the
                // permission request.
                init(null);
                onResumeX();
            } else {
                finish();
            }
        }
    }

    /**
     * Empty hook, called only after the deferred init in onResume has run.
     */
    protected void onResumeX() {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Resets the pending count to 1, so one contentLoaded call finishes loading unless an open
        // ad is shown.
        counterStep = 1;
        mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
        bannerParentLayout = findViewById(R.id.ad_parent);
        // The open ad is requested only after the consent form reports completion; if it reports
        // false, counterStep stays at 1.
        ConsentHelper.initConsentForm(this, complete -> {
            if (complete) {
                initSplashAd();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initSplashAd() {
        // Without the ad_parent layout there is no open ad, and a count of 2 or more means an open
        // ad has already been counted.
        if (bannerParentLayout == null || counterStep >= 2) {
            return;
        }
        Application application = getApplication();
        if (application instanceof LauncherApplication) {
            ((LauncherApplication) application).showOpenAd(new AppOpenManager.OnAdDismissListener() {
                @Override
                public void onAdDismissed() {
                    System.out.println("onAdDismissed :" + counterStep + " :" + openAdShowing);
                    // Dismissal consumes the extra step that adShowed added; it is posted to the
                    // UI thread because the parent's contentLoaded may touch views.
                    runOnUiThread(() -> contentLoaded());
                }

                @Override
                public void adShowed(boolean show) {
                    openAdShowing = show;
                    // Only a shown ad raises the count, so a skipped ad leaves one pending step.
                    // Example: 1 becomes 2, then the content and the dismissal each lower it, and
                    // the second call reaches 0.
                    if (show) {
                        counterStep++;
                    }
                    System.out.println("adShowed : " + counterStep + " :" + openAdShowing);
                }

                @Override
                public Activity getActivity() {
                    return ThemesActivity.this;
                }
            });
        }
    }

    @Override
    public boolean isOpenAdShowing() {
        return openAdShowing;
    }

    @Override
    protected void contentLoaded() {
        counterStep--;
        System.out.println("contentLoaded :" + counterStep + " :" + openAdShowing);
        // Clamped at 0 so an extra call cannot push the count negative. Each call at 0 or below
        // runs the parent's contentLoaded again.
        if (counterStep <= 0) {
            counterStep = 0;
            super.contentLoaded();
        }
    }

    @Override
    protected void initAds() {
        // Ads must be enabled here; each loader also checks SHOW_ADMOB and its own throttle.
        if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            loadBanner();
            loadInterstitials();
        }
    }

    private void maybeShowInterstitialAd() {
        // 120_000 ms is the two-minute quiet period after a rewarded ad was shown. The check comes
        // before count++, so skipped calls do not advance the count.
        if (System.currentTimeMillis() - lastRewardedShowTime < 120_000) {
            return;
        }
        count++;
        if (count % 3 == 0 && Utilities.isNetworkAvailable(this)) {
            showInterstitials();
        }
    }


    private void loadBanner() {
        // Looked up again because init may not have run when this is called. Any child in the
        // layout counts as an existing banner.
        bannerParentLayout = findViewById(R.id.ad_parent);
        if (mBannerAdmob != null || bannerParentLayout.getChildCount() > 0) {
            return;
        }
        bannerCounter++;
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(this);
                // 16 dp of top padding, e.g. 44 px at density 2.75.
                int padding = dpToPx(16);
                AdSize adSize = getAdSize();
                BannerAdRequest adRequest = new BannerAdRequest.Builder("YOUR_BANNER_AD_UNIT_ID", adSize).build();
                bannerParentLayout.setPadding(0, padding, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.loadAd(adRequest, new AdLoadCallback<>() {
                    @Override
                    public void onAdLoaded(@NonNull BannerAd banner) {
                        setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull com.google.android.libraries.ads.mobile.sdk.common.LoadAdError adError) {
                        // On failure the view is removed and destroyed, and the field cleared, so
                        // a later loadBanner can retry once the five-minute error window has
                        // passed.
                        setAdMobBannerError();
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
                            mBannerAdmob = null;
                        });
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadInterstitials() {

        // Only one interstitial is held at a time; dismissal clears the field so another can load.
        if (LauncherApplication.SHOW_ADMOB() && shouldShowAdMobInterstitial() && mInterstitialAdMob == null) {
            InterstitialAd.load(new AdRequest.Builder("YOUR_INTERSTITIAL_AD_UNIT_ID").build(), new AdLoadCallback<>() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    setAdMobInterstitialLoaded();
                    mInterstitialAdMob = interstitialAd;
                    mInterstitialAdMob.setAdEventCallback(new InterstitialAdEventCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            isAdMobClosed = true;
                            try {
                                mInterstitialAdMob = null;
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull com.google.android.libraries.ads.mobile.sdk.common.LoadAdError loadAdError) {
                    setAdMobInterstitialError();
                }
            });
        }
    }

    private boolean showInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return false;
        } else if ((System.currentTimeMillis() - SettingsActivity.lastInterstitialTime) < 30_000) {
            return false;
        }
        if (!isAdMobClosed) {
            if (mInterstitialAdMob != null) {
                mInterstitialAdMob.show(this);
                SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    private void destroyAd() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return;
        }
        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();
        }
    }

    private AdSize getAdSize() {
        // The full screen width in dp is used as the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 1080 px at density 2.625 gives a width of 411 dp; the cast truncates any
        // fraction.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    private int dpToPx(int dpValue) {
        float density = getResources().getDisplayMetrics().density;
        // Rounded rather than truncated, e.g. 16 dp at 1.5 gives 24 px.
        return Math.round(dpValue * density);
    }

    @Override
    protected void onLoadCompleted(boolean success) {
        super.onLoadCompleted(success);
        // Runs once, then skips the recommendation when the theme extra was passed in or the
        // activity is closing.
        if (!statusBarColorChanged) {
            updateStatusColor();
            statusBarColorChanged = true;
            if (getIntent().hasExtra("from_theme") || isDestroyed() || isFinishing()) {
                return;
            }
            if (mPreferences == null) {
                mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
            }
            long timeOpened = mPreferences.getLong("time_theme_dialog", 0);
            // The first run only records the time, so no recommendation appears before the next
            // eight-hour window.
            if (timeOpened == 0) {
                mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply();
                return;
            }
            // 1000 * 60 * 60 * 8 is 28,800,000 ms, which is eight hours; it fits in int arithmetic
            // before the comparison with the long.
            if ((System.currentTimeMillis() - timeOpened) > (1000 * 60 * 60 * 8) && Utilities.isNetworkAvailable(this)) {
                Set<String> packageSet = mPreferences.getStringSet("theme_packages_list", new TreeSet<>());
                List<String> themePackages = new ArrayList<>(packageSet);
                // Earlier recommended packages are passed in for getRecommendTheme to consider. A
                // new, uninstalled theme is added to that list, shown in a dialog, and both the
                // time and the list are saved together.
                ProUtils.INSTANCE.getRecommendTheme(getApplicationContext(), themePackages, dyThemeEntity -> {
                    if (!dyThemeEntity.isInstalled()) {
                        themePackages.add(dyThemeEntity.getPackageName());
                        DialogUtils.showNewThemeDialog(ThemesActivity.this, dyThemeEntity, dyThemeEntity.getIcon(), dyThemeEntity.getPromo());
                        mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).putStringSet("theme_packages_list", new HashSet<>(themePackages)).apply();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void logE(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Empty here: an open reward dialog or a pending load callback is left as it is.
     */
    @Override
    protected void cancelRewardCallback() {

    }
}
