/*
 * A touch listener for a ListView that tracks one row per gesture. ACTION_DOWN finds the row under
 * the finger and checks canDismiss. ACTION_MOVE drags and fades the row once the move passes the
 * touch slop. ACTION_UP either animates it off screen and calls onDismiss, or snaps it back.
 * Gesture state lives in the fields until up or cancel, when reset clears it. While a row is
 * dragged, both the list and an optional ViewPager are told not to intercept, and reset hands
 * interception back.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

/**
 * Lets the user swipe a list row sideways to dismiss it. While a row is swiped the lock's pager
 * is kept from taking the gesture.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /** True while touches must go elsewhere (the control panel is open). */
        boolean skipTouch();
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;
    private ViewPager mViewPager;
    private float mDownX;
    private boolean mSwiping;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a quick flick counts as a fling; for example,
        // a scaled minimum of 50 px/s gives 800 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * Called with true once a swipe starts and with false in reset; without it the pager or the
     * list would take over a sideways drag.
     */
    private void disallowPager(boolean disallow) {
        if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(disallow);
        mListView.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While touches belong elsewhere, the event passes through and no gesture state changes.
        if (mCallbacks.skipTouch()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Cleared first so that a down outside every row leaves no row picked.
                mDownView = null;
                Rect rect = new Rect();
                // Raw X minus the list's left edge on screen gives an X relative to the list,
                // matching the child hit rects; Y is taken from the event as is.
                int x = (int) event.getRawX() - locationX(), y = (int) event.getY();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownX = event.getRawX();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // Only dismissable rows get a velocity tracker. For other rows the picked row
                    // is dropped, so the moves that follow are ignored.
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // Down is never consumed, so the list still sees it for clicks and scrolling.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mDownView == null) break;
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Once past the slop, the gesture stays a swipe until reset, even if the finger
                // comes back.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    disallowPager(true);
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly to zero at half the list width: width 1000 and deltaX
                    // 250 give 0.5. The max with 1 guards against a zero width.
                    mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / Math.max(1, mListView.getWidth())));
                    // Consuming moves during a swipe keeps the list from scrolling vertically at
                    // the same time.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null || mDownView == null) break;
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // A unit of 1000 gives velocity in pixels per second, the same unit as
                // mMinFlingVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // Dismisses after a drag past half the width, or on a fast fling in the drag's
                // direction. With width 1000, deltaX -200 and velocity -900 against a threshold of
                // 800, the row is dismissed to the left; a velocity of +900 would not dismiss it.
                boolean dismiss = Math.abs(deltaX) > mListView.getWidth() / 2f
                        || (mSwiping && Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (deltaX < 0));
                // Copied because reset below clears mDownView and mDownPosition before the
                // animation ends.
                final View downView = mDownView;
                final int position = mDownPosition;
                if (dismiss) {
                    downView.animate().translationX(deltaX < 0 ? -mListView.getWidth() : mListView.getWidth()).alpha(0)
                            .setDuration(mAnimationTime).withEndAction(() -> {
                                // The row is restored before onDismiss, so the list can reuse the
                                // view for another item without it staying off screen.
                                downView.setTranslationX(0);
                                downView.setAlpha(1f);
                                mCallbacks.onDismiss(mListView, new int[]{position});
                            });
                } else {
                    downView.animate().translationX(0).alpha(1).setDuration(mAnimationTime);
                }
                // Clears state right after starting the animation; the end action uses only the
                // copies.
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture always snaps the row back and never dismisses it.
                if (mDownView != null) mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime);
                reset();
                break;
            }
        }
        return false;
    }

    private int locationX() {
        int[] location = new int[2];
        mListView.getLocationOnScreen(location);
        return location[0];
    }

    private void reset() {
        // The tracker goes back to the system pool and must not be used after recycle, hence the
        // null.
        if (mVelocityTracker != null) mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
        disallowPager(false);
    }
}
