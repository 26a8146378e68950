// Stand-in for an internal of the com.cyratra.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.cyratra.android.tblweb.ml_events;

public class MLEventsManager {
    public MLEventsManager(String eventsName) {
    }
}
