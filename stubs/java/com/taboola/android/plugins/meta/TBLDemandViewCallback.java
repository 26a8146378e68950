// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.plugins.meta;

import android.view.View;

public interface TBLDemandViewCallback {
    void onAdLoadedSuccessfully(View view);

    void onAdLoadedFailure(String error);

    void onThirdPartyDemandLostAuction();

    void onAdClicked(String url);

    void onAdVisible();
}
