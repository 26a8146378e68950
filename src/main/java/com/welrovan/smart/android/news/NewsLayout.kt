package com.welrovan.smart.android.news

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.api.loadCountryCode
import com.welrovan.smart.android.news.trends.getCountryCode

/**
 * The left page's news slot while the native feed can't show yet (no country known, or the feed
 * config off): a waiting note with the game buttons. It looks the country up, so that the page can
 * switch to NewsListLayout on a later show.
 */
class NewsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.layout_news_wait, this)
    }

    override fun create(ac: Activity, listener: IOnNewsLayoutListener) {
        val btnFab = findViewById<FloatingActionButton>(R.id.fab_to_game)
        btnFab.setImageResource(R.drawable.ic_mt_game)
        btnFab.setOnClickListener { listener.onSwithToGameClicked() }
        val app = ac.applicationContext
        if (getCountryCode(app) == null) AppExecutors.executeOnIoThread { loadCountryCode(app) }
    }

    override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
        runnable.run()
        return true
    }

    override fun onHide() {}

    override fun destroy() {}

    override fun hideGameFabBanner() {
        findViewById<View>(R.id.fab_gamezop_banner).visibility = GONE
    }

    override fun setGameFabLayoutParam(lp: FrameLayout.LayoutParams) {
        findViewById<View>(R.id.fab_to_game).apply {
            layoutParams = lp
            visibility = VISIBLE
        }
    }
}
