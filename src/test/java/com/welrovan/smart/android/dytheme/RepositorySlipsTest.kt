/*
 * Exercises the shared DyThemeRepository and DyWallpaperRepository instances under Robolectric,
 * against the context, database and server that ThemeTestEnv provides. The env is closed after
 * each test. Theme tests call checkInitDb first, then store the three catalogue pages through
 * loadRemoteItems before reading related items or timestamps. Wallpaper tests either write rows
 * straight through the DAO or fetch one from the server. Each test pins one rule: the order of
 * related results, which JSON time becomes createdAt, paging past a full first page, field
 * mapping, no duplicates in the top list, and the empty flag.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Slips mended in the repositories and the JSON mappers. */
@RunWith(RobolectricTestRunner::class)
class RepositorySlipsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own env.
     */
    private val env = ThemeTestEnv()
    /**
     * getInstance hands back shared repositories, so state they keep in memory can outlast a test;
     * the top-items test clears it before loading.
     */
    private val themes = DyThemeRepository.getInstance()
    private val wallpapers = DyWallpaperRepository.getInstance()

    @After
    fun tearDown() = env.close()

    /** The whole catalogue, stored through the main feed. */
    private suspend fun syncAllThemes(): List<DyThemeEntity> {
        val all = mutableListOf<DyThemeEntity>()
        // Pages 1 to 3 are requested in turn, and each page's items are appended. The items
        // argument is force-unwrapped, so a page that arrives with null items fails the test.
        for (page in 1..3) themes.loadRemoteItems(env.context, page) { _, items, _, _ -> all.addAll(items!!) }
        return all
    }

    @Test
    fun relatedThemesComeInScoreOrder() = runBlocking {
        themes.checkInitDb(env.context)
        val midnight = syncAllThemes().first { it.name == "Midnight Glow" }
        // The five names must come back in exactly this order, so the check covers ranking as well
        // as membership.
        assertEquals(listOf("Neon City", "Ocean Deep", "Dark Minimal", "Retro Wave", "Paper White"),
            themes.loadRelatedItems(env.context, midnight).map { it.name })
    }

    @Test
    fun publishedTimeIsTheCreationTime() = runBlocking {
        themes.checkInitDb(env.context)
        val forest = syncAllThemes().first { it.name == "Forest Calm" }
        // Both ISO strings are turned into epoch milliseconds. createdAt must equal the earlier
        // creation time, and updatedAt the later update time.
        assertEquals(Instant.parse("2026-01-02T10:00:00.000Z").toEpochMilli(), forest.createdAt)
        assertEquals(Instant.parse("2026-02-02T10:00:00.000Z").toEpochMilli(), forest.updatedAt)
    }

    @Test
    fun relatedWallpapersAreFoundPastAFullFirstPage() = runBlocking {
        wallpapers.checkInitDb(env.context)
        val dao = env.db.dyWallpapersDao()
        // Builds a wallpaper from JSON with id and name taken from n, the given colors array and
        // an update day in April, then maps it with toDyWallpaper(1). The "%02d" pads the day, so
        // 5 becomes "05" and the timestamp stays valid ISO.
        fun wallpaper(n: Int, colors: String, day: Int) = JSONObject(
            """{"id":$n,"uuid":"bulk$n","name":"W$n","creator":"c","thumbnailPath":"t","colors":$colors,"status":true,
               "filePath":"f","createdAt":"2026-01-01T00:00:00.000Z","updatedAt":"2026-04-${"%02d".format(day)}T00:00:00.000Z"}"""
        ).toDyWallpaper(1)
        // The stored result of insertOrUpdate is the item whose related wallpapers are requested
        // below.
        val current = dao.insertOrUpdate(wallpaper(1, "[101]", 28))   // newest: on the first page
        // These 58 rows carry color 103 rather than 101, and their days 2 + n % 20 run from 2 to
        // 21. For example, n = 19 gives day 21 and n = 20 gives day 2. That places them all
        // between W1 (day 28) and W60 (day 1), so they fill the first page ahead of W60.
        for (n in 2..59) dao.insertOrUpdate(wallpaper(n, "[103]", 2 + n % 20))
        dao.insertOrUpdate(wallpaper(60, "[101]", 1))                  // oldest: on the second page
        // Only W60 shares color 101 with the current item, and the current item itself is not
        // listed, so the search has to reach past the first page.
        assertEquals(listOf("W60"), wallpapers.loadRelatedItems(env.context, current).map { it.name })
    }

    @Test
    fun wallpaperFromTheServerKeepsItsFields() = runBlocking {
        // The item is looked up by uuid with an empty second argument and force-unwrapped. A null
        // result fails the test.
        val item = wallpapers.getItem(env.context, "wp00000001abcd", "")!!
        assertEquals("Blue Sky", item.name)
        assertEquals(1, item.serverId)
        assertEquals("wallpapers/1/thumb.png", item.thumb)
        // A positive local id, separate from serverId 1, shows the server item was stored in the
        // database.
        assertTrue(item.id > 0)
        assertEquals(listOf("Sky"), item.tagsList.map { it.name })
    }

    @Test
    fun ownThemeIsListedOnceBehindTheSystemTheme() {
        val repo = themes as DyThemeRepository
        // Cleared first, so the wait below can only end on this load's result.
        repo.getTopItems().clear()
        repo.loadPlayThemes(env.context)
        // loadPlayThemes fills the list asynchronously. The loop polls every 10 ms, and assertTrue
        // fails once 5 seconds pass without system_theme at the head.
        val deadline = System.currentTimeMillis() + 5000
        while (repo.getTopItems().firstOrNull()?.packageName != "system_theme") {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        val top = repo.getTopItems().toList()
        // Comparing the list with its own distinct copy fails if any packageName appears twice.
        assertEquals(top.map { it.packageName }.distinct(), top.map { it.packageName }) // no entry twice
        // The entry right after the system theme is the app's own package.
        assertEquals(env.context.packageName, top[1].uuid)
    }

    @Test
    fun emptyOnlyWhileNothingIsLoaded() = runBlocking {
        // A freshly constructed repository, not the shared one, reports empty before anything is
        // loaded.
        assertTrue(DyWallpaperRepository().hasEmptyItems())
        wallpapers.checkInitDb(env.context)
        wallpapers.getTopItems(env.context)
        assertFalse(wallpapers.hasEmptyItems())
    }
}
