/*
 * resetTask is the only callback, and it carries no results.
 */
package com.welrovan.smart.android.search.searcher;

/** The owner of a running searcher, told when the searcher has finished. */
public interface QueryInterface {
    void resetTask();
}
