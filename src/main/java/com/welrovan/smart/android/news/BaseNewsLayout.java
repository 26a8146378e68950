package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A news view on the left page; the page calls create once, then onShow/onHide, and destroy. */
public abstract class BaseNewsLayout extends FrameLayout {

    public BaseNewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void create(Activity ac, IOnNewsLayoutListener listener);

    /** Runs [runnable]; true when this layout took over the page's show. */
    public abstract boolean onShow(boolean showAds, Runnable runnable);

    public void onShowDelayed(Runnable runnable) {
    }

    public abstract void onHide();

    public abstract void destroy();

    public boolean isTaboola() {
        return false;
    }

    public void hideGameFabBanner() {
    }

    public void setGameFabLayoutParam(FrameLayout.LayoutParams lp) {
    }
}
