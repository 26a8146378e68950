/*
 * Compares b to a for descending relevance; null names sort as empty strings, so they come before
 * any named model of equal relevance.
 */
package com.welrovan.smart.android.search.model;

import java.util.Comparator;

/** Orders search results by relevance, highest first; equal relevance falls back to the name. */
public class ModelComparator implements Comparator<BaseModel> {
    @Override
    public int compare(BaseModel a, BaseModel b) {
        int byRelevance = Integer.compare(b.relevance, a.relevance);
        if (byRelevance != 0) return byRelevance;
        return String.CASE_INSENSITIVE_ORDER.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
    }
}
