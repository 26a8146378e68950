// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network.requests.kusto;

import org.json.JSONException;
import org.json.JSONObject;

public class TBLGlobalMessageKustoReport extends TBLKustoRequest {
    private final String message;

    public TBLGlobalMessageKustoReport(String message) {
        this.message = message;
    }

    @Override
    public JSONObject getJsonBody() throws JSONException {
        return super.getJsonBody().put("message", message);
    }

    @Override
    public String getEventType() {
        return "GlobalMessage";
    }

    @Override
    public String getTag() {
        return "TBLGlobalMessageKustoReport";
    }
}
