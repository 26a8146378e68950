/*
 * Lets a result change the list it sits in, removing itself, clearing it or adding rows, without
 * knowing the list's type.
 */
package com.welrovan.smart.android.search;

import com.welrovan.smart.android.search.result.Result;

import java.util.Collection;

/** What a result needs of the list showing it. */
public interface ResultAdapter {
    void removeResult(Result result);

    void clear();

    void addAll(Collection<Result> results);
}
