/*
 * Lays its children side by side, each one page wide, and shows one by scrolling the group itself
 * so that page i rests at scrollX = i × width. mCurrentPage is the page the scroll settles on, and
 * snapToPage, the layout pass and the touch handlers all move the scroll and then call
 * applyEffect. applyEffect recomputes every page's alpha, scale or rotation from where that page
 * sits against the scroll. onInterceptTouchEvent claims a gesture once it moves sideways past the
 * touch slop, then onTouchEvent drags the scroll with the finger and settles on a page when it
 * lifts. The listener hears of snaps, additions and removals.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row of full-size pages, one shown at a time; a horizontal swipe moves to the next or previous
 * page. The transition effect (by name, see setFromString) scales or fades the pages while they move.
 */
public class PagedView extends ViewGroup {
    /** Told when the current page or the page count changes. */
    public interface PageListener {
        void onPageChanged(int current, int count);
    }

    /**
     * Index of the shown page, kept within 0..count-1 by snapToPage and onViewRemoved; it is 0
     * when there are no pages.
     */
    protected int mCurrentPage;
    private String mEffectName = "none";
    /**
     * X of the last ACTION_DOWN; both the intercept test and the drag measure movement from it.
     */
    private float mDownX;
    /**
     * Set once a move passes the slop; while true the group takes the gesture away from its pages.
     */
    private boolean mDragging;
    /**
     * The system's touch slop in pixels, scaled for this display's density.
     */
    private final int mTouchSlop;
    private PageListener mPageListener;

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageListener(PageListener listener) {
        mPageListener = listener;
        // Reports the present state at once, so a new listener needs no separate first query.
        notifyPageChanged();
    }

    protected void notifyPageChanged() {
        if (mPageListener != null) {
            mPageListener.onPageChanged(mCurrentPage, getPageCount());
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    public void snapToPage(int whichPage) {
        // Clamps into range: with 5 pages, snapToPage(9) gives 4 and snapToPage(-2) gives 0; with
        // no pages the min gives -1 and the max lifts it to 0.
        int page = Math.max(0, Math.min(whichPage, getPageCount() - 1));
        mCurrentPage = page;
        // Jumps without animation; before the first layout getWidth() is 0, so this scrolls to 0
        // and onLayout later re-scrolls to mCurrentPage × width.
        scrollTo(page * getWidth(), 0);
        applyEffect();
        notifyPageChanged();
    }

    public void scrollLeft() {
        if (mCurrentPage > 0) snapToPage(mCurrentPage - 1);
    }

    public void scrollRight() {
        if (mCurrentPage < getPageCount() - 1) snapToPage(mCurrentPage + 1);
    }

    public String getEffectName() {
        return mEffectName;
    }

    /** Sets the page transition effect: "none", "fade", "zoom" or "cube"; others mean none. */
    public static void setFromString(PagedView pagedView, String effect) {
        // Null falls back to none; an unknown name is stored as given and lands in applyEffect's
        // default branch.
        pagedView.mEffectName = effect == null ? "none" : effect;
        pagedView.applyEffect();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        notifyPageChanged();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removing pages can leave the index past the end: with 3 pages shown at page 2, removing
        // one moves it to 1, and removing all gives 0.
        if (mCurrentPage >= getChildCount()) {
            mCurrentPage = Math.max(0, getChildCount() - 1);
        }
        notifyPageChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each page is measured exactly to the group's size less its padding, so one page fills
        // one screen.
        int childW = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childH = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childW, childH);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i starts i widths to the right of the first: with width 1080, page 2's left
            // edge is 2160 plus the left padding.
            int left = i * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // The scroll is re-applied because the width may have changed, which keeps the current
        // page in view after a resize.
        scrollTo(mCurrentPage * width, 0);
        applyEffect();
    }

    /** Applies the effect to the pages for how far they are from the screen (0 = shown). */
    private void applyEffect() {
        int width = getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // The page's distance from view in page widths, clamped to -1..1: with width 1000 and
            // scrollX 1500, page 1 gives -0.5 and page 2 gives 0.5, and a page two away stops at
            // ±1. A width of 0 before layout treats every page as shown.
            float offset = width == 0 ? 0 : Math.max(-1f, Math.min(1f, (i * width - getScrollX()) / (float) width));
            float amount = Math.abs(offset);
            // Alpha, scale and rotation are reset first, so switching effects leaves none of the
            // old values on a page.
            page.setAlpha(1f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setRotationY(0f);
            switch (mEffectName) {
                case "fade":
                    page.setAlpha(1f - amount);
                    break;
                case "zoom":
                    // Pages shrink to 70% of their size at one page away.
                    page.setScaleX(1f - 0.3f * amount);
                    page.setScaleY(1f - 0.3f * amount);
                    break;
                case "cube":
                    // Rotates about the edge facing the shown page: a page to the left (negative
                    // offset) turns about its right edge, one to the right about its left edge,
                    // reaching 90° at one page away.
                    page.setPivotX(offset < 0 ? page.getWidth() : 0);
                    page.setRotationY(90f * offset);
                    break;
                default:
                    page.setAlpha(1f);
                    page.setScaleX(1f);
                    page.setScaleY(1f);
                    page.setRotationY(0f);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts, so vertical movement inside a page stays with
                // the page.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                break;
        }
        // Returning true takes the rest of the gesture from the child, and later events arrive at
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                // Claims the gesture when no child consumed the down event.
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which pushes the scroll toward the
                // next page.
                int dx = (int) (mDownX - ev.getX());
                // The scroll follows the finger from the current page's position, clamped between
                // the first and last page: on page 0, dragging right leaves it at 0.
                int x = Math.max(0, Math.min(mCurrentPage * getWidth() + dx, (getPageCount() - 1) * getWidth()));
                scrollTo(x, 0);
                applyEffect();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = mDownX - ev.getX();
                // A drag of more than a quarter width flips one page (with width 1080, more than
                // 270 px); anything shorter springs back to the current page, and CANCEL settles
                // the same way.
                if (moved > getWidth() / 4f) {
                    scrollRight();
                } else if (moved < -getWidth() / 4f) {
                    scrollLeft();
                } else {
                    snapToPage(mCurrentPage);
                }
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
