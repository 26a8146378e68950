/*
 * Opens SearchThemesActivity with intents built the way the app builds them (a query, a tag type,
 * or both), or through a category tile on the ThemesActivity hub. Result names are read from the
 * search_results LinearLayout, whose children are TextViews. The results helper waits for the
 * first child and returns all names in view order. One test stores wallpapers while online, then
 * switches the env offline to check that search falls back to stored data.
 */
package com.welrovan.smart.android.dytheme

import android.content.Intent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.runBlocking
import com.welrovan.smart.android.dytheme.fragment.BaseSectionListFragment
import com.welrovan.smart.android.dytheme.fragment.DyThemeListFragment
import com.welrovan.smart.android.settings.ui.SearchThemesActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.welrovan.smart.android.dytheme.R as DyR

/** The theme store's screens as the program opens them: search (themes, wallpapers), listings by category and tag. */
@RunWith(RobolectricTestRunner::class)
class ThemeScreensTest {
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    private fun idleUntil(done: () -> Boolean): Boolean = TestApps.idleUntil(done, 10_000)

    @Test
    fun searchScreenListsThemesFoundByNameAndTag() {
        // Only a query is given, with no tag type, so themes are searched.
        val intent = Intent(env.context, SearchThemesActivity::class.java).putExtra(DySearchThemeActivity.EXTRA_QUERY, "Neon")
        val activity = Robolectric.buildActivity(SearchThemesActivity::class.java, intent).setup().get()
        val results = activity.findViewById<LinearLayout>(R.id.search_results)
        // The wait is not asserted. If nothing arrives within 10 seconds, names is empty and the
        // equality check below fails instead.
        idleUntil { results.childCount > 0 }
        val names = (0 until results.childCount).map { (results.getChildAt(it) as TextView).text.toString() }
        // The expected list keeps view order, and includes themes matched by tag as well as by
        // name.
        assertEquals(listOf("Midnight Glow", "Neon City", "Retro Wave"), names)
        results.getChildAt(2).performClick() // a result opens its detail screen
        // The started intent's "pName" extra is the clicked result's package.
        assertEquals("_retro_wave", shadowOf(activity).nextStartedActivity.getStringExtra("pName"))
    }

    private fun results(activity: SearchThemesActivity): List<String> {
        val results = activity.findViewById<LinearLayout>(R.id.search_results)
        // If the wait times out, an empty list comes back, which the callers' assertions reject.
        idleUntil { results.childCount > 0 }
        return (0 until results.childCount).map { (results.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun wallpaperSearchListsWallpapers() {
        // The tag type is passed as the enum's name string.
        val intent = Intent(env.context, SearchThemesActivity::class.java)
            .putExtra(DySearchThemeActivity.EXTRA_TAG_TYPE, TagType.Wallpaper.name).putExtra(DySearchThemeActivity.EXTRA_QUERY, "Ocean")
        val activity = Robolectric.buildActivity(SearchThemesActivity::class.java, intent).setup().get()
        assertEquals(setOf("Deep Ocean", "Calm Sea"), results(activity).toSet())
    }

    @Test
    fun offlineWallpaperSearchListsStoredWallpapers() {
        runBlocking { // wallpapers stored while online
            // Loads page 1 of this wallpaper category while still online, which stores its
            // wallpapers locally.
            DyWallpaperRepository.getInstance().loadItemsByCategory(env.context, DyCategoryEntity(20, "Nature", "", 0, 0, TagType.Wallpaper, 3), 1)
        }
        env.online(false)
        val intent = Intent(env.context, SearchThemesActivity::class.java)
            .putExtra(DySearchThemeActivity.EXTRA_TAG_TYPE, TagType.Wallpaper.name).putExtra(DySearchThemeActivity.EXTRA_QUERY, "Ocean")
        val activity = Robolectric.buildActivity(SearchThemesActivity::class.java, intent).setup().get()
        // Offline, only stored wallpapers can match, so the result is Deep Ocean alone.
        assertEquals(listOf("Deep Ocean"), results(activity))
    }

    @Test
    fun hubCategoryTileListsTheCategorysThemes() {
        val hub = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        // The hub must host exactly one DyThemeListFragment, and `single` fails otherwise.
        val page = hub.supportFragmentManager.fragments.filterIsInstance<DyThemeListFragment>().single()
        val row = page.requireView().findViewById<RecyclerView>(DyR.id.recyclerViewCategories)
        idleUntil { row.adapter != null }
        // The tile is found by its category name, not by a fixed position.
        val position = (row.adapter as BaseSectionListFragment<*>.CategoryAdapter).categories.indexOfFirst { it.name == "Landscape" }
        // findViewHolderForAdapterPosition only returns holders for laid-out items. Measuring and
        // laying out a 4000 by 200 row gives the target tile room to be bound.
        row.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        row.layout(0, 0, 4000, 200)
        row.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        // The intent the tile started builds the search screen, so the listing is checked exactly
        // as the hub requested it.
        val search = Robolectric.buildActivity(SearchThemesActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        assertEquals(setOf("Forest Calm", "Ocean Deep", "Dark Minimal"), results(search).toSet())
    }

    @Test
    fun tagChipListsTheTagsWallpapers() {
        // With a tag type but no query, the screen shows tag chips under search_filters.
        val intent = Intent(env.context, SearchThemesActivity::class.java).putExtra(DySearchThemeActivity.EXTRA_TAG_TYPE, TagType.Wallpaper.name)
        val activity = Robolectric.buildActivity(SearchThemesActivity::class.java, intent).setup().get()
        val filters = activity.findViewById<LinearLayout>(R.id.search_filters)
        idleUntil { filters.childCount > 0 }
        // The first filter child is a HorizontalScrollView wrapping a LinearLayout of chip
        // TextViews. Clicking the "Ocean" chip runs that tag's search.
        val tags = (filters.getChildAt(0) as HorizontalScrollView).getChildAt(0) as LinearLayout
        (0 until tags.childCount).map { tags.getChildAt(it) as TextView }.first { it.text == "Ocean" }.performClick()
        assertEquals(setOf("Deep Ocean", "Calm Sea"), results(activity).toSet())
    }
}
