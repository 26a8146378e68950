/*
 * Searcher built with a query string; its background step returns a new empty list each run, so
 * BaseSearcher's onPostExecute clears the adapter and resets the task.
 */
package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class QuerySearcher extends BaseSearcher {

    private final String query;

    public QuerySearcher(QueryInterface activity, ResultAdapter adapter, String query) {
        super(activity, adapter);
        this.query = query;
    }

    @Override
    protected List<BaseModel> doInBackground(Void... voids) {
        return new ArrayList<>();
    }
}
