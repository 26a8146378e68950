// Stand-in for Google's next-gen mobile ads SDK (com.google.android.libraries.ads.mobile.sdk), not served by
// the registry: plain, no network; every load answers no fill through the failure callback.
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Answers a load request with no fill, off the caller's thread as the SDK does. */
public final class NoFill {
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ads-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private NoFill() {
    }

    public static void answer(java.util.function.Consumer<LoadAdError> onFailure) {
        // Every failure callback runs later on one shared daemon thread, in request order, never
        // on the caller's thread.
        CALLBACKS.execute(() -> onFailure.accept(error()));
    }

    private static LoadAdError error() {
        return new LoadAdError(LoadAdError.NO_FILL, "No fill.");
    }
}
