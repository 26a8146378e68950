// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.plugins;

import com.taboola.android.TBLWebView;
import com.taboola.android.global_components.configuration.TBLConfigManager;

/** Takes the loaded AdX plugin object; adds nothing to web views. */
public class TBLAdxPlugin {
    private boolean openUncaughtMLClicksInCCTab;

    public TBLAdxPlugin(Object plugin, TBLConfigManager configManager) {
    }

    public void addAdXRelatedConfigurationsToWebView(TBLWebView webView, boolean isDarkMode) {
    }

    public void enableOpeningUncaughtMLClicksInCCTab() {
        openUncaughtMLClicksInCCTab = true;
    }

    public boolean isOpeningUncaughtMLClicksInCCTabEnabled() {
        return openUncaughtMLClicksInCCTab;
    }
}
