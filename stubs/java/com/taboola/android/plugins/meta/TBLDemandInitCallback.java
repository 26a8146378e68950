// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.plugins.meta;

public interface TBLDemandInitCallback {
    void onThirdPartyInitialization(boolean didInitialize);
}
