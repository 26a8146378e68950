package com.taboola.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.taboola.android.global_components.configuration.TBLConfigManager
import com.taboola.android.global_components.network.TBLNetworkManager
import com.taboola.android.global_components.network.requests.kusto.TBLBannerKustoReport
import com.taboola.android.global_components.network.requests.kusto.TBLKustoStatus
import com.taboola.android.listeners.TBLClassicBannerListener
import com.taboola.android.listeners.TBLClassicListener
import com.taboola.android.tblweb.TBLWebUnit
import com.taboola.android.utils.TBLLogger
import com.taboola.android.utils.TBLVerticalScrollBlocker
import com.taboola.android.utils.TBLVisibilityUtil

import java.util.concurrent.TimeUnit

import kotlin.DeprecationLevel.ERROR
import kotlin.math.abs

/**
 * A specialized ad unit for displaying Taboola banner ads with a standardized size of 320x50.
 * It extends [TBLClassicUnit] and adds specific functionality for banner behavior,
 * such as auto-refresh and handling configuration-based kill switches.
 */
class TBLClassicBannerUnit : TBLClassicUnit, TBLOnWebViewClickListener {

    private var isBannerKillSwitchEnabled = false
    private var isFetching = false
    private var bannerAutoRefreshIntervalSeconds = 0

    private val networkManager: TBLNetworkManager
    private var configManager: TBLConfigManager

    private val TAG = javaClass.simpleName

    private val tblVerticalScrollBlocker = TBLVerticalScrollBlocker()

    /**
     * Posting on the main looper keeps the refresh, and so fetchContent, on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = Runnable {
        TBLLogger.d(TAG, "Auto-refreshing banner content.")
        fetchContent()
    }

    override fun onWebViewCloseButtonClicked() {
        super.onWebViewCloseButtonClicked()
    }

    /**
     * Creates a banner unit with the given network and config managers.
     * @param context The context of the view.
     * @param tblNetworkManager The network manager to use for requests.
     * @param tblConfigManager The config manager to use for requests.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    constructor(
        context: Context,
        tblNetworkManager: TBLNetworkManager,
        tblConfigManager: TBLConfigManager,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        // Registering this unit as its own click listener routes WebView clicks to onWebViewClick
        // for DID_CLICK reporting.
        subscribeToOnWebViewClickListener(this)
        networkManager = tblNetworkManager
        configManager = tblConfigManager
        getBannerParamsFromConfig()
    }

    /**
     * This is the basic constructor usually used by integrators. It uses the default managers
     * from the Taboola implementation instance.
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        subscribeToOnWebViewClickListener(this)
        val tblImpl = Taboola.getTBLImpl()
        networkManager = tblImpl.networkManager
        // Shared managers from the Taboola instance are used when none are injected.
        configManager = tblImpl.loadAndGetConfigManager()
        getBannerParamsFromConfig()
    }

    /**
     * This constructor is used when style attributes are provided.
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        subscribeToOnWebViewClickListener(this)
        val tblImpl = Taboola.getTBLImpl()
        networkManager = tblImpl.networkManager
        configManager = tblImpl.loadAndGetConfigManager()
        getBannerParamsFromConfig()
    }

    /**
     * Fetches the banner ad content, but only if the banner kill switch is not enabled.
     * If the kill switch is enabled, it logs a message
     *
     * @return The [TBLClassicBannerUnit] instance, allowing for method chaining.
     */
    override fun fetchContent(): TBLClassicUnit {
        // With the kill switch on, isFetching stays false and nothing is requested, so no load
        // events or refresh scheduling follow from this call.
        if (isBannerKillSwitchEnabled) {
            TBLLogger.d(TAG, "Banner kill switch is ON. Skipping content fetch.")
            return this
        }
        // Set before the parent fetch so the load callbacks can tell a fetch started here from
        // other loads.
        isFetching = true
        return super.fetchContent()
    }

