/*
 * Drives ThemesActivity under Robolectric against the server from ThemeTestEnv and checks what the
 * hub shows. The tests cover the loaded container and catalogue sections, the themes list growing
 * when scrolled to its end, a wallpaper cell launching the detail screen, and the
 * storage-permission dialog path on an older SDK level. Each test builds a fresh activity, then
 * polls with idleUntil because loading runs asynchronously. It forces a fixed-size layout with
 * layOut before reading RecyclerView children, so that the rows exist as child views.
 */
package com.welrovan.smart.android.dytheme

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.dytheme.fragment.DyThemeListFragment
import com.welrovan.smart.android.dytheme.fragment.DyWallpaperListFragment
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.welrovan.smart.android.settings.ui.ThemesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import com.welrovan.smart.android.dytheme.R as DyR

/** The hub as Launcher.startThemeSettings opens it: sections from the catalogue and paging on scroll, the rewarded unlock with no fill; the storage permission asked below Android 13. */
@RunWith(RobolectricTestRunner::class)
class ThemesHubTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own server and Wi-Fi
     * state.
     */
    private val env = ThemeTestEnv()

    /**
     * Stops the server and drops the database singleton so nothing leaks into the next test.
     */
    @After
    fun tearDown() = env.close()

    /**
     * Polls through TestApps.idleUntil with a limit of 10_000. Callers assert their condition
     * afterwards rather than relying on the returned value.
     */
    private fun idleUntil(done: () -> Boolean): Boolean = TestApps.idleUntil(done, 10_000)

    @Test
    fun hubLoadsTheCataloguesSectionsThenShowsItsContent() {
        val activity = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val container = activity.findViewById<View>(R.id.container)
        // Waits for both conditions, so the index [0] below is never read from a null sections
        // value.
        idleUntil { container.visibility == View.VISIBLE && activity.themeVM.sections.value != null }
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(activity.themeVM.sections.value!![0].items.map { it.name }.contains("Neon City"))
    }

    @Test
    fun themesPageListsSectionsAndLoadsTheNextPageOnScroll() {
        // A returning user: themes stored by an earlier sync, older than the catalogue's (so the server sends all 3 pages).
        runBlocking {
            // i must stay a single digit: the updatedAt template pads the day with one 0, so at i
            // = 10 the day field would become three characters.
            for (i in 1..8) env.db.dyThemesDao().insertTheme(
                JSONObject().put("id", 100 + i).put("uuid", "old$i").put("name", "Old $i").put("packageName", "_old_$i")
                    .put("status", true).put("rating", 4.0).put("updatedAt", "2025-01-0${i}T00:00:00.000Z").toDyTheme(1)
            )
        }
        val activity = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        // single() fails the test if the activity hosts zero or several theme list fragments.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<DyThemeListFragment>().single()
        val list = page.requireView().findViewById<RecyclerView>(DyR.id.recyclerView)
        val adapter = list.adapter!!
        // Yields null when the row at pos is not laid out or has no section_title view.
        val title = { pos: Int -> (list.findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(DyR.id.section_title))?.text }
        // Reads names only from currently attached children, so rows scrolled off screen do not
        // count.
        val names = { (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(DyR.id.item_name)?.text?.toString() } }
        // Waits for the adapter to pass 10 items before any assertion reads rows.
        idleUntil { activity.findViewById<View>(R.id.container).visibility == View.VISIBLE && adapter.itemCount > 10 }
        // Rows only exist as children after a measure and layout pass.
        layOut(activity)
        // Top picks first, then "Explore all": the catalogue's first page and the stored themes.
        assertEquals("Top picks", title(0))
        assertTrue(names().containsAll(listOf("Midnight Glow", "Neon City")))
        val before = adapter.itemCount
        list.scrollBy(0, 100_000) // to the end of the list: the next page is asked for
        // The count taken before the scroll is the baseline; at least 3 more items means the next
        // page was appended.
        idleUntil { adapter.itemCount >= before + 3 }
        layOut(activity)
        // A second scroll after the new layout brings the appended rows on screen, so names() can
        // see them.
        list.scrollBy(0, 100_000)
        layOut(activity)
        assertTrue(names().containsAll(listOf("Retro Wave", "Paper White")))
    }

    @Test
    fun wallpapersPageCellOpensTheWallpapersDetail() {
        val activity = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<DyWallpaperListFragment>().single()
        val list = page.requireView().findViewById<RecyclerView>(DyR.id.recyclerView)
        // Waits until the list holds more than one item before laying it out and searching for the
        // Blue Sky cell.
        idleUntil { list.adapter!!.itemCount > 1 }
        layOut(activity)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(DyR.id.item_name)?.text == "Blue Sky" }.performClick()
        // Robolectric records the started intent instead of launching it, and nextStartedActivity
        // returns that recorded intent.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DyWallpaperDetailActivity::class.java.name, started.component!!.className)
        assertEquals("wp00000001abcd", started.getStringExtra("id"))
    }

    private fun layOut(activity: ThemesActivity) {
        // Runs pending main-looper tasks first, so adapter updates are applied before measuring.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // Exact 1080 by 1920 pixel specs give the RecyclerView a concrete height, so it binds as
        // many rows as fit.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
    }

    @Test
    fun readGrantedAfterTheRequestLoadsTheHub() { // Below Android 13 the hub asks for READ and resumes on READ
        // Saved so that the finally block can restore the real level. SDK_INT is static and would
        // otherwise carry into later tests.
        val sdk = Build.VERSION.SDK_INT
        // Level R (API 30) is below Android 13, which is the branch where the hub asks for
        // READ_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            // Pressing the positive button of the latest dialog shown during setup comes before
            // any permission is granted.
            val controller = Robolectric.buildActivity(ThemesActivity::class.java).setup()
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Granting after the click plays the user's answer; the activity only sees it when it
            // resumes.
            shadowOf(env.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            // Pausing and then resuming makes the activity check the permission again.
            controller.pause().resume()
            assertFalse(controller.get().isFinishing)
            // The assertions require that the activity stays open and that dy_pager is present
            // once the permission is held.
            assertNotNull(controller.get().findViewById<View>(R.id.dy_pager))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
