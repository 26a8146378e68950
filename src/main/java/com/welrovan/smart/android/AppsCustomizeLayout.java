package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout for the apps customization pane containing the pages and tabs.
 */
public class AppsCustomizeLayout extends FrameLayout implements
        LauncherTransitionable, Insettable {

    /**
     * Frame holding the all-apps pages and the page effect chooser; it hides the views behind it
     * once fully shown.
     */
    private final static String TAG = "TAG";

    private AppsCustomizePagedView mAppsCustomizePane;

    private boolean mInTransition;
    private boolean mResetAfterTransition;
    private boolean mTransitioningToWorkspace;
    private FrameLayout mContent;
    private EffectLayoutContainer mEffectLayout;

    public AppsCustomizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppsCustomizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsCustomizeLayout(Context context) {
        super(context);
    }

    @Override
    public void setInsets(Rect insets) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        // Apply the insets as margins of the content
        lp.topMargin = insets.top;
        lp.bottomMargin = insets.bottom;
        lp.leftMargin = insets.left;
        lp.rightMargin = insets.right;
        mContent.setLayoutParams(lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mAppsCustomizePane =
            findViewById(R.id.apps_customize_pane_content);
        mContent = findViewById(R.id.apps_customize_content);
        if (mAppsCustomizePane == null) return;

        mEffectLayout = findViewById(R.id.apps_customize_page_effect);
        mEffectLayout.initEffect(mAppsCustomizePane);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While animating back to the workspace every touch is intercepted so the pane cannot be
        // used mid-transition.
        return mInTransition && mTransitioningToWorkspace || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the effect chooser is open, all touches are consumed here.
        if (isEffectOn()) return true;
        if (mInTransition && mTransitioningToWorkspace) {
            return super.onTouchEvent(ev);
        }
        // Eat the event without doing anything as we intercept it in onInterceptTouchEvent
        if (ev.getY() < mAppsCustomizePane.getBottom()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public int getDescendantFocusability() {
        // Hidden pane blocks focus so keyboard navigation cannot land on invisible children.
        if (getVisibility() != View.VISIBLE) {
            return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
        }
        return super.getDescendantFocusability();
    }

    void reset() {
        if (mInTransition) {
            // if we're in the middle of a transition, we'll reset at the end of
            // the transition instead
            mResetAfterTransition = true;
            return;
        }
        mAppsCustomizePane.reset();
    }

    private void enableAndBuildHardwareLayer() {
        // isHardwareAccelerated() checks if we're attached to a window and if that
        // window is HW accelerated
        if (isHardwareAccelerated()) {
            // Turn on hardware layers for performance
            setLayerType(LAYER_TYPE_HARDWARE, null);

            // force building the layer, so you don't get a blip early in the animation
            // when the layer is created on demand
            buildLayer();
        }
    }

    @Override
    public View getContent() {
        View child = mAppsCustomizePane.getContent();
        if(child != null) return child;
        else return mContent;
    }

    /*
     * LauncherTransitionable overrides
     */
    @Override
    public void onLauncherTransitionPrepare(Launcher l, boolean animated, boolean toWorkspace) {

        // Marks the transition as active; a reset requested during it is deferred and run here.
        mAppsCustomizePane.onLauncherTransitionPrepare(l, animated, toWorkspace);
        mInTransition = true;
        mTransitioningToWorkspace = toWorkspace;
        if (toWorkspace) {
            // Going to the workspace, the views behind must be visible before the animation
            // reveals them.
            setVisibilityOfSiblingsWithLowerZOrder(VISIBLE);
        } else {
            // Going to Apps:  The previously visible page may have been re-inflated.
            // We must ensure the associated TextureView layers have valid surface textures.
            mContent.setVisibility(View.VISIBLE);
            mAppsCustomizePane.loadAssociatedPages(mAppsCustomizePane.getCurrentPage(), true, "onLauncherTransitionPrepare");
        }

        if (mResetAfterTransition) {
            mAppsCustomizePane.reset();
            mResetAfterTransition = false;
        }
    }

    @Override
    public void onLauncherTransitionStart(Launcher l, boolean animated, boolean toWorkspace) {
        if (animated) {
            enableAndBuildHardwareLayer();
        }
    }

    @Override
    public void onLauncherTransitionStep(Launcher l, float t) {
        mAppsCustomizePane.onLauncherTransitionStep(l, t);
    }

    @Override
    public void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace) {
        mAppsCustomizePane.onLauncherTransitionEnd(l, animated, toWorkspace);
        mInTransition = false;

        if (animated) {
            // Drops the hardware layer turned on in onLauncherTransitionStart once the animation
            // ends.
            setLayerType(LAYER_TYPE_NONE, null);
        }

        if (!toWorkspace) {
            // Going to Apps:  The previously visible page may have been re-inflated.
            // We must ensure the associated TextureView layers have valid surface textures.
            mAppsCustomizePane.loadAssociatedPages(mAppsCustomizePane.getCurrentPage(), false, "onLauncherTransitionEnd");
            // Once the pane covers the screen, lower siblings are hidden to avoid drawing them;
            // the overview panel is skipped.
            setVisibilityOfSiblingsWithLowerZOrder(View.INVISIBLE);
        }
    }

    private void setVisibilityOfSiblingsWithLowerZOrder(int visibility) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;

        View overviewPanel = ((Launcher) getContext()).getOverviewPanel();

        final int count = parent.getChildCount();
        // Child index is taken as z-order, which custom drawing order would break, so that case
        // fails instead of hiding the wrong views.
        if (isChildrenDrawingOrderEnabled()) {
            throw new RuntimeException("Failed; can't get z-order of views");
        } else {
            // Assumes that the view hierarchy was built such that siblings are stored in
            // ascending-z-order in the view index. This is generally true unless somebody
            // intentionally alters the z-order of elements, which is generally not done
            // for full-screen modal views.
            for (int i = 0; i < count; ++i) {
                View child = parent.getChildAt(i);
                // Only children before this view, which lie under it, are changed; the loop stops
                // at this view.
                if (child == this) {
                    return;
                } else if (child.getVisibility() != GONE && child != overviewPanel) {
                    child.setVisibility(visibility);
                }
            }
        }
    }

    public void onWindowVisible() {
        if (getVisibility() == VISIBLE) {
            if(mContent != null)mContent.setVisibility(VISIBLE);
            // Both pass flags are loaded again since pages may have been released while the window
            // was hidden.
            if (mAppsCustomizePane == null) return;
            mAppsCustomizePane.loadAssociatedPages(mAppsCustomizePane.getCurrentPage(), true, "onWindowVisible");
            mAppsCustomizePane.loadAssociatedPages(mAppsCustomizePane.getCurrentPage(), false, "onWindowVisible");
        }
    }

    @SuppressWarnings("unused")
    public void onTrimMemory() {
        try {
            // Errors are ignored because this may run before inflation, when the fields are still
            // null.
            mContent.setVisibility(GONE);
            Log.e(TAG,"onTrimMemory");
            mAppsCustomizePane.clearAllWidgetPages();
        } catch (Exception e) {

        }
    }

    boolean isTransitioning() {
        return mInTransition;
    }

    // Hides the effect layout on back key if it is shown
    public boolean onHideOnBackKey(Launcher launcher) {
        if (mEffectLayout != null
                && mEffectLayout.getVisibility() == VISIBLE) {
            mEffectLayout.showEffectLayout(launcher, false);
            return true;
        }
        return false;
    }

    public boolean isEffectOn() {
        return mEffectLayout != null && mEffectLayout.getVisibility() == VISIBLE;
    }

    public void showEffectLayout(Launcher launcher, boolean show) {
        if (mEffectLayout == null) return;
        mEffectLayout.showEffectLayout(launcher, show);
    }

}
