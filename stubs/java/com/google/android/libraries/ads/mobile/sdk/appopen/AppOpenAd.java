// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.NoFill;

public interface AppOpenAd {
    static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        NoFill.answer(callback::onAdFailedToLoad);
    }

    void setAdEventCallback(AppOpenAdEventCallback callback);

    void show(Activity activity);
}
