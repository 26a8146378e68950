/*
 * A FrameLayout that moves its second child up and down by translation, driven by a single offset
 * from 0 to 1. Finger drags set the offset directly. A release, expandPane or collapsePane
 * animates it to 0 or 1. Every change goes through setOffset, which clamps the value, applies the
 * translation and tells the listeners. setState reports each state switch once.
 * onInterceptTouchEvent takes vertical drags away from the children once they pass twice the touch
 * slop.
 */
package com.welrovan.smart.android.theme.widget.slidinguppanel;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Two children: the main content, and a panel that slides up from the bottom over it. Collapsed,
 * the panel sits below the bottom edge; dragging up (or expandPane) brings it in. A tap on the
 * content while the panel is open goes to the fade click listener.
 */
public class SlidingUpPanelLayout extends FrameLayout {
    private final List<PanelSlideListener> mListeners = new ArrayList<>();
    private PanelState mState = PanelState.COLLAPSED;
    private float mOffset = 0f;
    private OnClickListener mFadeOnClickListener;
    private ValueAnimator mAnimator;
    private float mDownY;
    /**
     * The offset when the finger went down. Moves add the finger's travel to it, not to the
     * current offset.
     */
    private float mDownOffset;
    private boolean mDragging;
    /**
     * The system touch slop in pixels for this display.
     */
    private final int mSlop;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View panel() {
        // The panel is the second child. With fewer than two children there is none: applyOffset
        // skips the translation, onTouchEvent falls back to the default, and listeners receive
        // null.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isExpanded() {
        return mState == PanelState.EXPANDED;
    }

    public void expandPane() {
        smoothTo(1f);
    }

    public void collapsePane() {
        smoothTo(0f);
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        mFadeOnClickListener = listener;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mListeners.add(listener);
    }

    private void setState(PanelState state) {
        // Repeating the same state is ignored. For example, the many DRAGGING calls during one
        // drag are reported once.
        if (state == mState) return;
        PanelState old = mState;
        mState = state;
        // Iterates over a copy, so a listener may add listeners while it is being told.
        for (PanelSlideListener l : new ArrayList<>(mListeners)) l.onPanelStateChanged(panel(), old, state);
    }

    private void setOffset(float offset) {
        // Clamped to 0..1. For example, a drag past the top that computes 1.3 is stored as 1.
        mOffset = Math.max(0f, Math.min(1f, offset));
        applyOffset();
        for (PanelSlideListener l : new ArrayList<>(mListeners)) l.onPanelSlide(panel(), mOffset);
    }

    private void applyOffset() {
        View p = panel();
        // The translation is the hidden share of the height. Offset 0.25 on a 400 px panel moves
        // it down (1 - 0.25) * 400 = 300 px. Before layout the height is 0, so nothing moves until
        // onLayout applies it again.
        if (p != null) p.setTranslationY((1f - mOffset) * p.getHeight());
    }

    private void smoothTo(float target) {
        // Stops any running animation, so two never drive the offset at once.
        if (mAnimator != null) mAnimator.cancel();
        // Already at the target: no animation, only the final state is set. The exact float
        // compare works because setOffset clamps the ends to exactly 0 and 1.
        if (mOffset == target) {
            // Only 0 and 1 are passed here, so 1 means expanded and 0 means collapsed.
            setState(target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            return;
        }
        setState(PanelState.DRAGGING);
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        // A fixed 250 ms whatever the distance, so a short settle moves more slowly than a long
        // one.
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(a -> setOffset((float) a.getAnimatedValue()));
        mAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                setState(target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Applies the translation again after each layout, because the offset in pixels depends on
        // the panel's height, which can change here.
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture once it moves more than twice the slop vertically. An upward
                // drag is always taken. A downward drag is taken only when the panel is at least
                // partly open, so on a collapsed panel it stays with the children. Horizontal
                // movement is not measured.
                if (Math.abs(ev.getY() - mDownY) > mSlop * 2 && (ev.getY() < mDownY || mOffset > 0f)) {
                    mDragging = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View p = panel();
        if (p == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mOffset;
                // Claims the whole gesture when the touch reaches the layout itself.
                return true;
            case MotionEvent.ACTION_MOVE:
                // After one slop of movement, or straight away when the intercept already started
                // dragging, each move sets the offset from the down point. Example: dragging up
                // 200 px on a 400 px panel from offset 0 gives 0 + 200 / 400 = 0.5.
                if (mDragging || Math.abs(ev.getY() - mDownY) > mSlop) {
                    mDragging = true;
                    setState(PanelState.DRAGGING);
                    // Math.max(1, ...) keeps a zero height before layout from dividing by zero.
                    setOffset(mDownOffset + (mDownY - ev.getY()) / Math.max(1, p.getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Settles at the nearer end: above half open it expands, otherwise it
                    // collapses. Exactly 0.5 collapses.
                    smoothTo(mOffset > 0.5f ? 1f : 0f);
                } else if (isExpanded() && ev.getY() < getHeight() - p.getHeight() && mFadeOnClickListener != null) {
                    mFadeOnClickListener.onClick(this);
                }
                // Cleared on every lift or cancel, so the next gesture starts from a fresh
                // intercept decision.
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
