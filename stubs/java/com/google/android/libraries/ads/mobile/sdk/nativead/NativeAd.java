// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public interface NativeAd {
    enum NativeAdType { NATIVE }

    interface Image {
        Drawable getDrawable();

        Uri getUri();
    }

    Double getStarRating();

    Image getIcon();

    String getAdvertiser();

    String getHeadline();

    String getBody();

    String getCallToAction();

    MediaContent getMediaContent();

    void destroy();
}
