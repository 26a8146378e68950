/*
 * Starts the real Launcher under Robolectric, waits for its model to load, and tests the content
 * page at workspace index 0. It covers the news feed from the NewsStandIns servers, switching
 * between news and the game, the game button behind its notice, and pausing a running game. setUp
 * fakes a Wi-Fi network with internet, registers test apps and writes a fresh feed config, so each
 * test starts in news mode with English and French feeds for US. Much of the work runs on
 * background threads and through looper delays, so the tests poll with idleUntil rather than
 * asserting at once.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taboola.android.Taboola
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.widget.ContentLeftPage
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Launcher's left page (workspace page 0): the news feed from the stand-ins, and the game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LeftPageTest {
    /**
     * The Robolectric application, used both for setUp's preferences and by the Launcher the tests
     * build.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Called before any Launcher is built, so the system properties these calls set are
        // already in place when the page loads.
        NewsStandIns.news()
        NewsStandIns.tbl()
        TestApps.registerAll(app)
        TestApps.markFirstLaunchDone(app)
        // Gives the active network Wi-Fi transport and the internet capability, which is the
        // connected state these tests load the feed under.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Two languages under one US entry, matched by the countryCode stored beside it;
        // appConfigLoadTime is set to the current time.
        val langs = """[{"code":"en","name":"English"},{"code":"fr","name":"French"}]"""
        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
            .putString("countryCode", "US")
            .putString("news_feed_settings", """{"enable":true,"cmFeeds":[{"country":"US","languages":$langs}]}""")
            .putLong("appConfigLoadTime", System.currentTimeMillis())
            .commit()
        // NewsFeedConfig holds parsed feed data in a static field that outlives a test; nulling it
        // makes the next read use the JSON just committed.
        NewsFeedConfig.feedData = null
    }

    @After
    fun tearDown() {
        // Stops the loader that TestApps runs, so it does not carry into the next test.
        TestApps.stopLoader()
    }

    /**
     * Polls cond in rounds. Each round advances the main looper's clock by 50 ms and sleeps 10 ms
     * of real time so background threads can post results. After 20 s of wall time it fails with
     * the given label. For example, a condition met on the third round has cost about 150 ms of
     * looper time.
     */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Builds and resumes the Launcher, waits for isLoadingDone, then snaps to page 0, which must
     * be a ContentLeftPage or the cast throws.
     */
    private fun start(): Pair<Launcher, ContentLeftPage> {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        idleUntil("model") { launcher.isLoadingDone }
        val page = launcher.workspace.getPageAt(0) as ContentLeftPage
        launcher.workspace.snapToPage(0)
        return launcher to page
    }

    /**
     * Reads the title at adapter position 1, where the first article sits; it returns null while
     * the list or that row is not bound yet.
     */
    private fun firstTitle(page: ContentLeftPage): String? {
        val rv = page.findViewById<RecyclerView>(R.id.rv_news) ?: return null
        return rv.findViewHolderForAdapterPosition(1)?.itemView
            ?.findViewById<TextView>(R.id.textViewTitle)?.text?.toString()
    }

    @Test
    fun leftPageShowsTheFeedFromTheStandIn() {
        val (launcher, page) = start()
        // No _pref_left_mode has been stored in this test, so the page opens in news.
        assertEquals(ContentLeftPage.MODE.NEWS, page.currentMode)
        idleUntil("articles") { !firstTitle(page).isNullOrEmpty() }
        assertTrue(launcher.workspace.getPageCount() > 1)
        // The application's start has initialised the recommendation SDK
        assertNotNull(Taboola.getTBLImpl().publisherInfo)
    }

    @Test
    fun switchingToTheGameHidesTheFeedAndBack() {
        val (_, page) = start()
        idleUntil("articles") { !firstTitle(page).isNullOrEmpty() }
        // a switch asked for during the page's first fade is dropped: wait for the fade to end
        idleUntil("first fade") { page.findViewById<View>(R.id.game_root).visibility == View.GONE }
        // the stored mode is written on the IO threads: the switch must hold while that write waits
        val release = CountDownLatch(1)
        val held = CountDownLatch(3)
        try {
            // Three tasks take IO threads and block on release. held reaching zero shows all three
            // are running, so a write queued after them has to wait.
            repeat(3) { AppExecutors.executeOnIoThread { held.countDown(); release.await() } }
            assertTrue(held.await(20, TimeUnit.SECONDS))
            // Mode and visibility are asserted while that write is still blocked, so the switch
            // must show in memory without waiting for storage.
            page.findViewById<View>(R.id.fab_to_game).performClick()
            assertEquals(ContentLeftPage.MODE.GAME, page.currentMode)
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.game_root).visibility)
        } finally {
            // Released in finally, so a failed assertion does not leave the IO threads blocked for
            // later tests.
            release.countDown()
        }
        // The stored value is the enum's ordinal, read back once the released write has run.
        idleUntil("stored game") { AppSettings.get().getInt("_pref_left_mode", -1) == ContentLeftPage.MODE.GAME.ordinal }
        // This fade is waited out as well before switching back, since a switch during a fade may
        // be dropped.
        idleUntil("fade") { page.findViewById<android.view.ViewGroup>(R.id.frame_news_parent).getChildAt(0).visibility == View.GONE }
        assertEquals(ContentLeftPage.MODE.GAME, page.currentMode)
        // Switching back changes the mode at once and stores the news ordinal afterwards.
        page.findViewById<View>(R.id.fab_to_news).performClick()
        assertEquals(ContentLeftPage.MODE.NEWS, page.currentMode)
        idleUntil("stored news") { AppSettings.get().getInt("_pref_left_mode", -1) == ContentLeftPage.MODE.NEWS.ordinal }
    }

    @Test
    fun feedGameButtonOpensTheStoredGameBehindTheNotice() {
        // One stored game entry with enable set to true; its url is what the feed's game button is
        // expected to open.
        val url = "http://127.0.0.1/games/left-page"
        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().putBoolean("enable", true)
            .putString("games", """[{"url":"$url","icon":"","banner":""}]""").commit()
        val (launcher, page) = start()
        assertEquals(ContentLeftPage.MODE.NEWS, page.currentMode)
        val button = page.findViewById<View>(R.id.fab_gamezop_banner)
        // The first click shows the notice, and accepting it starts an activity carrying the
        // stored game URL.
        button.performClick()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(notice)
        notice.findViewById<CheckBox>(R.id.check).isChecked = true
        notice.findViewById<View>(R.id.btn_agree).performClick()
        assertEquals(url, shadowOf(launcher).nextStartedActivity.getStringExtra("news_url"))
        // After acceptance, a second click opens the game directly with no notice.
        ShadowAlertDialog.reset()
        button.performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(url, shadowOf(launcher).nextStartedActivity.getStringExtra("news_url"))
    }

    @Test
    fun goingToTheNewsPausesTheGameBeingLeft() {
        // Stores game mode before the Launcher starts, so the page opens in game mode.
        AppSettings.get().setInt("_pref_left_mode", ContentLeftPage.MODE.GAME.ordinal)
        val (_, page) = start()
        assertEquals(ContentLeftPage.MODE.GAME, page.currentMode)
        idleUntil("first fade") { page.findViewById<android.view.ViewGroup>(R.id.frame_news_parent).getChildAt(0).visibility == View.GONE }
        val game = page.findViewById<View>(R.id.game_layout)
        // A down and an up at the same point 10 ms apart make the tap that sets the game playing.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        game.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertTrue(page.isGamePlaying)
        page.findViewById<View>(R.id.fab_to_news).performClick()
        assertEquals(ContentLeftPage.MODE.NEWS, page.currentMode)
        // The game view's own state is checked, since leaving for the news must stop play there
        // and not only in the page's flag.
        assertFalse((game as com.welrovan.smart.android.snake.IGameLayout).isGamePlaying)
    }
}
