// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network.requests.kusto;

public enum TBLKustoStatus {
    DID_LOAD("didLoad"),
    DID_SHOW("didShow"),
    LOAD_DID_FAIL("loadDidFail"),
    DID_REMOVE_BANNER("didRemoveBanner"),
    DID_CLICK("didClick"),
    DID_CLOSE("didClose");

    private final String eventName;

    TBLKustoStatus(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