    /**
     * This method is called when the ad content has been successfully loaded into the WebView.
     * It overrides the parent's implementation to add banner-specific logic.
     */
    override fun dispatchLoadSuccessful() {
        super.dispatchLoadSuccessful()
        // Worked example: declared height converted to CSS pixels of 48 to 52 passes the check, 53
        // or 47 only logs; the load is not rejected either way.
        val height = TBLVisibilityUtil.convertToCssPixel(layoutParams.height)
        if (isHeightOutOfTolerance(height)) {
            TBLLogger.d(
                TAG,
                "The height of the banner content $height does not match the declared banner height ($BANNER_HEIGHT_CSS_PIXEL)."
            )
        }
        setBannerBackgroundColor()
        // Order matters: the banner's own params are reset to match parent width and wrap content
        // before the child WebView is fixed at 320x50, so the banner wraps the fixed child.
        updateBannerView()
        updateWebViewLayoutParams()

        // isFetching separates a load started by fetchContent here from other load successes, so
        // DID_LOAD, DID_SHOW and the refresh timer fire once per fetch; it is cleared below
        // whatever the branch.
        if (isFetching) {
            sendKustoEventForBanner(TBLKustoStatus.DID_LOAD)

            // Report the show event only while the banner is visible
            if (visibility == VISIBLE) {
                sendKustoEventForBanner(TBLKustoStatus.DID_SHOW)

                (getTBLClassicListener() as? TBLClassicBannerListener)?.bannerDidShow()
                // Refresh is only rescheduled after a visible successful load, so a banner loaded
                // while hidden stops refreshing until fetchContent is called again.
                scheduleAutoRefresh()
            }
        }
        isFetching = false
    }

    /**
     * This method is called when the ad content failed to be loaded into the WebView.
     * It overrides the parent's implementation to add banner-specific logic.
     */
    override fun dispatchLoadFailed(description: String?) {
        super.dispatchLoadFailed(description)
        // A null description is reported with a fixed text, so the failure report always carries a
        // reason.
        sendKustoEventForBanner(TBLKustoStatus.LOAD_DID_FAIL, description ?: "Unknown load failure error")
        isFetching = false
        // A failed load is retried on the same interval as a success, so with a positive interval
        // a failing banner keeps retrying every interval until hidden or detached.
        scheduleAutoRefresh()
    }

    private fun scheduleAutoRefresh() {
        // Removing first keeps at most one pending refresh, so repeated loads never stack timers;
        // with an interval of zero or less this only cancels.
        refreshHandler.removeCallbacks(refreshRunnable)
        if (bannerAutoRefreshIntervalSeconds > 0) {
            // Worked example: an interval of 30 seconds posts the refresh 30000 ms later on the
            // main looper.
            val intervalMillis = getAutoRefreshIntervalInMillis()
            TBLLogger.d(TAG, "Scheduling banner auto-refresh in $intervalMillis ms.")
            refreshHandler.postDelayed(refreshRunnable, intervalMillis)
        }
    }

    private fun getAutoRefreshIntervalInMillis(): Long =
        TimeUnit.SECONDS.toMillis(bannerAutoRefreshIntervalSeconds.toLong())

    /**
     * Lifecycle callback that is triggered when the view is detached from the window.
     * Removes any pending auto-refresh callback from the handler.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops the main-thread handler from calling fetchContent on a detached
        // view and keeping it referenced.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Updates the child WebView's layout parameters to match the mandatory banner size (320x50 CSS pixels).
     * This method is called after ad content is loaded.
     */
    private fun updateWebViewLayoutParams() {
        // The WebView is expected as the first child; if absent the layout is left unchanged and
        // only a warning is logged.
        val childView = getChildAt(WEBVIEW_INDEX)
        if (childView == null) {
            TBLLogger.w(TAG, "updateWebView failed: WebView child not found at index $WEBVIEW_INDEX.")
            return
        }

        val widthInPixels = TBLVisibilityUtil.convertCssPixelToPixel(BANNER_WIDTH_CSS_PIXEL)
        val heightInPixels = TBLVisibilityUtil.convertCssPixelToPixel(BANNER_HEIGHT_CSS_PIXEL)

        // Width and height are set on the existing params object, then reassigned so the view
        // requests a new layout.
        childView.layoutParams.apply {
            width = widthInPixels
            height = heightInPixels
        }.also {
            (it as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
        }.also {
            childView.layoutParams = it
            childView.isVerticalScrollBarEnabled = false
        }
    }

    /**
     * Updates the banner's view to match the parent's width and define its height
     * based on the content's height. This is used to adapt to the banner's content
     */

    private fun updateBannerView() {
        layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }.also {
            // Reassigning the same params object triggers a relayout; changing fields alone would
            // not.
            layoutParams = it
        }
    }

    private fun setBannerBackgroundColor() {
        val tblBackgroundColorId = if (isDarkModeEnabled()) {
            R.color.banner_dark_background_color
        } else {
            R.color.banner_light_background_color
        }
        setBackgroundColor(ContextCompat.getColor(context, tblBackgroundColorId))
    }

