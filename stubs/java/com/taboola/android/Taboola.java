// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android;

import com.taboola.android.global_components.configuration.TBLConfigManager;
import com.taboola.android.global_components.network.TBLNetworkManager;

/** Entry point: init stores the publisher; getTBLImpl hands out the shared managers. */
public final class Taboola {
    private static final TBLImpl IMPL = new TBLImpl();

    private Taboola() {
    }

    /**
     * Only stores the publisher info; no SDK setup or network call is made in this stub.
     */
    public static void init(TBLPublisherInfo publisherInfo) {
        IMPL.publisherInfo = publisherInfo;
    }

    public static TBLImpl getTBLImpl() {
        return IMPL;
    }

    public static final class TBLImpl {
        private final TBLNetworkManager networkManager = new TBLNetworkManager();
        private final TBLConfigManager configManager = new TBLConfigManager();
        private TBLPublisherInfo publisherInfo;

        public TBLNetworkManager getNetworkManager() {
            return networkManager;
        }

        public TBLConfigManager loadAndGetConfigManager() {
            return configManager;
        }

        public TBLPublisherInfo getPublisherInfo() {
            return publisherInfo;
        }
    }
}
