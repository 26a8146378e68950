// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType imageScaleType;
    private MediaContent mediaContent;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageScaleType = scaleType;
    }

    /**
     * Only stores the content; the SDK's MediaView displays it.
     */
    public void setMediaContent(MediaContent content) {
        mediaContent = content;
    }
}
