package com.welrovan.smart.android.dytheme

import android.os.Looper
import android.view.View
import com.welrovan.smart.android.R
import com.welrovan.smart.android.settings.ui.ThemesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The hub as Launcher.startThemeSettings opens it: H1 sections from the catalogue, H2 the rewarded unlock with no fill. */
@RunWith(RobolectricTestRunner::class)
class ThemesHubTest {
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun hubLoadsTheCataloguesSectionsThenShowsItsContent() {
        val activity = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val container = activity.findViewById<View>(R.id.container)
        idleUntil { container.visibility == View.VISIBLE && activity.themeVM.sections.value != null }
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(activity.themeVM.sections.value!![0].items.map { it.name }.contains("Neon City"))
    }

    @Test
    fun rewardedUnlockWithNoFillStillUnlocks() {
        val activity = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        var result: Boolean? = null
        activity.startWatch("uuid-1", false) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        dialog.findViewById<View>(R.id.dialog_ok).performClick()
        idleUntil { result != null }
        assertEquals(true, result)
    }
}
