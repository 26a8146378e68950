package com.welrovan.smart.android.dytheme

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.settings.ui.SearchThemesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The theme store's screens as the program opens them: H3 search. */
@RunWith(RobolectricTestRunner::class)
class ThemeScreensTest {
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun searchScreenListsThemesFoundByNameAndTag() {
        val intent = Intent(env.context, SearchThemesActivity::class.java).putExtra(DySearchThemeActivity.EXTRA_QUERY, "Neon")
        val activity = Robolectric.buildActivity(SearchThemesActivity::class.java, intent).setup().get()
        val results = activity.findViewById<LinearLayout>(R.id.search_results)
        idleUntil { results.childCount > 0 }
        val names = (0 until results.childCount).map { (results.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Midnight Glow", "Neon City", "Retro Wave"), names)
    }
}
