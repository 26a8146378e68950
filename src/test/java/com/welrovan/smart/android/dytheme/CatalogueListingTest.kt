/*
 * Checks the listing calls of the theme and wallpaper repositories against the API served by
 * ThemeTestEnv, each returning a Pair of items and a count. checkInitDb must run before the theme
 * listings. The offline step relies on rows stored by the online calls earlier in the same test,
 * so the steps cannot be reordered.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.repository.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Listings by tag, colour, creator and category, and paging, through the repositories and the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class CatalogueListingTest {
    /**
     * A fresh environment for each test instance, closed in tearDown.
     */
    private val env = ThemeTestEnv()
    private val themes = DyThemeRepository.getInstance()
    private val wallpapers = DyWallpaperRepository.getInstance()

    @After
    fun tearDown() = env.close()

    @Suppress("UNCHECKED_CAST")
    private fun names(result: Any): List<String> =
        (result as Pair<List<Any>, Int>).first.map { if (it is DyThemeEntity) it.name else (it as DyWallpaperEntity).name }

    @Test
    fun listsByTagColourCreatorCategoryAndPages() = runBlocking {
        val ctx = env.context
        themes.checkInitDb(ctx)
        val dark = DyTagsEntity(1, "Dark", 0, 0, TagType.Theme, 4)
        // The Dark tag with count 4 pages as three then one: page 1 gives three names in order,
        // and page 2 gives the fourth.
        assertEquals(listOf("Midnight Glow", "Neon City", "Ocean Deep"), names(themes.loadRelatedByTag(ctx, dark, 1)))
        assertEquals(listOf("Dark Minimal"), names(themes.loadRelatedByTag(ctx, dark, 2)))
        val green = DyColorsEntity(102, "Green", "#4CAF50", 0, 0, TagType.Theme, 3)
        // Order is checked here, while the creator and category listings below compare sets.
        assertEquals(listOf("Forest Calm", "Cartoon Pop"), names(themes.loadRelatedByColor(ctx, green, 1)))
        // Rows already stored come first, then the server's, without repeats.
        assertEquals(setOf("Forest Calm", "Retro Wave", "Dark Minimal"), names(themes.loadRelatedByCreator(ctx, "Pixel Fox", 1)).toSet())
        val landscape = DyCategoryEntity(11, "Landscape", "", 0, 0, TagType.Theme, 3)
        assertEquals(setOf("Forest Calm", "Ocean Deep", "Dark Minimal"), names(themes.loadItemsByCategory(ctx, landscape, 1)).toSet())

        // The main feed in pages of three, newest first.
        val pages = mutableListOf<List<String>>()
        // Results arrive through a callback rather than a return value, and pages[2] below exists
        // only if the callback ran once for each of the three pages.
        for (page in 1..3) themes.loadRemoteItems(ctx, page) { total, items, status, _ ->
            assertEquals(HttpResponse.Status.Success, status)
            assertEquals(3, total)
            pages.add(items!!.map { it.name })
        }
        assertEquals(listOf("Dark Minimal", "Cartoon Pop", "Ocean Deep"), pages[0])
        assertEquals(2, pages[2].size)

        // Offline, the first page comes from the rows stored while online.
        env.online(false)
        // All four Dark themes come back offline, including Dark Minimal seen only on page 2, so
        // the stored rows are not limited to one page.
        assertEquals(setOf("Midnight Glow", "Neon City", "Ocean Deep", "Dark Minimal"),
            names(themes.loadRelatedByTag(ctx, dark, 1)).toSet())

        // Back online before the wallpaper listings, which are fetched from the server.
        env.online(true)
        val nature = DyCategoryEntity(20, "Nature", "", 0, 0, TagType.Wallpaper, 3)
        assertEquals(setOf("Blue Sky", "Deep Ocean", "Green Hills"), names(wallpapers.loadItemsByCategory(ctx, nature, 1)).toSet())
        val ocean = DyTagsEntity(3, "Ocean", 0, 0, TagType.Wallpaper, 2)
        assertEquals(setOf("Deep Ocean", "Calm Sea"), names(wallpapers.loadRelatedByTag(ctx, ocean, 1)).toSet())
        assertEquals(setOf("Night City", "Red Lights"), names(wallpapers.loadRelatedByCreator(ctx, "Pixel Fox", 1)).toSet())
    }
}
