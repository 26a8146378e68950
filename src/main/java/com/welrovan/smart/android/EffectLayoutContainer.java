/*
 * Shows a strip of page-transition thumbnails for a PagedView, and previews and saves whichever
 * one the user taps. `initEffect` must run first: it stores the `PagedView` that every other
 * method reads, and it builds the thumbnails on an IO thread before adding them on the main
 * thread. `showEffectLayout` shrinks and lifts the paged view while fading this container in, or
 * reverses that to hide it. It then scrolls the strip to the current effect and starts a two-step
 * preview on the main-thread handler. `isVisible`, `offset`, `animCount` and `animator` are shared
 * by the show and hide paths, the preview runnable and the click listener.
 */
package com.welrovan.smart.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class EffectLayoutContainer extends FrameLayout {

    private PagedView pagedView;
    /**
     * Set before any animation starts and checked in the hide listeners and in the strip-scroll
     * post, so a show that overtakes a pending hide is not undone by the hide's late callbacks.
     */
    private boolean isVisible = false;
    //预览效果的滚动方向
    private int offset = 1;
    private int animCount = 0;//预览滚动的计数
    /**
     * Each run moves one page in the direction of `offset`, then flips the sign, so two runs go
     * out and come back. From page 0 with offset 1, it snaps to 1 and sets offset to -1 and
     * animCount to 1. It reposts and snaps back to 0, then stops at animCount 2.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            animCount++;
            int index = pagedView.getCurrentPage();
            // A Workspace is moved with its own scrollRight/scrollLeft, while other paged views
            // snap to an explicit page index.
            if (pagedView instanceof Workspace) {
                if (offset > 0) {
                    pagedView.scrollRight();
                } else pagedView.scrollLeft();
            } else {
                pagedView.snapToPage(index + offset);
            }
            offset = -offset;
            if (animCount >= 2) return;
            mHandler.postDelayed(mRunnable, 1050);
        }
    };

    public EffectLayoutContainer(Context context) {
        super(context);
    }

    public EffectLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectLayoutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Values and drawables are paired by index; if the drawable array has no resource at an index,
     * ef_none is used.
     */
    void initEffect(PagedView view) {
        this.pagedView = view;
        String[] pagerTransitionEffectValue = getResources().getStringArray(R.array.transition_effect_values_n);
        final TypedArray pagerTransitionEffectDrawable = getResources().obtainTypedArray(R.array.transition_effect_drawables_n);
        final LinearLayout linEffect = findViewById(R.id.lin_effect);
        // Thumbnails are inflated and styled off the main thread, and only the finished list is
        // attached to the layout afterwards.
        AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
            @Override
            public void run() {
                final List<View> viewList = new ArrayList<>();
                LayoutInflater lf = LayoutInflater.from(getContext());
                int backgroundColor = ThemeSettings.get(getContext()).effectSelectColor();
                for (int i = 0; i < pagerTransitionEffectValue.length; i++) {
                    String effectValue = pagerTransitionEffectValue[i];
                    ImageView img = (ImageView) lf.inflate(R.layout.item_effect_image, linEffect, false);
                    img.setTag(effectValue);
                    int drawable = pagerTransitionEffectDrawable.getResourceId(i, R.drawable.ef_none);
                    // Only the thumbnail that matches the view's current effect gets the theme
                    // colour filter and the selected state.
                    if (effectValue.equals(pagedView.getEffectName())) {
                        img.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
                        img.setSelected(true);
                    } else {
                        img.setBackgroundColor(Color.TRANSPARENT);
                        img.setSelected(false);
                        img.clearColorFilter();
                    }
                    img.setImageResource(drawable);
                    viewList.add(img);
                    img.setOnClickListener(itemClick);
                }
                // The TypedArray is recycled inside the worker, after the loop has read every
                // drawable id from it.
                pagerTransitionEffectDrawable.recycle();
                // Adding children to the live layout has to happen on the UI thread, so the
                // inflated views are handed back there.
                AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (View view : viewList)
                            linEffect.addView(view);
                    }
                });
            }
        });
    }

    public void showEffectLayout(final Launcher launcher, boolean visible) {
        showEffectLayout(launcher, visible, true);
    }


    /**
     * Bound to the main looper, so the preview runnable touches the paged view on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds whichever show or hide animation was started last, so that the opposite call can
     * cancel it before starting its own.
     */
    AnimatorSet animator;

    /**
     * Hiding does nothing visual unless the container is currently VISIBLE; `isVisible` is cleared
     * and pending preview steps are dropped either way.
     */
    public void showEffectLayout(final Launcher launcher, boolean visible, boolean anim) {
        if (!visible) {
            isVisible = false;
            mHandler.removeCallbacks(mRunnable);
            if (getVisibility() == View.VISIBLE) {
                if (animator != null && animator.isRunning())
                    animator.cancel();
                if (anim) {
                    // These values reverse the show animation: scale goes from 0.8 back to 1 and
                    // translationY returns to 0.
                    final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(pagedView, "scaleX", 0.8f, 1f);
                    final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(pagedView, "scaleY", 0.8f, 1f);
                    final ObjectAnimator translationYAnim = LauncherAnimUtils.ofFloat(pagedView, "translationY", 0);
                    final ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(EffectLayoutContainer.this, "alpha", 1, 0);
                    animator = LauncherAnimUtils.createAnimatorSet();
                    animator.setDuration(300);
                    if (pagedView instanceof Workspace) {
                        Animator animation = ((Workspace) pagedView).getBackgroundAnimator(launcher, false);
                        animator.playTogether(scaleXAnim, scaleYAnim, translationYAnim, alphaAnimation, animation);
                    } else {
                        animator.playTogether(scaleXAnim, scaleYAnim, translationYAnim, alphaAnimation);
                    }
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // If the layout was shown again before this hide finished, its end
                            // state must not be applied.
                            if (isVisible) return;
                            setVisibility(GONE);
                            System.out.println("onAnimationEnd=> " + pagedView.getAlpha());
                            pagedView.setAlpha(1f);
                            if (pagedView instanceof Workspace) {
                                Workspace workspace = (Workspace) pagedView;
                                workspace.exitOverviewMode(false);
                                workspace.setEffectOff();
                                workspace.onLauncherTransitionEnd(launcher, false, true);
                            }
                        }

                        // A cancelled hide still finishes the teardown (GONE, full alpha, overview
                        // exit), unless a show has already taken over.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (isVisible) return;
                            System.out.println("onAnimationCancel=> " + pagedView.getAlpha());
                            setVisibility(GONE);
                            pagedView.setAlpha(1f);
                            if (pagedView instanceof Workspace) {
                                Workspace workspace = (Workspace) pagedView;
                                workspace.exitOverviewMode(false);
                                workspace.setEffectOff();
                                workspace.onLauncherTransitionEnd(launcher, false, true);
                            }
                        }
                    });
                    animator.start();
                } else {
                    // Without animation, the end state of the hide animation is applied directly.
                    pagedView.setScaleX(1f);
                    pagedView.setScaleY(1f);
                    pagedView.setTranslationY(0);
                    setAlpha(0f);
                    setVisibility(GONE);
                    if (pagedView instanceof Workspace) {
                        ((Workspace) pagedView).setBackground(false);
                    }
                    pagedView.setAlpha(1f);
                    if (pagedView instanceof Workspace) {
                        ((Workspace) pagedView).exitOverviewMode(false);
                        ((Workspace) pagedView).setEffectOff();
                    }
                }
            }
        } else {
            // Any running hide is cancelled after `isVisible` is set, so the hide listeners return
            // early instead of hiding the container.
            isVisible = true;
            if (animator != null && animator.isRunning())
                animator.cancel();
            setVisibility(VISIBLE);
            if (anim) {
                // The paged view is lifted by 40dp while it shrinks to 80%.
                final int height = Tool.dp2px(40, getContext());
                final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(pagedView, "scaleX", 1, 0.8f);
                final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(pagedView, "scaleY", 1, 0.8f);
                final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(pagedView, "translationY", 0, -height);
                final ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(EffectLayoutContainer.this, "alpha", 0, 1);
                if (animator != null && animator.isRunning())
                    animator.cancel();
                animator = LauncherAnimUtils.createAnimatorSet();
                animator.setDuration(300);
                if (pagedView instanceof Workspace) {
                    Animator animation = ((Workspace) pagedView).getBackgroundAnimator(launcher, true);
                    animator.playTogether(scaleXAnim, scaleYAnim, translationYAnim, alphaAnimation, animation);
                } else {
                    animator.playTogether(scaleXAnim, scaleYAnim, translationYAnim, alphaAnimation);
                }
                animator.start();
            } else {
                if (pagedView instanceof Workspace) {
                    ((Workspace) pagedView).setBackground(true);
                }
                // Without animation, the end values of the show animation are applied directly.
                pagedView.setScaleX(0.8f);
                pagedView.setScaleY(0.8f);
                pagedView.setTranslationY(-Tool.dp2px(40, getContext()));
                setAlpha(1f);
            }
            // Resetting the counter lets the preview play its two steps again for this show.
            animCount = 0;
            {
                String effect = pagedView.getEffectName();
                String[] pagerTransitionEffectValue = getResources().getStringArray(R.array.transition_effect_values_n);
                // If no value matches, effectIndex ends equal to the array length.
                int effectIndex = 0;
                for (String effectValue : pagerTransitionEffectValue) {
                    if (effect.equals(effectValue)) break;
                    effectIndex++;
                }
                final HorizontalScrollView view = findViewById(R.id.effect_scroll);
                int finalEffectIndex = effectIndex;
                // Posted so the strip has been laid out and its children have real widths. The
                // scroll is the first child's width times the index, which assumes equal-width
                // items: 120px wide at index 3 scrolls to 360.
                view.post(() -> {
                    if (!isVisible) return;
                    LinearLayout linEffect = findViewById(R.id.lin_effect);
                    if (linEffect == null || linEffect.getChildCount() <= 0 || linEffect.getChildAt(0) == null)
                        return;
                    int width = linEffect.getChildAt(0).getWidth() * finalEffectIndex;
                    view.scrollTo(width, 0);
                });
            }
            // The first preview step is pointed at a page that exists. With 5 pages, page 4 gives
            // offset -1, and pages 0 and 1 give offset 1. Pages in between keep whatever direction
            // the last run left.
            int index = pagedView.getCurrentPage();
            if (index >= pagedView.getPageCount() - 1) {
                offset = -1;
            } else if (index <= 1) {
                offset = 1;
            }
            // The first preview step comes 1050ms after showing, the same gap as between the two
            // steps.
            mHandler.postDelayed(mRunnable, 1050);
        }
    }

    /**
     * Restyles the existing thumbnails instead of rebuilding them; child i is matched to value i
     * modulo the array length.
     */
    private void onEffectSelected() {
        LinearLayout linEffect = findViewById(R.id.lin_effect);
        String[] pagerTransitionEffectValue = getResources().getStringArray(R.array.transition_effect_values_n);
        int backgroundColor = ThemeSettings.get().effectSelectColor();
        for (int i = 0; i < linEffect.getChildCount(); i++) {
            String effectValue = pagerTransitionEffectValue[i % pagerTransitionEffectValue.length];
            ImageView img = (ImageView) linEffect.getChildAt(i);
            if (effectValue.equals(pagedView.getEffectName())) {
                img.setSelected(true);
                img.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                img.setSelected(false);
                img.setBackgroundColor(Color.TRANSPARENT);
                img.clearColorFilter();
            }
        }
    }

    /**
     * Each thumbnail's tag holds its effect value, set in `initEffect`. A tap cancels any pending
     * preview step, applies and saves the effect, and refreshes the highlight. The effect goes to
     * the desktop setting for a Workspace and to the pager setting for any other view.
     */
    private final OnClickListener itemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (o instanceof String) {
                String effectString = (String) o;
                mHandler.removeCallbacks(mRunnable);
                PagedView.setFromString(pagedView, effectString);
                if (pagedView instanceof Workspace) {
                    AppSettings.get().setDesktopEffect(effectString);
                } else {
                    AppSettings.get().setPagerScreenTransition(effectString);
                }
                onEffectSelected();
                // The preview restarts from zero after only 300ms, using the same direction rule
                // as `showEffectLayout`.
                animCount = 0;
                int index = pagedView.getCurrentPage();
                if (index >= pagedView.getPageCount() - 1) {
                    offset = -1;
                } else if (index <= 1) {
                    offset = 1;
                }
                mHandler.postDelayed(mRunnable, 300);
            }
        }
    };
}
