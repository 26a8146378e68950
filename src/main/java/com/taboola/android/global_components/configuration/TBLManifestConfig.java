/*
 * Holds the four startup settings the parser resolves: publisher ID, whether to wait for config,
 * log level, and a derived flag for whether waiting applies. Each setting is stored as a name and
 * value pair and added to one list in constructor order, so the typed getters and log read the
 * same objects.
 */
package com.taboola.android.global_components.configuration;

import com.taboola.android.utils.TBLLogger;

import java.util.ArrayList;
import java.util.List;

public class TBLManifestConfig {

    private static final String KEY_PUBLISHER_ID = "PUBLISHER_ID";
    private static final String KEY_SHOULD_WAIT_FOR_CONFIG = "PUBLISHER_WAIT_FOR_CONFIG";
    private static final String KEY_LOG_LEVEL = "LOG_LEVEL";
    private static final String KEY_SHOULD_APPLY_WAITING_LOGIC = "shouldApplyWaitingLogic";

    /**
     * Each addAttribute call appends here, so log prints the attributes in constructor order:
     * publisher ID, wait flag, log level, then the derived flag.
     */
    private final List<Attribute<?>> mAttributes = new ArrayList<>();
    private final Attribute<String> mPublisherId;
    private final Attribute<Boolean> mShouldWaitForConfig;
    private final Attribute<Integer> mLogLevel;
    private final Attribute<Boolean> mShouldApplyWaitingLogic;

    TBLManifestConfig(String publisherId, boolean shouldWaitForConfig, int logLevel) {
        mPublisherId = addAttribute(KEY_PUBLISHER_ID, publisherId);
        mShouldWaitForConfig = addAttribute(KEY_SHOULD_WAIT_FOR_CONFIG, shouldWaitForConfig);
        mLogLevel = addAttribute(KEY_LOG_LEVEL, logLevel);
        // The flag is true only when a publisher ID is present and waiting was asked for, so ("",
        // true) gives false and ("abc", true) gives true. A null publisherId throws here.
        mShouldApplyWaitingLogic = addAttribute(KEY_SHOULD_APPLY_WAITING_LOGIC, !publisherId.isEmpty() && shouldWaitForConfig);
    }

    /**
     * Stores the attribute for its typed getter and also lists it for log, so one call covers both
     * uses.
     */
    private <T> Attribute<T> addAttribute(String key, T value) {
        Attribute<T> attr = new Attribute<>(key, value);
        mAttributes.add(attr);
        return attr;
    }

    public String getPublisherId() {
        return mPublisherId.value;
    }

    public boolean getShouldWaitForConfig() {
        // Unboxing cannot fail, because the constructor builds every value from a primitive or a
        // non-null String.
        return mShouldWaitForConfig.value;
    }

    public int getLogLevel() {
        return mLogLevel.value;
    }

    public boolean getShouldApplyWaitingLogic() {
        return mShouldApplyWaitingLogic.value;
    }

    void log(String tag) {
        for (Attribute<?> attr : mAttributes) {
            TBLLogger.d(tag, "Manifest: " + attr.name + " = " + attr.value);
        }
    }

    private static class Attribute<T> {
        final String name;
        final T value;

        Attribute(String name, T value) {
            this.name = name;
            this.value = value;
        }
    }
}
