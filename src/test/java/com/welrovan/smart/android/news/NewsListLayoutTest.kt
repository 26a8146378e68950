/*
 * Hosts a NewsListLayout in a plain activity, served by the NewsStandIns news and recommendation
 * servers. It checks what a user can do with the list: read rows, open, share and report an
 * article, pick a language, switch colour mode, refresh, load more pages, retry after an error,
 * and see the ad slot and recommendation beacons. Each test runs create then onShow, then polls
 * with idleUntil because loading happens off the main thread and through looper delays. The first
 * article is at adapter position 1, and the servers' request, report and beacon logs show what the
 * layout sent.
 */
package com.welrovan.smart.android.news

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.utils.AdHelper
import com.welrovan.smart.android.snake.GameColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu

/** The left page's feed as the launcher shows it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class NewsListLayoutTest {
    /**
     * Read when the test instance is built, so the servers exist before setUp. Both are shared
     * across tests, so checks compare against counts taken before an action.
     */
    private val news = NewsStandIns.news()
    private val tbl = NewsStandIns.tbl()
    private lateinit var ac: FragmentActivity
    private lateinit var rv: RecyclerView
    /**
     * Counted by the listener; the search bar test expects exactly one.
     */
    private var searchClicks = 0

    /**
     * Callback object the layout is created with: not pro, light theme, ad unit "unit" and fixed
     * game colours.
     */
    private val listener = object : IOnNewsLayoutListener {
        override fun onSwithToGameClicked() {}
        override fun isProInstalled() = false
        override fun onSearchClicked() { searchClicks++ }
        override fun onSearchSetting() {}
        override fun adUnitId() = "unit"
        override fun isDark() = false
        override fun getColor() = GameColor(Color.WHITE, Color.GREEN, Color.RED, Color.BLACK)
    }

    @Before
    fun setUp() {
        ac = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Only Wi-Fi transport is set on the active network here, with no internet capability.
        val cm = ac.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The same three languages in both lists; fr is the one the error test stores to get the
        // reload row.
        val langs = """[{"code":"en","name":"English"},{"code":"hi","name":"Hindi"},{"code":"fr","name":"French"}]"""
        ac.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
            .putString("countryCode", "US")
            .putString("news_feed_settings", """{"enable":true,"cmFeeds":[{"country":"US","languages":$langs}],"tblFeeds":[{"country":"ALL","languages":$langs}]}""")
            .putLong("appConfigLoadTime", System.currentTimeMillis())
            .commit()
        // the config object outlives a test: make it read this test's config
        NewsFeedConfig.feedData = null
    }

    private fun idleUntil(what: String, cond: () -> Boolean) {
        // Like the Launcher test's poll, but with a 15 s wall-time limit.
        val deadline = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // advances the looper's clock too, so coroutine delays (NewsApiRepository's init waits) end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Creates the layout, shows it, and returns only once row 1 carries a non-empty title, so
     * callers can read rows at once.
     */
    private fun show(): NewsListLayout {
        val layout = NewsListLayout(ac)
        ac.setContentView(layout)
        layout.create(ac, listener)
        layout.onShow(false) {}
        rv = layout.findViewById(R.id.rv_news)
        idleUntil("articles") { row(1)?.findViewById<TextView>(R.id.textViewTitle)?.text?.isNotEmpty() == true }
        return layout
    }

    /**
     * Null until the RecyclerView has bound a holder for that position.
     */
    private fun row(pos: Int): View? = rv.findViewHolderForAdapterPosition(pos)?.itemView

    /**
     * scrollToPosition only asks for a layout, so this waits until the row is actually bound.
     */
    private fun scrollTo(pos: Int): View {
        rv.scrollToPosition(pos)
        idleUntil("row $pos") { row(pos) != null }
        return row(pos)!!
    }

    private fun title(pos: Int) = row(pos)!!.findViewById<TextView>(R.id.textViewTitle).text.toString()

    /**
     * Opens the row's overflow menu and calls its item listener directly with the item found by
     * id.
     */
    private fun popup(pos: Int, item: Int) {
        scrollTo(pos).findViewById<View>(R.id.newsMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    @Test
    fun feedShowsArticlesOfTheLanguage() {
        show()
        assertEquals("Rivers rise after week of rain", title(1))
        assertEquals("Global Times | World", row(1)!!.findViewById<TextView>(R.id.textViewSource).text.toString())
        // Only the marker prefix of the time text is checked.
        assertTrue(row(1)!!.findViewById<TextView>(R.id.textViewPublishedAt).text.startsWith("● "))
        ac.findViewById<View>(R.id.mt_searchbar).performClick()
        assertEquals(1, searchClicks)
    }

    @Test
    fun articleOpensInFullNewsActivityAndIsShared() {
        show()
        // Position 2 is article 102, and tapping it opens FullNewsActivity with the full URL and
        // the heading as extras.
        scrollTo(2).findViewById<View>(R.id.itemRoot).performClick()
        val open = shadowOf(ac).nextStartedActivity
        assertEquals(FullNewsActivity::class.java.name, open.component!!.className)
        assertEquals("https://cmmfeed.com/backend/read/102", open.getStringExtra("news_url"))
        assertEquals("New phone chips use less power & heat", open.getStringExtra("news_title"))

        popup(2, R.id.menu_share_news)
        val chooser = shadowOf(ac).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the heading, " Read more...", a newline, then the URL.
        assertEquals("New phone chips use less power & heat Read more...\nhttps://cmmfeed.com/backend/read/102", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reportWithAReasonIsSent() {
        show()
        // Baseline count, because the report log is shared by every test in the JVM.
        val reports = news.reports.size
        val reported = title(1)
        popup(1, R.id.menu_report)
        idleUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val group = dialog.findViewById<RadioGroup>(R.id.dialog_radio_group)
        // Three reasons are offered; checking child 1 is expected to send reasonId 2.
        assertEquals(3, group.childCount)
        (group.getChildAt(1) as RadioButton).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("report") { news.reports.size > reports }
        // Row 1 is article 101, so that is the id reported.
        assertEquals("101", news.reports.last().fields["newsId"])
        assertEquals("2", news.reports.last().fields["reasonId"])
        // the reported article leaves the feed
        idleUntil("dropped") { row(1)?.findViewById<TextView>(R.id.textViewTitle)?.text?.toString() != reported }
    }

    @Test
    fun languageChipReloadsTheFeed() {
        show()
        // The filter button in row 1 opens the language chips in that same row.
        row(1)!!.findViewById<View>(R.id.ib_filter).performClick()
        val chips = row(1)!!.findViewById<LanguagesLayout>(R.id.flow_languages)
        assertEquals(View.VISIBLE, chips.visibility)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "Hindi" }.performClick()
        // Once the reload ends, the Hindi feed's first title replaces the English one in row 1.
        idleUntil("hindi") { row(1)?.findViewById<TextView>(R.id.textViewTitle)?.text == "Mausam vibhag ne barish ki chetavani di" }
        // The pick is stored as news_language in pref_language, the same key the error test writes
        // by hand.
        assertEquals("hi", ac.getSharedPreferences("pref_language", 0).getString("news_language", null))
    }

    @Test
    fun colourModeSwitchIsSaved() {
        show()
        row(1)!!.findViewById<View>(R.id.lin_mode).performClick()
        // One tap moves color_mode from the default 0 to 1.
        assertEquals(1, ac.getSharedPreferences("wallpaper", 0).getInt("color_mode", 0))
    }

    @Test
    fun refreshAndLoadMoreAskTheApi() {
        val layout = show()
        val swipe = layout.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Counting English page-1 requests before and after shows the refresh made exactly one
        // more.
        val before = news.requests.count { it.contains("lang=en&page=1") }
        // The refresh listener is a private field, so it is read by reflection and called the way
        // a swipe would call it.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil("refresh") { !swipe.isRefreshing }
        assertEquals(before + 1, news.requests.count { it.contains("lang=en&page=1") })

        // Reaching the last item is what must trigger the page-2 request.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        idleUntil("page 2") { news.requests.any { it.contains("lang=en&page=2") } }
    }

    @Test
    fun errorShowsReloadWhichAsksAgain() {
        // French is stored before the layout exists; with it, row 1 is expected to become the
        // reload row.
        ac.getSharedPreferences("pref_language", 0).edit().putString("news_language", "fr").commit()
        val layout = NewsListLayout(ac)
        ac.setContentView(layout)
        layout.create(ac, listener)
        layout.onShow(false) {}
        rv = layout.findViewById(R.id.rv_news)
        idleUntil("reload button") { row(1)?.findViewById<View>(R.id.btn_reload) != null }
        // French page-1 requests are counted first, so the retry shows up as an increase.
        val before = news.requests.count { it.contains("lang=fr&page=1") }
        row(1)!!.findViewById<View>(R.id.btn_reload).performClick()
        idleUntil("reload") { news.requests.count { it.contains("lang=fr&page=1") } > before }
    }

    @Test
    fun adSlotStaysEmptyWhenTheAdsAnswerNoFill() {
        val layout = show()
        // the adapter asks for an ad at most once a minute, counted from the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The one-minute gap has passed, so the unit may be asked again.
        assertTrue(AdHelper.shouldShowAdMobNative("unit"))
        // Showing again with true is what the test expects to start the ad request.
        layout.onShow(true) {}
        // the request was made (the unit now waits out its loading or no-fill back-off)
        idleUntil("ad request") { !AdHelper.shouldShowAdMobNative("unit") }
        // Runs the pending main-thread work so any ad result reaches the adapter before the check.
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = rv.adapter!!
        // Masks each view type with 15 and requires that no item gives 8.
        assertTrue((0 until adapter.itemCount).none { adapter.getItemViewType(it) and 15 == 8 })
    }

    @Test
    fun shownRecommendationSendsItsBeacons() {
        show()
        // Position 6 is where the recommendation rec-1 is expected.
        rv.scrollToPosition(6)
        idleUntil("beacon") { tbl.beacons.contains("AVAILABLE rec-1") }
        assertTrue(tbl.beacons.contains("VISIBLE rec-1"))
        // a bound item is marked: binding it again sends nothing; a tap sends its click beacon
        rv.adapter!!.notifyItemChanged(6)
        scrollTo(6).findViewById<View>(R.id.itemRoot).performClick()
        idleUntil("click") { tbl.beacons.contains("CLICK rec-1") }
        // Exactly one AVAILABLE beacon, despite the rebind and the tap.
        assertEquals(1, tbl.beacons.count { it == "AVAILABLE rec-1" })
    }
}
