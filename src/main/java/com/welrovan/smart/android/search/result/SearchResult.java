/*
 * display puts the query, braced for highlighting, right before the engine name; doLaunch picks
 * the path from the url, and view builds the view intent both paths use.
 */
package com.welrovan.smart.android.search.result;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.model.SearchModel;

/**
 * Searches the web for the query: "cmm:" hands it to the device's web search (a browser with the
 * fallback engine when none answers), other urls are the engine's address the query is added to.
 */
public class SearchResult extends Result {
    static final String FALLBACK_URL = "https://www.google.com/search?q=";
    private final SearchModel search;

    public SearchResult(SearchModel model) {
        mModel = search = model;
    }

    @Override
    public View display(Launcher context, int position, View v) {
        TextView text = v.findViewById(R.id.item_search_text);
        text.setText(enrichText("{" + search.query + "}" + search.name, context));
        return v;
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        // Only an exact "cmm:" url takes the device web-search path; anything else is used as an
        // address prefix.
        if ("cmm:".equals(search.url)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_WEB_SEARCH)
                        .putExtra(SearchManager.QUERY, search.query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // The fallback goes through the toast-guarded startActivity, so with no browser
                // either the user gets a message.
                startActivity(context, view(FALLBACK_URL));
                return;
            }
        }
        startActivity(context, view(search.url));
    }

    private Intent view(String url) {
        // The query is percent-encoded and appended as is, so the url must end where the query
        // belongs: FALLBACK_URL with "a b" gives a link ending in "q=a%20b".
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url + Uri.encode(search.query)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
