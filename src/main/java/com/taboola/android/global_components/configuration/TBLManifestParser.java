/*
 * Builds the startup configuration once, at construction, from one of two sources. If the
 * SharedPreferences override is switched on, its values replace the manifest meta-data entirely;
 * otherwise the values are read from the manifest. After either path, the chosen log level goes to
 * TBLLogger and every attribute is logged. The two paths treat a bad log level differently: the
 * override falls back to ERROR with a warning, while the manifest throws.
 */
package com.taboola.android.global_components.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taboola.android.utils.TBLLogger;

public class TBLManifestParser {

    private static final String TAG = TBLManifestParser.class.getSimpleName();
    private static final String MANIFEST_KEY_PUBLISHER_ID = "com.taboola.sdk.PUBLISHER_ID";
    private static final String MANIFEST_KEY_WAIT_FOR_CONFIG = "com.taboola.sdk.PUBLISHER_WAIT_FOR_CONFIG";
    private static final String MANIFEST_KEY_LOG_LEVEL = "com.taboola.sdk.LOG_LEVEL";
    public static final String MANIFEST_META_DATA_OVERRIDE_ENABLED_KEY = "manifest_meta_data_override_enabled";
    public static final String OVERRIDE_PUBLISHER_ID_KEY = "override_publisher_id";
    public static final String OVERRIDE_WAIT_FOR_CONFIG_KEY = "override_wait_for_config";
    public static final String OVERRIDE_LOG_LEVEL_KEY = "override_log_level";
    public static final String OVERRIDE_PREF_NAME_KEY = "taboola_manifest_override";

    private final TBLManifestConfig mConfig;

    public TBLManifestParser(@NonNull Context applicationContext) {
        // A null result means the override is off, and only then is the manifest read.
        TBLManifestConfig overrideConfig = getOverrideConfig(applicationContext);

        if (overrideConfig != null) {
            mConfig = overrideConfig;
            TBLLogger.d(TAG, "Using manifest override config from SharedPreferences");
        } else {
            mConfig = parseManifestConfig(applicationContext);
        }

        TBLLogger.setLogLevel(mConfig.getLogLevel());
        mConfig.log(TAG);
    }

    @NonNull
    private TBLManifestConfig parseManifestConfig(@NonNull Context applicationContext) {
        Bundle metaData = getManifestMetaData(applicationContext);

        // Parse publisher ID
        String publisherId = "";
        if (metaData != null) {
            publisherId = metaData.getString(MANIFEST_KEY_PUBLISHER_ID, "");
        }

        // Parse wait for config
        boolean shouldWaitForConfig = !publisherId.isEmpty();
        if (metaData != null) {
            shouldWaitForConfig = metaData.getBoolean(MANIFEST_KEY_WAIT_FOR_CONFIG, shouldWaitForConfig);
        }

        // Parse log level
        int logLevel = parseLogLevel(metaData);

        return new TBLManifestConfig(publisherId, shouldWaitForConfig, logLevel);
    }

    @Nullable
    private TBLManifestConfig getOverrideConfig(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OVERRIDE_PREF_NAME_KEY, Context.MODE_PRIVATE);

        // A missing or false switch returns null, so other override keys are ignored unless this
        // flag is set.
        if (!prefs.getBoolean(MANIFEST_META_DATA_OVERRIDE_ENABLED_KEY, false)) {
            return null;
        }

        String publisherId = prefs.getString(OVERRIDE_PUBLISHER_ID_KEY, "");
        // This uses the same default rule as the manifest path: with no stored wait value, it is
        // true only if the stored publisher ID is non-empty.
        boolean waitForConfig = prefs.getBoolean(OVERRIDE_WAIT_FOR_CONFIG_KEY, !publisherId.isEmpty());
        // Validate log level range (2-6)
        int logLevel = prefs.getInt(OVERRIDE_LOG_LEVEL_KEY, Log.ERROR);
        // VERBOSE is 2 and ERROR is 6, so a stored 7 becomes 6 with a warning. A missing key
        // already yields ERROR.
        if (logLevel < Log.VERBOSE || logLevel > Log.ERROR) {
            TBLLogger.w(TAG, "Override log level " + logLevel + " out of range, using ERROR");
            logLevel = Log.ERROR;
        }

        return new TBLManifestConfig(publisherId, waitForConfig, logLevel);
    }

    private int parseLogLevel(@Nullable Bundle metaData) {
        // Absent meta-data or an absent key means ERROR, the quietest level in the accepted range.
        if (metaData == null || !metaData.containsKey(MANIFEST_KEY_LOG_LEVEL)) {
            return Log.ERROR;
        }

        Object value = metaData.get(MANIFEST_KEY_LOG_LEVEL);
        // Only an Integer is accepted, so a value the Bundle holds as another type, such as a
        // String "3", throws. The exception leaves the parser constructor.
        if (!(value instanceof Integer)) {
            throw new IllegalArgumentException(
                    "Invalid value for " + MANIFEST_KEY_LOG_LEVEL + ": "
                            + "expected an integer but got '" + value + "'. "
                            + "Please ensure the log level is specified as an integer value between 2-6"
            );
        }

        int logLevel = (Integer) value;
        // A manifest value outside the range stops construction with an exception.
        if (logLevel < Log.VERBOSE || logLevel > Log.ERROR) {
            throw new IllegalArgumentException(
                    "Invalid value for " + MANIFEST_KEY_LOG_LEVEL + ": "
                            + logLevel + " is out of range. "
                            + "Please specify a value between 2-6"
            );
        }

        return logLevel;
    }

    public String getPublisherId() {
        return mConfig.getPublisherId();
    }

    public boolean getShouldApplyWaitingLogic() {
        return mConfig.getShouldApplyWaitingLogic();
    }

    @Nullable
    private Bundle getManifestMetaData(@NonNull Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException e) {
            TBLLogger.e(TAG, "Failed to read meta-data from manifest", e);
            return null;
        }
    }
}
