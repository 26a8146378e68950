// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android;

import android.content.Context;
import android.webkit.WebView;

import com.taboola.android.plugins.TBLExternalPluginLoader;

public class TBLWebView extends WebView {
    /**
     * Both callback arguments are ignored here.
     */
    public TBLWebView(Context context, TBLPreloadedWebViewCallbacks preloadedWebViewCallbacks,
                      TBLExternalPluginLoader externalPluginLoader) {
        super(context);
    }
}
