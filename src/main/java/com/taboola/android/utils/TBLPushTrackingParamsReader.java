package com.taboola.android.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * All reads return null or false for a null Context instead of throwing.
 */
public class TBLPushTrackingParamsReader {
    
    public static final String KEY_UTM_SOURCE = "utm_source";
    public static final String KEY_UTM_MEDIUM = "utm_medium";
    private static final String KEY_LAST_APP_SESSION_ID = "last_app_session_id";
    private static final String KEY_UTM_STORED_TIMESTAMP = "utm_stored_timestamp";
    private static final String TAG = "PushTrackingReader";
    private static long sProcessStartTime = 0;
    
    public static String getUtmSource(Context context) {
        if (context == null) {
            return null;
        }
        return TBLSharedPrefUtil.getStringFromDefaultSharedPref(context, KEY_UTM_SOURCE, null);
    }
    
    public static String getUtmMedium(Context context) {
        if (context == null) {
            return null;
        }
        return TBLSharedPrefUtil.getStringFromDefaultSharedPref(context, KEY_UTM_MEDIUM, null);
    }
    
    public static boolean isFromPush(Context context) {
        if (context == null) {
            return false;
        }
        String utmMedium = getUtmMedium(context);
        // Only utm_medium decides push origin; a set utm_source alone does not count.
        return !TextUtils.isEmpty(utmMedium);
    }
    
    /**
     * Clears UTM parameters from SharedPreferences.
     */
    public static void clearUtmParams(Context context) {
        if (context == null) {
            return;
        }
        
        try {
            // Read before removal only so the log line can show what was dropped.
            String utmSource = getUtmSource(context);
            String utmMedium = getUtmMedium(context);
            
            // The session id and timestamp go with the UTM keys so a later check never compares
            // against a stale timestamp.
            TBLSharedPrefUtil.removeFromDefaultSharedPref(context, 
                    KEY_UTM_SOURCE, 
                    KEY_UTM_MEDIUM, 
                    KEY_LAST_APP_SESSION_ID,
                    KEY_UTM_STORED_TIMESTAMP);
            
            TBLLogger.d(TAG, "[ATTRIBUTION] Cleared UTM params from previous session (app was killed): " +
                    "utm_source=" + utmSource + ", utm_medium=" + utmMedium);
        } catch (Exception e) {
            TBLLogger.e(TAG, "[ATTRIBUTION] ERROR clearing UTM parameters from previous session", e);
        }
    }
    
    /**
     * Clears UTM parameters if they were stored BEFORE the current process started.
     * 
     * UTM parameters saved during the current process are kept.
     */
    public static void clearUtmParamsIfSessionChanged(Context context) {
        if (context == null) {
            return;
        }
        
        try {
            // Initialize process start time once per process
            if (sProcessStartTime == 0) {
                sProcessStartTime = System.currentTimeMillis();
            }
            
            // Only check UTM params if they exist
            String utmMedium = getUtmMedium(context);
            // With no utm_medium there is nothing to attribute, so the stored timestamp is not
            // read.
            if (TextUtils.isEmpty(utmMedium)) {
                return; // No UTM params to clear
            }
            
            // Check if UTM was saved in a previous process (before process start)
            long storedTimestamp = TBLSharedPrefUtil.getLongFromDefaultSharedPref(context, KEY_UTM_STORED_TIMESTAMP, 0);
            // A stored timestamp of 0 means none was saved, so such params are never cleared here.
            // The check uses the first call's time, not true process start: params saved before
            // that first call in the same process are also older and get cleared.
            if (storedTimestamp > 0 && storedTimestamp < sProcessStartTime) {
                // UTM parameters were saved in a previous process, clear them
                clearUtmParams(context);
            }
            // If UTM was saved in current process, don't clear it
        } catch (Exception e) {
            TBLLogger.e(TAG, "[ATTRIBUTION] ERROR checking session for UTM params clearing", e);
        }
    }
    
}
