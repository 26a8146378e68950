/*
 * Opens web links from news and game entries, preferring a Custom Tab and falling back to this
 * activity's own WebView screen. When canChromeTabOpen passes, the static helpers launch a Custom
 * Tab pinned to the package chosen by CustomTabsHelper. Otherwise they start this activity with a
 * title extra and a URL extra. onCreate reads those extras, sets up the action bar and WebView,
 * and loads the URL. The lifecycle overrides forward pause, resume and destroy to the WebView, and
 * back walks its history before closing.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.core.utils.CustomTabActivityHelper;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class FullNewsActivity extends LocalizationFragmentActivity {

    /**
     * Intent extra keys written by the static launchers here and read back in onCreate.
     */
    private static final String EXTRA_URL = "news_url";
    private static final String EXTRA_TITLE = "news_title";
    private WebView mView;
    private ProgressBar mProgress;

    /**
     * Non-http URLs are ignored. Until the eula_accepted flag in this preferences file is true, a
     * notice dialog comes first. Agreeing stores the checkbox state and opens the URL, so with the
     * box unchecked this link opens but the dialog shows again next time.
     */
    public static void openGameZop(final String url, final Activity ac) {
        SharedPreferences shared = ac.getSharedPreferences("GameZop", Context.MODE_PRIVATE);
        if (!url.startsWith("http")) {
            return;
        } else {
            boolean isEula = shared.getBoolean("eula_accepted", false);
            if (isEula) {
                open(ac, url);
            } else {
                final View view = ac.getLayoutInflater().inflate(R.layout.dialog_notice, null);
                final CheckBox check = view.findViewById(R.id.check);
                // Read more opens the bundled eula.html asset in this activity while the dialog
                // stays up.
                view.findViewById(R.id.readmore).setOnClickListener(view1 -> openDisclaimer(ac));
                final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(ac, android.R.style.Theme_DeviceDefault_Light_Dialog)).setView(view).setTitle(R.string.game_title).create();
                view.findViewById(R.id.btn_cancel).setOnClickListener(view1 -> dlg.dismiss());
                view.findViewById(R.id.btn_agree).setOnClickListener(view1 -> {
                    dlg.dismiss();
                    shared.edit().putBoolean("eula_accepted", check.isChecked()).apply();
                    open(ac, url);
                });
                dlg.show();
            }
        }
    }

    private static void open(Activity ac, String url) {
        // Tries a Custom Tab with a hiding URL bar, no title and a fixed toolbar colour. If none
        // can open, the private openGameZop overload shows the URL in this activity under a fixed
        // title.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().enableUrlBarHiding().setShowTitle(false).setToolbarColor(0xff303f9f).build();
        if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
            Uri webpage = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
            customTabsIntent.launchUrl(ac, webpage);
        } else {
            openGameZop(ac, url);
        }
    }

    /**
     * Tries the system ACTION_VIEW handler on the trimmed URL first. If no activity matches, it
     * falls back to openLink; any other exception goes to a Custom Tab or to this activity.
     */
    public static void openLinkOnly(Activity ac, String title, String url) {
        try {
            Uri webpage = Uri.parse(url.trim());
            Intent openURL = new Intent(Intent.ACTION_VIEW, webpage);
            try {
                ac.startActivity(openURL);
            } catch (ActivityNotFoundException ex) {
                openLink(ac, title, url);
            }
        } catch (Exception e) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                Uri webpage = Uri.parse(url);
                customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
                customTabsIntent.launchUrl(ac, webpage);
            } else {
                Intent news = new Intent(ac, FullNewsActivity.class);
                news.putExtra(EXTRA_TITLE, title);
                news.putExtra(EXTRA_URL, url);
                ac.startActivity(news);
            }
        }
    }

    /**
     * Any exception on the Custom Tab path, including a failed launch, is logged, and the link
     * opens in this activity instead.
     */
    public static void openLink(Activity ac, String title, String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                Uri webpage = Uri.parse(url);
                customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
                customTabsIntent.launchUrl(ac, webpage);
            } else {
                Intent news = new Intent(ac, FullNewsActivity.class);
                news.putExtra(EXTRA_TITLE, title);
                news.putExtra(EXTRA_URL, url);
                ac.startActivity(news);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent news = new Intent(ac, FullNewsActivity.class);
            news.putExtra(EXTRA_TITLE, title);
            news.putExtra(EXTRA_URL, url);
            ac.startActivity(news);
        }
    }

    /**
     * Shares the title, a read-more line and the URL as plain text through a chooser; any
     * exception is ignored.
     */
    public static void shareNews(Activity ac, String title, String url) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + " Read more...\n" + url);
            sendIntent.setType("text/plain");
            ac.startActivity(Intent.createChooser(sendIntent, "Share via"));
        } catch (Exception e) {
        }
    }

    /**
     * Same Custom Tab check as openLink, but it passes an empty title extra, which is the case
     * onReceivedTitle checks for.
     */
    public static void openTaboola(Activity ac, String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
            Uri webpage = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
            customTabsIntent.launchUrl(ac, webpage);
        } else {
            Intent news = new Intent(ac, FullNewsActivity.class);
            news.putExtra(EXTRA_TITLE, "");
            news.putExtra(EXTRA_URL, url);
            ac.startActivity(news);
        }
    }

    private static void openGameZop(Activity ac, String url) {
        Intent game = new Intent(ac, FullNewsActivity.class);
        game.putExtra(EXTRA_TITLE, "GameZop");
        game.putExtra(EXTRA_URL, url);
        ac.startActivity(game);
    }

    private static void openDisclaimer(Activity ac) {
        Intent news = new Intent(ac, FullNewsActivity.class);
        news.putExtra(FullNewsActivity.EXTRA_TITLE, ac.getString(R.string.read_title));
        news.putExtra(FullNewsActivity.EXTRA_URL, "file:///android_asset/eula.html");
        ac.startActivity(news);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);
        mProgress = findViewById(R.id.progress_news);
        // Any exception during setup is ignored, which leaves the activity open without a loaded
        // page.
        try {
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(title);
                // URLs containing either marker string hide the action bar entirely.
                if (url != null && (url.contains("gamezop") || url.contains("qureka"))) {
                    getSupportActionBar().hide();
                }
            }
            initView(title);
            mView.loadUrl(url);
        } catch (Exception e) {
        }
    }

    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);
        mView.setWebViewClient(new WebViewClient());
        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress values from 0 to 100 feed the ProgressBar directly.
                mProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title replaces the bar title only when the launcher passed an empty
                // title; appTitle must be non-null here.
                if (appTitle.isEmpty() && getActionBar() != null && title != null) {
                    getActionBar().setTitle(title);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (mView != null) {
            mView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mView != null) {
            mView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // mView is assigned in initView; back steps through WebView history before leaving the
        // activity.
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
