/*
 * Covers UIHelper's static helpers and LegacyThemeLoader. UIHelper.load reads a pack's config and
 * images into state that its getters then return, so it must run before they are read. showHelp
 * shows a sheet whose suggest button closes it and opens BrowserActivity. The loader runs in the
 * background, reports four counts through its listener and writes JSON files to the cache folders.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.dytheme.api.LegacyThemeLoader
import com.welrovan.smart.android.dytheme.utils.UIHelper
import com.welrovan.smart.android.ui.BrowserActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** UIHelper (a pack's visuals, the "suggest a theme" sheet) and the legacy catalogue dump. */
@RunWith(RobolectricTestRunner::class)
class ThemeMiscTest {
    private val env = ThemeTestEnv()

    @After
    fun tearDown() = env.close()

    @Test
    fun loadReadsAnInstalledPacksConfigAndImages() = runBlocking {
        // the app's own package is the built-in theme pack: xml/config and drawable single_wallpaper
        var loaded = false
        // loaded is checked right after load returns, so the callback must have run by then.
        UIHelper.load(env.context, env.context.packageName, Runnable { loaded = true })
        assertTrue(loaded)
        // Colour values are compared as signed Int ARGB, so the Long literals are converted with
        // toInt.
        assertEquals(0x80FFFFFF.toInt(), UIHelper.getColorMap()["indicator_normal"])
        assertEquals(0xFFFAFAFA.toInt(), UIHelper.getDateColor())
        // The !! fails the test if the config has no such boolean.
        assertTrue(UIHelper.getBoolMap()["workspace_lable_is_shadow"]!!)
        assertNotNull(UIHelper.getWallpaper())
    }

    @Test
    fun helpSheetSuggestOpensTheBrowser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UIHelper.showHelp(activity)
        // Idling lets the posted dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.dialog_suggest).performClick()
        // The suggest button must close the sheet as well as start the browser.
        assertFalse(dialog.isShowing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, BrowserActivity::class.java), started.component)
        assertEquals(Uri.parse("https://studio.example/themes-input/"), started.data)
    }

    @Test
    fun legacyLoaderDumpsTheCatalogueTags() {
        // Stays null until onSuccess. onError throws, so a failed load fails the test rather than
        // timing out.
        var result: IntArray? = null
        LegacyThemeLoader.getInstance().loadThemes(env.context, object : LegacyThemeLoader.IThemeSyncListener {
            override fun onSuccess(themes: Int, categories: Int, tags: Int, colors: Int) {
                result = intArrayOf(themes, categories, tags, colors)
            }

            override fun onError(error: String) = throw AssertionError(error)
        })
        // The listener is called from background work, so the test waits up to 10 seconds for it.
        assertTrue(TestApps.idleUntil({ result != null }, 10_000))
        // three Play themes over two sources; their eleven distinct tags
        assertEquals(listOf(3, 0, 11, 0), result!!.toList())
        // Exactly one output_ file must exist in the external cache, and its tags array holds the
        // same 11 tags the listener reported.
        val output = env.context.externalCacheDir!!.listFiles { f: File -> f.name.startsWith("output_") }!!.single()
        assertEquals(11, JSONObject(output.readText()).getJSONArray("tags").length())
        // The master result in cacheDir lists the two sources the three Play themes come from.
        assertEquals(2, JSONObject(File(env.context.cacheDir, "result_master.json").readText()).getJSONArray("sources").length())
    }
}
