/*
 * Hosts the theme hub. init sets the layout, lets subclasses set up ads, and pages between the
 * themes and wallpapers lists, each fragment loading its own content. The pager adapter tells a
 * fragment when it becomes the shown page, and after recreation every callback fragment is told
 * once the pager has posted. The themes page reports back through onLoaded or onLoadEmpty, and the
 * first report swaps the loading view for the content. Premium items are gated behind a watched
 * ad, recorded per uuid in preferences.
 */
package com.welrovan.smart.android.dytheme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.lifecycle.ViewModelProvider
import androidx.appcompat.app.AppCompatActivity
import com.welrovan.smart.android.R
import com.welrovan.smart.android.dytheme.R as DyR
import com.welrovan.smart.android.dytheme.fragment.DyThemeListFragment
import com.welrovan.smart.android.dytheme.fragment.DyWallpaperListFragment
import com.welrovan.smart.android.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.vm.DyThemeVM

/** Base of the theme hub (ThemesActivity): loads the catalogue's sections, gates premium items behind a watch. */
abstract class DynamicThemesActivity : AppCompatActivity() {

    /**
     * Handed to startWatch and called once with the watch's outcome; callers open nothing when
     * success is false.
     */
    fun interface RewardAdCallback {
        fun onComplete(success: Boolean)
    }

    /** Remembers which premium items were unlocked by a watched ad. */
    class ProViewTracker(context: Context) {
        /**
         * Keeps one boolean per uuid in the private pro_views preferences file. apply writes
         * asynchronously, and a uuid that was never marked reads false.
         */
        private val prefs = context.getSharedPreferences("pro_views", Context.MODE_PRIVATE)
        fun markViewed(uuid: String) = prefs.edit().putBoolean(uuid, true).apply()
        fun isViewed(uuid: String): Boolean = prefs.getBoolean(uuid, false)
    }

    private var proViewTracker: ProViewTracker? = null
    /**
     * Obtained from ViewModelProvider on first access, so the same DyThemeVM survives
     * configuration changes of this activity.
     */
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

    /**
     * Set by the first of onLoaded or onLoadEmpty, after which both do nothing.
     */
    private var loaded = false

    /** The hub's search screen (SearchThemesActivity for ThemesActivity). */
    abstract fun getSearchIntent(): Intent

    protected open fun init(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_dynamic_themes)
        initAds()
        // The pages (themes, wallpapers) load their own lists; the themes page calls onLoaded.
        val pager = findViewById<ViewPager>(R.id.dy_pager)
        pager.adapter = HubPagerAdapter()
        // Restored fragments come back through the fragment manager rather than getItem. Posting
        // to the pager delays onRecreated until after the current message, when they are attached.
        if (savedInstanceState != null) pager.post {
            supportFragmentManager.fragments.filterIsInstance<IFragmentCallback>().forEach { it.onRecreated() }
        }
    }

    /**
     * Only the current page is resumed. Position 0 is themes and 1 is wallpapers, so titles and
     * getItem must keep the same order.
     */
    private inner class HubPagerAdapter : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val titles = intArrayOf(DyR.string.dy_title_themes, DyR.string.dy_title_wallpapers)
        private var current: Any? = null

        override fun getCount() = titles.size

        override fun getItem(position: Int): Fragment =
            if (position == 0) DyThemeListFragment() else DyWallpaperListFragment()

        override fun getPageTitle(position: Int): CharSequence = getString(titles[position])

        /**
         * setPrimaryItem runs on many layout passes, so the identity check fires onVisible once
         * per switch to a page. Every page must implement IFragmentCallback, or the cast throws.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            super.setPrimaryItem(container, position, item)
            if (item !== current) {
                current = item
                (item as IFragmentCallback).onVisible()
            }
        }
    }

    /** The themes page has loaded (with or without items): the content is shown. */
    fun onLoaded() {
        // A finishing or destroyed activity touches no views, and the flag limits onLoadCompleted
        // and contentLoaded to one call per activity.
        if (loaded || isFinishing || isDestroyed) return
        loaded = true
        onLoadCompleted(true)
        contentLoaded()
    }

    /** Neither themes nor wallpapers could be loaded. */
    fun onLoadEmpty() {
        if (loaded || isFinishing || isDestroyed) return
        loaded = true
        onLoadCompleted(false)
        contentLoaded()
    }

    /** Shows the loaded content in place of the loading view. */
    protected open fun contentLoaded() {
        // A layout without these ids is left as it is.
        findViewById<View>(R.id.loading_view)?.visibility = View.GONE
        findViewById<View>(R.id.container)?.visibility = View.VISIBLE
    }

    protected open fun onLoadCompleted(success: Boolean) {}

    protected fun updateStatusColor() {
        val value = TypedValue()
        // The status bar takes the theme's colorBackground; when the attribute does not resolve,
        // the colour is left unchanged.
        if (theme.resolveAttribute(android.R.attr.colorBackground, value, true)) {
            window.statusBarColor = value.data
        }
    }

    override fun onDestroy() {
        cancelRewardCallback()
        super.onDestroy()
    }
}
