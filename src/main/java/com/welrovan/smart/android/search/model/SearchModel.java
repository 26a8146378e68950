/*
 * Plain holder; SearchResult builds both the shown text and the launched intent from these fields.
 */
package com.welrovan.smart.android.search.model;

/**
 * A web search row: {@link #url} is the engine's address the query is appended to, or "cmm:" for
 * the device's own web search; the shown text is the query followed by {@link #name}.
 */
public class SearchModel extends BaseModel {
    public String url;
    public String query;
}
