// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.NoFill;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        NoFill.answer(callback::onAdFailedToLoad);
    }

    public void destroy() {
        removeAllViews();
    }
}
