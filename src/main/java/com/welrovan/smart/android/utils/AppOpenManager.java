/*
 * Each call to showAdIfAvailable loads a fresh app-open ad and, once it arrives, shows it over the
 * listener's activity. The outcome reaches the listener as adShowed, then onAdDismissed. mListener
 * marks the current request: every callback first checks that its own listener is still the
 * current one. A newer request, or dismiss(), therefore silences the older one.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** App-open ads over the themes screens through the ads SDK, shown on the main thread. */
public class AppOpenManager {
    /** Told whether an ad was shown, and when the screen may go on. */
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean show);

        Activity getActivity();
    }

    /**
     * volatile because callers and dismiss write it while the ad callbacks and the posted show
     * read it.
     */
    private volatile OnAdDismissListener mListener;

    /** Loads an app-open ad and shows it over the listener's activity; with none loaded, reports none shown. */
    public void showAdIfAvailable(OnAdDismissListener listener) {
        mListener = listener;
        AppOpenAd.load(new AdRequest.Builder("YOUR_APP_OPEN_AD_UNIT_ID").build(), new AdLoadCallback<AppOpenAd>() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                ad.setAdEventCallback(new AppOpenAdEventCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Both a dismissal and a failure to show end in onAdDismissed, so the
                        // screen goes on either way.
                        if (mListener == listener) listener.onAdDismissed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                        if (mListener == listener) listener.onAdDismissed();
                    }
                });
                // The activity is taken when the ad loads. The show is posted to that activity's
                // UI thread, where the listener is checked again in case a newer request or
                // dismiss came in meanwhile.
                Activity activity = listener.getActivity();
                activity.runOnUiThread(() -> {
                    if (mListener != listener) return;
                    // adShowed(true) is reported before show is called.
                    listener.adShowed(true);
                    ad.show(activity);
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (mListener != listener) return;
                // On a load failure it reports that no ad was shown, then lets the screen go on at
                // once.
                listener.adShowed(false);
                listener.onAdDismissed();
            }
        });
    }

    /** Forgets the listener of an ad still on screen (its activity is going away). */
    public void dismiss() {
        mListener = null;
    }
}
