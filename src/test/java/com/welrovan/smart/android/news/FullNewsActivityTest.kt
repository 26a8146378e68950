/*
 * Drives FullNewsActivity under Robolectric three ways: launching it with URL and title extras,
 * opening a game URL behind a notice dialog, and opening links through openLink. In the openLink
 * case, web pages go to a Custom Tabs browser and other links stay in the activity. Every test
 * reads the intents it starts from the host activity's shadow. Each nextStartedActivity call takes
 * the oldest recorded intent off the queue, so the order of starts and reads must match.
 */
package com.welrovan.smart.android.news

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsService
import androidx.fragment.app.FragmentActivity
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

/** The in-app article screen and the ways into it: WebView history, the game's notice, Custom Tabs. */
@RunWith(RobolectricTestRunner::class)
class FullNewsActivityTest {
    /**
     * Plain host activity that only supplies a Context and records whatever the tested code
     * starts.
     */
    private lateinit var ac: FragmentActivity

    @Before
    fun setUp() {
        ac = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @Test
    fun fullNewsActivityShowsThePageAndItsTitle() {
        // news_url and news_title are the extras the activity reads, and the other tests check the
        // same keys on the intents they capture.
        val intent = Intent(ac, FullNewsActivity::class.java).putExtra("news_url", "https://example.org/a").putExtra("news_title", "A title")
        val controller = Robolectric.buildActivity(FullNewsActivity::class.java, intent).setup()
        val web = controller.get().findViewById<WebView>(R.id.newswebview)
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)
        assertEquals("A title", controller.get().supportActionBar!!.title)
        // Two pushed entries give the shadow WebView a history, so back must step the page back
        // once rather than close the activity.
        shadowOf(web).pushEntryToHistory("https://example.org/b")
        shadowOf(web).pushEntryToHistory("https://example.org/c")
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun gameOpensAfterTheNoticeIsAccepted() {
        // First call with no acceptance stored, so a dialog is expected instead of an activity
        // start.
        FullNewsActivity.openGameZop("https://x.gamezop.com/g", ac)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        // The box is ticked before agreeing, and the stored flag checked below shows the click was
        // taken as acceptance.
        dialog.findViewById<android.widget.CheckBox>(R.id.check).isChecked = true
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        assertTrue(ac.getSharedPreferences("GameZop", 0).getBoolean("eula_accepted", false))
        // The game page opens in FullNewsActivity with a fixed title rather than one passed by the
        // caller.
        assertEquals("GameZop", shadowOf(ac).nextStartedActivity.getStringExtra("news_title"))

        // Clearing the recorded dialog lets the null check below tell whether the second call
        // showed a new one.
        ShadowAlertDialog.reset()
        FullNewsActivity.openGameZop("https://x.gamezop.com/g", ac)
        // With eula_accepted stored, the notice is skipped and the URL is started at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("https://x.gamezop.com/g", shadowOf(ac).nextStartedActivity.getStringExtra("news_url"))
    }

    @Test
    fun articleOpensInACustomTabWhenABrowserOffersThem() {
        val browser = "com.android.chrome"
        // The package manager is taught that one package answers both a plain web VIEW intent and
        // the Custom Tabs service connection; with both registered, openLink is expected to use
        // that browser.
        val pm = shadowOf(ac.packageManager)
        val view = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = browser; name = "Main" } }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), view)
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = browser; name = "Tabs" } }
        pm.addResolveInfoForIntent(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser), service)
        // Registers the activity named in the VIEW resolve info, so the package manager knows it
        // as present.
        pm.addActivityIfNotPresent(ComponentName(browser, "Main"))

        FullNewsActivity.openLink(ac, "Title", "https://example.org/a")
        // The captured intent is the tab's VIEW intent, aimed at the browser package and carrying
        // the article URL as its data.
        val started = shadowOf(ac).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(browser, started.`package`)
        assertEquals("https://example.org/a", started.dataString)

        // a link that is not a web page stays in the app
        FullNewsActivity.openLink(ac, "Title", "file:///android_asset/eula.html")
        // Even with the Custom Tabs browser still registered, the non-web link is started with
        // FullNewsActivity as its component.
        assertEquals(FullNewsActivity::class.java.name, shadowOf(ac).nextStartedActivity.component!!.className)
    }
}
