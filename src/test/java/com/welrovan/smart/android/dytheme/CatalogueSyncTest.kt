/*
 * Exercises the theme catalogue end to end on a per-test ThemeTestEnv that supplies a context, a
 * Room database and a server. The first test seeds master rows, syncs themes through
 * ThemesRepository.loadThemes with a listener that collects added entities, repeats the sync
 * expecting nothing new, then resets the sources. The second test serves sources from files by
 * pointing the "themes.host" system property at a cache directory. It then checks that a source
 * whose content breaks mid-list is fetched again on the next sync.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Master data seeded from the bundled assets, Play-theme sync into Room, reset of the sources. */
@RunWith(RobolectricTestRunner::class)
class CatalogueSyncTest {
    /**
     * JUnit 4 builds a fresh instance for each test method, so each test gets its own environment,
     * and tearDown closes it.
     */
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    @Test
    fun seedsMastersThenSyncsPlayThemesAndResetsSources() = runBlocking {
        val summary = Helper.initMasterInDB(env.context)
        assertEquals("T  T:5: C:4 C:5W  T:3: C:3 C:5", summary)
        // Seeding the same database a second time is expected to return an empty summary.
        assertEquals("", Helper.initMasterInDB(env.context))
        assertEquals(listOf("Abstract", "Cartoon", "Landscape", "New"),
            env.db.dyCategoriesDao().getCategories(TagType.Theme).map { it.name }.sorted())

        val added = mutableListOf<DyThemeEntity>()
        var done = false
        ThemesRepository.loadThemes(env.context, env.db, object : ThemesRepository.IThemeSyncListener {
            override fun loadDbItem() = true
            // Throwing here turns any error the sync reports into a test failure.
            override suspend fun onError(message: String) = throw AssertionError(message)
            override suspend fun onSuccess() { done = true }
            override suspend fun onAdded(themes: List<DyThemeEntity>) { added.addAll(themes) }
        })
        // Checked straight after the call, so the test relies on loadThemes finishing its listener
        // callbacks before it returns.
        assertTrue(done)
        assertEquals(listOf("Galaxy Icons", "Leaf Icons", "Sunset Icons"), added.map { it.name })
        val galaxy = env.db.dyThemesDao().getTheme("com.example.theme.galaxy")!!
        assertEquals(listOf(1, 3), galaxy.tags)        // Dark, Neon
        assertEquals(listOf(10), galaxy.categories)    // Abstract
        assertEquals(listOf(101), galaxy.colors)       // Blue
        assertEquals(1, galaxy.isTop)
        assertEquals(1, env.db.dyThemesDao().getTheme("com.example.theme.leaf")!!.isPro)

        // A second sync finds the sources up to date and stores nothing again.
        added.clear()
        ThemesRepository.loadThemes(env.context, env.db, object : ThemesRepository.IThemeSyncListener {
            override fun loadDbItem() = false
            override suspend fun onError(message: String) = throw AssertionError(message)
            override suspend fun onSuccess() {}
            override suspend fun onAdded(themes: List<DyThemeEntity>) { added.addAll(themes) }
        })
        assertEquals(emptyList<DyThemeEntity>(), added)
        assertEquals(3, env.db.dyThemesDao().getThemeCount())

        // The reset is asserted by polling, so it may finish after this call returns.
        DyThemesDatabase.resetDyThemeDao(env.context)
        val deadline = System.currentTimeMillis() + 5000
        val dao = env.db.sourceDao()
        // Polls every 20 ms until the main source's lastUpdateTime reads 0, failing once 5 seconds
        // have passed.
        while (dao.getSourceByUrl(env.server.baseUrl() + "/play/main.json")!!.lastUpdateTime != 0L) {
            assertTrue("sources not reset", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun aSourceThatFailsMidwayIsFetchedAgainOnTheNextSync() = runBlocking {
        val dir = File(env.context.cacheDir, "play-host").apply { mkdirs() }
        val source = File(dir, "moon.json")
        val moon = """{"name":"Moon Icons","packageName":"com.example.theme.moon","time":1,"rating":4.0}"""
        // The index lists one source stamped with lastUpdateTime 5, and the source's URL is a
        // local file URI.
        File(dir, "result_main.json").writeText("""{"sources":[{"url":"${source.toURI()}","lastUpdateTime":5}]}""")
        System.setProperty("themes.host", dir.toURI().toString().removeSuffix("/"))
        val added = mutableListOf<DyThemeEntity>()
        val listener = object : ThemesRepository.IThemeSyncListener {
            override fun loadDbItem() = false
            override suspend fun onError(message: String) = throw AssertionError(message)
            override suspend fun onSuccess() {}
            override suspend fun onAdded(themes: List<DyThemeEntity>) { added.addAll(themes) }
        }
        try {
            // The second array element is a plain string rather than a theme object, so this sync
            // is expected to add no themes at all.
            source.writeText("""{"themes":[$moon,"not a theme"]}""")
            ThemesRepository.loadThemes(env.context, env.db, listener)
            assertEquals(emptyList<DyThemeEntity>(), added)

            source.writeText("""{"themes":[$moon]}""")
            ThemesRepository.loadThemes(env.context, env.db, listener)
            assertEquals(listOf("Moon Icons"), added.map { it.name })
            // After the clean run the stored time equals the index's 5, so the next sync would
            // treat this source as up to date.
            assertEquals(5L, env.db.sourceDao().getSourceByUrl(source.toURI().toString())!!.lastUpdateTime)
        } finally {
            // Runs in finally so the host property points back at the test server even when an
            // assertion fails.
            env.server.setSystemProperties()
        }
    }
}
