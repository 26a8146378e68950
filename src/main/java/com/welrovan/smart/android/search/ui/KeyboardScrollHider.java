/*
 * start() must be called once to attach: a scroll listener hides the keyboard when a drag begins,
 * and this touch listener tracks pulls. A pull only counts if the list could not scroll up at
 * ACTION_DOWN; while the finger is below that point the list's own touch handling is blocked and
 * the effect view shows progress. Lifting at full progress shows the keyboard, and any up or
 * cancel clears the pull and unblocks the list.
 */
package com.welrovan.smart.android.search.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the keyboard once the user scrolls the results, and shows it again when the list, already
 * at its top, is pulled down far enough (the pull is drawn by the effect view).
 */
public class KeyboardScrollHider implements View.OnTouchListener {
    public interface KeyboardHandler {
        void showKeyboard();

        void hideKeyboard();
    }

    private final KeyboardHandler handler;
    private final BlockableListView list;
    private final BottomPullEffectView pullEffect;
    private float pullStartY = -1f;

    public KeyboardScrollHider(KeyboardHandler handler, BlockableListView list, BottomPullEffectView pullEffect) {
        this.handler = handler;
        this.list = list;
        this.pullEffect = pullEffect;
    }

    public void start() {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) handler.hideKeyboard();
            }
        });
        list.setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // -1 means no pull: a list that can still scroll up never starts one, so normal
                // scrolling is untouched.
                pullStartY = list.canScrollVertically(-1) ? -1f : event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving back above the start point leaves the last drawn pull and the block in
                // place; only up or cancel clears them.
                if (pullStartY >= 0f && event.getY() > pullStartY) {
                    list.setBlockTouchEvents(true);
                    // With density 2 the full distance is 192 px, so a finger 96 px below its
                    // start shows half the pull.
                    pullEffect.setPull((event.getY() - pullStartY) / pullDistance());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never shows the keyboard, even at full pull.
                if (pullEffect.getPull() >= 1f && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    handler.showKeyboard();
                }
                pullStartY = -1f;
                pullEffect.setPull(0f);
                list.setBlockTouchEvents(false);
                break;
        }
        // Returning false lets the list still get every event; the block is what stops it acting
        // on them.
        return false;
    }

    private float pullDistance() {
        // 96 dp in pixels, kept at least 1 so the division above never divides by zero.
        return Math.max(1f, list.getResources().getDisplayMetrics().density * 96f);
    }
}
