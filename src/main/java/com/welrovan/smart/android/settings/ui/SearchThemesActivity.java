/*
 * Puts dynamic theme and wallpaper choices behind a rewarded video. When
 * LauncherApplication.SHOW_ADMOB() is false, the watch buttons are hidden and startWatch reports
 * success at once. Otherwise startWatch shows a dialog whose OK button either shows a loaded ad
 * through showRewardAd or starts loadRewardVideo and shows the ad once it loads. Shared fields tie
 * this together: mRewardedAd with hasRewardVideoLoaded marks a ready ad, loadingRewarded and
 * isRewardLoading block overlapping loads, isDialogShowing makes late callbacks ignore a closed
 * dialog, and rewardEarned carries the reward into the dismiss handler.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.DySearchThemeActivity;
import com.welrovan.smart.android.dytheme.DynamicThemesActivity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity;

public class SearchThemesActivity extends DySearchThemeActivity {
    private RewardedAd mRewardedAd;
    private boolean loadingRewarded = false;
    private boolean hasRewardVideoLoaded = false;
    /**
     * Cleared before each showing and set by the reward listener; the dismiss handler passes it to
     * the callback.
     */
    private boolean rewardEarned = false;
    /**
     * Set to the current time when an ad appears full screen.
     */
    private long lastRewardedShowTime = 0;
    /**
     * isRewardLoading tracks a load started from the dialog. isDialogShowing is true from show
     * until the dialog is dismissed or cancelled.
     */
    private boolean isRewardLoading = false, isDialogShowing = false;

    @Override
    public boolean isRewardVideoLoaded() {
        // Both conditions are needed because earning a reward clears only the flag, while
        // dismissing the ad also drops mRewardedAd.
        return hasRewardVideoLoaded && mRewardedAd != null;
    }

    @Override
    public void onResume() {
        onResumeX();
        super.onResume();
    }

    protected void onResumeX() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void cancelRewardCallback() {
    }

    @Override
    protected void loadBanner() {
    }

    /**
     * Gives the callback true when an ad is ready or finishes loading. It gives false when ads are
     * off, a load is already running, there is no network, or the load fails.
     */
    protected void loadRewardVideo(DynamicThemesActivity.RewardAdCallback callback) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            callback.onComplete(false);
            return;
        }
        // When an ad is ready the callback is told so at once; when a load is already running or
        // there is no network, the callback is told no ad loaded.
        if (isRewardVideoLoaded()) {
            callback.onComplete(true);
            return;
        }
        if (loadingRewarded || !ExtensionKt.isNetworkAvailable(getApplicationContext())) {
            callback.onComplete(false);
            return;
        }
        // Set before the request, so a second call made while this load is running gets false
        // instead of starting another load.
        loadingRewarded = true;

        RewardedAd.load(new AdRequest.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").build(),
                new AdLoadCallback<RewardedAd>() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("TAG", loadAdError.getCode() + "-" + loadAdError.getMessage());
                        mRewardedAd = null;
                        hasRewardVideoLoaded = false;
                        loadingRewarded = false;
                        // The failure path posts the callback and a toast to the UI thread;
                        // onAdLoaded calls the callback directly without that hop.
                        runOnUiThread(() -> {
                            callback.onComplete(false);
                            Toast.makeText(SearchThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        hasRewardVideoLoaded = true;
                        loadingRewarded = false;
                        callback.onComplete(true);
                    }
                });
    }

    /**
     * Registers the event callback and then shows the ad. The callback gets false if showing
     * fails, or the reward result when the ad is dismissed. With no ad held, nothing happens.
     */
    public void showRewardAd(String name, DynamicThemesActivity.RewardAdCallback callback) {
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventCallback(new RewardedAdEventCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    lastRewardedShowTime = System.currentTimeMillis();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(
                        FullScreenContentError fullScreenContentError) {
                    // Called when ad fails to show.
                    callback.onComplete(false);
                    hasRewardVideoLoaded = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad dismissed.
                    callback.onComplete(rewardEarned);
                    hasRewardVideoLoaded = false;
                    mRewardedAd = null;
                }

                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                }

                @Override
                public void onAdPaid(AdValue adValue) {
                }
            });
            // Reset just before show, so the dismiss handler reports only a reward earned during
            // this showing.
            rewardEarned = false;
            mRewardedAd.show(this, rewardItem -> {
                // Reward earned.
                hasRewardVideoLoaded = false;
                rewardEarned = true;
                getProViewTracker().markViewed(name);
            });
        }
    }

    /**
     * With ads off no watch button is offered; otherwise the base class decides.
     */
    @Override
    public boolean shouldShowWatchButton(@NonNull DyThemeEntity theme) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            return false;
        }
        return super.shouldShowWatchButton(theme);
    }

    /**
     * Same rule as shouldShowWatchButton, applied to wallpapers.
     */
    @Override
    public boolean shouldShowWatchWallpaperButton(@NonNull DyWallpaperEntity wallpaper) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            return false;
        }
        return super.shouldShowWatchWallpaperButton(wallpaper);
    }

    /**
     * With ads off the callback gets true at once. Otherwise it builds the reward dialog, with
     * wallpaper wording when isWall is set, and returns without action if the activity is
     * finishing or destroyed.
     */
    @Override
    public void startWatch(String localPath, boolean isWall, DynamicThemesActivity.RewardAdCallback callback) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            callback.onComplete(true);
            return;
        }
        if (isFinishing() || isDestroyed()) return;

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_reward_video, null);
        AlertDialog customDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        View progressLoading = dialogView.findViewById(R.id.progress_loading);
        customDialog.setContentView(dialogView);
        View dialogOk = dialogView.findViewById(R.id.dialog_ok);
        // A tap anywhere on view_click acts as a tap on OK.
        dialogView.findViewById(R.id.view_click).setOnClickListener(v -> dialogOk.performClick());
        if (isWall) {
            ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(R.string.alert_reward_message_wall);
            ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(R.string.alert_reward_title_wall);
        }
        // Any dismissal clears isDialogShowing, so a load that finishes later returns early at the
        // check inside its callback.
        customDialog.setOnDismissListener(dialog -> {
            isDialogShowing = false;
        });

        dialogOk.setOnClickListener(v -> {
            // Clicks arriving after the dialog has closed are ignored.
            if (!isDialogShowing)
                return;
            if (isRewardVideoLoaded()) {
                customDialog.dismiss();
                showRewardAd(localPath, callback);
            } else {
                progressLoading.setVisibility(View.VISIBLE);
                // A second tap while a dialog-started load is running shows a wait message instead
                // of starting another load.
                if (isRewardLoading) {
                    Toast.makeText(this, R.string.loading_please_wait, Toast.LENGTH_SHORT).show();
                } else {
                    isRewardLoading = true;
                    loadRewardVideo(loaded -> {
                        isRewardLoading = false;
                        if (!isDialogShowing)
                            return;
                        if (loaded) {
                            customDialog.dismiss();
                            showRewardAd(localPath, callback);
                        } else {
                            // A failed load still completes with true, the same result as when ads
                            // are turned off.
                            customDialog.dismiss();
                            callback.onComplete(true);
                        }
                    });
                }
            }
        });
        // Cancel clears the flag and closes the dialog without calling the callback.
        customDialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            isDialogShowing = false;
            customDialog.dismiss();
        });

        // Set before showing so that OK clicks are accepted; the show itself is posted to the UI
        // thread.
        isDialogShowing = true;
        runOnUiThread(customDialog::show);
    }


}
