/*
 * Finds optional ad-demand plugins at runtime and forwards SDK calls to whichever ones were found.
 * loadPlugin resolves a plugin's class by name, asks ServiceLoader for its first provider and
 * wraps it in an AdX or Meta wrapper, which it keeps in a nullable field. The other methods
 * delegate to one of those two fields through safe calls. Before loadPlugin succeeds, or when a
 * plugin is missing, they do nothing or return false, an empty string, an empty map or default
 * layout params.
 */
package com.taboola.android.plugins

import android.content.Context
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import com.taboola.android.TBLClassicUnit
import com.taboola.android.TBLWebView
import com.taboola.android.global_components.configuration.TBLConfigManager
import com.taboola.android.global_components.monitor.TBLMonitorHelper
import com.taboola.android.plugins.meta.TBLDemandViewCallback
import com.taboola.android.plugins.meta.TBLMetaPlugin
import com.taboola.android.tblweb.TBLWebViewManager
import com.taboola.android.utils.TBLLogger
import java.util.HashMap
import java.util.ServiceLoader
import kotlin.jvm.JvmStatic

/**
 * Holds at most one AdX wrapper and one Meta wrapper at a time, and passes configManager into each
 * wrapper it creates.
 */
internal class TBLExternalPluginLoader(tblConfigManager: TBLConfigManager) {

    /**
     * Overwritten by every loadPlugin call, so only the most recent loader is kept.
     */
    private var serviceLoader: ServiceLoader<*>? = null
    private var taboolaAdxPlugin: TBLAdxPlugin? = null
    private var taboolaMetaPlugin: TBLMetaPlugin? = null
    private val configManager: TBLConfigManager = tblConfigManager

    /**
     * Loading the same plugin kind again replaces the earlier wrapper. If the class is not on the
     * classpath, Class.forName throws, the message is logged, and the matching field keeps its
     * previous value, which is null if it was never loaded.
     */
    fun loadPlugin(moduleName: TBLExternalPlugin, context:Context) {
        try {
            val serviceClassForName = Class.forName(moduleName.className)
            serviceLoader = ServiceLoader.load(serviceClassForName)
            // Only the first registered provider is used, and any further ones are ignored.
            val foundPlugin = serviceLoader?.firstOrNull()

            if (foundPlugin != null) {
                // The subtype of moduleName decides which wrapper is built, and only the Meta
                // wrapper takes the context.
                when (moduleName) {
                    is TBLExternalPlugin.TaboolaAdxPlugin -> {
                        taboolaAdxPlugin = TBLAdxPlugin(foundPlugin, configManager)
                    }
                    is TBLExternalPlugin.TaboolaMetaPlugin -> {
                        taboolaMetaPlugin = TBLMetaPlugin(foundPlugin, context, configManager)
                    }
                }
            } else {
                TBLLogger.d(TAG, "Plugin interface not found ${moduleName.className}")
            }
        } catch (e: Exception) {
            TBLLogger.d(TAG, e.localizedMessage)
        }
    }

    fun addAdXRelatedConfigurationsToWebView(webView: TBLWebView, isDarkMode: Boolean) {
        taboolaAdxPlugin?.addAdXRelatedConfigurationsToWebView(webView, isDarkMode)
    }

    fun enableOpeningUncaughtMLClicksInCCTab(){
        taboolaAdxPlugin?.enableOpeningUncaughtMLClicksInCCTab()
    }

    fun isOpeningUncaughtMLClicksInCCTabEnabled():Boolean{
        return taboolaAdxPlugin?.isOpeningUncaughtMLClicksInCCTabEnabled()?:false
    }

    fun setAudienceNetworkApplicationId(audienceNetworkAppId: String) {
        taboolaMetaPlugin?.setAudienceNetworkApplicationId(audienceNetworkAppId)
    }

    fun getAudienceNetworkApplicationId(): String {
        return taboolaMetaPlugin?.getAudienceNetworkApplicationId()?:""
    }

    fun getAudienceNetworkBiddingToken(context: Context): String{
        return taboolaMetaPlugin?.getAudienceNetworkBiddingToken(context)?:""
    }

