/*
 * Records each cleaning run and each answer to the rating prompt in the private "_clean_pref"
 * preferences, and runs the result panel shown after a clean. The panel fades in, can then show a
 * rate prompt or an AdMob native ad, and fades out again. onCleanCompleted tells the caller
 * whether to pass isRate to showBoostResult, which then calls getRateView or loadAdMobNative. The
 * static fields hold one native ad and one inline banner at a time, so each new ad destroys the
 * previous one and releaseAd clears both. startTime, which loadAdMobNative resets, is the
 * reference point for the panel's fade-out delays.
 */
package com.welrovan.smart.android.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesView;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.blur.RippleLayout;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.utils.AdHelper;

import java.util.List;

public class CleanWizard {
    /**
     * The native ad now on screen; getInAdMobView destroys any earlier one before storing a new
     * one, and releaseAd destroys and clears it.
     */
    private static NativeAd _adMobNativeAd = null;
    /**
     * Bound to the main looper, so mRunnableClean always runs releaseAd on the UI thread whichever
     * thread posts it.
     */
    private final static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Callers remove pending copies before posting, so at most one release is queued and a later
     * schedule replaces an earlier one.
     */
    private final static Runnable mRunnableClean = CleanWizard::releaseAd;
    private static AdView inlineBannerView = null;
    /**
     * Set when an ad load starts; each fade-out delay below is a fixed time budget minus the
     * milliseconds that have passed since this moment.
     */
    static long startTime = System.currentTimeMillis();

