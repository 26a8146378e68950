// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.utils;

import android.os.Build;
import android.os.ext.SdkExtensions;

/** Attribution reporting needs API 33 and AdServices extension 4 or later. */
public final class TBLSandboxApiRestrictionChecker {
    private TBLSandboxApiRestrictionChecker() {
    }

    public static boolean isAttributionSupported(int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.TIRAMISU && getAdServicesExtensionVersion() >= 4;
    }

    public static int getAdServicesExtensionVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 0;
        try {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
