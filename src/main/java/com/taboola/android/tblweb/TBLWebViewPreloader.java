/*
 * Keeps a pool of hidden web views that are created ahead of time and already load a template page
 * for the publisher, so a placement can take one ready-made. Preloading starts only once the
 * publisher name is set and the configuration has arrived through onReady, which also reads the
 * target pool size. Either call may come first, because both call preloadWebViews. Each view is
 * created in a post to the main thread and stored under its web view's hashCode, the same key that
 * getTBLWebViewManager, removePreloadedWebView and the resource-failure callback use. Handing out
 * a view queues a replacement, and once the recorded failures reach the target size the pool is
 * emptied and a Kusto report is sent.
 */
package com.taboola.android.tblweb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.R;

import com.taboola.android.TBLABTestAllocator;
import com.taboola.android.TBLARAHandler;
import com.taboola.android.TBLPreloadedWebViewCallbacks;
import com.taboola.android.TBLWebView;
import com.taboola.android.global_components.TBLOnReadyListener;
import com.taboola.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.taboola.android.global_components.configuration.TBLConfigManager;
import com.taboola.android.global_components.monitor.TBLMonitorHelper;
import com.taboola.android.global_components.network.TBLNetworkManager;
import com.taboola.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport;
import com.taboola.android.global_components.session.TBLSessionHolder;
import com.taboola.android.plugins.TBLExternalPluginLoader;
import com.taboola.android.tblweb.ml_events.MLEventsManager;
import com.taboola.android.utils.TBLLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TBLWebViewPreloader implements TBLOnReadyListener, TBLPreloadedWebViewCallbacks {
    private static final String TAG = "TBLWebViewPreloader";
    private static final String PRELOAD_TEMPLATE_URL = "https://cdn.cyratra.com/shared/preload_template.html?";
    private static final String PUBLISHER_KEY = "publisher=";
    private static final String CONFIGURATION_KEY_FOR_AMOUNT_OF_PRELOADED_WEBVIEWS = "numberOfPreloadedWebViews";
    /**
     * Target pool size, read from configuration in onReady. It is zero until then, and zero means
     * no views are preloaded.
     */
    private int amountOfPreloadedWebViews = 0;
    /**
     * Counts resource-load failures since the last reset and is compared against the target size
     * in preloadedWebViewFailedToLoadResources.
     */
    private int amountOfFailedPreloadedWebViews = 0;
    /**
     * Keyed by the hashCode of each entry's TBLWebView, so callbacks that receive only the WebView
     * can find the entry again.
     */
    private final ConcurrentHashMap<Integer, TBLPreloadedWebView> preloadedWebViewPool = new ConcurrentHashMap<>();
    private final Context applicationContext;
    private final TBLMonitorHelper monitorHelper;
    private final TBLAdvertisingIdInfo advertisingIdInfo;
    private final TBLConfigManager configManager;
    private final TBLSessionHolder sessionHolder;
    private final TBLNetworkManager networkManager;
    private final TBLARAHandler araHandler;
    private final TBLABTestAllocator abTestAllocator;
    /**
     * Set only in onReady; until then preloadWebViews returns early.
     */
    private boolean wasConfigurationInitialized = false;
    private String publisherName;
    private TBLExternalPluginLoader mTBLExternalPluginLoader;

    //push message constants
    private static final String MOBILE_LOADER_PUSH_PLACEMENT_PARAMETERS_MESSAGE = "preloadWebViewFlow";
    private static final String MODE_KEY = "mode";
    private static final String PAGE_TYPE_KEY = "pageType";
    private static final String PAGE_URL_KEY = "pageUrl";
    private static final String PAGE_ID_KEY = "pageId";
    private static final String TARGET_TYPE_KEY = "targetType";
    private static final String PLACEMENT_KEY = "placement";
    private static final String CONTAINER_KEY = "container";
    private static final String CONTAINER_VALUE = "taboola";

    public TBLWebViewPreloader(final Context applicationContext,
                               final TBLMonitorHelper monitorHelper,
                               final TBLAdvertisingIdInfo advertisingIdInfo,
                               final TBLConfigManager configManager,
                               final TBLSessionHolder sessionHolder,
                               final TBLNetworkManager networkManager,
                               final TBLARAHandler araHandler,
                               final TBLABTestAllocator abTestAllocator,
                               final TBLExternalPluginLoader tblExternalPluginLoader) {
        this.applicationContext = applicationContext;
        this.monitorHelper = monitorHelper;
        this.advertisingIdInfo = advertisingIdInfo;
        this.configManager = configManager;
        this.sessionHolder = sessionHolder;
        this.networkManager = networkManager;
        this.araHandler = araHandler;
        this.abTestAllocator = abTestAllocator;
        this.mTBLExternalPluginLoader = tblExternalPluginLoader;
        // Subscribes for the configuration result; onReady and onError both unsubscribe after the
        // first result.
        this.configManager.subscribeToConfigurationChanges(this);
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
        // Setting the name retries preloading. If configuration has not arrived yet,
        // preloadWebViews returns early and onReady tries again later.
        preloadWebViews();
    }

    void preloadWebViews() {
        // All three gates must pass: configuration received, a non-empty publisher name, and the
        // user not allocated to the preload-disabled test group.
        if (!wasConfigurationInitialized || TextUtils.isEmpty(publisherName) || (abTestAllocator != null && abTestAllocator.isUserAllocatedToPreloadDisabledGroup())) {
            TBLLogger.d(TAG, "Unable to preload webviews because either: " +
                    "configured initialized -> " + wasConfigurationInitialized +
                    " publisher name is empty -> " + TextUtils.isEmpty(publisherName) +
                    " user is allocated to the disabled group " + (abTestAllocator != null && abTestAllocator.isUserAllocatedToPreloadDisabledGroup()));
            return;
        }

        // A pool that already holds at least the target count is emptied before refilling. For
        // example, a target of 2 with 2 entries clears the pool and queues 2 new views. A smaller
        // pool is kept, and the loop below still queues the full target count.
        if (preloadedWebViewPool.size() >= amountOfPreloadedWebViews) {
            for (Map.Entry<Integer, TBLPreloadedWebView> entry : preloadedWebViewPool.entrySet()) {
                TBLPreloadedWebView preloadedWebView = entry.getValue();
            }
            preloadedWebViewPool.clear();
        }

        // Creation is queued and not run here, so the pool fills only after the main thread
        // processes the posts.
        for (int i = 0; i < amountOfPreloadedWebViews; i++) {
            enqueuePreloadedWebViewCreationOnMainThread(publisherName);
        }
    }

    public TBLWebView getPreloadedWebView() {
        if (!preloadedWebViewPool.isEmpty()) {
            TBLPreloadedWebView preloadedWebView = null;

            // Picks the first entry that has not reported a resource failure. Map iteration order
            // is unspecified, so which healthy view is returned is not fixed.
            for (Map.Entry<Integer, TBLPreloadedWebView> entry : preloadedWebViewPool.entrySet()) {
                preloadedWebView = entry.getValue();
                if (preloadedWebView != null && !preloadedWebView.getDidWebViewFailToLoadResources()) {
                    break;
                }
                // Cleared so that a failed entry seen last in the loop is not returned.
                preloadedWebView = null;
            }

            if (preloadedWebView != null) {
                // The returned entry is not removed here; a new view is queued alongside it to
                // keep the pool stocked.
                enqueuePreloadedWebViewCreationOnMainThread(publisherName);
                return preloadedWebView.getPreloadedWebView();
            }
            // Every entry has failed, so the result is null and no replacement is queued.
            return null;
        }

        TBLLogger.d(TAG, "preloaded webview pool is empty");
        return null;
    }

    private void enqueuePreloadedWebViewCreationOnMainThread(final String publisherName) {
        // Posting to the main looper keeps web view creation on the main thread whichever thread
        // calls this. A view only appears in the pool after its post runs, so getPreloadedWebView
        // called right away may still find the pool empty.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            final TBLPreloadedWebView preloadedWebView = createPreloadedWebView(publisherName);
            if(preloadedWebView != null) {
                // Uses the same hashCode key that getTBLWebViewManager, removePreloadedWebView and
                // the failure callback use for lookups.
                preloadedWebViewPool.put(preloadedWebView.getPreloadedWebView().hashCode(), preloadedWebView);
            }
        });
    }

    private TBLPreloadedWebView createPreloadedWebView(final String publisherName) {
        // The application context is wrapped in the AppCompat DayNight theme before the web view
        // is built on it.
        final Context context = new ContextThemeWrapper(applicationContext, R.style.Theme_AppCompat_DayNight);
        final TBLWebView tblWebView = new TBLWebView(context, this, mTBLExternalPluginLoader);
        mTBLExternalPluginLoader.addAdXRelatedConfigurationsToWebView(tblWebView, true);
        tblWebView.setVisibility(View.INVISIBLE);

        TBLWebViewManager preloadedWebViewManager = createPreloadedWebViewManager(tblWebView);
        // The manager is registered before the template load is started on the next line.
        preloadedWebViewManager.registerWebView();
        tblWebView.loadUrl(getTemplateUrl(publisherName));

        return new TBLPreloadedWebView(tblWebView, preloadedWebViewManager);
    }

    private TBLWebViewManager createPreloadedWebViewManager(final TBLWebView tblWebView) {
        // When creating a preloaded webview, there's no View on which the manager is responsible, so we pass null
        final MLEventsManager mlEventsManager = new MLEventsManager("sendABTestEvents");
        return new TBLWebViewManager(null, tblWebView, networkManager, null, advertisingIdInfo,
                configManager, mlEventsManager, monitorHelper, null, sessionHolder, araHandler, abTestAllocator, false, mTBLExternalPluginLoader);
    }

    private String getTemplateUrl(final String publisherName) {
        final StringBuilder templateUrl = new StringBuilder();
        templateUrl.append(PRELOAD_TEMPLATE_URL)
                .append(PUBLISHER_KEY).append(publisherName);

        // Adds the allocated test group only when allocation is enabled. For example, publisher
        // "pub" with group "B" appends publisher=pub&trc_evi=B to the template address; without
        // allocation only publisher=pub is appended.
        if (abTestAllocator != null && abTestAllocator.getIsAllocationEnabled()) {
            templateUrl.append("&trc_evi=").append(abTestAllocator.getAllocatedUserGroup());
        }
        return templateUrl.toString();
    }

    TBLWebViewManager getTBLWebViewManager(final int key) {
        TBLWebViewManager tblWebViewManager = null;
        // Returns null when the key is absent or maps to no entry.
        if (preloadedWebViewPool.containsKey(key)) {
            TBLPreloadedWebView preloadedWebView = preloadedWebViewPool.get(key);
            if (preloadedWebView != null) {
                tblWebViewManager = preloadedWebView.getWebViewManager();
            }
        }
        return tblWebViewManager;
    }

    void removePreloadedWebView(int preloadedWebViewKey) {
        preloadedWebViewPool.remove(preloadedWebViewKey);
    }

    public void sendPushCommandsToPreloadedWebView(TBLWebViewManager tblWebViewManager, String pageType, String pageId, String pageUrl,
                                                   String mode, String placement, String targetType, String cseg,
                                                   HashMap<String, String> thirdPartyDemandDebugParameters) {
        // A null manager means nothing is built or sent.
        if (tblWebViewManager != null) {
            JSONObject placementProperties = new JSONObject();
            try {
                placementProperties.put(PAGE_TYPE_KEY, pageType);
                placementProperties.put(PAGE_ID_KEY, pageId);
                placementProperties.put(PAGE_URL_KEY, pageUrl);
                placementProperties.put(MODE_KEY, mode);
                placementProperties.put(CONTAINER_KEY, CONTAINER_VALUE);
                placementProperties.put(PLACEMENT_KEY, placement);
                placementProperties.put(TARGET_TYPE_KEY, targetType);
                // cseg is added only when it is non-null, and the debug map only when it is
                // non-empty. A null map throws inside the try, so the error is logged and nothing
                // is sent.
                if (cseg != null) {
                    placementProperties.put("cseg", cseg);
                }
                if (!thirdPartyDemandDebugParameters.isEmpty()) {
                    placementProperties.put("thirdPartyDemandDebugParameters", new JSONObject(thirdPartyDemandDebugParameters));
                }
                // Sends the properties as one JSON string under the preloadWebViewFlow bridge
                // event. If building them fails, the catch logs the error and no event is sent.
                tblWebViewManager.emitTaboolaBridgeEventForPreloadFlow(MOBILE_LOADER_PUSH_PLACEMENT_PARAMETERS_MESSAGE, placementProperties.toString());
            } catch (Exception e) {
                TBLLogger.e(TAG, "Error creating placementProperties JSON object", e);
            }
        }
    }

    @Override
    public void onReady() {
        wasConfigurationInitialized = true;
        // A missing value gives a target of 0, and then preloadWebViews queues nothing.
        amountOfPreloadedWebViews = configManager.getConfigValue(CONFIGURATION_KEY_FOR_AMOUNT_OF_PRELOADED_WEBVIEWS, 0);
        preloadWebViews();
        // Unsubscribes after the first result, so later configuration changes neither resize the
        // pool nor trigger another preload.
        configManager.unsubscribeFromConfigurationChanges(this);
    }

    @Override
    public void onError(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            TBLLogger.d(TAG, "There was an error getting the configuration " + errorMessage);
        }
        // On error the initialized flag stays false and the subscription is dropped, so
        // preloadWebViews keeps returning early.
        configManager.unsubscribeFromConfigurationChanges(this);
    }

    @Override
    public void preloadedWebViewFailedToLoadResources(WebView preloadedWebView) {
        // Looks up the entry by the same hashCode key used when it was stored. A view that is not
        // in the pool, such as one already cleared, does not raise the count.
        int key = preloadedWebView.hashCode();
        if (preloadedWebViewPool.containsKey(key)) {
            TBLPreloadedWebView storedPreloadedWebView = preloadedWebViewPool.get(key);
            if (storedPreloadedWebView != null) {
                storedPreloadedWebView.setDidWebViewFailToLoadResources(true);
                amountOfFailedPreloadedWebViews++;
            }
        }

        // Compares failures to the target size. For example, with a target of 3 the third recorded
        // failure clears the pool, resets the count and sends the report. The check runs even when
        // no entry matched, so with a target of 0 every call clears the pool and reports.
        if (amountOfFailedPreloadedWebViews >= amountOfPreloadedWebViews) {
            preloadedWebViewPool.clear();
            amountOfFailedPreloadedWebViews = 0;
            networkManager.getKustoHandler()
                    .sendEventToKusto(new TBLGlobalMessageKustoReport(TAG + " all preloaded webviews failed to load"), null);
        }
    }
}
