package com.welrovan.smart.android.news

import android.app.Activity
import android.content.Context
import android.util.AttributeSet

/** The left page's news slot when no feed may be shown (pro installs, old devices): empty, so the page keeps its game. */
class DummyNewsFeed @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    override fun create(ac: Activity, listener: IOnNewsLayoutListener) {}

    override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
        runnable.run()
        return false
    }

    override fun onHide() {}

    override fun destroy() {}
}
