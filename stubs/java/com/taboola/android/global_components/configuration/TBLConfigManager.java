// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.global_components.configuration;

import android.os.Handler;
import android.os.Looper;

import com.taboola.android.global_components.TBLOnReadyListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configuration held locally (no remote fetch): it is ready at once, so subscribers are told so on
 * the main thread; values absent from it answer the caller's default.
 */
public class TBLConfigManager {
    private final JSONObject configuration = new JSONObject();
    private final Map<String, String> globalValues = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<TBLOnReadyListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String getGlobalValue(String key, String defaultValue) {
        String value = globalValues.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean getConfigValue(String key, boolean defaultValue) {
        return configuration.optBoolean(key, defaultValue);
    }

    public int getConfigValue(String key, int defaultValue) {
        return configuration.optInt(key, defaultValue);
    }

    public int getConfigIntValueWithDoubleFallback(String key, int defaultValue) {
        Object value = configuration.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * Each subscriber gets onReady once, soon after on the main thread, unless it unsubscribes
     * first; onError is never called and no later changes arrive.
     */
    public void subscribeToConfigurationChanges(TBLOnReadyListener listener) {
        listeners.addIfAbsent(listener);
        mainHandler.post(() -> {
            if (listeners.contains(listener)) listener.onReady();
        });
    }

    public void unsubscribeFromConfigurationChanges(TBLOnReadyListener listener) {
        listeners.remove(listener);
    }

    public boolean shouldWaitForConfiguration() {
        return false;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }
}
