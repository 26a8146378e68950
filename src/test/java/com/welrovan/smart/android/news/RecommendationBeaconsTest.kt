/*
 * Asks TblRepository for recommendations and checks the items returned, plus the placement
 * language and user id in the request the TblServer recorded. It then checks the consent field
 * that TblRequestHelper builds from stored preferences.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import com.welrovan.smart.android.news.tbl.TblRequestHelper
import com.welrovan.smart.android.news.tbl.api.TblRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Recommendation items by language and page, and the consent sent (the beacons: NewsListLayoutTest). */
@RunWith(RobolectricTestRunner::class)
class RecommendationBeaconsTest {

    @Test
    fun itemsArriveByLanguageAndPage() = runBlocking {
        val server = NewsStandIns.tbl()
        val ac = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Page 2 with two items per page is expected to give rec-3 and rec-4.
        val items = TblRepository.loadRecommendations(ac, "en", 2, 2)
        assertEquals(listOf("rec-3", "rec-4"), items.map { it.data.id })
        // Freshly loaded items start unmarked; marking is what keeps a rebound row from sending a
        // second AVAILABLE beacon.
        assertTrue(items.none { it.marked })
        // The server records parsed JSON bodies, and last() is the request this call made.
        val placement = server.requests.last().getAsJsonObject("placement")
        assertEquals("en", placement.get("lang").asString)
        // The user id sent must equal the helper's own id for the same context.
        assertEquals(TblRequestHelper.getUserId(ac), server.requests.last().getAsJsonObject("user").get("id").asString)
    }

    /** The consent is read under the keys the helper declares (gdpr_applies, consent_exists). */
    @Test
    fun consentIsReadUnderItsDeclaredKeys() {
        val ac = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = ac.getSharedPreferences(TblRequestHelper.UMP_PREFS_NAME, Context.MODE_PRIVATE)
        // With only KEY_EXISTS stored, the field holds just exists.
        prefs.edit().putString(TblRequestHelper.KEY_EXISTS, "NO_CONSENT").commit()
        assertEquals(mapOf("exists" to "NO_CONSENT"), TblRequestHelper.buildConsentField(ac))

        // Once gdpr_applies is true, the field becomes gdprApplies plus the TC string from the
        // default preferences, and exists is no longer included.
        prefs.edit().putBoolean(TblRequestHelper.KEY_GDPR_APPLIES, true).commit()
        PreferenceManager.getDefaultSharedPreferences(ac).edit().putString("IABTCF_TCString", "TC1").commit()
        assertEquals(mapOf("gdprApplies" to true, "tcString" to "TC1"), TblRequestHelper.buildConsentField(ac))
    }
}
