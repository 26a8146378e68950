package com.welrovan.smart.android.dytheme

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.appcompat.app.AppCompatActivity
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.vm.DyThemeVM

/** Base of the theme hub (ThemesActivity): loads the catalogue's sections, gates premium items behind a watch. */
abstract class DynamicThemesActivity : AppCompatActivity() {

    fun interface RewardAdCallback {
        fun onComplete(success: Boolean)
    }

    /** Remembers which premium items were unlocked by a watched ad. */
    class ProViewTracker(context: Context) {
        private val prefs = context.getSharedPreferences("pro_views", Context.MODE_PRIVATE)
        fun markViewed(uuid: String) = prefs.edit().putBoolean(uuid, true).apply()
        fun isViewed(uuid: String): Boolean = prefs.getBoolean(uuid, false)
    }

    private var proViewTracker: ProViewTracker? = null
    val themeVM: DyThemeVM by lazy { ViewModelProvider(this)[DyThemeVM::class.java] }

    fun getProViewTracker(): ProViewTracker =
        proViewTracker ?: ProViewTracker(applicationContext).also { proViewTracker = it }

    open fun isRewardVideoLoaded(): Boolean = false

    open fun isOpenAdShowing(): Boolean = false

    open fun shouldShowWatchButton(item: DyThemeEntity): Boolean =
        item.isPremium() && !getProViewTracker().isViewed(item.uuid)

    open fun shouldShowWatchWallpaperButton(wallpaper: DyWallpaperEntity): Boolean =
        wallpaper.isPro == 1 && !getProViewTracker().isViewed(wallpaper.uuid)

    abstract fun startWatch(uuid: String, wall: Boolean, callback: RewardAdCallback)

    protected abstract fun cancelRewardCallback()

    protected open fun initAds() {}

    protected open fun init(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_dynamic_themes)
        initAds()
        themeVM.init(this, TagType.Theme) { success ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                onLoadCompleted(success)
                contentLoaded()
            }
        }
    }

    /** Shows the loaded content in place of the loading view. */
    protected open fun contentLoaded() {
        findViewById<View>(R.id.loading_view)?.visibility = View.GONE
        findViewById<View>(R.id.container)?.visibility = View.VISIBLE
    }

    protected open fun onLoadCompleted(success: Boolean) {}

    protected fun updateStatusColor() {
        val value = TypedValue()
        if (theme.resolveAttribute(android.R.attr.colorBackground, value, true)) {
            window.statusBarColor = value.data
        }
    }

    override fun onDestroy() {
        cancelRewardCallback()
        super.onDestroy()
    }
}
