// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components;

public interface TBLOnReadyListener {
    void onReady();

    void onError(String error);
}
