/*
 * Builds the JSON body of a Kusto report for a classic interstitial event. It starts from the
 * parent's body, writes the status as the event name from TBLKustoStatus, adds a failure reason
 * only when one is present, and labels the event type as Interstitial.
 */
package com.taboola.android.global_components.network.requests.kusto;

import android.text.TextUtils;

import com.taboola.android.utils.TBLLogger;

import org.json.JSONObject;

public class TBLClassicInterstitialKustoReport extends TBLKustoRequest {
    private static final String TAG = "TBLClassicInterstitialKustoReport";
    private static final String INTERSTITIAL_EVENT_TYPE = "Interstitial";
    private static final String INTERSTITIAL_REASON_KEY = "reason";
    private static final String INTERSTITIAL_STATUS_KEY = "interstitialStatus";

    private final TBLKustoStatus interstitialStatus;
    private final String failReason;

    public TBLClassicInterstitialKustoReport(TBLKustoStatus interstitialStatus, String failReason) {
        this.interstitialStatus = interstitialStatus;
        this.failReason = failReason;
    }

    public TBLClassicInterstitialKustoReport(TBLKustoStatus interstitialStatus) {
        this(interstitialStatus, null);
    }

    @Override
    public JSONObject getJsonBody() {
        try {
            JSONObject jsonObject = super.getJsonBody();
            // The status is stored as its event name, not as the enum itself. A null status makes
            // this call throw, and the catch below turns that into an empty body.
            jsonObject.put(INTERSTITIAL_STATUS_KEY, interstitialStatus.getEventName());
            // The reason key is omitted for a null or empty reason, which is always the case with
            // the one-argument constructor.
            if (!TextUtils.isEmpty(failReason)) {
                jsonObject.put(INTERSTITIAL_REASON_KEY, failReason);
            }
            return jsonObject;
        } catch (Exception ex) {
            // The exception itself is not passed to the logger here, so only the message is
            // recorded.
            TBLLogger.e(TAG, "TBLClassicInterstitialKustoReport | getJsonBody | Failed to extract Json from object.");
            return new JSONObject();
        }
    }

    @Override
    public String getEventType() {
        return INTERSTITIAL_EVENT_TYPE;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
