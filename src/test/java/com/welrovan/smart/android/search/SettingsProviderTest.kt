/*
 * Checks SettingsProvider on its own. After init it must report itself loaded with no waiting, and
 * a query of "acc" must return the accessibility page alone.
 */
package com.welrovan.smart.android.search

import android.provider.Settings
import com.welrovan.smart.android.search.model.SettingsModel
import com.welrovan.smart.android.search.vm.providers.SettingsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Typing part of a settings page's name lists that page with its intent action. */
@RunWith(RobolectricTestRunner::class)
class SettingsProviderTest {

    @Test
    fun queryFindsTheSettingsPage() = runBlocking {
        val provider = SettingsProvider()
        provider.init(RuntimeEnvironment.getApplication())
        assertTrue(provider.isLoaded())

        val found = provider.search("acc", "acc", intArrayOf()).map { it as SettingsModel }
        assertEquals(1, found.size)
        // settingName holds the page's intent action, and the braces in displayName mark the three
        // matched letters.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, found[0].settingName)
        assertEquals("{Acc}essibility", found[0].displayName)
    }
}
