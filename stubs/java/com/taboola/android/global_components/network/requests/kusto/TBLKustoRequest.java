// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network.requests.kusto;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TBLKustoRequest {
    public JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("eventType", getEventType());
        body.put("timestamp", System.currentTimeMillis());
        return body;
    }

    public abstract String getEventType();

    public abstract String getTag();
}
