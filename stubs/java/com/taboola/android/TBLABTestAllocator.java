// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android;

/** No A/B allocation without the backend: allocation is off and no group is assigned. */
public class TBLABTestAllocator {
    public boolean isUserAllocatedToPreloadDisabledGroup() {
        return false;
    }

    public boolean getIsAllocationEnabled() {
        return false;
    }

    public String getAllocatedUserGroup() {
        return "";
    }
}
