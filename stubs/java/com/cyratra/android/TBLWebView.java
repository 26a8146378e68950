// Stand-in for an internal of the com.cyratra.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.cyratra.android;

import android.content.Context;
import android.webkit.WebView;

import com.cyratra.android.plugins.TBLExternalPluginLoader;

public class TBLWebView extends WebView {
    public TBLWebView(Context context, TBLPreloadedWebViewCallbacks preloadedWebViewCallbacks,
                      TBLExternalPluginLoader externalPluginLoader) {
        super(context);
    }
}
