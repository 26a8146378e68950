/*
 * Shows a theme detail screen from the parent DyThemeDetailActivity, adding a bottom banner ad and
 * an app-open ad. setViews runs the parent's setup, then loadBanner, then initSplashAd; the order
 * matters because initSplashAd returns early unless loadBanner has set bannerParentLayout. The
 * banner reports load success or failure through static ThemesActivity methods, removes itself on
 * failure, and is destroyed in onDestroy.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity;
import com.welrovan.smart.android.utils.AppOpenManager;

public class ThemeDetailActivity extends DyThemeDetailActivity {
    /**
     * Container from R.id.ad_parent, set in loadBanner.
     */
    private FrameLayout bannerParentLayout;
    /**
     * Null when ads are off, after a failed load, or before loadBanner runs.
     */
    private AdView mBannerAdmob;

    @Override
    protected void setViews() {

        super.setViews();
        loadBanner();
        initSplashAd();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the parent tears down the activity.
        if (mBannerAdmob != null) mBannerAdmob.destroy();
        super.onDestroy();
    }

    private void initSplashAd() {
        if (bannerParentLayout == null) return;
        Intent intent = getIntent();
        // The mere presence of the "skip_openAd" extra, whatever its value, suppresses the open
        // ad.
        if (intent.hasExtra("skip_openAd"))
            return;
        Application application = getApplication();
        // Only a LauncherApplication host can show the open ad; the listener only logs and
        // supplies this activity as the host.
        if (application instanceof LauncherApplication) {
            ((LauncherApplication) application).showOpenAd(new AppOpenManager.OnAdDismissListener() {
                @Override
                public void onAdDismissed() {
                    System.out.println("onAdDismissed :");

                }

                @Override
                public void adShowed(boolean adShow) {
                    System.out.println("adShowed :" + adShow);
                }

                @Override
                public Activity getActivity() {
                    return ThemeDetailActivity.this;
                }
            });
        }


    }


    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        // Cleared first so a repeated setViews doesn't stack a second banner.
        bannerParentLayout.removeAllViews();
        // When ads are disabled the container is left empty and mBannerAdmob stays null.
        if (LauncherApplication.SHOW_ADMOB()) {
            try {
                mBannerAdmob = new AdView(this);
                // Adds 16dp of top padding above the banner.
                int px = me.crosswall.lib.coverflow.core.Utils.dpToPx(getResources(), 16);
                AdSize adSize = getAdSize();
                BannerAdRequest adRequest = new BannerAdRequest.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adSize).build();
                bannerParentLayout.setPadding(0, px, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.loadAd(adRequest, new AdLoadCallback<BannerAd>() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        ThemesActivity.setAdMobBannerError();
                        // View changes are posted to the UI thread, as the callback isn't assumed
                        // to run there; nulling the field lets onDestroy skip a second destroy.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
                            mBannerAdmob = null;
                        });
                    }

                    @Override
                    public void onAdLoaded(BannerAd ad) {
                        ThemesActivity.setAdMobBannerLoaded();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the screen width to dp. Example: 1080 px at density 2.75 gives 392 dp, truncated by
     * the int cast.
     */
    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float adWidthPixels = displayMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        // Get the adaptive banner for the surface's width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
