/*
 * Classic unit shown as an interstitial. At construction it marks itself interstitial and
 * registers itself as its own web view click listener. It forwards load, failure, click and close
 * events to the interstitial listener and to Kusto reports. fetchContent clears didLoad, so the
 * loaded callback and the DID_LOAD report fire at most once per fetch. Touch interception is
 * handed to a vertical scroll blocker.
 */
package com.taboola.android

import android.content.Context
import android.view.MotionEvent

import com.taboola.android.global_components.advertisingid.TBLAdvertisingIdInfo
import com.taboola.android.global_components.configuration.TBLConfigManager
import com.taboola.android.global_components.monitor.TBLMonitorHelper
import com.taboola.android.global_components.network.TBLNetworkManager
import com.taboola.android.global_components.network.requests.kusto.TBLClassicInterstitialKustoReport
import com.taboola.android.global_components.network.requests.kusto.TBLKustoStatus
import com.taboola.android.global_components.session.TBLSessionHolder
import com.taboola.android.listeners.TBLClassicInterstitialListener
import com.taboola.android.plugins.TBLExternalPluginLoader
import com.taboola.android.tblweb.TBLWebViewPreloader
import com.taboola.android.utils.TBLLogger
import com.taboola.android.utils.TBLVerticalScrollBlocker

internal open class TBLClassicInterstitialUnit(
    context: Context,
    tblClassicFetchManager: TBLClassicFetchManager,
    tblClassicInterstitialListener: TBLClassicInterstitialListener,
    tblNetworkManager: TBLNetworkManager,
    tblConfigManager: TBLConfigManager,
    tblPublisherInfo: TBLPublisherInfo,
    tblAdvertisingIdInfo: TBLAdvertisingIdInfo,
    tblMonitorHelper: TBLMonitorHelper,
    sessionHolder: TBLSessionHolder,
    tblARAHandler: TBLARAHandler,
    tblABTestAllocator: TBLABTestAllocator,
    tblWebViewPreloader: TBLWebViewPreloader,
    tblExternalPluginLoader: TBLExternalPluginLoader,
    customSegment: String? = null,
) : TBLClassicUnit(context, tblClassicFetchManager, tblClassicInterstitialListener, tblNetworkManager, tblConfigManager, tblPublisherInfo, tblAdvertisingIdInfo, tblMonitorHelper, sessionHolder, tblARAHandler, tblABTestAllocator, tblWebViewPreloader, false,tblExternalPluginLoader, customSegment), TBLOnWebViewClickListener {

    private val TAG = "TBLClassicInterstitialUnit"

    /**
     * Cleared by fetchContent and on failure, and set by the first successful dispatch after that.
     */
    var didLoad = false
    /**
     * This class only clears the flag, on load failure. Because it is a public var, other code can
     * set it.
     */
    var isAdLoading = false

    /**
     * Runs after the DID_CLOSE report when the close button is clicked. If it is null, only the
     * report is sent.
     */
    var doOnCloseClick: (() -> Unit)? = null
    private val tblVerticalScrollBlocker: TBLVerticalScrollBlocker = TBLVerticalScrollBlocker()

    val interstitialListener = tblClassicInterstitialListener

    init {
        setUnitExtraProperties(object : HashMap<String, String>() {
            init {
                put(IS_INTERSTITIAL_KEY, IS_INTERSTITIAL_VALUE)
            }
        })

        // Once registered, web view clicks reach onWebViewClick and onWebViewCloseButtonClicked
        // below.
        subscribeToOnWebViewClickListener(this)
    }

    override fun fetchContent(): TBLClassicUnit {
        // The flag is cleared before the fetch starts, so the coming load can fire the loaded
        // callback again.
        didLoad = false
        return super.fetchContent()
    }

    override fun dispatchLoadSuccessful() {
        super.dispatchLoadSuccessful()
        // For example, two successful dispatches after one fetch call onInterstitialLoaded once
        // and send DID_LOAD once.
        if (!didLoad) {
            didLoad = true
            interstitialListener.onInterstitialLoaded()
            sendEventToKusto(TBLKustoStatus.DID_LOAD)
        }
    }

    override fun dispatchLoadFailed(description: String?) {
        super.dispatchLoadFailed(description)
        didLoad = false
        isAdLoading = false
        // A null description falls back to a fixed message, so the listener, the log and the
        // report always get non-null text.
        val errorDescription = description ?: "Error while loading interstitial"
        TBLLogger.d(TAG, errorDescription)
        interstitialListener.interstitialDidFailToLoadAdWithError(errorDescription)
        sendEventToKusto(TBLKustoStatus.LOAD_DID_FAIL, errorDescription)
    }

    override fun onWebViewCloseButtonClicked() {
        sendEventToKusto(TBLKustoStatus.DID_CLOSE)
        doOnCloseClick?.invoke()
    }

    override fun onWebViewClick() {
        interstitialListener.onInterstitialClicked()
        sendEventToKusto(TBLKustoStatus.DID_CLICK)
    }

    /**
     * Builds a report from the status and an optional reason, with null by default, and sends it
     * with a null second argument.
     */
    fun sendEventToKusto(status: TBLKustoStatus, failReason: String? = null) {
        TBLClassicInterstitialKustoReport(status, failReason).let {
            mTBLNetworkManager.kustoHandler.sendEventToKusto(it, null)
        }
    }

    /**
     * The scroll blocker alone decides whether the event is intercepted.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return tblVerticalScrollBlocker.shouldInterceptVerticalScroll(event)
    }
}

/**
 * File-private, and it has the same key and value that the Explore More unit writes as literals.
 */
private const val IS_INTERSTITIAL_KEY = "isInterstitial"
private const val IS_INTERSTITIAL_VALUE = "true"
