/*
 * A PagedView whose pages are grid layouts, each tagged with its screen id so it can be found
 * again. The grid size must be set before pages are added, because addPage builds each grid from
 * it. A translucent black background drawable, fully transparent at first, dims the pages in the
 * overview state. The effect chosen in the app settings is applied during construction.
 */
package com.welrovan.smart.android;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.settings.AppSettings;

/** The home screen pages: one grid per workspace screen, in the order of the screens table. */
public class Workspace extends PagedView {
    /**
     * Black at 0x66 alpha; setAlpha scales that value, so 255 gives the 0x66 dim and 0 gives none.
     */
    private final ColorDrawable mBackground = new ColorDrawable(0x66000000);
    private boolean mInOverviewMode;
    private int mColumns;
    private int mRows;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackground.setAlpha(0);
        setBackground(mBackground);
        // Skipped in the layout editor preview, which leaves the effect at none.
        if (!isInEditMode()) {
            setFromString(this, AppSettings.get(context).getDesktopEffect());
        }
    }

    void setGrid(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
    }

    /** Adds an empty grid page for the screen id. */
    CellLayout addPage(long screenId) {
        // Uses the grid set by setGrid; before that call, both sizes are 0.
        CellLayout page = new CellLayout(getContext(), mColumns, mRows);
        // The tag is a boxed Long, which is what getPageForScreenId tests for.
        page.setTag(screenId);
        addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    /** The icon on the pages that opens this launcher's themes (its ThemesActivity), or null. */
    public View getThemeView() {
        // Walks each page's direct children; the first icon whose intent targets a class of this
        // app ending in ThemesActivity wins.
        for (int p = 0; p < getChildCount(); p++) {
            // Every child of this view is cast to ViewGroup, so each page must be one.
            ViewGroup page = (ViewGroup) getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View v = page.getChildAt(i);
                if (v.getTag() instanceof ShortcutInfo && ((ShortcutInfo) v.getTag()).intent != null) {
                    android.content.ComponentName cn = ((ShortcutInfo) v.getTag()).intent.getComponent();
                    if (cn != null && cn.getPackageName().equals(getContext().getPackageName())
                            && cn.getClassName().endsWith("ThemesActivity")) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    CellLayout getPageForScreenId(long screenId) {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // Unboxes and compares by value, so two distinct Long objects holding the same id
            // still match.
            if (page.getTag() instanceof Long && (Long) page.getTag() == screenId) {
                return (CellLayout) page;
            }
        }
        return null;
    }

    /** Fades the dimmed background in (the effect chooser is open) or out. */
    public Animator getBackgroundAnimator(Launcher launcher, boolean show) {
        // Animates from the present alpha, so reversing midway carries on without a jump.
        return ObjectAnimator.ofInt(mBackground, "alpha", mBackground.getAlpha(), show ? 255 : 0);
    }

    public void setBackground(boolean show) {
        mBackground.setAlpha(show ? 255 : 0);
        // Setting the dim also sets the overview flag to match.
        mInOverviewMode = show;
    }

    public void exitOverviewMode(boolean animated) {
        mInOverviewMode = false;
    }

    public boolean isInOverviewMode() {
        return mInOverviewMode;
    }

    /** Leaves the effect-chooser state: no dimming. */
    public void setEffectOff() {
        mBackground.setAlpha(0);
    }

    public void onLauncherTransitionEnd(Launcher l, boolean animated, boolean toWorkspace) {
        // INVISIBLE keeps the pages laid out while another screen is shown.
        setVisibility(toWorkspace ? VISIBLE : INVISIBLE);
    }
}
