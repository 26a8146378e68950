// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.monitor;

/** No SDK monitor app is attached: no debug or RTB parameters are asked for. */
public class TBLMonitorHelper {
    public boolean shouldAddTrcDebugParametersToFetchRequest() {
        return false;
    }

    public boolean shouldAddTrcRtcMatchMetaNetwork() {
        return false;
    }
}
