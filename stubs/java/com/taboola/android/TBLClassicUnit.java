// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network. A unit keeps its properties; a fetch answers "no content" through the failure
// path, as there is no recommendation backend behind it.
package com.taboola.android;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.taboola.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.taboola.android.global_components.configuration.TBLConfigManager;
import com.taboola.android.global_components.monitor.TBLMonitorHelper;
import com.taboola.android.global_components.network.TBLNetworkManager;
import com.taboola.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport;
import com.taboola.android.global_components.session.TBLSessionHolder;
import com.taboola.android.listeners.TBLClassicListener;
import com.taboola.android.plugins.TBLExternalPluginLoader;
import com.taboola.android.tblweb.TBLWebUnit;
import com.taboola.android.tblweb.TBLWebViewPreloader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TBLClassicUnit extends FrameLayout {
    static final String NO_CONTENT = "No content: no recommendation backend in this build";

    protected boolean mHasDispatchedLoadEvent = false;
    protected TBLNetworkManager mTBLNetworkManager;

    private TBLClassicListener tblClassicListener;
    private TBLOnWebViewClickListener onWebViewClickListener;
    private TBLExternalPluginLoader externalPluginLoader;
    private final HashMap<String, String> unitExtraProperties = new HashMap<>();
    private final HashMap<Integer, String> actions = new HashMap<>();
    private final Set<String> suppressedItems = new HashSet<>();
    private TBLWebView tblWebView;
    private TBLWebUnit tblWebUnit;
    private TemplateJS templateJS;

    private Boolean autoResizeHeight = true;
    private boolean scrollEnabled = true;
    private boolean interceptScroll = false;
    private Boolean progressBarEnabled = false;
    private int progressBarColor;
    private float progressBarDuration;
    private int textZoom = 100;
    private int placementType;
    private boolean shouldKeepViewId;
    private boolean organicClicksOverridden;
    private String framework;
    private String optionalWidgetStyle;
    private String mediatedVia;
    private String publisherName;
    private String viewId;
    private String mode;
    private String placement;
    private String pageType;
    private String targetType;
    private String pageUrl;
    private String pageId;
    private String tblTag;
    private String userId;

    public TBLClassicUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTBLNetworkManager = Taboola.getTBLImpl().getNetworkManager();
    }

    public TBLClassicUnit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTBLNetworkManager = Taboola.getTBLImpl().getNetworkManager();
    }

    /**
     * Of these arguments this stub keeps only the listener, network manager, plugin loader,
     * publisher name and custom segment; the fetch manager, config manager, monitor, session, A/B
     * allocator, preloader, feed flag and the rest are ignored.
     */
    public TBLClassicUnit(Context context, TBLClassicFetchManager fetchManager, TBLClassicListener listener,
                          TBLNetworkManager networkManager, TBLConfigManager configManager,
                          TBLPublisherInfo publisherInfo, TBLAdvertisingIdInfo advertisingIdInfo,
                          TBLMonitorHelper monitorHelper, TBLSessionHolder sessionHolder,
                          TBLARAHandler araHandler, TBLABTestAllocator abTestAllocator,
                          TBLWebViewPreloader webViewPreloader, boolean isFeed,
                          TBLExternalPluginLoader externalPluginLoader, String customSegment) {
        super(context);
        mTBLNetworkManager = networkManager;
        tblClassicListener = listener;
        this.externalPluginLoader = externalPluginLoader;
        publisherName = publisherInfo != null ? publisherInfo.getPublisherName() : null;
        if (customSegment != null) unitExtraProperties.put("cseg", customSegment);
    }

    public void setUnitExtraProperties(HashMap<String, String> properties) {
        unitExtraProperties.putAll(properties);
    }

    void subscribeToOnWebViewClickListener(TBLOnWebViewClickListener listener) {
        onWebViewClickListener = listener;
    }

    public TBLClassicListener getTBLClassicListener() {
        return tblClassicListener;
    }

    public TBLClassicUnit setTBLClassicListener(TBLClassicListener listener) {
        tblClassicListener = listener;
        return this;
    }

    public boolean isDarkModeEnabled() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Never requests content, unlike the Taboola SDK: fetchContent, updateContent and refresh all
     * end in dispatchLoadFailed with NO_CONTENT.
     */
    public TBLClassicUnit fetchContent() {
        dispatchLoadFailed(NO_CONTENT);
        return this;
    }

    /**
     * Only sets the flag; no listener is called in this stub.
     */
    public void dispatchLoadSuccessful() {
        mHasDispatchedLoadEvent = true;
    }

    /**
     * Only logs the reason through the network manager's Kusto handler; the listener set on this
     * unit is never called with the failure here.
     */
    public void dispatchLoadFailed(String description) {
        sendLoadAdFailEventToKusto(description);
    }

    public void sendLoadAdFailEventToKusto(String loadAdFailReason) {
        if (mTBLNetworkManager != null) {
            mTBLNetworkManager.getKustoHandler().sendEventToKusto(
                    new TBLGlobalMessageKustoReport("loadDidFail: " + loadAdFailReason), null);
        }
    }

    public Boolean getAutoResizeHeight() { return autoResizeHeight; }

    public TBLClassicUnit setAutoResizeHeight(Boolean shouldAutoResizeHeight) {
        autoResizeHeight = shouldAutoResizeHeight;
        return this;
    }

    public TBLClassicUnit setScrollEnabled(boolean isScrollEnabled) {
        scrollEnabled = isScrollEnabled;
        return this;
    }

    public boolean getScrollEnabled() { return scrollEnabled; }

    public void setFramework(String framework) { this.framework = framework; }

    public String getFramework() { return framework; }

    public TBLClassicUnit setOptionalWidgetStyle(String newCSSStyle) {
        optionalWidgetStyle = newCSSStyle;
        return this;
    }

    public String getOptionalWidgetStyle() { return optionalWidgetStyle; }

    public TBLClassicUnit setMediatedVia(String mediatedVia) {
        this.mediatedVia = mediatedVia;
        return this;
    }

    public void setInterceptScroll(boolean interceptScroll) { this.interceptScroll = interceptScroll; }

    public boolean getInterceptScroll() { return interceptScroll; }

    public TBLClassicUnit setPublisherName(String publisherName) {
        this.publisherName = publisherName;
        return this;
    }

    public String getPublisherName() { return publisherName; }

    public void overrideViewId(String viewId) { this.viewId = viewId; }

    public TBLClassicUnit setMode(String newMode) {
        mode = newMode;
        return this;
    }

    public String getMode() { return mode; }

    public String getPlacement() { return placement; }

    public TBLClassicUnit setPlacement(String newPlacement) {
        placement = newPlacement;
        return this;
    }

    public String getPageType() { return pageType; }

    public TBLClassicUnit setPageType(String newPageType) {
        pageType = newPageType;
        return this;
    }

    public String getTargetType() { return targetType; }

    public TBLClassicUnit setTargetType(String newTargetType) {
        targetType = newTargetType;
        return this;
    }

    public String getPageUrl() { return pageUrl; }

    public TBLClassicUnit setPageUrl(String newPageUrl) {
        pageUrl = newPageUrl;
        return this;
    }

    public String getPageId() { return pageId; }

    public TBLClassicUnit setProgressBarEnabled(Boolean isEnabled) {
        progressBarEnabled = isEnabled;
        return this;
    }

    public Boolean getProgressBarEnabled() { return progressBarEnabled; }

    public TBLClassicUnit setProgressBarColor(int progressColor) {
        progressBarColor = progressColor;
        return this;
    }

    public TBLClassicUnit setProgressBarDuration(float duration) {
        progressBarDuration = duration;
        return this;
    }

    public TBLClassicUnit setAction(int actionType, String data) {
        actions.put(actionType, data);
        return this;
    }

    public int getTextZoom() { return textZoom; }

    public TBLClassicUnit setTextZoom(int textZoom) {
        this.textZoom = textZoom;
        return this;
    }

    public TBLClassicUnit setTag(String tag) {
        tblTag = tag;
        return this;
    }

    public TBLClassicUnit setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public boolean getShouldKeepViewId() { return shouldKeepViewId; }

    @Override
    public boolean canScrollVertically(int direction) {
        return scrollEnabled && super.canScrollVertically(direction);
    }

    /**
     * Only records the id; the reason is ignored and no view is hidden in this stub.
     */
    public void suppressAd(String itemId, String reason) {
        if (itemId != null) suppressedItems.add(itemId);
    }

    public void clear() {
        clearTBLWebInstance();
        reset();
    }

    public void clearTBLWebInstance() {
        if (tblWebView != null) {
            removeView(tblWebView);
            tblWebView.destroy();
            tblWebView = null;
        }
        tblWebUnit = null;
    }

    public void updateContent() {
        fetchContent();
    }

    public void updateAction(int actionType, String actionString) {
        actions.put(actionType, actionString);
    }

    public void setPlacementType(int placementType) { this.placementType = placementType; }

    public void invalidateWebView(WebView webView) {
        if (webView != null) webView.invalidate();
    }

    public void mlRequestsUnitTypeChange(int placementType, String placementName, int height) {
        setPlacementType(placementType);
        placement = placementName;
        resizeWidget(0, height);
    }

    /**
     * serialHeightNumber is ignored; the height changes only when layout params exist and
     * autoResizeHeight is true.
     */
    public void resizeWidget(int serialHeightNumber, int heightPx) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && autoResizeHeight != null && autoResizeHeight) {
            params.height = heightPx;
            setLayoutParams(params);
        }
    }

    public void overrideOrganicContentClick() { organicClicksOverridden = true; }

    /**
     * Only sets the flag; no progress bar is drawn in this stub.
     */
    public void showProgressBar() {
        progressBarEnabled = true;
    }

    /**
     * pageRefresh is ignored; every refresh clears the load flag and fails again with NO_CONTENT.
     */
    public void refresh(boolean pageRefresh) {
        mHasDispatchedLoadEvent = false;
        fetchContent();
    }

    public TemplateJS getTemplateJS() {
        if (templateJS == null) templateJS = new TemplateJS();
        return templateJS;
    }

    public void setTemplateJS(TemplateJS templateJS) { this.templateJS = templateJS; }

    public TBLWebUnit getTBLWebUnit() {
        if (tblWebUnit == null) tblWebUnit = new TBLWebUnit();
        return tblWebUnit;
    }

    public TBLWebView getTBLWebView() {
        if (tblWebView == null) {
            tblWebView = new TBLWebView(getContext(), null, externalPluginLoader);
            addView(tblWebView, 0);
        }
        return tblWebView;
    }

    public TBLClassicUnit reset() {
        mHasDispatchedLoadEvent = false;
        actions.clear();
        suppressedItems.clear();
        mode = placement = pageType = targetType = pageUrl = pageId = null;
        return this;
    }
}
