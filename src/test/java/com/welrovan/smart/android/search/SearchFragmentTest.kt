/*
 * Drives SearchFragment inside a plain FragmentActivity. After each click it checks the on-screen
 * state, what SearchSettings holds, and the Launcher.mShouldReloadSearch flag. setUp clears the
 * settings singleton and the flag first, because both are static and would otherwise carry values
 * over from earlier tests.
 */
package com.welrovan.smart.android.search

import android.app.AlertDialog
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.settings.SearchSettings
import com.welrovan.smart.android.settings.ui.SearchFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** The search settings screen saves its choices and asks the launcher to rebuild search. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fragment: SearchFragment

    @Before
    fun setUp() {
        // Nulling the private instance by reflection makes the next get(app) build a store for
        // this test's application.
        SearchSettings::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        SearchSettings.get(app)
        Launcher.mShouldReloadSearch = false
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = SearchFragment()
        // commitNow attaches the fragment at once, so requireView works in the tests without
        // further idling.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    @Test
    fun keyboardRowTogglesItsOption() {
        fragment.requireView().findViewById<android.view.View>(R.id.lin_search_showhistory_keyboard)!!.performClick()
        assertFalse(fragment.requireView().findViewById<CheckBox>(R.id.cb_search_keyboard)!!.isChecked)
        assertFalse(SearchSettings.get().displayKeyboardOnStart())
        assertTrue(Launcher.mShouldReloadSearch)
    }

    @Test
    fun untickingAProviderSavesItAndAsksForARebuild() {
        fragment.requireView().findViewById<android.view.View>(R.id.lin_search_search_provider)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The dialog's list has no child views until it is measured and laid out, and
        // getChildAt(0) needs a child to click.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, list.measuredHeight)
        // item 0 is contacts (DataHandler.PROVIDER_NAMES), ticked by default
        assertTrue(list.isItemChecked(0))
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The condition never holds, so this call only lets pending work run for the time given.
        TestApps.idleUntil({ false }, 100)
        // The default of true means the check passes only if false was actually written.
        assertFalse(SearchSettings.get().defaultPreferences.getBoolean("enable-contacts", true))
        assertTrue(Launcher.mShouldReloadSearch)
    }
}
