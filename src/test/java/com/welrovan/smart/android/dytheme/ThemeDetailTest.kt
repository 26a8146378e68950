package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The theme detail screen as the hub opens it (DyThemeDetailActivity.start): H4 and its actions. */
@RunWith(RobolectricTestRunner::class)
class ThemeDetailTest {
    private val env = ThemeTestEnv()
    private val themes = DyThemeRepository.getInstance()

    @After
    fun tearDown() = env.close()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The catalogue's themes stored, as the hub leaves them. */
    private fun syncCatalogue() = runBlocking {
        themes.checkInitDb(env.context)
        for (page in 1..3) themes.loadRemoteItems(env.context, page) { _, _, _, _ -> }
    }

    /** Opens the detail screen the way DyThemeDetailActivity.start does from [host]. */
    private fun openDetail(start: (Activity) -> Unit): ThemeDetailActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        return Robolectric.buildActivity(ThemeDetailActivity::class.java, started.intent).setup().get()
    }

    private fun loaded(activity: ThemeDetailActivity): DyThemeEntity {
        idleUntil { activity.itemModel != null && activity.viewModel.relatedModels.value != null }
        return activity.itemModel!!
    }

    @Test
    fun detailShowsNameScreenshotsAndRelatedThemes() {
        syncCatalogue()
        val activity = openDetail { DyThemeDetailActivity.start(it, "_neon_city", "") }
        val theme = loaded(activity)
        assertEquals("Neon City", activity.tvName.text.toString())
        val pager = activity.findViewById<ViewPager>(R.id.vp_themes_detail)
        assertEquals(theme.screens.size, pager.adapter!!.count)
        assertTrue(theme.screens.isNotEmpty())
        // Row 0 is the theme, then its related themes, best match first.
        val related = activity.viewModel.relatedModels.value!!
        assertEquals("Midnight Glow", related.first().name)
        assertEquals(1 + related.size, activity.recyclerView.adapter!!.itemCount)
    }
}
