/*
 * The only entry point calls back with true at once, on the caller's thread, before
 * initConsentForm returns. The activity argument is not read.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;

/**
 * The ads consent step. No consent SDK is behind it: consent is reported as not required, so the
 * callers go on and may ask for ads.
 */
public final class ConsentHelper {

    /** Told when the consent step is over; {@code success} means ads may be requested. */
    public interface ConsentCallback {
        void onConsentDone(boolean success);
    }

    private ConsentHelper() {
    }

    public static void initConsentForm(Activity activity, ConsentCallback callback) {
        // Not required: nothing to show, ads may be requested.
        callback.onConsentDone(true);
    }
}
