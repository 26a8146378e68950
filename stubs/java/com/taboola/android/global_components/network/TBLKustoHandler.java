// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network;

import com.taboola.android.global_components.network.requests.kusto.TBLKustoRequest;
import com.taboola.android.utils.TBLLogger;

/** No report server: each event is logged instead of sent, and the callback told it was not sent. */
public class TBLKustoHandler {
    private static final String TAG = "TBLKustoHandler";

    public interface KustoCallback {
        void onResult(boolean sent);
    }

    public void sendEventToKusto(TBLKustoRequest request, KustoCallback callback) {
        try {
            TBLLogger.d(TAG, request.getTag() + " " + request.getEventType() + " " + request.getJsonBody());
        } catch (Exception e) {
            TBLLogger.e(TAG, "Failed to build Kusto event", e);
        }
        // The callback always gets false, as nothing is sent.
        if (callback != null) callback.onResult(false);
    }
}
