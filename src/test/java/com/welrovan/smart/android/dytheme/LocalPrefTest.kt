/*
 * Exercises the likes and wish list that DyLocalPrefRepository keeps per type, and its view of
 * themes downloaded into the directory from getAppDir. The download part builds a theme folder by
 * hand, with theme.json and one preview screen, and reads it back through the repository.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.getAppDir
import android.os.Environment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/** Likes, wish list, views and downloaded themes kept on the device. */
@RunWith(RobolectricTestRunner::class)
class LocalPrefTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun likesWishlistAndDownloadsAreKeptPerType() = runBlocking {
        // Ids are kept per TagType, so a Theme like for 7 is not a Wallpaper like.
        DyLocalPrefRepository.toggleLiked(context, TagType.Theme, 7, true)
        DyLocalPrefRepository.toggleWishList(context, TagType.Theme, 9, true)
        DyLocalPrefRepository.toggleWishList(context, TagType.Wallpaper, 11, true)
        assertTrue(DyLocalPrefRepository.isLiked(context, TagType.Theme, 7))
        assertFalse(DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, 7))
        // Recommended ids merge liked and wished items of one type, so the Wallpaper wish for 11
        // is left out.
        assertEquals(listOf(7, 9), DyLocalPrefRepository.loadRecommendedIds(context, TagType.Theme).sorted())

        // Unliking removes 7, leaving only the wish-list entry 9.
        DyLocalPrefRepository.toggleLiked(context, TagType.Theme, 7, false)
        assertFalse(DyLocalPrefRepository.isLiked(context, TagType.Theme, 7))
        assertEquals(listOf(9), DyLocalPrefRepository.loadRecommendedIds(context, TagType.Theme))

        // Robolectric gives no OBB directory until external storage is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("external")
        // With external storage mounted, getAppDir returns an absolute path.
        assertTrue(getAppDir(context, "theme")!!.isAbsolute)
        assertFalse(DyLocalPrefRepository.isDownloadedTheme(context, "_forest_calm"))
        val dir = File(getAppDir(context, "theme"), "_forest_calm")
        File(dir, "preview").mkdirs()
        // theme.json holds version 3, which loadThemeVersion returns below.
        File(dir, "theme.json").writeText("{\"version\":3}")
        File(dir, "preview/screen1.png").writeText("x")
        // Once the folder holds theme.json and a preview file, the theme counts as downloaded,
        // though the check above gave false.
        assertTrue(DyLocalPrefRepository.isDownloadedTheme(context, "_forest_calm"))
        assertEquals(3, DyLocalPrefRepository.loadThemeVersion(context, "_forest_calm", 1))
        // One file in preview gives exactly one preview screen.
        assertEquals(1, DyLocalPrefRepository.loadPreviewThemeScreens(context, "_forest_calm").size)
        // An installed package counts as downloaded: the app itself.
        assertTrue(DyLocalPrefRepository.isDownloadedThemeMain(context, context.packageName))
    }
}
