// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.tblweb;

import com.taboola.android.TBLWebView;

public class TBLPreloadedWebView {
    private final TBLWebView preloadedWebView;
    private final TBLWebViewManager webViewManager;
    private boolean didWebViewFailToLoadResources;

    public TBLPreloadedWebView(TBLWebView preloadedWebView, TBLWebViewManager webViewManager) {
        this.preloadedWebView = preloadedWebView;
        this.webViewManager = webViewManager;
    }

    public TBLWebView getPreloadedWebView() {
        return preloadedWebView;
    }

    public TBLWebViewManager getWebViewManager() {
        return webViewManager;
    }

    public boolean getDidWebViewFailToLoadResources() {
        return didWebViewFailToLoadResources;
    }

    public void setDidWebViewFailToLoadResources(boolean failed) {
        didWebViewFailToLoadResources = failed;
    }
}
