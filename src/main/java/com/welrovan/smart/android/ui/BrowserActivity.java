/*
 * openWeb starts this activity with the URL as its intent data. onCreate builds a WebView in code,
 * turns JavaScript on and loads that URL, or leaves the view blank when no data was given. A
 * recreated activity runs onCreate again and loads the intent's URL afresh.
 */
package com.welrovan.smart.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A small in-app browser: one WebView showing the page given as the intent's data. */
public class BrowserActivity extends Activity {

    public static void openWeb(Activity activity, String url) {
        // Uri.parse takes the string as given. toString in onCreate gives the same text back to
        // loadUrl.
        activity.startActivity(new Intent(activity, BrowserActivity.class).setData(Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open in this view, not in another browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri page = getIntent().getData();
        if (page != null) webView.loadUrl(page.toString());
    }
}
