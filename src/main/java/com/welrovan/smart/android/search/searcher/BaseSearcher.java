/*
 * Base for background searches: a subclass builds a list of models off the main thread, and
 * onPostExecute turns each model into a Result with Result.fromPojo and hands the list to the
 * adapter. A null or empty list clears the adapter instead. The delegate's resetTask is called
 * last on both paths.
 */
package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.core.CoroutineAsyncTask;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.BaseModel;
import com.welrovan.smart.android.search.result.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseSearcher extends CoroutineAsyncTask<Void, Void, List<BaseModel>> {

    public static final int DEFAULT_MAX_RESULTS = 8;
    final ResultAdapter mAdapter;
    final QueryInterface mDelegate;

    BaseSearcher(QueryInterface activity, ResultAdapter adapter) {
        mDelegate = activity;
        mAdapter = adapter;
    }

    @Override
    protected void onPostExecute(List<BaseModel> modelsList) {
        super.onPostExecute(modelsList);
        Collection<Result> resultList = new ArrayList<>();
        if (modelsList != null && !modelsList.isEmpty()) {
            for (BaseModel model : modelsList) {
                resultList.add(Result.fromPojo(mDelegate, model));
            }
            mAdapter.addAll(resultList);
        } else {
            mAdapter.clear();
        }
        // Runs after either adapter branch, so the delegate learns the task finished whether or
        // not any results came back.
        mDelegate.resetTask();
    }
}
