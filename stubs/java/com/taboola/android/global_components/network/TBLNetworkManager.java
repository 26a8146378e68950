// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.network;

public class TBLNetworkManager {
    private final TBLKustoHandler kustoHandler = new TBLKustoHandler();

    public TBLKustoHandler getKustoHandler() {
        return kustoHandler;
    }
}
