/*
 * Drives ThemeDetailActivity the way DyThemeDetailActivity.start launches it, under Robolectric
 * with the database, server and mounted external storage that ThemeTestEnv and setUp provide. A
 * test first stores data, either catalogue pages through syncCatalogue or Play-store themes
 * through syncPlayThemes. openDetail then runs start on a bare host, checks request code 11 and
 * builds the detail activity from the captured intent, and loaded waits until the theme and its
 * related list are set. A local broadcast receiver registered in setUp records download, delete
 * and reset broadcasts for later assertions. Tests click views, idle the main looper and check the
 * UI, server like counts, preferences, started intents and files on disk.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.welrovan.smart.android.ApplyThemeActivity
import com.welrovan.smart.android.ApplyThemeController
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getSystemTheme
import com.welrovan.smart.android.provider.DatabaseHandler
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.net.URL

/** The theme detail screen as the hub opens it (DyThemeDetailActivity.start): its jobs and the rewarded unlock into it. */
@RunWith(RobolectricTestRunner::class)
class ThemeDetailTest {
    private val env = ThemeTestEnv()
    private val themes = DyThemeRepository.getInstance()
    /**
     * Broadcasts are appended in delivery order. A new list comes with each test instance, so
     * `single` checks count only this test's broadcasts.
     */
    private val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.add(intent)
        }
    }

    /**
     * Storage must be mounted and an external dir added before any test resolves getAppDir, or the
     * download folder has nowhere to live.
     */
    @Before
    fun setUp() {
        // Downloads go under the app's OBB folder on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("external")
        // Each short name gets the dytheme action prefix, so "ACTION_THEME_DELETE" becomes
        // "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE". Tests match on the
        // suffix with endsWith.
        LocalBroadcastManager.getInstance(env.context).registerReceiver(receiver, IntentFilter().apply {
            listOf("ACTION_THEME_DOWNLOAD", "ACTION_THEME_DELETE", "ACTION_RESET_LAUNCHER")
                .forEach { addAction("com.welrovan.smart.android.dytheme.action.$it") }
        })
    }

    @After
    fun tearDown() {
        // The receiver is unregistered first, so it cannot collect broadcasts from later tests.
        LocalBroadcastManager.getInstance(env.context).unregisterReceiver(receiver)
        TestApps.stopLoader()
        // The external folders outlive the test: its downloads go with it.
        env.context.getAppDir("theme")?.deleteRecursively()
        env.close()
    }

    /**
     * Returns false after 10 seconds instead of throwing, so callers wrap it in assertTrue.
     */
    private fun idleUntil(done: () -> Boolean): Boolean = TestApps.idleUntil(done, 10_000)

    /** The catalogue's themes stored, as the hub leaves them. */
    private fun syncCatalogue() = runBlocking {
        themes.checkInitDb(env.context)
        // The page callback is ignored; only the rows it stores matter.
        for (page in 1..3) themes.loadRemoteItems(env.context, page) { _, _, _, _ -> }
    }

    /** The Play-store themes of the catalogue's sources stored. */
    private fun syncPlayThemes() = runBlocking {
        themes.checkInitDb(env.context)
        // onError throws, so any sync failure fails the calling test. Added themes and success are
        // ignored, because the tests read the rows back from the DAO.
        ThemesRepository.loadThemes(env.context, env.db, object : ThemesRepository.IThemeSyncListener {
            override fun loadDbItem() = false
            override suspend fun onError(message: String) = throw AssertionError(message)
            override suspend fun onSuccess() {}
            override suspend fun onAdded(themes: List<DyThemeEntity>) {}
        })
    }

    /**
     * A plain Activity, created and resumed by setup(), acts as the screen that calls start.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Opens the detail screen the way DyThemeDetailActivity.start does from [host]. */
    private fun openDetail(start: (Activity) -> Unit): ThemeDetailActivity {
        val host = host()
        start(host)
        // nextStartedActivityForResult removes the intent from the host's queue. The detail
        // activity is built from that same intent, so it sees the extras start put there.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        return Robolectric.buildActivity(ThemeDetailActivity::class.java, started.intent).setup().get()
    }

    private fun loaded(activity: ThemeDetailActivity): DyThemeEntity {
        // Both itemModel and relatedModels must be set, because the related themes arrive
        // separately from the theme.
        assertTrue("detail not loaded", idleUntil { activity.itemModel != null && activity.viewModel.relatedModels.value != null })
        return activity.itemModel!!
    }

    /** The theme row's counts as the list binds them. */
    private fun statsText(activity: ThemeDetailActivity): String {
        // Creates and binds the view holder for row 0 directly instead of waiting for layout, so
        // the text reflects the theme's current counts.
        val adapter = activity.recyclerView.adapter!!
        val holder = adapter.createViewHolder(activity.recyclerView, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        return holder.itemView.findViewById<TextView>(R.id.tv_stats).text.toString()
    }

    /**
     * Fetches the item's JSON from the server and takes the digits after "likes", so
     * {"likes":34,...} gives 34. The !! fails if the field is missing.
     */
    private fun serverLikes(id: Int): Int =
        Regex("\"likes\":(\\d+)").find(URL(env.server.baseUrl() + "/api/themes/item/$id").readText())!!.groupValues[1].toInt()

    @Test
    fun detailShowsNameScreenshotsAndRelatedThemes() {
        syncCatalogue()
        val activity = openDetail { DyThemeDetailActivity.start(it, "_neon_city", "") }
        val theme = loaded(activity)
        assertEquals("Neon City", activity.tvName.text.toString())
        val pager = activity.findViewById<ViewPager>(R.id.vp_themes_detail)
        // Screens must be non-empty, or the pager count check below would pass trivially with
        // zero.
        assertTrue(theme.screens.isNotEmpty())
        assertEquals(theme.screens.size, pager.adapter!!.count)
        // Row 0 is the theme, then its related themes, best match first.
        val related = activity.viewModel.relatedModels.value!!
        assertEquals("Midnight Glow", related.first().name)
        // The list holds one theme row plus one row per related theme.
        assertEquals(1 + related.size, activity.recyclerView.adapter!!.itemCount)
        // The background is the first screenshot, blurred.
        assertTrue(idleUntil { activity.imageBlur.drawable != null })
    }

    @Test
    fun anUnknownThemeShowsTheErrorInsteadOfActions() {
        syncCatalogue()
        // No stored theme has this package name, so the screen must show the error and hide the
        // progress bar and download button.
        val activity = openDetail { DyThemeDetailActivity.start(it, "_no_such_theme", "") }
        val error = activity.findViewById<View>(R.id.tv_error)
        assertTrue(idleUntil { error.visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_detail).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_download).visibility)
    }

    @Test
    fun premiumThemeFromTheHubOpensAfterTheRewardGate() {
        syncCatalogue()
        // Started from a ThemesActivity with the stored entity, this theme shows a reward dialog
        // first; the detail is launched only after its OK button.
        val hub = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val neon = runBlocking { env.db.dyThemesDao().getTheme("_neon_city")!! }
        DyThemeDetailActivity.start(hub, neon)
        shadowOf(Looper.getMainLooper()).idle()
        // The reward dialog first; the ads stand-in has no fill, which still unlocks.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_ok).performClick()
        // The launch can come after the click asynchronously, so the test waits up to 10 seconds
        // for a started intent.
        assertTrue(idleUntil { shadowOf(hub).peekNextStartedActivityForResult() != null })
        val started = shadowOf(hub).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        assertEquals(ThemeDetailActivity::class.java.name, started.intent.component!!.className)
        // The "pName" extra carries the theme's package name into the detail screen.
        assertEquals("_neon_city", started.intent.getStringExtra("pName"))
    }

    @Test
    fun premiumThemeFromTheHubOpensOfflineAfterTheRewardGate() {
        syncCatalogue()
        val hub = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val neon = runBlocking { env.db.dyThemesDao().getTheme("_neon_city")!! }
        // The network is off before start, and the same dialog must still lead to the detail
        // screen.
        env.online(false)
        DyThemeDetailActivity.start(hub, neon)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_ok).performClick()
        assertTrue(idleUntil { shadowOf(hub).peekNextStartedActivityForResult() != null })
        assertEquals(11, shadowOf(hub).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun likeGoesThroughTheServerForCatalogueThemes() {
        syncCatalogue()
        val activity = openDetail { DyThemeDetailActivity.start(it, "_neon_city", "") }
        val theme = loaded(activity)
        // Server item 3 starts at 34 likes. After one click, the server, the entity and the bound
        // stats text must all show 35, and the local preference must record the like.
        assertEquals(34, serverLikes(3))
        val like = activity.findViewById<View>(R.id.btn_like)
        like.performClick()
        assertTrue(idleUntil { like.isSelected })
        assertTrue(theme.isLiked)
        assertEquals(35, serverLikes(3))
        assertEquals(35, theme.likes)
        assertTrue(statsText(activity).startsWith("35 likes"))
        assertTrue(DyLocalPrefRepository.isLiked(env.context, TagType.Theme, theme.id))

        // Opened again, the theme shows as liked and a second tap sends nothing.
        val again = openDetail { DyThemeDetailActivity.start(it, "_neon_city", "") }
        loaded(again)
        assertTrue(idleUntil { again.findViewById<View>(R.id.btn_like).isSelected })
        again.findViewById<View>(R.id.btn_like).performClick()
        // Idling runs any work the click posted before the count is read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(35, serverLikes(3))
    }

    @Test
    fun likeOfAPlayStoreThemeStaysOnTheDevice() {
        syncPlayThemes()
        // Offline, the like of a Play-store theme can only be recorded on the device: in its
        // database row and in the local preference.
        env.online(false)
        val galaxy = runBlocking { env.db.dyThemesDao().getTheme("com.example.theme.galaxy")!! }
        val activity = openDetail { DyThemeDetailActivity.start(it, galaxy) }
        val theme = loaded(activity)
        activity.findViewById<View>(R.id.btn_like).performClick()
        assertTrue(idleUntil { theme.isLiked })
        // The row is read back from the DAO, so the check covers the stored count, not just the
        // in-memory entity.
        val row = runBlocking { env.db.dyThemesDao().getTheme("com.example.theme.galaxy")!! }
        assertEquals(galaxy.likes + 1, row.likes)
        assertTrue(DyLocalPrefRepository.isLiked(env.context, TagType.Theme, galaxy.id))
    }

    @Test
    fun downloadUnpacksTheThemeThenAppliesIt() {
        syncCatalogue()
        val activity = openDetail { DyThemeDetailActivity.start(it, "_forest_calm", "") }
        loaded(activity)
        // The download lands in a folder named after the package under getAppDir("theme"), which
        // must not exist beforehand.
        val dir = File(env.context.getAppDir("theme"), "_forest_calm")
        assertFalse(dir.exists())
        activity.findViewById<View>(R.id.btn_download).performClick()
        // The suggestion dialog shows once the download is done. By then theme.json holds the
        // package name, and exactly one broadcast carries the theme's uuid.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(File(dir, "theme.json").readText().contains("\"packageName\":\"_forest_calm\""))
        assertEquals("th00000002abcd", broadcasts.single().getStringExtra("extra_id"))

        // The suggestion sheet's "Apply" hands the downloaded theme to ApplyThemeActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_apply).performClick()
        val apply = shadowOf(activity).nextStartedActivity
        assertEquals(ApplyThemeActivity::class.java.name, apply.component!!.className)
        assertEquals("_forest_calm", apply.getStringExtra("package"))
        // Handing off to ApplyThemeActivity also finishes the detail screen.
        assertTrue(activity.isFinishing)
        val applying = Robolectric.buildActivity(ApplyThemeActivity::class.java, apply).setup().get()
        // Applying takes longer, so the wait is 20 seconds, and both the controller and the apply
        // activity must be done.
        assertTrue(TestApps.idleUntil({ !ApplyThemeController.isRunning() && applying.isFinishing }, 20_000))
        // App settings, the local preference and the database handler each record the applied
        // pack.
        assertEquals("_forest_calm", AppSettings.get(env.context).iconPack)
        assertEquals("_forest_calm", DyLocalPrefRepository.getIconPack(env.context))
        assertEquals("_forest_calm", DatabaseHandler.getInstance(env.context).currentTheme.packageName)
        // The wallpaper is the one in the theme's download (UIHelper.loadTheme reads its folder).
        val wallpaper = shadowOf(WallpaperManager.getInstance(env.context)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertEquals(0xFF4CAF50.toInt(), wallpaper!!.getPixel(0, 0))
    }

    @Test
    fun deletingTheAppliedDownloadRemovesItsFolderAndResetsTheLauncher() {
        syncCatalogue()
        // A folder holding a minimal theme.json, with the pack set as current, makes the detail
        // screen treat the theme as downloaded and applied.
        val dir = File(env.context.getAppDir("theme"), "_paper_white").apply { mkdirs() }
        File(dir, "theme.json").writeText("{}")
        AppSettings.get(env.context).iconPack = "_paper_white"
        val activity = openDetail { DyThemeDetailActivity.start(it, "_paper_white", "") }
        val theme = loaded(activity)
        assertTrue(theme.isDownloaded)
        activity.findViewById<View>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val delete = menu.menu.findItem(R.id.delete)
        assertTrue(delete.isVisible)
        // The shadow popup is not drawn, so the delete item is fired through the menu's click
        // listener.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(delete)
        // Deletion is asynchronous. Once its broadcast arrives, the folder must be gone and both
        // extras set. Because the deleted pack was applied, a reset broadcast follows and the icon
        // pack falls back to the app's own package.
        assertTrue(idleUntil { broadcasts.any { it.action!!.endsWith("ACTION_THEME_DELETE") } })
        assertFalse(dir.exists())
        val deleted = broadcasts.first { it.action!!.endsWith("ACTION_THEME_DELETE") }
        assertEquals("_paper_white", deleted.getStringExtra("extra_pack"))
        assertEquals("th00000004abcd", deleted.getStringExtra("extra_id"))
        assertTrue(broadcasts.any { it.action!!.endsWith("ACTION_RESET_LAUNCHER") })
        assertEquals(env.context.packageName, DyLocalPrefRepository.getIconPack(env.context))
        assertFalse(theme.isDownloaded)
        // The button label returns to the download text once the theme is no longer downloaded.
        assertEquals(activity.getString(R.string.dy_download), activity.findViewById<TextView>(R.id.btn_download).text.toString())
    }

    /** The uninstaller is asked for its result, so a completed uninstall reaches the success branch. */
    @Test
    fun uninstallOfAPlayStoreThemeAsksForTheResultAndReportsTheRemoval() {
        // Registering the package as installed makes the Play-store theme count as downloaded, so
        // the button reads apply.
        TestApps.register(env.context, "com.example.theme.galaxy", "com.example.theme.galaxy.Main", "Galaxy Icons", 0xFF303F9F.toInt())
        syncPlayThemes()
        env.online(false)
        val galaxy = runBlocking { env.db.dyThemesDao().getTheme("com.example.theme.galaxy")!! }
        val activity = openDetail { DyThemeDetailActivity.start(it, galaxy) }
        val theme = loaded(activity)
        assertTrue(theme.isDownloaded)
        val button = activity.findViewById<TextView>(R.id.btn_download)
        assertEquals(activity.getString(R.string.dy_apply), button.text.toString())
        // requestDelete must start the system uninstaller for a result, with a package: URI and
        // EXTRA_RETURN_RESULT set to true.
        activity.requestDelete()
        val uninstall = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.action)
        assertEquals("package:com.example.theme.galaxy", uninstall.intent.dataString)
        assertTrue(uninstall.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))

        // The system uninstaller removes the package and, asked for it, answers RESULT_OK.
        shadowOf(env.context.packageManager).removePackage("com.example.theme.galaxy")
        // The RESULT_OK answer is delivered for the same intent, and idling runs its handling
        // before the checks.
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // `single` also proves that the delete broadcast went out exactly once.
        val deleted = broadcasts.single { it.action!!.endsWith("ACTION_THEME_DELETE") }
        assertEquals("com.example.theme.galaxy", deleted.getStringExtra("extra_pack"))
        assertFalse(theme.isDownloaded)
        assertFalse(DyLocalPrefRepository.isDownloadedThemeMain(env.context, "com.example.theme.galaxy"))
        assertEquals(activity.getString(R.string.dy_download), button.text.toString())
    }

    @Test
    fun aPlayStoreThemeNotInstalledIsGotFromTheStore() {
        syncPlayThemes()
        env.online(false)
        // Leaf is never registered as installed, so download must open its store page instead.
        val leaf = runBlocking { env.db.dyThemesDao().getTheme("com.example.theme.leaf")!! }
        val activity = openDetail { DyThemeDetailActivity.start(it, leaf) }
        loaded(activity)
        activity.findViewById<View>(R.id.btn_download).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Only the path suffix is checked, so the store's host is not pinned here.
        assertTrue(store.dataString!!.endsWith("details?id=com.example.theme.leaf"))
    }

    @Test
    fun resetDialogsApplyTheDefaultOrTheSystemTheme() {
        val host = host()
        // Passing the host's own package shows the reset dialog instead of a detail screen. Its
        // positive button starts ApplyThemeActivity with that package.
        DyThemeDetailActivity.start(host, host.packageName, "")
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(host.getString(R.string.reset_theme_title), shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var apply = shadowOf(host).nextStartedActivity
        assertEquals(ApplyThemeActivity::class.java.name, apply.component!!.className)
        assertEquals(host.packageName, apply.getStringExtra("package"))

        // The system theme entity gets its own reset title, and applies the "system_theme"
        // package.
        DyThemeDetailActivity.start(host, host.getSystemTheme())
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(host.getString(R.string.reset_system_theme_title), shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        apply = shadowOf(host).nextStartedActivity
        assertEquals("system_theme", apply.getStringExtra("package"))
        // Neither entry opens a detail screen.
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun shareSendsTheThemesLink() {
        syncCatalogue()
        val activity = openDetail { DyThemeDetailActivity.start(it, "_neon_city", "") }
        loaded(activity)
        activity.findViewById<View>(R.id.btn_share).performClick()
        // Share wraps an ACTION_SEND intent in a chooser. The inner intent carries the theme's
        // name as subject and its server link, built from the uuid, as text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with only a key is deprecated on newer APIs, so the warning is
        // suppressed.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Neon City", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(env.server.baseUrl() + "/api/th/th00000003abcd", send.getStringExtra(Intent.EXTRA_TEXT))
        // The link leads to the theme.
        assertTrue(URL(send.getStringExtra(Intent.EXTRA_TEXT)).readText().contains("\"name\":\"Neon City\""))
    }

    @Test
    fun aPlayStoreThemeIsSharedByItsStorePage() {
        syncPlayThemes()
        env.online(false)
        val galaxy = runBlocking { env.db.dyThemesDao().getTheme("com.example.theme.galaxy")!! }
        val activity = openDetail { DyThemeDetailActivity.start(it, galaxy) }
        loaded(activity)
        activity.findViewById<View>(R.id.btn_share).performClick()
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A Play-store theme is shared by its store page rather than a server link, and getShareId
        // still returns a value.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.theme.galaxy", send.getStringExtra(Intent.EXTRA_TEXT))
        assertNotNull(activity.getShareId())
    }
}
