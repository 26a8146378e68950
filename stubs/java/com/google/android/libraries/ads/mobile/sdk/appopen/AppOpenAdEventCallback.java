// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface AppOpenAdEventCallback {
    default void onAdDismissedFullScreenContent() {
    }

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
    }
}
