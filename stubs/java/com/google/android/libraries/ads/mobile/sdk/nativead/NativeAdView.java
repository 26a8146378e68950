// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesView;

public class NativeAdView extends FrameLayout {
    private View advertiserView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private AdChoicesView adChoicesView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public AdChoicesView getAdChoicesView() {
        return adChoicesView;
    }

    public void setAdChoicesView(AdChoicesView view) {
        adChoicesView = view;
    }

    /**
     * Empty here: the SDK's registerNativeAd ties the ad to this view for impression and click
     * tracking, so nothing is tracked.
     */
    public void registerNativeAd(NativeAd ad, MediaView mediaView) {
    }
}
