/*
 * Exercises DyWallpaperDetailActivity as the hub launches it, against the server and database from
 * ThemeTestEnv. The tests cover downloading and then applying through WallpaperManager, liking
 * through the server, the full-screen preview, deleting a download, and checking that viewing
 * alone records nothing. Each test first fills the database with blueSky(), then openDetail
 * launches the screen through start() and waits for its model and related items. A
 * LocalBroadcastManager receiver collects wallpaper delete broadcasts into deletes, and setUp
 * gives Robolectric mounted external storage for downloads.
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
import com.welrovan.smart.android.R
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.getAppDir
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The wallpaper detail screen as the hub opens it (DyWallpaperDetailActivity.start): its actions. */
@RunWith(RobolectricTestRunner::class)
class WallpaperDetailTest {
    private val env = ThemeTestEnv()
    /**
     * Obtained once per test instance. blueSky re-runs checkInitDb on it against the current
     * context before loading.
     */
    private val wallpapers = DyWallpaperRepository.getInstance()
    /**
     * Filled by the receiver, so tests can count delete broadcasts and read their extras.
     */
    private val deletes = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            deletes.add(intent)
        }
    }

    @Before
    fun setUp() {
        // Downloads go under the app's OBB folder on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("external")
        // Registered before each test and unregistered in tearDown, so the receiver never outlives
        // its test.
        LocalBroadcastManager.getInstance(env.context)
            .registerReceiver(receiver, IntentFilter("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE"))
    }

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(env.context).unregisterReceiver(receiver)
        // The external folders outlive the test: its downloads go with it.
        env.context.getAppDir("wallpaper")?.deleteRecursively()
        // Runs last, after the cleanup above that still uses the context.
        env.close()
    }

    private fun idleUntil(done: () -> Boolean): Boolean = TestApps.idleUntil(done, 10_000)

    /** The catalogue's wallpapers stored, as the hub leaves them. */
    private fun blueSky(): DyWallpaperEntity = runBlocking {
        // Runs before loading so the repository has its database ready for the inserts.
        wallpapers.checkInitDb(env.context)
        // Loads pages 1 and 2 of the remote catalogue into the database and ignores the
        // four-argument callback. The !! below then fails the test if wp00000001abcd is not among
        // the stored wallpapers.
        for (page in 1..2) wallpapers.loadRemoteItems(env.context, page) { _, _, _, _ -> }
        env.db.dyWallpapersDao().getWallpaper("wp00000001abcd")!!
    }

    private fun openDetail(wallpaper: DyWallpaperEntity): DyWallpaperDetailActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // start only asks the host to launch for a result; the detail activity is then built by
        // hand from the recorded intent.
        DyWallpaperDetailActivity.start(host, wallpaper)
        val started = shadowOf(host).nextStartedActivityForResult
        // Request code 11 is what start is expected to pass when it launches the detail screen.
        assertEquals(11, started.requestCode)
        val activity = Robolectric.buildActivity(DyWallpaperDetailActivity::class.java, started.intent).setup().get()
        // Waits for both the item and its related list, so no test acts on a half-loaded screen.
        assertTrue("detail not loaded", idleUntil { activity.itemModel != null && activity.viewModel.relatedModels.value != null })
        return activity
    }

    /**
     * Binds row 0 into a fresh holder that is never attached, so the check reflects the adapter's
     * current data without any layout pass.
     */
    private fun appliedShown(activity: DyWallpaperDetailActivity): Boolean {
        val adapter = activity.recyclerView.adapter!!
        val holder = adapter.createViewHolder(activity.recyclerView, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        return holder.itemView.findViewById<TextView>(R.id.tv_applied).visibility == View.VISIBLE
    }

    @Test
    fun downloadedWallpaperIsSetThroughWallpaperManager() {
        val activity = openDetail(blueSky())
        assertEquals("Blue Sky", activity.tvName.text.toString())
        assertFalse(appliedShown(activity))

        activity.findViewById<View>(R.id.btn_download).performClick()
        // The dialog appears once the download ends, so the file is complete before its length is
        // read.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val file = wallpapers.getDownloadFile(env.context, activity.itemModel!!)
        assertTrue(file.length() > 0)

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_apply).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.dy_msg_wallpaper_success), ShadowToast.getTextOfLatestToast())
        val manager = WallpaperManager.getInstance(env.context)
        // Robolectric's WallpaperManager keeps the bitmap it is given, so a non-null FLAG_SYSTEM
        // bitmap shows that the apply reached it.
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM))
        // The id stored for this wallpaper must equal the system wallpaper id, which ties the
        // applied state to this uuid.
        assertEquals(manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM), DyLocalPrefRepository.getWallpaperId(env.context, "wp00000001abcd"))
        // The lock reload broadcast must be addressed to this app's own package.
        assertTrue(shadowOf(env.context as android.app.Application).broadcastIntents
            .any { it.action == "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK" && it.`package` == env.context.packageName })
        // Binding again after the apply must now show the applied badge.
        assertTrue(appliedShown(activity))
    }

    @Test
    fun likeGoesThroughTheServer() {
        val activity = openDetail(blueSky())
        val like = activity.findViewById<View>(R.id.btn_like)
        like.performClick()
        assertTrue(idleUntil { like.isSelected })
        // 11 is checked both on the local item and in the server's JSON for item 1, so the count
        // was changed on the server and copied back.
        assertEquals(11, activity.itemModel!!.likes)
        // Reads the server's record directly with java.net.URL, independent of the app's own
        // client.
        assertTrue(java.net.URL(env.server.baseUrl() + "/api/wallpapers/item/1").readText().contains("\"likes\":11"))
        assertTrue(DyLocalPrefRepository.isLiked(env.context, com.welrovan.smart.android.dytheme.db.TagType.Wallpaper, activity.itemModel!!.id))
    }

    @Test
    fun previewOpensFullScreenAndCloses() {
        val activity = openDetail(blueSky())
        val adapter = activity.recyclerView.adapter!!
        val holder = adapter.createViewHolder(activity.recyclerView, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // The preview click hides the content as INVISIBLE while the full view shows; btn_close
        // must restore both.
        holder.itemView.findViewById<View>(R.id.wallpaper_preview).performClick()
        val full = activity.findViewById<View>(R.id.frame_fullview)
        assertEquals(View.VISIBLE, full.visibility)
        assertEquals(View.INVISIBLE, activity.mViewContent.visibility)
        activity.findViewById<View>(R.id.btn_close).performClick()
        assertEquals(View.GONE, full.visibility)
        assertEquals(View.VISIBLE, activity.mViewContent.visibility)
    }

    @Test
    fun deletingTheDownloadRemovesItsFolderOnce() {
        val wallpaper = blueSky()
        val file = wallpapers.getDownloadFile(env.context, wallpaper)
        // Writes 16 bytes where getDownloadFile points before the screen opens, so the screen
        // finds a download to delete.
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        val activity = openDetail(wallpaper)
        activity.findViewById<View>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val delete = menu.menu.findItem(R.id.delete)
        assertTrue(delete.isVisible)
        // Calls the menu's click listener through the shadow, as a tap on Delete would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(delete)
        assertTrue(idleUntil { deletes.isNotEmpty() })
        // Idling after the broadcast lets the remaining main-thread work finish before the folder
        // and the model are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.parentFile!!.exists())
        // Exactly one broadcast with this id must arrive; a second delete broadcast would lengthen
        // the list and fail the test.
        assertEquals(listOf("wp00000001abcd"), deletes.map { it.getStringExtra("extra_id") })
        assertFalse(activity.itemModel!!.isDownloaded)
    }

    /** Viewing a wallpaper that was never downloaded leaves it out of the downloads. */
    @Test
    fun viewingAWallpaperDoesNotMarkItDownloaded() {
        val activity = openDetail(blueSky())
        // Finishing first runs whatever the screen does on close before the stored state is
        // checked.
        activity.finish()
        runBlocking {
            assertFalse(DyLocalPrefRepository.isDownloadedWallpaper(env.context, "wp00000001abcd"))
            assertEquals(emptyList<String>(), wallpapers.loadDownloads(env.context).map { it.uuid })
            assertFalse(wallpapers.getItem(env.context, "wp00000001abcd", "")!!.isDownloaded)
        }
    }
}
