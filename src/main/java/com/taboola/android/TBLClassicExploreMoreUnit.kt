/*
 * Configures a classic unit for the Explore More flow and reports its load results to Kusto
 * through the network manager's Kusto handler. It marks the unit as interstitial through extra
 * properties and passes the custom segment to the base class in lowercase. A null segment stays
 * null. The base class's mHasDispatchedLoadEvent flag limits the success report to a load
 * dispatched while that flag is false, while didLoad is set on every successful dispatch.
 */
package com.taboola.android

import android.content.Context
import android.util.Log

import com.taboola.android.global_components.advertisingid.TBLAdvertisingIdInfo
import com.taboola.android.global_components.configuration.TBLConfigManager
import com.taboola.android.global_components.monitor.TBLMonitorHelper
import com.taboola.android.global_components.network.TBLNetworkManager
import com.taboola.android.global_components.network.requests.kusto.TBLExploreMoreMobileKustoReport
import com.taboola.android.global_components.session.TBLSessionHolder
import com.taboola.android.listeners.TBLExploreMoreClassicListener
import com.taboola.android.plugins.TBLExternalPluginLoader
import com.taboola.android.tblweb.TBLWebViewPreloader

internal class TBLClassicExploreMoreUnit(
    context: Context,
    tblClassicFetchManager: TBLClassicFetchManager,
    tblExploreMoreClassicListener: TBLExploreMoreClassicListener?,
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
) : TBLClassicUnit(context, tblClassicFetchManager, tblExploreMoreClassicListener, tblNetworkManager, tblConfigManager, tblPublisherInfo, tblAdvertisingIdInfo, tblMonitorHelper, sessionHolder, tblARAHandler, tblABTestAllocator, tblWebViewPreloader, false, tblExternalPluginLoader, customSegment?.lowercase()) {

    private val TAG = "TBLClassicExploreMoreUnit"

    var didShow = false
    /**
     * Set to true on each successful load dispatch and never reset in this class.
     */
    var didLoad = false

    init {
        // The anonymous HashMap subclass adds its single entry in its own init block, so the map
        // is complete before it is passed to the base class.
        setUnitExtraProperties(object : HashMap<String, String>() {
            init {
                put("isInterstitial", "true")
            }
        })

        // A null or blank segment only logs a warning, and construction continues.
        if (customSegment.isNullOrBlank()) {
            Log.w(TAG, "A custom segment was not provided for the Explore More unit")
        }
    }

    override fun dispatchLoadSuccessful() {
        // This check runs before the super call, so it sees the flag as it stood before this
        // dispatch.
        if (!mHasDispatchedLoadEvent) {
            sendLoadAdSuccessEventToKusto()
        }
        didLoad = true
        super.dispatchLoadSuccessful()
    }

    /**
     * Replaces the base class's failure reporting with an Explore More report named "loadDidFail".
     * A null reason is passed through unchanged.
     */
    override fun sendLoadAdFailEventToKusto(loadAdFailReason: String?) {
        TBLExploreMoreMobileKustoReport("loadDidFail", loadAdFailReason).let {
            mTBLNetworkManager.kustoHandler.sendEventToKusto(it, null)
        }
    }

    /**
     * The safe cast gives null when the base listener is null or is not an Explore More listener.
     */
    fun getTblExploreMoreClassicListener(): TBLExploreMoreClassicListener? = getTBLClassicListener() as? TBLExploreMoreClassicListener

    private fun sendLoadAdSuccessEventToKusto() {
        TBLExploreMoreMobileKustoReport("didLoad").let {
            mTBLNetworkManager.kustoHandler.sendEventToKusto(it, null)
        }
    }
}
