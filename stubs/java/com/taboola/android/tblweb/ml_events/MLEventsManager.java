// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.tblweb.ml_events;

public class MLEventsManager {
    public MLEventsManager(String eventsName) {
    }
}
