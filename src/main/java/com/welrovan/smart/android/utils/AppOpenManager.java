package com.welrovan.smart.android.utils;

import android.app.Activity;

/**
 * App-open ads over the themes screens. The ads SDK in this build (stand-in) has no app-open ad
 * and answers no fill, so no ad is ever ready: the listener hears at once that none was shown.
 */
public class AppOpenManager {
    /** Told whether an ad was shown, and when the screen may go on. */
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean show);

        Activity getActivity();
    }

    private OnAdDismissListener mListener;

    /** Shows a loaded app-open ad over the listener's activity; with none loaded, reports none shown. */
    public void showAdIfAvailable(OnAdDismissListener listener) {
        mListener = listener;
        listener.adShowed(false);
        listener.onAdDismissed();
        mListener = null;
    }

    /** Forgets the listener of an ad still on screen (its activity is going away). */
    public void dismiss() {
        mListener = null;
    }
}
