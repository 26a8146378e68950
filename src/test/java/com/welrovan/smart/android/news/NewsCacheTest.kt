/*
 * Writes articles straight into NewsDatabase through its DAO and reads them back by language, time
 * cutoff and limit, then prunes by age. The database file is shared by the whole application, so
 * ids here are chosen apart from each other.
 */
package com.welrovan.smart.android.news

import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.db.NewsEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline cache news_feeds.db keeps articles per language, newest first, and drops old ones. */
@RunWith(RobolectricTestRunner::class)
class NewsCacheTest {

    /**
     * Builds an entity in which only id, language, publish time and title vary; the path is
     * /read/id and the tags are a list of two.
     */
    private fun entity(id: Int, lang: String, publishedAt: Long, title: String = "t$id") = NewsEntity(
        id, title, "d", "", "/read/$id", publishedAt, listOf("a", "b"), "src", "cat", lang, "", 1, 1
    )

    @Test
    fun cachedArticlesComeBackByLanguageAndAge() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val dao = NewsDatabase.getDatabase(ctx).newsDao()
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        // Ids 1, 4 and 2 are English and 1 s, 2 s and 5 days old; id 3 is Hindi and so never
        // appears in English queries.
        dao.insertOrUpdate(entity(1, "en", now - 1000))
        dao.insertOrUpdate(entity(2, "en", now - 5 * day))
        dao.insertOrUpdate(entity(3, "hi", now))
        dao.insertOrUpdate(entity(4, "en", now - 2000))
        // Reinserting id 1 with a new time and title replaces the row instead of adding one, as
        // the title check below shows.
        dao.insertOrUpdate(entity(1, "en", now - 500, "updated"))

        // A cutoff two days back excludes id 2, and newest first puts 1 (500 ms old) before 4
        // (2000 ms old).
        val recent = dao.getRecentNews("en", now - 2 * day, 10)
        assertEquals(listOf(1, 4), recent.map { it.id })
        assertEquals("updated", recent[0].title)
        assertEquals(listOf("a", "b"), recent[0].tags)
        // Without a cutoff all three English rows return, still newest first.
        assertEquals(listOf(1, 4, 2), dao.getRecentCount("en", 10).map { it.id })

        // A cutoff four days back removes only id 2, which is five days old.
        dao.deleteOlderThan(now - 4 * day)
        assertEquals(listOf(1, 4), dao.getRecentCount("en", 10).map { it.id })
        assertTrue(ctx.getDatabasePath(NewsDatabase.DATABASE_NAME).exists())
    }
}
