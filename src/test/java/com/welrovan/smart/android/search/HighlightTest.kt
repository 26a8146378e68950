/*
 * Checks that a highlight region found in the normalized name lands on the right letters of the
 * shown name. It uses a SettingsModel, whose displayName wraps the marked part in braces.
 */
package com.welrovan.smart.android.search

import com.welrovan.smart.android.search.model.SettingsModel
import com.welrovan.smart.android.search.normalizer.StringNormalizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Names are matched in normalized form and the match is marked in the shown name. */
@RunWith(RobolectricTestRunner::class)
class HighlightTest {

    private fun highlight(name: String, query: String): String {
        val model = SettingsModel().apply { setName(name) }
        val q = StringNormalizer.normalize(query)
        val at = model.nameNormalized.indexOf(q)
        // The start goes into the high 16 bits and the end into the low ones. For Camera and cam,
        // at is 0 and the length is 3, so the packed value is 3, which marks characters 0 to 3.
        model.setDisplayNameHighlightRegionPacked(intArrayOf((at shl 16) or (at + q.length)), 1)
        return model.displayName
    }

    @Test
    fun matchIsMarkedInTheName() {
        assertEquals("{Cam}era", highlight("Camera", "CAM"))
    }

    @Test
    fun markAfterAnAccentStaysOnTheMatchedLetters() {
        // NFKD turns the one char "\u00e9" into two ("e" and an accent); the mark must not shift
        assertEquals("Ca-f\u00e9 {Bar}", highlight("Ca-f\u00e9 Bar", "bar"))
    }
}
