package com.taboola.android.plugins.meta

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import com.taboola.android.R
import com.taboola.android.TBLClassicUnit
import com.taboola.android.Taboola
import com.taboola.android.global_components.TBLOnReadyListener
import com.taboola.android.global_components.configuration.TBLConfigManager
import com.taboola.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport
import com.taboola.android.plugins.meta.events.TBLDemandSupplyFeatureHandler
import com.taboola.android.tblweb.TBLWebViewManager
import com.taboola.android.utils.TBLExceptionUtils
import com.taboola.android.utils.TBLLogger
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.Volatile
import org.json.JSONObject

@Suppress("unused")
class TBLMetaPlugin(
    private val taboolaMetaPlugin: Any,
    private val applicationContext: Context,
    private val configManager: TBLConfigManager,
) : TBLDemandInitCallback, TBLOnReadyListener {

    /**
     * Written once during construction and read in onReady to avoid starting initialization twice.
     */
    private var didStartMetaInitialization = false
    private val blockedClassicUnitFetchCalls = ConcurrentLinkedQueue<TBLClassicUnit>()
    /**
     * Keyed by WebView hash code; an entry lives from setTBLDemandAdLoadedListener until
     * removeUnit.
     */
    private val webViewManagers = ConcurrentHashMap<Int, TBLWebViewManager>()
    private val supplyFeatureHandler = TBLDemandSupplyFeatureHandler()

    private var didAudienceNetworkInitializeMethod: Method? = null
    private var setAudienceNetworkApplicationIdMethod: Method? = null
    private var getAudienceNetworkBiddingTokenMethod: Method? = null
    private var getAudienceNetworkApplicationIdMethod: Method? = null
    private var enableThirdPartyDemandDebugModeMethod: Method? = null
    private var isThirdPartyDemandDebugModeEnabledMethod: Method? = null
    private var getThirdPartyDemandDebugParametersMethod: Method? = null
    private var getThirdPartyDemandRtbMatchMethod: Method? = null
    private var getThirdPartyDemandRtbTagMethod: Method? = null
    private var removeUnitMethod: Method? = null
    private var loadAudienceNetworkAdMethod: Method? = null
    private var onConfigReceivedMethod: Method? = null
    private var isThirdPartyEnabledForPlacementMethod: Method? = null
    private var createWrapContentLayoutParamsBasedOnParentViewMethod: Method? = null
    private var setTBLMetaPluginCallbackMethod: Method? = null

    /**
     * Volatile because the initialization result may be written by the plugin's callback thread
     * and read from others.
     */
    @Volatile
    private var didMetaInitializeSuccessfully: Boolean? = null

    init {
        // Subscribing comes before the wait check so a configuration that arrives later still
        // reaches onReady.
        configManager.subscribeToConfigurationChanges(this)
        // The log and event callback is registered before initialization so messages sent during
        // initialization are not dropped.
        setupEventsAndLogCallbacks()
        // When no configuration is awaited, initialization starts now and onReady only forwards
        // the configuration.
        if (!configManager.shouldWaitForConfiguration()) {
            didStartMetaInitialization = true
            initAudienceNetwork(applicationContext)
        }
        // getMethod throws NoSuchMethodException when the plugin lacks any of these signatures,
        // and nothing here catches it, so construction fails instead of leaving some methods
        // unset.
        cacheReflectionMethods()
    }

    /**
     * Each lookup binds one plugin method by name and exact parameter types; a changed signature
     * on the plugin side fails the lookup.
     */
    private fun cacheReflectionMethods() {
        didAudienceNetworkInitializeMethod = taboolaMetaPlugin.javaClass
            .getMethod("didAudienceNetworkInitialize")
        setAudienceNetworkApplicationIdMethod = taboolaMetaPlugin.javaClass
            .getMethod("setAudienceNetworkApplicationId", String::class.java)
        getAudienceNetworkBiddingTokenMethod = taboolaMetaPlugin.javaClass
            .getMethod("getAudienceNetworkBiddingToken", Context::class.java)
        getAudienceNetworkApplicationIdMethod = taboolaMetaPlugin.javaClass
            .getMethod("getAudienceNetworkApplicationId")
        enableThirdPartyDemandDebugModeMethod = taboolaMetaPlugin.javaClass
            .getMethod("enableThirdPartyDemandDebugMode")
        isThirdPartyDemandDebugModeEnabledMethod = taboolaMetaPlugin.javaClass
            .getMethod("isThirdPartyDemandDebugModeEnabled")
        getThirdPartyDemandDebugParametersMethod = taboolaMetaPlugin.javaClass
            .getMethod("getThirdPartyDemandDebugParameters", String::class.java)
        getThirdPartyDemandRtbMatchMethod = taboolaMetaPlugin.javaClass
            .getMethod("getThirdPartyDemandRtbMatchKey")
        getThirdPartyDemandRtbTagMethod = taboolaMetaPlugin.javaClass
            .getMethod("getThirdPartyDemandRtbTagKey", String::class.java)
        removeUnitMethod = taboolaMetaPlugin.javaClass
            .getMethod("removeUnitFromDemandManager", Int::class.javaPrimitiveType)
        loadAudienceNetworkAdMethod = taboolaMetaPlugin.javaClass
            .getMethod(
                "loadBannerAd",
                WebView::class.java,
                String::class.java,
                String::class.java
            )
        onConfigReceivedMethod = taboolaMetaPlugin.javaClass
            .getMethod("onConfigReceived", JSONObject::class.java)
        isThirdPartyEnabledForPlacementMethod = taboolaMetaPlugin.javaClass
            .getMethod("isThirdPartyEnabledForPlacement", String::class.java)
        createWrapContentLayoutParamsBasedOnParentViewMethod = taboolaMetaPlugin.javaClass
            .getMethod(
                "createWrapContentLayoutParamsBasedOnParentView",
                ViewParent::class.java
            )
    }

    private fun setupEventsAndLogCallbacks() {
        try {
            val callbackInterfaceClass =
                Class.forName("com.taboola.taboola_meta.TaboolaMetaPluginCallback")

            val proxyCallback = Proxy.newProxyInstance(
                callbackInterfaceClass.classLoader,
                arrayOf(callbackInterfaceClass)
            ) { _, method, args ->
                when (method.name) {
                    "sendLog" -> {
                        // Missing or non-String arguments fall back to this class's tag and the
                        // VERBOSE level.
                        val className = (args?.getOrNull(0) as? String) ?: TAG
                        val logLevel = (args?.getOrNull(1) as? String) ?: "VERBOSE"
                        val message = args?.getOrNull(2) as? String
                        // Blank or missing messages are not logged.
                        if (!message.isNullOrBlank()) {
                            // An unknown level string is logged as VERBOSE rather than dropped.
                            when (logLevel) {
                                "VERBOSE" -> TBLLogger.v(className, message)
                                "DEBUG" -> TBLLogger.d(className, message)
                                "INFO" -> TBLLogger.i(className, message)
                                "WARN" -> TBLLogger.w(className, message)
                                "ERROR" -> TBLLogger.e(className, message)
                                else -> TBLLogger.v(className, message)
                            }
                            Unit
                        } else {
                            null
                        }
                    }

                    "sendKustoEvent" -> {
                        val message = args?.getOrNull(0) as? String ?: ""
                        sendKustoEvent(message)
                        null
                    }

                    "sendSupplyFeatureEvent" -> {
                        // A missing hash code becomes -1, which finds no registered manager and is
                        // only logged.
                        val webViewHashCode = (args?.getOrNull(0) as? Int) ?: -1
                        val methodName = args?.getOrNull(1) as? String ?: ""
                        val status = args?.getOrNull(2) as? String
                        val originalMessage = args?.getOrNull(3) as? String
                        sendSupplyFeatureEvent(webViewHashCode, methodName, status, originalMessage)
                        null
                    }

                    else -> null
                }
            }

            // Register the proxy as the plugin's callback
            setTBLMetaPluginCallbackMethod = taboolaMetaPlugin.javaClass.getMethod(
                "setTBLMetaPluginCallback",
                callbackInterfaceClass
            )
            setTBLMetaPluginCallbackMethod?.invoke(taboolaMetaPlugin, proxyCallback)
        } catch (e: Exception) {
            TBLLogger.e(TAG, "Failed to setup plugin callback: ${TBLExceptionUtils.getErrorMessage(e)}")
        }
    }

    /**
     * Sends a Kusto event using the network manager.
     * This method handles the reflection-based call for sending Kusto events to the SDK.
     * It creates and sends a TBLGlobalMessageKustoReport with the provided message.
     *
     * @param message The message to be sent to Kusto
     */
    private fun sendKustoEvent(message: String) {
        try {
            // Every step of the lookup may yield null, in which case the event is silently
            // skipped.
            val networkManager = Taboola.getTBLImpl().networkManager
            val kustoHandler = networkManager?.kustoHandler
            kustoHandler?.sendEventToKusto(
                TBLGlobalMessageKustoReport(message),
                null
            )
        } catch (e: Exception) {
            TBLLogger.e(TAG, "Failed to send Kusto event: " + TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /**
     * Sends a supply feature event through the supply feature handler, using the
     * [TBLWebViewManager] registered for the given WebView hash code.
     * This method handles the reflection-based call for sending supply feature events.
     *
     * @param webViewHashCode The hash code of the WebView the event belongs to
     * @param methodName The event type
     * @param status The event value
     * @param originalMessage The message associated with the event
     */
    private fun sendSupplyFeatureEvent(
        webViewHashCode: Int,
        methodName: String,
        status: String?,
        originalMessage: String?
    ) {
        try {
            // Look up the TBLWebViewManager registered for this WebView
            val webViewManager = webViewManagers[webViewHashCode]
            // Events for a WebView with no manager registered through setTBLDemandAdLoadedListener
            // are logged at debug level and not sent.
            webViewManager?.let {
                supplyFeatureHandler.sendSupplyFeatureEvent(
                    it,
                    methodName,
                    status,
                    originalMessage
                )
            } ?: run {
                TBLLogger.d(
                    TAG,
                    "TBLWebViewManager not found for webViewHashCode: $webViewHashCode"
                )
            }
        } catch (e: Exception) {
            TBLLogger.e(TAG, "Failed to send supply feature event: " + TBLExceptionUtils.getErrorMessage(e))
        }
    }


    private fun initAudienceNetwork(context: Context) {
        try {
            val callbackClass =
                Class.forName("com.taboola.taboola_meta.TaboolaMetaDemandInitCallback")

            // Create a dynamic proxy implementing TaboolaMetaDemandInitCallback
            val proxyCallback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass)
            ) { _, method, args ->
                if (method.name == "onThirdPartyInitialization") {
                    // A missing or non-Boolean argument counts as a failed initialization.
                    val didInitialize = args?.getOrNull(0) as? Boolean ?: false
                    onThirdPartyInitialization(didInitialize)
                    Unit
                } else {
                    null
                }
            }

            val initMethod = taboolaMetaPlugin.javaClass.getMethod(
                "initAudienceNetwork",
                Context::class.java,
                callbackClass,
                String::class.java
            )
            initMethod.invoke(taboolaMetaPlugin, context, proxyCallback, "4.0.27")
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /**
     * Sets the Audience Network application ID for the plugin.
     *
     * @param audienceNetworkApplicationId The application ID
     */
    fun setAudienceNetworkApplicationId(audienceNetworkApplicationId: String) {
        try {
            setAudienceNetworkApplicationIdMethod?.invoke(
                taboolaMetaPlugin,
                audienceNetworkApplicationId
            )
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /**
     * Retrieves the current Audience Network application ID.
     *
     * @return The application ID associated with the Audience Network SDK.
     */
    fun getAudienceNetworkApplicationId(): String {
        return try {
            // When the cached method is null or returns null, the cast throws and the catch
            // returns an empty string.
            getAudienceNetworkApplicationIdMethod?.invoke(taboolaMetaPlugin) as String
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
            ""
        }
    }

    /**
     * Obtains the bidding token from the Audience Network SDK.
     *
     * @param context The application context.
     * @return The bidding token
     */
    fun getAudienceNetworkBiddingToken(context: Context): String {
        return try {
            // A null token or a missing method both end in the empty-string fallback through the
            // failed cast.
            getAudienceNetworkBiddingTokenMethod?.invoke(taboolaMetaPlugin, context) as String
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
            ""
        }
    }

    /**
     * Sets up a listener to receive Taboola Demand ad load events.
     *
     * @param webViewHashCode Unique WebView hash code.
     * @param tblDemandViewCallback Callback to handle ad loading events.
     * @param tblWebViewManager Optional manager kept for supply feature events of this WebView.
     */
    fun setTBLDemandAdLoadedListener(
        webViewHashCode: Int,
        tblDemandViewCallback: TBLDemandViewCallback,
        tblWebViewManager: TBLWebViewManager? = null
    ) {
        try {
            // Store the WebViewManager for supply feature events if provided
            tblWebViewManager?.let { webViewManagers[webViewHashCode] = it }

            // Create the proxy to implement TaboolaMetaDemandCallback
            val tblMetaDemandAdLoadedListenerClass =
                Class.forName("com.taboola.taboola_meta.TaboolaMetaDemandCallback")

            val proxy = Proxy.newProxyInstance(
                tblMetaDemandAdLoadedListenerClass.classLoader,
                arrayOf(tblMetaDemandAdLoadedListenerClass)
            ) { _, method, args ->
                when (method.name) {
                    "onAdLoadedSuccessfully" -> {
                        // A missing or non-View argument is passed on as null.
                        tblDemandViewCallback.onAdLoadedSuccessfully(args?.getOrNull(0) as? View)
                        Unit
                    }
                    "onAdLoadedFailure" -> {
                        // A missing reason is passed on as an empty string.
                        tblDemandViewCallback.onAdLoadedFailure(args?.getOrNull(0) as? String ?: "")
                        Unit
                    }
                    "onThirdPartyDemandLostAuction" -> {
                        tblDemandViewCallback.onThirdPartyDemandLostAuction()
                        Unit
                    }
                    "onAdClicked" -> {
                        tblDemandViewCallback.onAdClicked(args?.getOrNull(0) as? String ?: "")
                        Unit
                    }
                    "onAdVisible" -> {
                        tblDemandViewCallback.onAdVisible()
                        Unit
                    }
                    else -> null
                }
            }

            // Call the bridge method with dynamic classes
            val bridgeMethod = taboolaMetaPlugin.javaClass.getMethod(
                "setTBLDemandAdLoadedListener",
                Int::class.javaPrimitiveType,
                tblMetaDemandAdLoadedListenerClass
            )
            // The hash code is the key the plugin uses for this unit; removeUnit must be called
            // with the same value.
            bridgeMethod.invoke(taboolaMetaPlugin, webViewHashCode, proxy)
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /** Method that enables debug mode */
    fun enableThirdPartyDemandDebugMode() {
        try {
            enableThirdPartyDemandDebugModeMethod?.invoke(taboolaMetaPlugin)
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /** Method that check if debug mode is enabled */
    fun isThirdPartyDemandDebugModeEnabled(): Boolean {
        return try {
            // A null result, including a method that was never cached, fails the Boolean cast and
            // yields false.
            isThirdPartyDemandDebugModeEnabledMethod?.invoke(taboolaMetaPlugin) as Boolean
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
            false
        }
    }

    /**
     * Checks if Meta is initialized and ready to use for loading ads.
     * @return `true` if Meta is initialized, `false` otherwise.
     */
    fun isThirdPartyDemandInitialized(): Boolean {
        // Null means no initialization result yet, which also reads as false.
        return didMetaInitializeSuccessfully == true
    }

    /**
     * Retrieves debug parameters for the third-party demand ad serving module.
     *
     * @param publisherName The publisher name.
     * @return A map of debug parameters, or an empty map if none could be retrieved.
     */
    @Suppress("UNCHECKED_CAST")
    fun getThirdPartyDemandDebugParameters(publisherName: String): HashMap<String, String> {
        try {
            // A result that is null or not a HashMap gives an empty map instead of an exception.
            return getThirdPartyDemandDebugParametersMethod?.invoke(
                taboolaMetaPlugin,
                publisherName
            ) as? HashMap<String, String> ?: hashMapOf()
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
        // Reached only after an exception; callers always get a non-null map.
        return hashMapOf()
    }

    /**
     * Retrieves a map of RTB (Real-Time Bidding) match keys for third-party demand.
     *
     * @return A hash map where each key corresponds to a string representing an RTB match key.
     */
    @Suppress("UNCHECKED_CAST")
    fun getThirdPartyDemandRtbMatchKey(): HashMap<String, String> {
        try {
            // A result that is null or not a HashMap gives an empty map.
            return getThirdPartyDemandRtbMatchMethod?.invoke(taboolaMetaPlugin) as? HashMap<String, String> ?: hashMapOf()
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
        return hashMapOf()
    }

    /**
     * Retrieves a map of RTB (Real-Time Bidding) tag keys for a given publisher.
     *
     * @param publisherName The publisher name.
     * @return A hash map where each key corresponds to a string representing an RTB tag key.
     */
    @Suppress("UNCHECKED_CAST")
    fun getThirdPartyDemandRtbTagKey(publisherName: String): HashMap<String, String> {
        try {
            // A result that is null or not a HashMap gives an empty map.
            return getThirdPartyDemandRtbTagMethod?.invoke(taboolaMetaPlugin, publisherName) as? HashMap<String, String> ?: hashMapOf()
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
        return hashMapOf()
    }

    /**
     * Sends a request to the Meta Plugin to remove the unit identified by the provided [webViewHashCode],
     * and drops the [TBLWebViewManager] registered for it.
     *
     * @param webViewHashCode The [Int] is the hash code of the WebView transport layer that has been closed.
     */
    fun removeUnit(webViewHashCode: Int) {
        try {
            removeUnitMethod?.invoke(taboolaMetaPlugin, webViewHashCode)
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        } finally {
            // The manager is dropped in finally, so it is removed even when the plugin call
            // throws.
            webViewManagers.remove(webViewHashCode)
        }
    }

    /**
     * Checks whether the third-party demand (Meta) is enabled for placement.
     *
     * @param majorSdkVersion The value passed to the plugin's placement check.
     * @return `true` if the third-party demand is enabled for the placement, `false` otherwise.
     */
    fun isThirdPartyDemandEnabledForPlacement(majorSdkVersion: String): Boolean {
        return try {
            // A null result fails the Boolean cast and yields false, so demand is treated as
            // disabled.
            isThirdPartyEnabledForPlacementMethod?.invoke(
                taboolaMetaPlugin, majorSdkVersion
            ) as Boolean
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
            false
        }
    }

    /**
     * Loads a banner ad into the specified WebView.
     *
     * @param tblWebView The WebView instance where the banner ad will be loaded.
     * @param thirdPartyDemandResponseParameters The parameters related to the third-party demand response.
     * @param placementId The placement ID.
     */
    fun loadAudienceNetworkAd(
        tblWebView: WebView,
        thirdPartyDemandResponseParameters: String,
        placementId: String
    ) {
        try {
            // Invoke the method
            loadAudienceNetworkAdMethod?.invoke(
                taboolaMetaPlugin,
                tblWebView,
                thirdPartyDemandResponseParameters,
                placementId
            )
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
    }

    /**
     * Only direct children are searched; a container nested deeper is not found.
     */
    private fun getMetaContainerInLayout(tblClassicUnit: TBLClassicUnit): View? {
        val childrenCount = tblClassicUnit.childCount
        for (i in 0 until childrenCount) {
            val child = tblClassicUnit.getChildAt(i)
            // The first matching child wins; later children with the same ID are ignored.
            if (child.id == R.id.metaContainer) {
                return child
            }
        }
        return null
    }

    /**
     * Removes an existing Meta layout, if any, from the parent [TBLClassicUnit].
     *
     * This method finds the first child view with the `metaContainer` ID
     * and, if found, removes it from [tblClassicUnit].
     *
     * @param tblClassicUnit The [TBLClassicUnit] in which to search and remove meta layout
     */
    fun removeMetaLayout(tblClassicUnit: TBLClassicUnit) {
        val metaContainer: View? = getMetaContainerInLayout(tblClassicUnit)
        if (metaContainer != null) {
            tblClassicUnit.removeView(metaContainer)
        }
    }

    /**
     * Queues a [TBLClassicUnit] whose [TBLClassicUnit.fetchContent] call has to wait
     * for thirdPartyInitialization to complete.
     *
     * @param tblClassicUnit The [TBLClassicUnit] that attempted to call [TBLClassicUnit.fetchContent].
     * @see onThirdPartyInitialization
     */
    fun addUnitFetchRequest(tblClassicUnit: TBLClassicUnit) {
        // The queue is concurrent because units may be added from other threads while
        // onThirdPartyInitialization drains it.
        blockedClassicUnitFetchCalls.add(tblClassicUnit)
    }

    /**
     * Creates layout parameters for a view that should wrap its content,
     * based on its parent view.
     *
     * @param parentView The parent view used as a context reference for creating layout parameters.
     * @return The plugin's layout params, or MATCH_PARENT width and WRAP_CONTENT height if the call fails.
     */
    fun createWrapContentLayoutParamsBasedOnParentView(parentView: ViewParent?): ViewGroup.LayoutParams {
        return try {
            // A null parentView is passed through unchanged to the plugin.
            createWrapContentLayoutParamsBasedOnParentViewMethod?.invoke(
                taboolaMetaPlugin,
                parentView
            ) as ViewGroup.LayoutParams
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
            // The fallback is MATCH_PARENT width by WRAP_CONTENT height, and it is also used when
            // the plugin returns null.
            ViewGroup.LayoutParams(DEFAULT_PARAMS_RATIO, DEFAULT_PARAMS_RATIO_WRAP_CONTENT)
        }
    }

    override fun onThirdPartyInitialization(didInitialize: Boolean) {
        // This is set before the queued units are released so that, when they fetch again,
        // isThirdPartyDemandInitialized already reports the outcome.
        didMetaInitializeSuccessfully = didInitialize
        // The queue is copied and the copied units are removed from it before fetching, so that a
        // unit calling addUnitFetchRequest again from inside fetchContent stays queued and is not
        // fetched twice in this pass.
        with(blockedClassicUnitFetchCalls.toList()) {
            blockedClassicUnitFetchCalls.removeAll(this)
            forEach(TBLClassicUnit::fetchContent)
        }
    }

    override fun onReady() {
        // Unsubscribing first makes this a one-shot handler for the first configuration result.
        configManager.unsubscribeFromConfigurationChanges(this)
        try {
            // The configuration is handed to the plugin before initialization starts here, so the
            // plugin sees it when it initializes.
            onConfigReceivedMethod?.invoke(taboolaMetaPlugin, configManager.getConfiguration())
        } catch (e: Exception) {
            TBLLogger.e(TAG, TBLExceptionUtils.getErrorMessage(e))
        }
        // Initialization starts here only when the constructor did not start it because
        // configuration had to arrive first; the flag keeps it from running twice.
        if (!didStartMetaInitialization) {
            initAudienceNetwork(applicationContext)
        }
    }

    override fun onError(error: String?) {
        configManager.unsubscribeFromConfigurationChanges(this)
        // A configuration error still releases every queued fetch call, now with third-party
        // demand marked as not initialized, so no unit waits forever.
        onThirdPartyInitialization(false)
    }

    companion object {
        @JvmStatic
        val TAG: String = Companion::class.java.simpleName
        private const val DEFAULT_PARAMS_RATIO = ViewGroup.LayoutParams.MATCH_PARENT
        private const val DEFAULT_PARAMS_RATIO_WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
