/*
 * Tests FeedViewModelX inside a bare FragmentActivity against the news and recommendation servers
 * from NewsStandIns. Wi-Fi is reported online and a feed config is written to shared preferences
 * before the view model is created. Each test calls init first and waits for its callback, then
 * loads pages and polls uiState until loading stops. The news server's request log shows which
 * calls were made, and the news database shows what was cached.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.tbl.model.Beacon
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.vm.FeedViewModelX
import com.welrovan.smart.android.news.vm.UiState
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The feed's view model against the news and recommendation stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FeedViewModelXTest {
    private val news = NewsStandIns.news()
    private val tbl = NewsStandIns.tbl()
    private lateinit var ac: FragmentActivity
    private lateinit var vm: FeedViewModelX

    @Before
    fun setUp() {
        ac = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val cm = ac.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Both feed kinds offer English and Hindi: the cm feeds for US only and the recommendation
        // feeds for ALL.
        val langs = """[{"code":"en","name":"English"},{"code":"hi","name":"Hindi"}]"""
        ac.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
            .putString("countryCode", "US")
            .putString("news_feed_settings", """{"enable":true,"cmFeeds":[{"country":"US","languages":$langs}],"tblFeeds":[{"country":"ALL","languages":$langs}]}""")
            .putLong("appConfigLoadTime", System.currentTimeMillis())
            .commit()
        // the config object outlives a test: make it read this test's config
        NewsFeedConfig.feedData = null
        // Created only after the preferences are written and feedData is cleared, so it reads this
        // test's config.
        vm = ViewModelProvider(ac).get(FeedViewModelX::class.java)
    }

    private fun idleUntil(what: String, cond: () -> Boolean) {
        // 15,000 ms of wall-clock time; when it runs out, check throws IllegalStateException
        // naming what was awaited.
        val deadline = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // advances the looper's clock too, so coroutine delays (NewsApiRepository's init waits) end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep gives background threads time to post their results.
            Thread.sleep(10)
        }
    }

    private fun initFeed(): Triple<Boolean, String, NewsFeedMode> {
        var result: Triple<Boolean, String, NewsFeedMode>? = null
        // The callback may run on a later looper pass, so result is polled instead of read right
        // away.
        vm.init(ac) { ok, lang, mode -> result = Triple(ok, lang, mode) }
        idleUntil("init") { result != null }
        return result!!
    }

    private fun loaded(page: Int): UiState {
        // Stops on the requested page or on an error, so a failed load returns instead of timing
        // out.
        idleUntil("page $page") { vm.uiState.value.let { !it.loading && (it.page == page || it.errorMessage != null) } }
        return vm.uiState.value
    }

    @Test
    fun feedLoadsByLanguageAndPageAndIsCached() {
        val (ok, lang, mode) = initFeed()
        assertTrue(ok)
        assertEquals("en", lang)
        assertTrue(mode is NewsFeedMode.CmNews)
        assertTrue(news.requests.contains("POST init"))

        vm.loadInitial(ac)
        var ui = loaded(1)
        // The first page holds 10 items, which matches size=10 in the logged request.
        assertEquals(10, ui.news.size)
        assertTrue(ui.news.all { it.language == "en" })
        assertEquals("New phone chips use less power & heat", ui.news[1].heading)
        assertEquals(listOf("rec-1", "rec-2"), ui.tblList.map { it.data.id })
        assertTrue(news.requests.contains("GET news?country=US&lang=en&page=1&size=10"))

        vm.loadMoreData(ac)
        ui = loaded(2)
        // The second page adds 2 for 12 in all, and the recommendation list goes from 2 to 4.
        assertEquals(12, ui.news.size)
        assertEquals(4, ui.tblList.size)
        val asked = news.requests.size
        vm.loadMoreData(ac)
        shadowOf(Looper.getMainLooper()).idle()
        // An unchanged request count shows the third load asked for nothing after page 2.
        assertEquals("no page after the last", asked, news.requests.size)

        // Reads up to 50 recent English rows to check that both pages, ids 101 to 112, were
        // cached.
        val cached = runBlocking { NewsDatabase.getDatabase(ac).newsDao().getRecentCount("en", 50) }
        assertTrue(cached.map { it.id }.containsAll((101..112).toList()))
    }

    @Test
    fun refreshReloadsTheFirstPageAndAnEmptyResultCarriesTheErrorMessage() {
        initFeed()
        // fr is not among the configured languages, and the test expects its load to end with
        // news_load_error.
        vm.changeLanguage(ac, "fr")
        val failed = loaded(1)
        assertEquals(ac.getString(R.string.news_load_error), failed.errorMessage)

        vm.changeLanguage(ac, "en")
        loaded(1)
        vm.loadMoreData(ac)
        loaded(2)
        // loadInitial after page 2 goes back to page 1, so the wait ends when page returns to 1.
        vm.loadInitial(ac)
        idleUntil("refresh") { vm.uiState.value.let { !it.loading && it.page == 1 } }
        val ui = vm.uiState.value
        // The error from the earlier fr load must be cleared by the successful reload.
        assertNull(ui.errorMessage)
        assertEquals(10, ui.news.size)
    }

    /** A beacon that gets no answer leaves the item unmarked and shows up as the state's errorMessage. */
    @Test
    fun failedBeaconIsReportedAsErrorMessage() {
        initFeed()
        vm.loadInitial(ac)
        val item = loaded(1).tblList[0]
        // Copies a loaded item under a new id with a single beacon aimed at a loopback address, so
        // the beacon request gets no answer.
        val dead = NewsTbl(item.data.copy(id = "rec-x", beacons = listOf(Beacon("AVAILABLE", "http://127.0.0.1:9/none", "PIXEL"))), "", false)
        // Binding the item fires its beacon; the failure arrives asynchronously, hence the wait.
        vm.onNewsBind(dead)
        idleUntil("error") { vm.uiState.value.errorMessage != null }
        assertNotNull(vm.uiState.value.errorMessage)
    }
}
