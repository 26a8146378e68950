/*
 * Hosts the settings screen. On a fresh start it reads the saved dark flag, falling back to system
 * night mode, applies the matching theme and adds the main SettingsFragment under "tag_main". New
 * intents, activity results and permission results are passed to fragments looked up by tag. Once
 * the consent form reports success, a banner and an interstitial are requested. Interstitials are
 * shown on some back presses and every second unhandled activity result, at most once per two
 * minutes through a static timestamp, and onResume recreates the activity whenever the stored
 * theme differs from the applied one.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.security.SecureRandom;

public class SettingsActivity extends LocalizationFragmentActivity {

    /**
     * Intent extra key. Only new intents that carry it are forwarded to the main fragment.
     */
    public static String EXTRA_ID = "_EXTRA_RESID";
    protected static final String TAG = "TAG";
    /**
     * Static, so it counts banner loads across every instance of this activity.
     */
    static int bannerCounter = 0;
    /**
     * Set once the interstitial is dismissed. While it is true, showInterstitials shows nothing.
     */
    private boolean isAdMobClosed = false;
    /**
     * Theme currently applied. Being static, it outlives recreation, so a restored onCreate reuses
     * it instead of rereading preferences.
     */
    private static boolean isSettingDark;
    /**
     * Counts activity results that no fragment consumed. Its parity decides whether an
     * interstitial is tried.
     */
    private int count = 0;
    private AdView mBannerAdmob;
    /**
     * Shared across instances in milliseconds. It starts at 0, so the first call passes the
     * two-minute gap check.
     */
    public static long lastInterstitialTime;
    private FrameLayout bannerParentLayout;

    private InterstitialAd mInterstitialAdMob;

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow goes through onBackPressed, so it runs the same back-stack and ad
        // logic.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logE("onNewIntent", "=>" + intent.hasExtra(EXTRA_ID));
        // Intents without EXTRA_ID are ignored, as are intents that arrive when no
        // SettingsFragment is tagged "tag_main".
        if (intent.hasExtra(EXTRA_ID)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_main");
            if (fragment instanceof SettingsFragment) {
                SettingsFragment settingsFragment = (SettingsFragment) fragment;
                // Copies the flag into the activity's own intent so later reads of getIntent()
                // also see it.
                if (intent.hasExtra("reset_auth")) {
                    getIntent().putExtra("reset_auth", true);
                }
                settingsFragment.onNewIntent(intent);
                return;
            }
            logE("No Valid fragment found", "=>" + intent.hasExtra(EXTRA_ID));
        }
    }

    private boolean isSystemNightMode() {
        // Below API 21 the system mode is treated as light.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // True only when the system night mode is on; the other night states count as light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    protected void onCreate(Bundle bundle) {
        // Preferences are read only on a fresh start. On restore, the static isSettingDark keeps
        // the theme chosen earlier.
        if (bundle == null) {
            ThemeUtils.isDark = getSharedPreferences("_theme", Context.MODE_PRIVATE).getBoolean("dark", isSystemNightMode());
            isSettingDark = ThemeUtils.isDark;
        }
        LauncherAppState.getInstance(this);
        // The theme must be chosen before super.onCreate so that the layout inflates with it.
        super.onCreate(bundle, isSettingDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        setContentView(R.layout.activity_settings);
        logE("onCreate", "=>" + getIntent().hasExtra(EXTRA_ID));
        // Only on a fresh start, because a restored fragment manager brings "tag_main" back itself
        // and adding it again would duplicate it.
        if (bundle == null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.add(R.id.content_settings, new SettingsFragment(), "tag_main");
            beginTransaction.commit();
        }

        // Ads are requested only when consent succeeds. Otherwise mInterstitialAdMob stays null
        // and showInterstitials always returns false.
        ConsentHelper.initConsentForm(this,success -> {
            if(success) {
                loadBanner();
                loadInterstitials();
            }
        });

    }

    protected void onResume() {
        super.onResume();
        // Below Lollipop dark stays false whatever the stored preference says.
        boolean dark = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getSharedPreferences("_theme", Context.MODE_PRIVATE).getBoolean("dark", isSystemNightMode())) {
                dark = true;
            }
        }
        // Example: isSettingDark is false and the stored flag is now true. Both flags become true
        // and recreate runs, and the restored onCreate then keeps the static true.
        if (isSettingDark != dark) {
            ThemeUtils.isDark = dark;
            isSettingDark = dark;
            recreate();
        }
        // Empty hook for subclasses, run after the theme check.
        onResumeX();
    }

    protected void onResumeX() {
    }

    public void onBackPressed() {
        try {
            // Back does nothing while finishing, after destruction, or once state is saved.
            if (!isFinishing() && !isDestroyed()) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                if (!supportFragmentManager.isStateSaved()) {
                    int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
                    // One entry means the pop returns to the main list, so the title and up arrow
                    // are reset. A SecureRandom coin flip then decides whether an interstitial is
                    // tried.
                    if (backStackEntryCount == 1) {
                        setTitle(R.string.title_cmm_setting);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        }

                        boolean showAds = new SecureRandom().nextBoolean();
                        if (showAds) {
                            showInterstitials();
                        }

                    } else if (backStackEntryCount > 1) {
                        Fragment fragment = supportFragmentManager.findFragmentByTag("tag_hideapps");
                        if (fragment != null) {
                            fragment.onResume();
                        }
                        Fragment fragment2 = supportFragmentManager.findFragmentByTag("tag_hiddenapps");
                        if (fragment2 instanceof HiddenAppsFragment) {
                            ((HiddenAppsFragment) fragment2).reload();
                        }
                        Fragment fragment3 = supportFragmentManager.findFragmentByTag("tag_search");
                        if (fragment3 != null) {
                            fragment3.onResume();
                        }
                    }
                    // The pop runs only after the title and refresh steps above.
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The lock fragment goes first and stops the flow only when it reports handling. A present
     * permission fragment consumes the result whatever it does with it. Only results left over
     * count toward an interstitial.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LockSettingFragment lockSettingsFragment = getLockSettingsFragment();
        if (lockSettingsFragment != null && lockSettingsFragment.onActivityResultHandle(requestCode, resultCode, data)) {
            return;
        }

        PermissionsCheckNewFragment permissionCheckFragment = getPermissionCheckFragment();
        if (permissionCheckFragment != null) {
            permissionCheckFragment.onActivityResultHandle(requestCode, resultCode, data);
            return;
        }
        maybeShowInterstitialAd();

    }

    LockSettingFragment getLockSettingsFragment() {
        // Null when no fragment with this tag is attached.
        return (LockSettingFragment) getSupportFragmentManager().findFragmentByTag("tag_lockscreen");
    }

    PermissionsCheckNewFragment getPermissionCheckFragment() {
        return (PermissionsCheckNewFragment) getSupportFragmentManager().findFragmentByTag("tag_permission");
    }

    /**
     * Unlike activity results, every permission result reaches PermissionUtils and both fragments
     * if present, with no early stop.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        LockSettingFragment lockSettingsFragment = getLockSettingsFragment();
        if (lockSettingsFragment != null) {
            lockSettingsFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
        PermissionsCheckNewFragment permissionCheckFragment = getPermissionCheckFragment();
        if (permissionCheckFragment != null) {
            permissionCheckFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
    }

    protected void onDestroy() {
        // The banner is released before the activity tears down.
        destroyAd();
        super.onDestroy();
    }

    private void maybeShowInterstitialAd() {
        // The count rises even without network. Example: calls 1 and 3 show nothing, while calls 2
        // and 4 try to show if the network is available.
        count++;
        if (count % 2 == 0) {
            if (Utilities.isNetworkAvailable(this)) {
                showInterstitials();
            }
        }
    }



    //<editor-fold> AD Code
    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        // Clearing the container first keeps repeated loads from stacking banner views.
        bannerParentLayout.removeAllViews();
            // Counted even when the flags below block the banner.
            bannerCounter++;


        // A banner is built only when both the app flag and the shared banner gate allow it.
        if(LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobBanner()) {
            try {

                mBannerAdmob = new AdView(this);
                // 16 dp of top padding, so at density 2.75 it is Math.round(44.0), which gives 44
                // px.
                int padding = dpToPx(16);
                AdSize adSize = getAdSize();
                BannerAdRequest adRequest = new BannerAdRequest.Builder("ca-app-pub-0000000000000000/0000000000", adSize).build();
                bannerParentLayout.setPadding(0, padding, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL
                ));
                mBannerAdmob.loadAd(adRequest, new AdLoadCallback<BannerAd>() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Reports the error, then removes and destroys the view on the UI thread.
                        // The field is cleared so destroyAd skips it.
                        ThemesActivity.setAdMobBannerError();
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if(mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
                            mBannerAdmob = null;
                        });
                    }

                    @Override
                    public void onAdLoaded(@NonNull BannerAd ad) {
                        // The view is already attached, so success is only reported.
                        ThemesActivity.setAdMobBannerLoaded();
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadInterstitials() {
        if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobInterstitial()) {
            // On load, the ad is kept and its dismissal callback marks it closed and drops the
            // reference.
            AdLoadCallback<InterstitialAd> interstitialAdLoadCallback = new AdLoadCallback<InterstitialAd>() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    ThemesActivity.setAdMobInterstitialLoaded();
                    mInterstitialAdMob = interstitialAd;
                    mInterstitialAdMob.setAdEventCallback(new InterstitialAdEventCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            try {
                                isAdMobClosed = true;
                                mInterstitialAdMob = null;
                            } catch (Exception unused) {
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ThemesActivity.setAdMobInterstitialError();
                }
            };
            AdRequest adRequest = new AdRequest.Builder("ca-app-pub-0000000000000000/1111111111").build();
            InterstitialAd.load(adRequest, interstitialAdLoadCallback);
        }
    }

    private boolean showInterstitials() {
        // Returns true only when an ad was actually shown.
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return false;
        }
        // Two-minute gap. Example: a call 90 s after the last show returns false, and one at 130 s
        // goes on.
        if (System.currentTimeMillis() - lastInterstitialTime < 120000L) {
            return false;
        }
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(this);
            // The timestamp is recorded only after a real show.
            lastInterstitialTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void destroyAd() {
        // The banner is destroyed only when the ads flag is on.
        if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            if (mBannerAdmob != null) {
                mBannerAdmob.destroy();
            }
        }
    }

    private AdSize getAdSize() {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Width in dp, truncated. For example, 1080 px at density 2.75 is 392.7, which gives 392
        // for the anchored adaptive size in the current orientation.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 16 dp at density 1.5 is 24.
        return Math.round(dp * scale);
    }

    //</editor-fold>


    protected void onPause() {
        super.onPause();
    }
    private void logE(String tag, String message) {
        // Every message in this class is logged at error level.
        Log.e(tag, message);
    }
}
