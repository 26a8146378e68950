/*
 * Runs the full Launcher in Robolectric and drives its search overlay as a user would: typing into
 * the field, waiting for rows, clicking or long-pressing them, then checking the started intent,
 * the saved settings or the system state. setUp resets the settings singleton and registers the
 * test apps before any Launcher is built. Each test then calls openSearch, which waits in turn for
 * app loading, the open animation and the search hint. Results arrive asynchronously, so every
 * check polls through TestApps.idleUntil and re-reads the RecyclerView rows. tearDown stops the
 * loader and drops the news database singleton.
 */
package com.welrovan.smart.android.search

import android.Manifest
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.text.Spanned
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.AppInfo
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.search.normalizer.AppSearchIndex
import com.welrovan.smart.android.search.utils.FlashlightController
import com.welrovan.smart.android.settings.SearchSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The search overlay as the running Launcher drives it: its jobs from the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchLayoutTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is kept so a test can pause and resume the activity. The launcher, search, field and
     * list properties are set by openSearch and stay unset until it runs.
     */
    private lateinit var controller: ActivityController<Launcher>
    private lateinit var launcher: Launcher
    private lateinit var search: SearchLayout
    private lateinit var field: EditText
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        // the store is a process-wide singleton: each test's application gets its own
        SearchSettings::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // This runs before any Launcher exists, so the apps are already in place when openSearch
        // builds one.
        TestApps.registerAll(app)
        TestApps.markFirstLaunchDone(app)
    }

    @After
    fun tearDown() {
        TestApps.stopLoader()
        // the trending row opened the news cache of this test's application: the next test gets its own
        // (not closed here: a close while the row's query still runs can deadlock with it)
        NewsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the home screen, waits for the apps and the search providers, and opens search. */
    private fun openSearch() {
        // setup takes the activity through create, start and resume. Loading continues after that,
        // which is why search is opened only once isLoadingDone holds.
        controller = Robolectric.buildActivity(Launcher::class.java).setup()
        launcher = controller.get()
        search = launcher.searchLayout
        assertTrue(TestApps.idleUntil({ launcher.isLoadingDone }, 20_000))
        launcher.openSearch()
        // The test also waits for alpha to reach 1, so later clicks land on a fully shown overlay
        // rather than one still fading in.
        assertTrue(TestApps.idleUntil({ search.visibility == View.VISIBLE && search.alpha == 1f }, 5_000))
        field = search.findViewById<EditText>(R.id.edit_search_input)!!
        list = search.findViewById<RecyclerView>(android.R.id.list)!!
        assertTrue(TestApps.idleUntil({ field.hint.toString() == app.getString(R.string.search_hint) }, 10_000))
    }

    private fun layout(view: RecyclerView) {
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi, which is twice the
        // dp size. The list therefore fills the whole test screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
    }

    /** The bound rows of a list: (view type, item view). */
    private fun rows(view: RecyclerView): List<Pair<Int, View>> {
        layout(view)
        val adapter = view.adapter!!
        // Only positions that the layout actually bound have a view holder. The others return null
        // and are dropped, so rows beyond the 1280-pixel height are missing from the result.
        return (0 until adapter.itemCount).mapNotNull { i ->
            view.findViewHolderForAdapterPosition(i)?.let { adapter.getItemViewType(i) to it.itemView }
        }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()

    /** Types the query and waits for a row of that type whose text (under textId) holds the wanted part. */
    private fun typeAndFind(query: String, type: Int, textId: Int, part: String): View {
        field.setText(query)
        var found: View? = null
        // Each poll lays the list out again and rescans it, because the adapter's contents can
        // change between polls.
        TestApps.idleUntil({
            found = rows(list).firstOrNull { it.first == type && text(it.second, textId).contains(part) }?.second
            found != null
        }, 10_000)
        // The wait's own result is ignored. This assertion reports the query and the wanted text
        // if no matching row appeared within ten seconds.
        assertNotNull("no row with '$part' for '$query'", found)
        return found!!
    }

    /**
     * first throws if no loaded app has the label, so a missing test app fails here.
     */
    private fun appInfo(label: String): AppInfo =
        launcher.model.mBgAllAppsList.allData.first { it.title.toString() == label }

    @Test
    fun overlayOpensWithPromptAndBackClosesIt() {
        openSearch()
        assertTrue(search.isOpen())
        // contacts and write settings are not granted: the prompt shows
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.permission)!!.visibility)
        // A query is typed first so that the check below shows closing also empties the field.
        field.setText("cal")
        launcher.onBackPressed()
        assertTrue(TestApps.idleUntil({ search.visibility == View.GONE }, 5_000))
        assertEquals("", field.text.toString())
    }

    @Test
    fun recentAppsShowTheLaunchedAppFirst() {
        openSearch()
        launcher.launchApp(appInfo("Spotify"), null)
        // This consumes the intent started by launchApp, so the next nextStartedActivity returns
        // the one from the history row's click.
        shadowOf(launcher).nextStartedActivity
        val history = search.findViewById<RecyclerView>(R.id.history_search_list)!!
        // rows is recomputed on each poll because the history list refreshes after the launch.
        TestApps.idleUntil({ rows(history).isNotEmpty() && text(rows(history)[0].second, R.id.item_app_name) == "Spotify" }, 10_000)
        val first = rows(history)[0].second
        assertEquals("Spotify", text(first, R.id.item_app_name))

        first.performClick()
        assertEquals(ComponentName("com.spotify.music", "com.spotify.music.MainActivity"),
            shadowOf(launcher).nextStartedActivity.component)

        first.performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The long-press menu's app-details item must open the system details page for the app's
        // package. It is started for a result with request code 112.
        menu.menu.performIdentifierAction(R.id.item_app_details, 0)
        val details = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.action)
        assertEquals("package:com.spotify.music", details.intent.data.toString())
        assertEquals(112, details.requestCode)
    }

    @Test
    fun typingListsWebRowThenHighlightedApp() {
        openSearch()
        val camera = typeAndFind("cam", R.layout.item_app, R.id.item_app_name, "Camera")
        val all = rows(list)
        // The web-search row comes first, above every app row. That is why the Camera row is found
        // by type rather than by position.
        assertEquals(R.layout.item_search, all[0].first)
        val name = camera.findViewById<TextView>(R.id.item_app_name)!!.text as Spanned
        assertEquals("Camera", name.toString())
        // Whatever the span's class, it must cover offsets 0 to 3, which are the three letters of
        // cam at the start of the name.
        val span = name.getSpans(0, name.length, Any::class.java).first()
        assertEquals(0, name.getSpanStart(span))
        assertEquals(3, name.getSpanEnd(span))

        // A query starting with a plus switches the field to the phone keyboard. The check runs
        // right after setText, with no waiting.
        field.setText("+44")
        assertEquals(InputType.TYPE_CLASS_PHONE, field.inputType)
    }

    @Test
    fun launchingAnAppResultStartsItAndCountsIt() {
        openSearch()
        typeAndFind("calc", R.layout.item_app, R.id.item_app_name, "Calculator").performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"), started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The click is also recorded in launcher.stats, keyed by the app's intent, so one click
        // gives a count of 1.
        assertEquals(1, launcher.stats.launchCount(appInfo("Calculator").intent))
    }

    @Test
    fun excludeFromTheLongPressMenuHidesTheApp() {
        openSearch()
        typeAndFind("whats", R.layout.item_app, R.id.item_app_name, "WhatsApp").performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.item_exclude, 0)
        assertTrue(TestApps.idleUntil({
            // The exclusion list holds flattened component names such as
            // com.whatsapp/com.whatsapp.Main. The toast confirms that the app was added.
            SearchSettings.get().excludeAppInSearch().contains(ComponentName("com.whatsapp", "com.whatsapp.Main").flattenToString())
                    && ShadowToast.getTextOfLatestToast() == app.getString(R.string.search_excluded_app_list_added)
        }, 10_000))
        // Clearing and retyping changes the query, so the search runs again under the new
        // exclusion list. The 500 wait lets that search settle before the check.
        field.setText("")
        field.setText("whats")
        TestApps.idleUntil({ false }, 500)
        assertFalse(rows(list).any { it.first == R.layout.item_app && text(it.second, R.id.item_app_name) == "WhatsApp" })
    }

    @Test
    fun settingsRowOpensTheSettingsPage() {
        openSearch()
        typeAndFind("access", R.layout.item_setting, R.id.item_setting_name, "Accessibility").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(launcher).nextStartedActivity.action)
    }

    @Test
    fun toggleRowSwitchesAutoRotate() {
        // WRITE_SETTINGS is granted and rotation forced to 0 before the Launcher starts, so only
        // the click can turn rotation on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        openSearch()
        val row = typeAndFind("rot", R.layout.item_toggle, R.id.item_toggle_name, "Auto-rotate")
        row.performClick()
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0))
        assertTrue(row.findViewById<CompoundButton>(R.id.item_toggle_action_toggle)!!.isChecked)
    }

    @Test
    fun contactRowOpensTheContact() {
        // The fake contacts provider is registered and filled before openSearch, so the row
        // already exists when search starts.
        val contacts = Robolectric.setupContentProvider(ContactsTest.FakeContacts::class.java, "com.android.contacts")
        contacts.db.insert("phones", null, ContentValues().apply {
            put("_id", 1); put("contact_id", 7); put("lookup", "key7"); put("display_name", "Alice Smith")
            put("data1", "555 0101"); put("times_contacted", 0); put("starred", 0); put("is_primary", 1); put("photo_id", 0)
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openSearch()
        typeAndFind("alice", R.layout.item_contact, R.id.item_contact_name, "Alice").performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The view intent's data must include the contact's lookup key, key7.
        assertTrue(started.data.toString().contains("key7"))
    }

    @Test
    fun phoneRowOpensTheDialler() {
        openSearch()
        // A digit string that matches no app still gets a phone row, and clicking that row dials
        // the number.
        typeAndFind("5550101", R.layout.item_phone, R.id.item_phone_text, "5550101").performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals(Uri.fromParts("tel", "5550101", null), started.data)
    }

    @Test
    fun enabledEngineGetsAWebRow() {
        // The preference is written before openSearch, so the engine is already enabled when
        // search is built.
        SearchSettings.get(app).defaultPreferencesEditor.putBoolean("searchenable-Google", true).commit()
        openSearch()
        // The engine row's URL carries the query in the q parameter.
        typeAndFind("cats", R.layout.item_search, R.id.item_search_text, "on Google").performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(Uri.parse("https://www.google.com/search?q=cats"), started.data)
        // the first row searches with the device's web search
        rows(list)[0].second.performClick()
        val web = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH, web.action)
    }

    @Test
    fun promptDontAskHidesItForGood() {
        openSearch()
        val prompt = search.findViewById<View>(R.id.permission)!!
        search.findViewById<View>(R.id.btn_search_dontask)!!.performClick()
        assertEquals(View.GONE, prompt.visibility)
        assertFalse(SearchSettings.get().getBool("show_search_permission", true))
    }

    @Test
    fun torchToggleGoesThroughTheReceiverAndClosingSearchReleasesIt() {
        // A back-facing camera with id 0 and a flash, the flash feature, and WRITE_SETTINGS are
        // all set up before the Launcher starts. This lets the shadow camera service record torch
        // changes.
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(cameras).addCamera("0", back)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        openSearch()
        // Matching on "lash" finds the toggle whether its name begins with a capital or not.
        typeAndFind("flash", R.layout.item_toggle, R.id.item_toggle_name, "lash").performClick()
        assertTrue(TestApps.idleUntil({ shadowOf(cameras).getTorchMode("0") }, 5_000))
        // The toggle works through a broadcast, so an ACTION_FLASH_ON intent must have been sent.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == FlashlightController.ACTION_FLASH_ON })
        // closing search releases the torch
        search.showSearch(false, false)
        assertTrue(TestApps.idleUntil({ !shadowOf(cameras).getTorchMode("0") }, 5_000))
    }

    @Test
    fun aDenialKeepsThePromptAndAGrantReloadsContacts() {
        val contacts = Robolectric.setupContentProvider(ContactsTest.FakeContacts::class.java, "com.android.contacts")
        contacts.db.insert("phones", null, ContentValues().apply {
            put("_id", 1); put("contact_id", 7); put("lookup", "key7"); put("display_name", "Alice Smith")
            put("data1", "555 0101"); put("times_contacted", 0); put("starred", 0); put("is_primary", 1); put("photo_id", 0)
        })
        openSearch()
        val prompt = search.findViewById<View>(R.id.permission)!!
        // The result is fed straight to the Launcher under request code 988. With a denial, the
        // prompt must stay visible.
        launcher.onRequestPermissionsResult(988, arrayOf(Manifest.permission.READ_CONTACTS),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, prompt.visibility)

        // The shadow is granted the permission too, so any permission check made after the
        // callback agrees with the reported result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        launcher.onRequestPermissionsResult(988, arrayOf(Manifest.permission.READ_CONTACTS),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.GONE, prompt.visibility)
        // the contacts load again in the background; a later search finds her
        assertTrue(TestApps.idleUntil({
            field.setText("")
            field.setText("alice")
            TestApps.idleUntil({ false }, 200)
            rows(list).any { it.first == R.layout.item_contact }
        }, 10_000))
    }

    @Test
    fun launchesOfOtherThingsDoNotTakeRecentSlots() {
        openSearch()
        // a launch that is no app in the list (an uninstalled app's intent) is counted by Stats too
        launcher.stats.recordLaunch(Intent(Intent.ACTION_MAIN).setComponent(ComponentName("gone.app", "gone.app.Main")))
        launcher.launchApp(appInfo("Spotify"), null)
        val history = search.findViewById<RecyclerView>(R.id.history_search_list)!!
        // Waits until more than one recent row shows and Spotify leads the list.
        TestApps.idleUntil({ rows(history).size > 1 && text(rows(history)[0].second, R.id.item_app_name) == "Spotify" }, 10_000)
        // after the one launched app come the much-used apps, not the alphabetically first ones
        assertEquals(listOf("Spotify", "Instagram", "WhatsApp", "YouTube"),
            rows(history).take(4).map { text(it.second, R.id.item_app_name) })
    }

    @Test
    fun aProviderSwitchedOffInSettingsLeavesSearchAtTheNextResume() {
        openSearch()
        // This first proves that the phone provider answers before it is switched off.
        typeAndFind("5550101", R.layout.item_phone, R.id.item_phone_text, "5550101")
        // what the search settings screen saves when the phone provider is unticked
        SearchSettings.get().defaultPreferencesEditor.putBoolean("enable-phone", false).commit()
        // The settings screen sets this flag as well. The pause and resume then lead the Launcher
        // to rebuild search.
        Launcher.mShouldReloadSearch = true
        controller.pause().resume()
        assertTrue(TestApps.idleUntil({ field.hint.toString() == app.getString(R.string.search_hint) }, 10_000))
        // the web row shows once the rebuilt search answers
        assertTrue(TestApps.idleUntil({
            field.setText("")
            // This uses a number different from the first query and is retried until any row
            // shows.
            field.setText("5550102")
            TestApps.idleUntil({ false }, 200)
            rows(list).isNotEmpty()
        }, 10_000))
        // With enable-phone false, the rebuilt search gives no phone row.
        assertFalse(rows(list).any { it.first == R.layout.item_phone })
    }

    @Test
    fun anUninstalledAppLeavesSearchAndANewLabelIsFound() {
        openSearch()
        // The package is removed from the shadow package manager and the removal broadcast is
        // sent. The index snapshot is then polled until WhatsApp is gone.
        shadowOf(app.packageManager).removePackage("com.whatsapp")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")))
        assertTrue(TestApps.idleUntil({ AppSearchIndex.getAllAppsSnapshot().none { it.name == "WhatsApp" } }, 10_000))
        // Waiting for the web row containing "whats" shows that the list has answered this query
        // before the test checks that no WhatsApp app row remains.
        typeAndFind("whats", R.layout.item_search, R.id.item_search_text, "whats")
        assertFalse(rows(list).any { it.first == R.layout.item_app && text(it.second, R.id.item_app_name) == "WhatsApp" })

        // The same component is registered under a new label and PACKAGE_CHANGED is sent. The
        // index must then pick up the new name, which "premium" matches.
        TestApps.register(app, "com.spotify.music", "com.spotify.music.MainActivity", "Spotify Premium", Color.GREEN)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.spotify.music")))
        assertTrue(TestApps.idleUntil({ AppSearchIndex.getAllAppsSnapshot().any { it.name == "Spotify Premium" } }, 10_000))
        typeAndFind("premium", R.layout.item_app, R.id.item_app_name, "Spotify Premium")
    }
}
