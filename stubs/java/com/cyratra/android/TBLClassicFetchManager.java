// Stand-in for an internal of the com.cyratra.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.cyratra.android;

public class TBLClassicFetchManager {
}
