/*
 * Maps a supply-feature event type to a fixed JSON event string and sends it, together with the
 * debug parameters, through the given TBLWebViewManager. The SDK-request type sends a constant
 * payload, the error type puts the error message into the em field, and any other type is only
 * logged.
 */
package com.taboola.android.plugins.meta.events;

import com.taboola.android.tblweb.TBLWebViewManager;
import com.taboola.android.utils.TBLLogger;

public class TBLDemandSupplyFeatureHandler {
    private static final String TAG = "TBLDemandSupplyFeatureHandler";
    private static final String SUPPLY_FEATURE_EVENT_MOBILE_META_SDK_REQUEST_AD_VALUE = "{\"t\":\"Mobile sdk request ad\"}";
    private static final String DEMAND_SUPPLY_FEATURE_EVENT_VALUE = "{\"t\":\"Mobile err\", \"em\":\"%s\"}";

    /**
     * This method sends the supply feature event by using the @{@link TBLWebViewManager}
     * and accordingly to the supplyFeatureEventType received.
     */
    public void sendSupplyFeatureEvent(TBLWebViewManager tblWebViewManager, String supplyFeatureEventType, String errorMessage, String requestDebugParameters) {
        // Without a manager nothing can be sent, so the call is logged and dropped.
        if (tblWebViewManager == null) {
            TBLLogger.e(TAG, "sendSupplyFeature: tblWebViewManager is null");
            return;
        }

        // The type strings must match the case labels exactly, including case; anything else
        // reaches the default branch.
        switch (supplyFeatureEventType) {
            case "meta_sdk_request":
                tblWebViewManager.sendThirdPartyDemandSupplyFeatureEvent(SUPPLY_FEATURE_EVENT_MOBILE_META_SDK_REQUEST_AD_VALUE, requestDebugParameters);
                break;
            case "error":
                // The message is inserted verbatim through %s. For example, "timeout" gives
                // {"t":"Mobile err", "em":"timeout"}, and a null message becomes the text null.
                tblWebViewManager.sendThirdPartyDemandSupplyFeatureEvent(String.format(DEMAND_SUPPLY_FEATURE_EVENT_VALUE, errorMessage), requestDebugParameters);
                break;
            default:
                TBLLogger.e(TAG, "sendSupplyFeatureEvent: unknown supplyFeatureEventType: " + supplyFeatureEventType);
        }
    }
}