    /**
     * Called last in every constructor, after configManager is set; current field values act as
     * defaults, so a missing kill switch means off and a missing interval means 0, which disables
     * auto-refresh.
     */
    private fun getBannerParamsFromConfig() {
        isBannerKillSwitchEnabled =
            configManager.getConfigValue(
                BANNER_KILL_SWITCH_KEY,
                isBannerKillSwitchEnabled
            )

        // The interval is read in seconds and may be stored as a double in config.
        bannerAutoRefreshIntervalSeconds =
            configManager.getConfigIntValueWithDoubleFallback(
                BANNER_AUTO_REFRESH_INTERVAL_KEY,
                bannerAutoRefreshIntervalSeconds
            )
    }

    /**
     * Measures the view and its content to determine the size of the view.
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Intercepts touch events to manage scrolling behavior.
     * This method utilizes [tblVerticalScrollBlocker] to determine if a vertical scroll event
     * should be intercepted. If it is, motion events will be handled by this widget and prevent
     * this widget scrolling vertically.
     *
     * @param event The motion event being dispatched.
     * @return `true` if this widget should intercept the event and prevent it from being propagated
     * to its children, `false` otherwise.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        tblVerticalScrollBlocker.shouldInterceptVerticalScroll(event)

    /**
     * Sets the visibility of this view. If the visibility is changed to [View.INVISIBLE] or
     * [View.GONE], any pending auto-refresh is cancelled and a banner removal event is reported.
     *
     * @param visibility One of [View.VISIBLE], [View.INVISIBLE], or [View.GONE].
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Hiding cancels the pending refresh and reports removal; becoming visible again does not
        // reschedule, so refresh resumes only after the next successful load while visible.
        if (visibility == INVISIBLE || visibility == GONE) {
            refreshHandler.removeCallbacks(refreshRunnable)
            sendKustoEventForBanner(TBLKustoStatus.DID_REMOVE_BANNER)
        }
    }

    override fun onWebViewClick() {
        // Only a click report is sent; the click itself is not consumed here.
        sendKustoEventForBanner(TBLKustoStatus.DID_CLICK)
    }

    private fun sendKustoEventForBanner(
        bannerStatus: TBLKustoStatus,
        failReason: String? = null
    ) {
        // Reports carry only the status event name and an optional fail reason; no callback is
        // passed for the result.
        networkManager.kustoHandler.sendEventToKusto(
            TBLBannerKustoReport(bannerStatus.eventName, failReason),
            null
        )
    }

    /**
     * Checks if the actual ad content height is within the acceptable tolerance of the
     * banner's mandatory height ([BANNER_HEIGHT_CSS_PIXEL]).
     *
     * @param renderHeight The actual height of the ad content in CSS pixels.
     * @return `true` if the height difference is greater than [BANNER_MAX_HEIGHT_TOLERANCE],
     * `false` otherwise.
     */
    private fun isHeightOutOfTolerance(
        renderHeight: Int,
    ): Boolean = abs(renderHeight - BANNER_HEIGHT_CSS_PIXEL) > BANNER_MAX_HEIGHT_TOLERANCE

    // region Deprecated Overrides
    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getAutoResizeHeight(): Boolean? = super.getAutoResizeHeight()

