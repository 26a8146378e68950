// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface RewardedAdEventCallback {
    default void onAdShowedFullScreenContent() {
    }

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
    }

    default void onAdDismissedFullScreenContent() {
    }

    default void onAdClicked() {
    }

    default void onAdImpression() {
    }

    default void onAdPaid(AdValue adValue) {
    }
}
