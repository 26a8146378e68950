// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network.requests.kusto;

import org.json.JSONException;
import org.json.JSONObject;

public class TBLExploreMoreMobileKustoReport extends TBLKustoRequest {
    private final String status;
    private final String reason;

    public TBLExploreMoreMobileKustoReport(String status) {
        this(status, null);
    }

    public TBLExploreMoreMobileKustoReport(String status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public JSONObject getJsonBody() throws JSONException {
        JSONObject body = super.getJsonBody().put("status", status);
        if (reason != null) body.put("reason", reason);
        return body;
    }

    @Override
    public String getEventType() {
        return "ExploreMoreMobile";
    }

    @Override
    public String getTag() {
        return "TBLExploreMoreMobileKustoReport";
    }
}
