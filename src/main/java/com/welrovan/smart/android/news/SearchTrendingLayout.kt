package com.welrovan.smart.android.news

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.db.NewsEntity
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.validateHtml
import kotlinx.coroutines.runBlocking

/** The search page's "trending" block: the newest cached headlines in the news language; a tap opens one. */
class SearchTrendingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val title = TextView(context)

    fun create() {
        orientation = VERTICAL
        title.text = context.getString(R.string.news_trending)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        if (title.parent == null) addView(title)
    }

    /** Reloads the headlines from the cache (the page has no ad slot, so [showAds] changes nothing). */
    fun update(showAds: Boolean) {
        val app = context.applicationContext
        AppExecutors.executeOnIoThread {
            val items = try {
                runBlocking { NewsDatabase.getDatabase(app).newsDao().getRecentCount(app.getLang(), MAX) }
            } catch (e: Exception) {
                emptyList()
            }
            AppExecutors.executeOnMainThread { show(items) }
        }
    }

    private fun show(items: List<NewsEntity>) {
        removeViews(1, childCount - 1)
        visibility = if (items.isEmpty()) GONE else VISIBLE
        val pad = (8 * resources.displayMetrics.density).toInt()
        items.forEach { item ->
            addView(TextView(context).apply {
                text = item.title.validateHtml()
                maxLines = 2
                setPadding(0, pad, 0, pad)
                setOnClickListener { open(item.link) }
            })
        }
    }

    private fun open(link: String) {
        val url = if (link.startsWith("http")) link else READ_BASE + "/" + link.trimStart('/')
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
        }
    }

    companion object {
        private const val MAX = 5
        /** Where relative article links live (NewsApiRepository's BASE_READ). */
        private const val READ_BASE = "https://cmmfeed.com/backend"
    }
}
