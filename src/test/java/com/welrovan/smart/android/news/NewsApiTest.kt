/*
 * Builds the Retrofit INewsApi service against the NewsStandIns news server and parses raw
 * response bodies with Gson. It checks paging for one country and language, the request the server
 * logged, and the display fields that validate fills in.
 */
package com.welrovan.smart.android.news

import com.google.gson.Gson
import com.welrovan.smart.android.news.api.INewsApi
import com.welrovan.smart.android.news.api.NewsApi
import com.welrovan.smart.android.news.model.NewsResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/** The client that NewsApiRepository builds: pages of one language, display fields (the report: NewsListLayoutTest). */
@RunWith(RobolectricTestRunner::class)
class NewsApiTest {

    @Test
    fun pagesOfOneLanguageWithTheirDisplayFields() = runBlocking {
        val server = NewsStandIns.news()
        val ctx = RuntimeEnvironment.getApplication()
        // No converter is added, so each call returns a raw ResponseBody that is parsed by hand
        // below.
        val service = NewsApi(Retrofit.Builder().baseUrl(server.baseUrl()).build().create(INewsApi::class.java))

        // With page size 10, the first page is full and not last, and the second holds only ids
        // 111 and 112 and is last, so there are 12 articles for US English.
        val first = Gson().fromJson(service.loadNews("US", "en", 1, 10).body()!!.string(), NewsResponse::class.java).data!!
        assertEquals(10, first.content.size)
        assertFalse(first.last)
        val second = Gson().fromJson(service.loadNews("US", "en", 2, 10).body()!!.string(), NewsResponse::class.java).data!!
        assertEquals(listOf(111, 112), second.content.map { it.id })
        assertTrue(second.last)
        // The server logs each request as method plus path and query, so this pins the parameter
        // names and their order.
        assertTrue(server.requests.contains("GET news?country=US&lang=en&page=2&size=10"))

        // After validate, item 102's url is the base URL followed by /read/102.
        val news = first.content[1].apply { validate(ctx, "https://cmmfeed.com/backend") }
        assertEquals("New phone chips use less power & heat", news.heading)
        assertEquals("https://cmmfeed.com/backend/read/102", news.url)
    }
}