    /**
     * Adds one to the yes or no counter and stamps when that answer was given; canShowRate reads
     * these four keys. apply writes to disk in the background.
     */
    public static void onRateUpdate(Context c, boolean rate) {
        SharedPreferences mPref = c.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        if(rate) {
            editor
                    .putLong("rate_count_yes", mPref.getLong("rate_count_yes", 0) + 1)
                    .putLong("rate_yes_time", System.currentTimeMillis())
                    .apply();
        }
        else {
            editor
                    .putLong("rate_count_no", mPref.getLong("rate_count_no", 0) + 1)
                    .putLong("rate_no_time", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * The cool-down grows with the number of answers and starts at the most recent answer of
     * either kind. Example: no=2, yes=0, last answer 5 h ago gives 5 h > 4 h, so the prompt may
     * show. Example: yes=1, no=0, answered 2 h ago fails the 5 h yes-check but passes the final 1
     * h check.
     */
    private static boolean canShowRate(SharedPreferences mPref) {
        long yesRateCount = mPref.getLong("rate_count_yes", 0);
        long noRateCount = mPref.getLong("rate_count_no", 0);
        long rateYesTime = mPref.getLong("rate_yes_time", 0);
        long rateNoTime = mPref.getLong("rate_no_time", 0);
        long rateAllCount = yesRateCount + noRateCount;
        long rateMaxTime = Math.max(rateYesTime, rateNoTime);
        long now_time = System.currentTimeMillis();
        // 3600000L is one hour in milliseconds; the L keeps the product in long arithmetic.
        if(noRateCount > 0 && (now_time - rateMaxTime) > (2 * noRateCount * 3600000L)) {
            return true;
        }
        if(yesRateCount > 0 && (now_time - rateMaxTime) > (5 * yesRateCount * 3600000L)) {
            return true;
        }
        // With no answers recorded, every value is 0 and rateMaxTime is 0, so any current time
        // passes.
        return (now_time - rateMaxTime) > (rateAllCount * 3600000L);
    }

    // return: need show rate
    public static boolean onCleanCompleted(Context c, long usedPercent, boolean canShowRate) {
        SharedPreferences mPref = c.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        long cleanCount = mPref.getLong("clean_count", 0);
        long memoryTotal = mPref.getLong("clean_memory_total", 0);
        long lastCleanTime = mPref.getLong("last_time", 0);
        cleanCount++;
        SharedPreferences.Editor editor = mPref.edit()
                .putLong("clean_memory_total", memoryTotal + usedPercent)
                .putLong("clean_memory_index_" + cleanCount, usedPercent)
                .putLong("time_clean_" + cleanCount, System.currentTimeMillis())
                .putLong("clean_count", cleanCount);
        // The clean's stats are kept whether or not the prompt follows.
        editor.apply();
        // All four checks must hold. Example: usedPercent 200, caller allows it, last prompt 6 h
        // ago, canShowRate true gives true. A usedPercent of exactly 150 fails because the test is
        // strictly greater.
        if (canShowRate && usedPercent > 150 && (System.currentTimeMillis() - lastCleanTime) > (5 * 3600000L)
                && canShowRate(mPref)) {
            return true;
        }
        return false;
    }

    /**
     * On Android 13 (API 33) and later only the toast is shown. Older versions first play the
     * ripple from mView and then show the same toast.
     */
    public static void showBoostRipple(final Launcher mLauncher, String boostResult, View mView) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new CustomToast.Builder(mLauncher)
                    .setMessage(boostResult)
                    .setIcon(R.drawable.ic_cleaner_done)
                    .setTop()
                    .show();
            return;
        }
        // The launcher layout must contain ripple_layout; the result is used without a null check.
        final RippleLayout rippleLayout = mLauncher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();
        rippleLayout.showRipple(mView);
        new CustomToast.Builder(mLauncher)
                .setMessage(boostResult)
                .setIcon(R.drawable.ic_cleaner_done)
                .setTop()
                .show();
    }

    /**
     * Builds the post-clean panel. The extra area holds either the rate prompt or a native ad, and
     * only when the network is up, ads are enabled and the call is for search or rating. Otherwise
     * the panel fades in, stays about 3 s and fades out.
     */
    public static void showBoostResult(final Launcher mLauncher, String boostResult, final boolean isRate, final View mView, boolean mSearching) {
        final View lytBoosterResult = mLauncher.findViewById(R.id.booster_result);
        final int textColor = ThemeHelper.get().getTheme().getColor("booster_result_text", 0xff3038c0);
        TextView tvBoosterResult = lytBoosterResult.findViewById(R.id.boost_result);
        final FrameLayout flBoosterResult = lytBoosterResult.findViewById(R.id.booster_result_extra);
        tvBoosterResult.setTextColor(textColor);
        tvBoosterResult.setText(boostResult);
        // The text is refreshed first, so a second call while the panel is visible only updates
        // the message and does not restart the animations.
        if(lytBoosterResult.getVisibility() == View.VISIBLE) {
            return;
        }
        // Clears whatever the previous run left in the extra area and hides the cancel button
        // until a path below shows it.
        final View rateCancel = lytBoosterResult.findViewById(R.id.booster_result_cancel);
        rateCancel.setVisibility(View.GONE);
        flBoosterResult.removeAllViews();
        lytBoosterResult.setVisibility(View.VISIBLE);
        final RippleLayout rippleLayout = mLauncher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();
        // Alpha is set to zero before the view becomes visible, so the fade-in starts transparent
        // instead of flashing at full opacity.
        lytBoosterResult.setAlpha(0f);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator in = ObjectAnimator.ofFloat(lytBoosterResult, "alpha", 0f, 1f);
        in.setDuration(1000L);
        in.setInterpolator(new AccelerateDecelerateInterpolator());
        in.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rippleLayout.setVisibility(View.VISIBLE);
                rippleLayout.showRipple(mView);
            }
        });
        // out1 plays inside animatorSet. out2 is kept separate so buttons and ad callbacks can
        // start it after cancelling the set; both hide the panel when they finish.
        ObjectAnimator out1 = ObjectAnimator.ofFloat(lytBoosterResult, "alpha", 1f, 0f);
        out1.setDuration(1000L);
        out1.setInterpolator(new DecelerateInterpolator());
        out1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lytBoosterResult.setVisibility(View.GONE);
            }
        });
        ObjectAnimator out2 = ObjectAnimator.ofFloat(lytBoosterResult, "alpha", 1f, 0f);
        out2.setDuration(1000L);
        out2.setInterpolator(new DecelerateInterpolator());
        out2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lytBoosterResult.setVisibility(View.GONE);
            }
        });
        if(Utilities.isNetworkAvailable(mLauncher) && LauncherApplication.SHOW_ADMOB() && (mSearching || isRate)) {
            flBoosterResult.setVisibility(View.VISIBLE);
            flBoosterResult.setAlpha(0f);
            ObjectAnimator in2 = ObjectAnimator.ofFloat(flBoosterResult, "alpha", 0f, 1f);
            in2.setDuration(1000L);
            in2.setInterpolator(new AccelerateDecelerateInterpolator());
            // isRate wins over the ad. Timeline: 1 s fade-in, 1 s extra fade-in, 5 s hold, then a
            // 1 s fade-out, unless a button cuts it short through out2.
            if (isRate) {
                rateCancel.setVisibility(View.VISIBLE);
                out1.setStartDelay(5000L);
                animatorSet.playSequentially(in, in2, out1);
                getRateView(mLauncher, flBoosterResult, out2, animatorSet);
            } else {
                // The 5 s delay stays in effect only if loadAdMobNative declines to load.
                // Otherwise it replaces the delay with its own budgets.
                out2.setStartDelay(5000L);
                animatorSet.playSequentially(in, in2);
                startTime = System.currentTimeMillis();
                loadAdMobNative(mLauncher, "YOUR_BOOST_NATIVE_AD_UNIT_ID", flBoosterResult, rateCancel, out2, animatorSet);
            }
            // The set starts without waiting for the ad; the ad view is added to flBoosterResult
            // whenever the load callback arrives.
            animatorSet.start();
            // Cancelling fades out after 10 ms and replaces any delayed release with an immediate
            // one. In the rate case it counts as a "no" answer.
            rateCancel.setOnClickListener(view -> {
                animatorSet.cancel();
                out2.setStartDelay(10);
                out2.start();
                mHandler.removeCallbacks(mRunnableClean);
                mHandler.post(mRunnableClean);
                if(isRate) {
                    onRateUpdate(mLauncher, false);
                }
            });
        } else {
            // Panel timeline: 1 s fade-in, 3 s hold, 1 s fade-out; the extra area and cancel
            // button stay hidden.
            out1.setStartDelay(3000L);
            flBoosterResult.setVisibility(View.GONE);
            rateCancel.setVisibility(View.GONE);
            animatorSet.playSequentially(in, out1);
            animatorSet.start();
        }
    }

    /**
     * Stamps last_time, which onCleanCompleted checks for its 5-hour gap, and then fills the extra
     * area with the rate prompt. Both buttons stop the running set and fade out after 10 ms.
     * "Rate" opens the app's store listing and records yes; "later" records no.
     */
    private static void getRateView(final Launcher launcher, FrameLayout frameLayout, final Animator out2, final AnimatorSet animatorSet) {
        launcher.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE).edit()
                .putLong("last_time", System.currentTimeMillis())
                .apply();
        frameLayout.removeAllViews();
        View inflateRateView = launcher.getLayoutInflater().inflate(R.layout.layout_boost_rate, frameLayout, false);
        inflateRateView.findViewById(R.id.btn_boost_rate).setOnClickListener(view -> {
            animatorSet.cancel();
            out2.setStartDelay(10);
            out2.start();
            ThemeUtils.openMarketPackage(launcher, launcher.getPackageName());
            onRateUpdate(launcher, true);
        });
        inflateRateView.findViewById(R.id.btn_boost_rate_later).setOnClickListener(view -> {
            animatorSet.cancel();
            out2.setStartDelay(10);
            out2.start();
            onRateUpdate(launcher, false);
        });
        frameLayout.addView(inflateRateView);
    }

    /**
     * Destroys and nulls both ads; a repeat call finds both null and does nothing.
     */
    public static void releaseAd() {
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }
        if(inlineBannerView != null)
        {
            inlineBannerView.destroy();
            inlineBannerView = null;
        }
    }


    /**
     * On failure it clears the container on the UI thread. releaseAd there also destroys any
     * stored native ad, not just the banner.
     */
    public static void loadAdnShowSearchUi(Launcher launcher, FrameLayout frameLayout) {
        if (!LauncherApplication.SHOW_ADMOB())
            return;
        showInlineBanner(launcher, frameLayout, new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                launcher.runOnUiThread(() -> {
                    releaseAd();
                    frameLayout.removeAllViews();
                });
            }
        });
    }

    /**
     * Passes no cancel view or animators, so only the ad is filled in and no fade-out or delayed
     * release is scheduled.
     */
    public static void loadAdnShow(final Launcher launcher, FrameLayout frameLayout) {
        if (!LauncherApplication.SHOW_ADMOB())
            return;
        loadAdMobNative(launcher, "YOUR_NATIVE_AD_UNIT_ID", frameLayout, null, null, null);
    }

    /**
     * Replaces any earlier banner. The width is converted from pixels to dp: 1080 px at density
     * 3.0 is 360 dp, and the request uses 350 dp. The view is added before loadAd. If loadAd
     * throws, the method returns false without storing the view; otherwise load results go to the
     * caller's callback.
     */
    public static boolean showInlineBanner(final Launcher launcher, FrameLayout view, AdLoadCallback<BannerAd> callback)
    {
        view.removeAllViews();
        if (inlineBannerView != null) {
            inlineBannerView.destroy();
            inlineBannerView = null;
        }
        DisplayMetrics displayMetrics = launcher.getResources().getDisplayMetrics();
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        AdSize adSize =
                AdSize.getPortraitInlineAdaptiveBannerAdSize(
                        launcher, adWidth - 10 );
        AdView bannerView = new AdView(launcher);
        BannerAdRequest request = new BannerAdRequest.Builder("YOUR_BANNER_AD_UNIT_ID", adSize).build();
        view.addView(bannerView);
        try {
            bannerView.loadAd(request, callback);
        } catch (Exception e) {
            return false;
        }
        inlineBannerView = bannerView;
        return true;
    }

    /**
     * Loads a native ad into frameLayout and, when out2 is given, times the panel's fade-out. The
     * fallback is 14 s after startTime, a load success moves it to 10 minutes, and a failure moves
     * it to about 4 s. AdHelper is told the ad unit's loading, loaded or error state along the
     * way.
     */
    public static void loadAdMobNative(final Launcher launcher, String adId, final FrameLayout frameLayout, final View cancel, final Animator out2, final AnimatorSet animatorSet) {
        // The method loads nothing without a live activity, with ads disabled, or when AdHelper
        // refuses this ad unit. In that case out2, when given, is started with its existing delay.
        if (launcher == null || launcher.isFinishing() || !LauncherApplication.SHOW_ADMOB() || !AdHelper.shouldShowAdMobNative(adId)) {
            if (out2 != null) {
                if (cancel != null) {
                    cancel.setVisibility(View.VISIBLE);
                }
                out2.start();
            }
            return;
        }
        AdHelper.setAdMobNativeLoading(adId);
        // Reset here so every budget below is measured from the moment of this request.
        startTime = System.currentTimeMillis();

        NativeAdLoaderCallback callback = new NativeAdLoaderCallback() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Checked before switching threads and again inside the UI task, because the
                // activity can finish in between.
                if(launcher.isFinishing() || launcher.isDestroyed())
                    return;
                launcher.runOnUiThread(() -> {
                    if (cancel != null) {
                        cancel.setVisibility(View.VISIBLE);
                    }
                    if (!launcher.isFinishing()) {
                        AdHelper.setAdMobNativeLoaded(adId);
                        CleanWizard.getInAdMobView(launcher, frameLayout, nativeAd);
                        if(out2 != null) {
                            // 600000 ms is 10 minutes. If the ad loads 3 s after startTime,
                            // displayTime is 597000. The fade-out and releaseAd are scheduled with
                            // that same delay, so the ad is destroyed as the panel hides.
                            long displayTime = 600000L - (System.currentTimeMillis() - CleanWizard.startTime);
                            out2.setStartDelay(displayTime);
                            out2.start();
                            mHandler.removeCallbacks(mRunnableClean);
                            mHandler.postDelayed(mRunnableClean, displayTime);
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AdHelper.setAdMobNativeError(adId);
                launcher.runOnUiThread(() -> {
                    releaseAd();
                    if (out2 != null) {
                        if (cancel != null) {
                            cancel.setVisibility(View.VISIBLE);
                        }
                        // If the load fails 1.5 s after startTime the delay is 2500 ms; failing
                        // after 6 s drops it to the 10 ms floor. The running set is cancelled so
                        // its fade-ins do not overlap the fade-out.
                        long v = Math.max(4000L - (System.currentTimeMillis() - startTime), 10L);
                        if(animatorSet != null && animatorSet.isRunning()) {
                            animatorSet.cancel();
                        }
                        out2.setStartDelay(v);
                        out2.start();
                    }
                });
            }
        };
        // Only the NATIVE format is requested; results arrive through the callback above.
        NativeAdLoader.load(new NativeAdRequest.Builder(adId, List.of(NativeAd.NativeAdType.NATIVE)).build(), callback);
        if (out2 != null) {
            // Fallback in case no callback arrives. Called right away it gives about 14000 ms, and
            // a later success or failure calls start again with its own delay.
            long v = Math.max(14000L - (System.currentTimeMillis() - startTime), 10L);
            out2.setStartDelay(v);
            out2.start();
        }
    }

    /**
     * Inflates layout_native_admob and binds each asset that is present. Missing title, body or
     * icon views are hidden. The previous ad is destroyed first, and the new one is stored only
     * after registerNativeAd.
     */
    private static void getInAdMobView(final Launcher launcher, FrameLayout frameLayout, final NativeAd nativeAd) {
        if (launcher.isFinishing())
            return;

        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.VISIBLE);
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }
        NativeAdView adView = (NativeAdView) launcher.getLayoutInflater().inflate(R.layout.layout_native_admob, frameLayout, false);
        ImageView native_ad_icon = adView.findViewById(R.id.native_ad_icon);

        TextView native_ad_title = adView.findViewById(R.id.native_ad_title);

        TextView native_ad_body = adView.findViewById(R.id.native_ad_body);

        Button native_ad_call_to_action = adView.findViewById(R.id.native_ad_call_to_action);

        TextView native_ad_social_context = adView.findViewById(R.id.native_ad_social_context);

        TextView sponsored_label = adView.findViewById(R.id.sponsored_label);

        AdChoicesView ad_ad_choice = adView.findViewById(R.id.ad_choice);

        // The rating is shown as the raw Double text, so 4.5 becomes "4.5". INVISIBLE keeps its
        // space in the layout.
        Double rating = nativeAd.getStarRating();
        if (rating == null) {
            native_ad_social_context.setVisibility(View.INVISIBLE);
        } else {
            native_ad_social_context.setText(rating + "");
        }

        // A ready drawable is preferred. Otherwise Glide loads the URI with the application
        // context, so the load is not tied to the activity.
        if (nativeAd.getIcon() != null) {
            if (nativeAd.getIcon().getDrawable() != null) {
                native_ad_icon.setImageDrawable(nativeAd.getIcon().getDrawable());
            } else {
                Uri mIconUri = nativeAd.getIcon().getUri();
                Glide.with(launcher.getApplicationContext()).load(mIconUri).into(native_ad_icon);
            }
        } else {
            native_ad_icon.setVisibility(View.GONE);
        }

        // With no advertiser, the label keeps its layout text and is not registered with the ad
        // view.
        if (nativeAd.getAdvertiser() != null) {
            sponsored_label.setText(nativeAd.getAdvertiser());
            adView.setAdvertiserView(sponsored_label);
        }
        if (nativeAd.getHeadline() != null) {
            native_ad_title.setText(nativeAd.getHeadline());
            adView.setHeadlineView(native_ad_title);
        } else {
            native_ad_title.setVisibility(View.GONE);
        }
        if (nativeAd.getBody() != null) {
            native_ad_body.setText(nativeAd.getBody());
            adView.setBodyView(native_ad_body);
        } else {
            native_ad_body.setVisibility(View.GONE);
        }

        // The text is set only when present, but the button is always registered as the
        // call-to-action view.
        if (nativeAd.getCallToAction() != null) {
            native_ad_call_to_action.setText(nativeAd.getCallToAction());
        }
        MediaView adMedia = adView.findViewById(R.id.adMedia);
        adMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        if (nativeAd.getMediaContent() != null) {
            adMedia.setMediaContent(nativeAd.getMediaContent());
        }
        adView.setCallToActionView(native_ad_call_to_action);
        adView.setAdChoicesView(ad_ad_choice);
        // Registering after all asset views are assigned lets the SDK track the views set above;
        // the ad is then added and stored for later release.
        adView.registerNativeAd(nativeAd, adMedia);
        frameLayout.addView(adView);
        _adMobNativeAd = nativeAd;
    }
}