    fun setTBLDemandAdLoadedListener(webViewHashCode: Int,
                                     tblDemandViewCallback: TBLDemandViewCallback,
                                     tblWebViewManager: TBLWebViewManager?) {
        taboolaMetaPlugin?.setTBLDemandAdLoadedListener(webViewHashCode, tblDemandViewCallback, tblWebViewManager)
    }

    fun enableThirdPartyDemandDebugMode(){
        taboolaMetaPlugin?.enableThirdPartyDemandDebugMode()
    }

    fun isThirdPartyDemandDebugModeEnabled():Boolean{
        return taboolaMetaPlugin?.isThirdPartyDemandDebugModeEnabled()?:false
    }

    fun getThirdPartyDemandDebugParameters(publisherName: String): HashMap<String, String>{
        // Both checks must pass. For example, with placement demand enabled but debug mode off, a
        // new empty map is returned and the plugin is not asked.
        if (isThirdPartyDemandEnabledForPlacement() && isThirdPartyDemandDebugModeEnabled()){
            return taboolaMetaPlugin?.getThirdPartyDemandDebugParameters(publisherName) ?: HashMap()
        }
        return HashMap()
    }

    fun getThirdPartyDemandRtbMatchKey(): HashMap<String, String>{
        return taboolaMetaPlugin?.getThirdPartyDemandRtbMatchKey() ?: HashMap()
    }

    fun getThirdPartyDemandRtbTagKey(publisherName: String): HashMap<String, String>{
        return taboolaMetaPlugin?.getThirdPartyDemandRtbTagKey(publisherName) ?: HashMap()
    }

    /**
     * Keyed by the same web view hash code that setTBLDemandAdLoadedListener takes.
     */
    fun removeUnitDemandAdLoadedListener(webViewHashCode:Int){
        taboolaMetaPlugin?.removeUnit(webViewHashCode)
    }

    fun isThirdPartyDemandEnabledForPlacement(): Boolean {
        // Passes a fixed string argument to the plugin. Without a Meta plugin the result is false,
        // which also blocks the debug parameters above.
        return taboolaMetaPlugin?.isThirdPartyDemandEnabledForPlacement("4.0.27")?:false
    }

    fun isThirdPartyDemandInitialized(): Boolean {
        return taboolaMetaPlugin?.isThirdPartyDemandInitialized()?:false
    }

    /**
     * Neither plugin is consulted, because the answer comes only from the monitor helper, so it
     * works even when no plugin is loaded.
     */
    fun shouldAddMetaTrcDebugParametersToFetchRequest(tblMonitorHelper: TBLMonitorHelper): Boolean {
        return tblMonitorHelper.shouldAddTrcDebugParametersToFetchRequest()
    }
    fun shouldAddRtbTagKeyToFetchRequest(tblMonitorHelper: TBLMonitorHelper): Boolean {
        return tblMonitorHelper.shouldAddTrcRtcMatchMetaNetwork()
    }

    /**
     * Adds a fixed prefix to the id, so "123" becomes "IMG_16_9_LINK#123", with no plugin
     * involved.
     */
    fun getDebugModePlacementId(placementId:String) = "IMG_16_9_LINK#$placementId"

    fun loadBannerAd(tblWebView: WebView, thirdPartyDemandResponseParameters: String, placementId: String) {
        taboolaMetaPlugin?.loadAudienceNetworkAd(tblWebView, thirdPartyDemandResponseParameters, placementId)
    }

    fun removeMetaLayout(tblClassicUnit: TBLClassicUnit) {
        taboolaMetaPlugin?.removeMetaLayout(tblClassicUnit)
    }

    fun addUnitFetchRequest(tblClassicUnit: TBLClassicUnit) {
        taboolaMetaPlugin?.addUnitFetchRequest(tblClassicUnit)
    }

    fun createWrapContentLayoutParamsBasedOnParentView(parentView: ViewParent?): ViewGroup.LayoutParams {
        // Without a Meta plugin, parentView is ignored and the params match the parent's width and
        // wrap the content's height.
        return taboolaMetaPlugin?.createWrapContentLayoutParamsBasedOnParentView(parentView)?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        @JvmStatic
        val TAG: String = this::class.java.simpleName
    }

}
