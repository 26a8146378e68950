/*
 * Stores an app language and checks that getLang reports its language part until setNewsLanguage
 * stores a separate choice for the feed.
 */
package com.welrovan.smart.android.news

import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.setNewsLanguage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The feed's language follows the app language until one is chosen for the news. */
@RunWith(RobolectricTestRunner::class)
class NewsLanguageTest {
    @Test
    fun chosenNewsLanguageWinsOverTheAppLanguage() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("pref_language", 0).edit().putString("key_language", "pt_BR").commit()
        // The part after the underscore is dropped, so pt_BR gives pt.
        assertEquals("pt", ctx.getLang())
        ctx.setNewsLanguage("hi")
        assertEquals("hi", ctx.getLang())
    }
}