    /**
     * These overrides with ERROR level make calls through a TBLClassicBannerUnit reference fail to
     * compile; the parent behaviour is still reached through a TBLClassicUnit reference.
     */
    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setAutoResizeHeight(shouldAutoResizeHeight: Boolean?): TBLClassicUnit =
        super.setAutoResizeHeight(shouldAutoResizeHeight)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setScrollEnabled(isScrollEnabled: Boolean): TBLClassicUnit =
        super.setScrollEnabled(isScrollEnabled)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getScrollEnabled(): Boolean = super.getScrollEnabled()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setFramework(framework: String?) = super.setFramework(framework)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getFramework(): String? = super.getFramework()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setOptionalWidgetStyle(newCSSStyle: String?): TBLClassicUnit =
        super.setOptionalWidgetStyle(newCSSStyle)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getOptionalWidgetStyle(): String? = super.getOptionalWidgetStyle()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setMediatedVia(mediatedVia: String?): TBLClassicUnit = super.setMediatedVia(mediatedVia)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setInterceptScroll(interceptScroll: Boolean) = super.setInterceptScroll(interceptScroll)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getInterceptScroll(): Boolean = super.getInterceptScroll()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setPublisherName(publisherName: String?): TBLClassicUnit =
        super.setPublisherName(publisherName)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getPublisherName(): String? = super.getPublisherName()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun overrideViewId(viewId: String?) = super.overrideViewId(viewId)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setMode(newMode: String?): TBLClassicUnit = super.setMode(newMode)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getMode(): String? = super.getMode()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getPlacement(): String? = super.getPlacement()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setPlacement(newPlacement: String?): TBLClassicUnit = super.setPlacement(newPlacement)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getPageType(): String? = super.getPageType()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setPageType(newPageType: String?): TBLClassicUnit = super.setPageType(newPageType)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getTargetType(): String? = super.getTargetType()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setTargetType(newTargetType: String?): TBLClassicUnit = super.setTargetType(newTargetType)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getPageUrl(): String? = super.getPageUrl()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setPageUrl(newPageUrl: String?): TBLClassicUnit = super.setPageUrl(newPageUrl)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getPageId(): String? = super.getPageId()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setProgressBarEnabled(isEnabled: Boolean?): TBLClassicUnit =
        super.setProgressBarEnabled(isEnabled)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getProgressBarEnabled(): Boolean? = super.getProgressBarEnabled()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setProgressBarColor(progressColor: Int): TBLClassicUnit =
        super.setProgressBarColor(progressColor)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setProgressBarDuration(duration: Float): TBLClassicUnit =
        super.setProgressBarDuration(duration)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setAction(actionType: Int, data: String?): TBLClassicUnit =
        super.setAction(actionType, data)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getTextZoom(): Int = super.getTextZoom()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setTextZoom(textZoom: Int): TBLClassicUnit = super.setTextZoom(textZoom)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setTag(tag: String): TBLClassicUnit? = super.setTag(tag)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setUserId(userId: String?): TBLClassicUnit = super.setUserId(userId)

    /**
     * Listener setting is blocked here, yet dispatchLoadSuccessful casts whatever listener the
     * parent holds to TBLClassicBannerListener for bannerDidShow.
     */
    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setTBLClassicListener(tblClassicListener: TBLClassicListener?): TBLClassicUnit =
        super.setTBLClassicListener(tblClassicListener)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getShouldKeepViewId(): Boolean = super.getShouldKeepViewId()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun canScrollVertically(direction: Int): Boolean = super.canScrollVertically(direction)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun suppressAd(itemId: String?, reason: String?) = super.suppressAd(itemId, reason)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun clear() = super.clear()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun clearTBLWebInstance() = super.clearTBLWebInstance()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun updateContent() = super.updateContent()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun updateAction(actionType: Int, actionString: String?) =
        super.updateAction(actionType, actionString)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setPlacementType(placementType: Int) = super.setPlacementType(placementType)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun invalidateWebView(webView: WebView?) = super.invalidateWebView(webView)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun mlRequestsUnitTypeChange(
        placementType: Int,
        placementName: String?,
        height: Int
    ) = super.mlRequestsUnitTypeChange(placementType, placementName, height)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun resizeWidget(serialHeightNumber: Int, heightPx: Int) =
        super.resizeWidget(serialHeightNumber, heightPx)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun overrideOrganicContentClick() = super.overrideOrganicContentClick()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun showProgressBar() = super.showProgressBar()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun refresh(pageRefresh: Boolean) = super.refresh(pageRefresh)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getTemplateJS(): TemplateJS = super.getTemplateJS()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun setTemplateJS(templateJS: TemplateJS?) = super.setTemplateJS(templateJS)

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getTBLWebUnit(): TBLWebUnit = super.getTBLWebUnit()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun getTBLWebView(): TBLWebView = super.getTBLWebView()

    @Deprecated("Not available for Banner unit", level = ERROR)
    override fun reset(): TBLClassicUnit = super.reset()
    // endregion
}

private const val BANNER_KILL_SWITCH_KEY = "bannerKillSwitch"

private const val BANNER_AUTO_REFRESH_INTERVAL_KEY = "bannerAutoRefreshInterval"

/**
 * Fixed banner size in CSS pixels, converted to device pixels when applied to the WebView.
 */
private const val BANNER_WIDTH_CSS_PIXEL = 320

private const val BANNER_HEIGHT_CSS_PIXEL = 50
private const val WEBVIEW_INDEX = 0
/**
 * Allowed difference in CSS pixels between the declared height and BANNER_HEIGHT_CSS_PIXEL before
 * a mismatch is logged.
 */
private const val BANNER_MAX_HEIGHT_TOLERANCE = 2
