package com.welrovan.smart.android.utils;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * App-open ads over the themes screens: each request loads an ad through the ads SDK and shows it
 * over the listener's activity. The SDK answers on its own thread; the listener hears on the main
 * thread.
 */
public class AppOpenManager {
    /** Told whether an ad was shown, and when the screen may go on. */
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean show);

        Activity getActivity();
    }

    private OnAdDismissListener mListener;

    /** Loads an app-open ad and shows it over the listener's activity; with none loaded, reports none shown. */
    public void showAdIfAvailable(OnAdDismissListener listener) {
        mListener = listener;
        Activity activity = listener.getActivity();
        AppOpenAd.load(new AdRequest.Builder("YOUR_APP_OPEN_AD_UNIT_ID").build(), new AdLoadCallback<AppOpenAd>() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                activity.runOnUiThread(() -> {
                    if (mListener != listener) return;
                    ad.setAdEventCallback(new AppOpenAdEventCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            activity.runOnUiThread(() -> dismissed(listener));
                        }
                    });
                    listener.adShowed(true);
                    ad.show(activity);
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                activity.runOnUiThread(() -> {
                    if (mListener != listener) return;
                    listener.adShowed(false);
                    dismissed(listener);
                });
            }
        });
    }

    /** The screen may go on, unless the listener was forgotten meanwhile. */
    private void dismissed(OnAdDismissListener listener) {
        if (mListener != listener) return;
        mListener = null;
        listener.onAdDismissed();
    }

    /** Forgets the listener of an ad still on screen (its activity is going away). */
    public void dismiss() {
        mListener = null;
    }
}
