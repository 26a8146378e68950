/*
 * One flag short-circuits both touch paths: when blocked, the list intercepts every event so rows
 * never get it, and claims it without running RecyclerView's own handling, so nothing scrolls or
 * flings.
 */
package com.welrovan.smart.android.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** The results list; while touches are blocked it neither scrolls nor passes them to its rows. */
public class BlockableListView extends RecyclerView {
    private boolean blockTouchEvents = false;

    public BlockableListView(Context context) {
        super(context);
    }

    public BlockableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBlockTouchEvents(boolean block) {
        blockTouchEvents = block;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Intercepting also sends children a cancel for a gesture they were already tracking, so a
        // press begun before blocking does not become a click.
        return blockTouchEvents || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return blockTouchEvents || super.onTouchEvent(e);
    }
}
