// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.listeners;

public abstract class TBLClassicInterstitialListener extends TBLClassicListener {
    public void onInterstitialLoaded() {
    }

    public void interstitialDidFailToLoadAdWithError(String error) {
    }

    public void onInterstitialClicked() {
    }
}
