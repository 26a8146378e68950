/*
 * Checks searchQuery and searchLocalItems on DyThemeRepository, and the detail view model
 * DyThemeDetailVM, over a ThemeTestEnv. The detail test first loads three feed pages so the rows
 * that related themes come from are stored. The view model then loads in the background and posts
 * to LiveData, which the test reads by idling the main looper.
 */
package com.welrovan.smart.android.dytheme

import android.os.Looper
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.vm.DyThemeDetailVM
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Search by name and tag, a theme's detail data with its related themes. */
@RunWith(RobolectricTestRunner::class)
class DetailAndSearchTest {
    private val env = ThemeTestEnv()
    private val themes = DyThemeRepository.getInstance()

    @After
    fun tearDown() = env.close()

    @Suppress("UNCHECKED_CAST")
    private fun names(result: Any?) = (result as Pair<List<DyThemeEntity>, Int>).first.map { it.name }

    @Test
    fun searchFindsThemesByNameAndTag() = runBlocking {
        themes.checkInitDb(env.context)
        // Lowercase "forest" finds "Forest Calm", so name matching ignores case.
        assertEquals(listOf("Forest Calm"), names(themes.searchQuery(env.context, "forest", 1)))
        // "neon" is the name of one theme and a tag of two more.
        assertEquals(listOf("Midnight Glow", "Neon City", "Retro Wave"), names(themes.searchQuery(env.context, "Neon", 1)))
        // searchLocalItems answers from the stored index, pairing each theme's key with its name.
        assertEquals(listOf(DyThemeSearchPageIndex("_neon_city", "Neon City")), themes.searchLocalItems("neon city"))
    }

    @Test
    fun detailShowsTheThemeWithRelatedThemes() {
        runBlocking {
            themes.checkInitDb(env.context)
            // The callback is empty because only the rows these calls store matter here.
            for (page in 1..3) themes.loadRemoteItems(env.context, page) { _, _, _, _ -> }
        }
        val vm = DyThemeDetailVM()
        var failed = false
        // The error callback sets failed, so the wait below ends at once instead of running to its
        // deadline.
        vm.init(env.context, "_neon_city", null) { failed = true }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits on relatedModels only, and itemModel is then read without a check of its own, so
        // it must already be set.
        while (vm.relatedModels.value == null && !failed) {
            assertTrue("detail not loaded", System.currentTimeMillis() < deadline)
            // Idling the main looper delivers posted LiveData values, and the short sleep gives
            // background work time, within a 10 s limit.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val theme = vm.itemModel.value!!
        assertEquals("Neon City", theme.name)
        assertEquals("Luma Works", theme.creator)
        assertEquals(setOf("Neon", "Dark"), theme.tagsList.map { it.name }.toSet())
        assertEquals(setOf("Black", "Red"), theme.colorsList.map { it.name }.toSet())
        assertEquals("Midnight Glow", vm.relatedModels.value!!.first().name)
    }
}
