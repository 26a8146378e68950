// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.tblweb;

import android.view.View;

import com.taboola.android.TBLABTestAllocator;
import com.taboola.android.TBLARAHandler;
import com.taboola.android.TBLClassicFetchManager;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.TBLWebView;
import com.taboola.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.taboola.android.global_components.configuration.TBLConfigManager;
import com.taboola.android.global_components.monitor.TBLMonitorHelper;
import com.taboola.android.global_components.network.TBLNetworkManager;
import com.taboola.android.global_components.session.TBLSessionHolder;
import com.taboola.android.plugins.TBLExternalPluginLoader;
import com.taboola.android.tblweb.ml_events.MLEventsManager;

import org.json.JSONObject;

/** Bridges events to the unit's web view as DOM events (no SDK bridge script behind it). */
public class TBLWebViewManager {
    private final TBLWebView webView;
    private boolean registered;

    public TBLWebViewManager(View unitView, TBLWebView webView, TBLNetworkManager networkManager,
                             TBLClassicFetchManager fetchManager, TBLAdvertisingIdInfo advertisingIdInfo,
                             TBLConfigManager configManager, MLEventsManager mlEventsManager,
                             TBLMonitorHelper monitorHelper, TBLPublisherInfo publisherInfo,
                             TBLSessionHolder sessionHolder, TBLARAHandler araHandler,
                             TBLABTestAllocator abTestAllocator, boolean isFeed,
                             TBLExternalPluginLoader externalPluginLoader) {
        this.webView = webView;
    }

    public void registerWebView() {
        registered = true;
    }

    public void emitTaboolaBridgeEventForPreloadFlow(String eventName, String data) {
        dispatch(eventName, data);
    }

    public void sendThirdPartyDemandSupplyFeatureEvent(String value, String debugParameters) {
        dispatch("supplyFeature", value);
    }

    private void dispatch(String eventName, String data) {
        if (!registered || webView == null) return;
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ", {detail: " + JSONObject.quote(data) + "}));", null);
    }
}
