// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.utils;

public final class TBLExceptionUtils {
    private TBLExceptionUtils() {
    }

    public static String getErrorMessage(Exception e) {
        if (e == null) return "";
        String message = e.getMessage();
        return message != null ? message : e.getClass().getName();
    }
}
