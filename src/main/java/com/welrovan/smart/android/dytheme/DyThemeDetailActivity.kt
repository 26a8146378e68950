/*
 * Shows the detail screen for a single theme, with a list adapter for the theme, a full-screen
 * ViewPager preview and a blurred background image. setViews reads the "pName", "themeType" and
 * "src" extras and calls loadTheme, which asks the view model to load the theme. Once an entity
 * reaches initModel, it is cached in itemModel and drawn through updateDownloadState. The
 * download, like and delete flows update the entity's flags, refresh item 0 of the adapter and
 * send local broadcasts for launcher reset and theme deletion. The companion start overloads
 * decide whether to show a reset dialog, reload the theme in place, require the watch flow first,
 * or launch the detail screen by component name with request code 11.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.image.BlurBitmapTransform
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.adapter.DetailsThemesAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.dytheme.vm.DyThemeDetailVM
import java.io.File

open class DyThemeDetailActivity : BaseDetailActivity<DyThemeEntity>() {



    /**
     * Looked up on first access, so it must not be read before the layout from getLayoutId is in
     * place, because the non-null type would fail on a missing view.
     */
    private val mViewPagerFull: ViewPager by lazy {
        findViewById(R.id.vp_themes_detail)
    }

    override fun initVm() {
        // ViewModelProvider(this) scopes the view model to this activity, so it is kept across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(DyThemeDetailVM::class.java)
    }



    override fun getLayoutId(): Int {
        return R.layout.activity_dytheme_details
    }

    override fun setViews() {
        recyclerView.adapter = recyclerAdapter
        // The value is either a package name or a remote id turned into a string, such as 42
        // becoming "42" in the remoteId start overload.
        val pn = intent.getStringExtra("pName")
        if (pn != null) {
            // A PlayStore themeType forces source "PlayStore" and ignores the "src" extra; any
            // other value, or no extras at all, falls back to "src", which may still be null when
            // extras are missing.
            var src = if ((intent.extras?.getInt("themeType") ?: 0) == ThemeType.PlayStore.ordinal) "PlayStore" else intent.extras?.getString("src", "")
            loadTheme(pn, src)
        } else {
            // Without "pName" nothing is loaded and the screen goes straight to the error path.
            error()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Also called by the companion start overloads when the caller is already this activity, so a
     * new theme replaces the current one in place. The view model reports failures through the
     * error callback, and the list is scrolled back to its first item.
     */
    fun loadTheme(pName: String, source: String?) {
        updateProgress(true)
        viewModel.init(applicationContext, pName, source, ::error)
        recyclerView.smoothScrollToPosition(0)
    }

    override fun getItemType(): TagType {
        return TagType.Theme
    }

    /**
     * A null model is treated as a load failure. Otherwise the ids are cached for sharing and
     * links, the progress indicator is hidden, and the pager and blur are rebuilt.
     */
    override fun initModel(model: DyThemeEntity?) {
        if (model != null) {
            this.itemModel = model
            this.sererId = model.serverId
            this.id = model.id
            updateProgress(false)
            tvName.text = model.name
            recyclerAdapter.setTheme(model)
            updateDownloadState(model)
        } else {
            error()
        }
    }

    /**
     * PlayStore themes share their package name. Other themes share the uuid, falling back to the
     * server id as text when the uuid or the whole model is null.
     */
    override fun getShareId(): String {
        return if (itemModel?.themeType == ThemeType.PlayStore) {
            itemModel!!.packageName
        } else {
            itemModel?.uuid ?: sererId.toString()
        }
    }

    /**
     * PlayStore themes link to their store page by package name. All other themes use the base
     * link built with the "th" tag.
     */
    override fun createLink(): Uri {
        return if (itemModel?.themeType == ThemeType.PlayStore) {
            Uri.parse("https://play.google.com/store/apps/details?id=${itemModel!!.packageName}")
        } else {
            super.createLink("th")
        }
    }

    override suspend fun onLike(): Boolean {
        // With no model loaded there is nothing to like, so the result is false. A null result
        // from the repository also counts as false.
        val model = itemModel ?: return false
        return DyThemeRepository.getInstance().likeItem(applicationContext, model) ?: false
    }

    /**
     * The like result is stored on the model itself and only the first adapter item is redrawn.
     */
    override fun postLike(result: Boolean) {
        itemModel?.let { model ->
            model.isLiked = result
            recyclerAdapter.setTheme(model)
            recyclerAdapter.notifyItemChanged(0)
        }
    }

    /**
     * Registered in a property initializer so registration happens while the activity is
     * constructed, before it is started, as the Activity Result API requires. Only RESULT_OK runs
     * the cleanup, which matches the delete-file path in requestDelete.
     */
    private val uninstallTheme: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Uninstallation succeeded
            itemModel?.let { itemModel ->
                Log.d("Uninstall", "Uninstallation completed")
                // Perform actions after successful uninstallation
                itemModel.isDownloaded = false
                updateDownloadState(itemModel)
                recyclerAdapter.setTheme(itemModel)
                // When the removed package is the saved icon pack, the adapter is reset to the
                // default theme and the launcher is told to reset. Item 0 is refreshed here only
                // when resetToDefaultTheme returns false.
                if (DyLocalPrefRepository.getIconPack(applicationContext) == itemModel.packageName) {
                    if (!recyclerAdapter.resetToDefaultTheme()) {
                        recyclerAdapter.notifyItemChanged(0)
                    }
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"))
                } else {
                    recyclerAdapter.notifyItemChanged(0)
                }
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(
                        Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
                            .putExtra("extra_id", itemModel.uuid)
                            .putExtra("extra_pack", itemModel.packageName)
                    )
            }

        } else {
            Log.d("Uninstall", "Uninstallation cancelled or failed")
        }
    }

    /**
     * Lazy, so it does not matter that the uninstall launcher above refers to it before this
     * declaration.
     */
    private val recyclerAdapter: DetailsThemesAdapter by lazy {
        DetailsThemesAdapter(this)
    }


    /**
     * Runs the lifecycle check first because it is also reached from async callbacks. The pager is
     * rebuilt on every call, and offscreenPageLimit is set to the page count so every preview
     * stays loaded; for example, 5 screens give a limit of 5. The blur uses the first screen, and
     * when there are no screens no blur is loaded.
     */
    private fun updateDownloadState(model: DyThemeEntity) {
        if (!isFinishing && !isDestroyed) {
            mViewPagerFull.adapter = getPagerAdapter(model) {
                onHideItemSelected(it)
            }
            mViewPagerFull.adapter?.let {
                mViewPagerFull.offscreenPageLimit = it.count
            }
            if (model.screens.isNotEmpty()) {
                val options = RequestOptions()
                    .transform(BlurBitmapTransform(applicationContext))
                if (model.isDownloaded) {
                    // A downloaded theme prefers its first local preview file, read on the IO
                    // thread. The lifecycle is checked again on the main thread because the
                    // activity may have closed in the meantime. The remote URL of screens[0] is
                    // the fallback when no local file exists.
                    AppExecutors.executeOnIoThread {
                        val list = DyLocalPrefRepository.loadPreviewThemeScreensIO(
                            applicationContext,
                            model.packageName
                        )
                        AppExecutors.executeOnMainThread {
                            if (!isFinishing && !isDestroyed) {
                                if (list.isNotEmpty()) {
                                    Glide.with(this).load(File(list[0])).apply(options)
                                        .into(imageBlur)
                                } else {
                                    Glide.with(this).load(model.screens[0].toThemeUrl())
                                        .apply(options).into(imageBlur)
                                }
                            }
                        }
                    }
                } else {
                    Glide.with(this).load(model.screens[0].toThemeUrl()).apply(options)
                        .into(imageBlur)
                }
            }
        }
    }

    /**
     * Marks the model downloaded and redraws it before offering the suggestion sheet. Its callback
     * applies the theme and closes the whole task, falling back to finish if finishAffinity
     * throws.
     */
    override fun downloaded(model: DyThemeEntity) {
        model.isDownloaded = true
        updateDownloadState(model)
        showSuggestionBottomSheet {
            // If the activity is finishing or its window is destroyed, don't finish here.
            if (!isFinishing && !isDestroyed) {
                ThemeUtils.applyDIYTheme(this, model.packageName)
                // Call finishAffinity or finish here.
                try {
                    this.finishAffinity()
                } catch (e: Exception) {
                    this.finish()
                }
            }
        }
    }

    override fun isApplied(): Boolean {
        return recyclerAdapter.isApplied()
    }

    /**
     * PlayStore themes are removed through the system uninstall screen. EXTRA_RETURN_RESULT makes
     * it return a result code to uninstallTheme. Other themes are deleted through the view model,
     * whose callback repeats the same reset and broadcast steps.
     */
    override fun requestDelete() {
        itemModel?.let { itemModel ->
            if(itemModel.themeType == ThemeType.PlayStore){
                val packageUri = Uri.parse("package:${itemModel.packageName}")
                val uninstallIntent = Intent(Intent.ACTION_DELETE, packageUri).putExtra(Intent.EXTRA_RETURN_RESULT, true)
                uninstallTheme.launch(uninstallIntent)
            } else {
                viewModel.deleteFile(applicationContext, itemModel) {
                    // Perform actions after successful deleting
                    itemModel.isDownloaded = false
                    updateDownloadState(itemModel)
                    recyclerAdapter.setTheme(itemModel)
                    if (DyLocalPrefRepository.getIconPack(applicationContext) == itemModel.packageName) {
                        if (!recyclerAdapter.resetToDefaultTheme()) {
                            recyclerAdapter.notifyItemChanged(0)
                        }
                        LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"))
                    } else {
                        recyclerAdapter.notifyItemChanged(0)
                    }
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(
                            Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
                                .putExtra("extra_id", itemModel.uuid)
                                .putExtra("extra_pack", itemModel.packageName)
                        )
                }
            }

        }
    }

    /**
     * A tap on a theme that is already liked is ignored. With no model loaded, the tap still goes
     * to the base class.
     */
    override fun onLikeTap(v: View) {
        itemModel?.let {
            if (it.isLiked) return
        }
        super.onLikeTap(v)
    }

    override fun getItemTitle(): String {
        // Empty while no model is loaded.
        return itemModel?.name ?: ""
    }

    /**
     * @param item item selected for preview
     */
    fun onItemSelected(item: Int) {

        disableAutoScroll()
        mViewPagerFull.setCurrentItem(item, true)
        fullView.visibility = View.VISIBLE

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Called with the pager's page index, which is copied to the adapter so the list shows the
     * same screen that was last viewed full screen.
     */
    private fun onHideItemSelected(it: Int) {
        recyclerAdapter.setPosition(it)
        fullView.visibility = View.INVISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }



    /**
     * Returns the pager at once with the remote screen list. For a downloaded theme, local
     * previews are read on the IO thread and swapped in with update(true, path), but only when the
     * list is not empty and the activity is still alive.
     */
    fun getPagerAdapter(themePojo: DyThemeEntity, onTap: (Int) -> Unit): PromoPager {
        var pager = PromoPager(
            mActivity = this,
            photoModels = themePojo.screens.toMutableList(),
            autoPlay = false,
            ratio = themePojo.ratio,
            onTap = onTap
        )
        if (themePojo.isDownloaded) {
            AppExecutors.executeOnIoThread {
                val previewPath = DyLocalPrefRepository.loadPreviewThemeScreens(
                    applicationContext,
                    themePojo.packageName
                )
                if (previewPath.isNotEmpty()) {
                    AppExecutors.executeOnMainThread {
                        if (!isFinishing && !isDestroyed) {
                            pager.update(true, previewPath)
                        }
                    }
                }
            }
        }
        return pager
    }

    /**
     * Back first closes an open full-screen preview at its current page. Otherwise, a screen
     * opened with src "Launcher" starts ThemesActivity by component name before finishing.
     */
    override fun exitOnBackPressed() {
        if (fullView.visibility == View.VISIBLE) {
            onHideItemSelected(mViewPagerFull.currentItem)
        } else {
            val src = intent?.getStringExtra("src")
            if (src == "Launcher") {
                startActivity(Intent().setComponent(ComponentName(this, "com.welrovan.smart.android.settings.ui.ThemesActivity")))
            }
            finish()
        }
    }

    override fun prepareMenu(menu: PopupMenu): Boolean {
        // Delete is offered only for a loaded theme that is downloaded.
        menu.menu.findItem(R.id.delete).isVisible = itemModel != null && itemModel!!.isDownloaded
        return false
    }

    /**
     * disable auto scrolling in the recycler view adapter for full preview
     */
    private fun disableAutoScroll() {
        recyclerAdapter.disable()
    }

    companion object {
        /**
         * show reset to default theme dialog
         */
        private fun showAlertDefault(ac: Activity) {
            // Yes applies the theme named by the fixed package string. No passes a null listener
            // and only dismisses the dialog.
            AlertDialog.Builder(ac)
                .setTitle(com.welrovan.smart.android.core.R.string.reset_theme_title)
                .setMessage(com.welrovan.smart.android.core.R.string.reset_theme_message)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.reset_btn_yes) { _, _ ->
                    ThemeUtils.applyTheme(
                        ac,
                        "com.welrovan.smart.android"
                    )
                }//reset to default
                .setNegativeButton(com.welrovan.smart.android.core.R.string.reset_btn_no, null)
                .create()
                .show()
        }

        /**
         * show "reset to system theme" dialog
         */
        private fun showSystemAlertDefault(ac: Activity) {
            // Yes applies "system_theme". No only dismisses the dialog.
            AlertDialog.Builder(ac)
                .setTitle(com.welrovan.smart.android.core.R.string.reset_system_theme_title)
                .setMessage(com.welrovan.smart.android.core.R.string.reset_theme_message_no)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.reset_btn_yes) { _, _ ->
                    ThemeUtils.applyTheme(
                        ac,
                        "system_theme"
                    )
                } //reset to system
                .setNegativeButton(com.welrovan.smart.android.core.R.string.reset_btn_no, null)
                .create()
                .show()
        }


        /**
         * The app's own package shows the reset dialog instead of a detail screen. When the caller
         * is already the detail activity, the theme is reloaded in place. Otherwise the settings
         * ThemeDetailActivity is started by class name as a DyTheme with request code 11.
         */
        fun start(activity: Activity, packageName: String, source: String) {
            if (packageName == activity.packageName) {
                showAlertDefault(activity)
                return
            }

            if (activity is DyThemeDetailActivity) {
                activity.loadTheme(packageName, source)
                return
            }

            val componentName = ComponentName(
                activity,
                "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
            )

            activity.startActivityForResult(
                Intent().setComponent(componentName)
                    .putExtra("pName", packageName)
                    .putExtra("themeType", ThemeType.DyTheme.ordinal)
                    .putExtra("src", source), 11
            )
        }
        /**
         * Performs no own-package or in-place checks. The id is sent as the "pName" text, so
         * setViews treats it like any other name.
         */
        fun start(activity: Activity, remoteId: Int, source: String) {
            val componentName = ComponentName(
                activity,
                "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
            )

            activity.startActivityForResult(
                Intent().setComponent(componentName)
                    .putExtra("pName", remoteId.toString())
                    .putExtra("themeType", ThemeType.DyTheme.ordinal)
                    .putExtra("src", source), 11
            )
        }
        /**
         * The checks run in order: a negative id shows the system reset dialog, and the app's own
         * package shows the default reset dialog. The list and search screens may route a theme
         * through startWatch with a reward callback that carries the component, theme and source,
         * and nothing is launched here in that case.
         */
        fun start(activity: Activity, theme: DyThemeEntity, source: String = "") {
            val componentName = ComponentName(
                activity,
                "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
            )
            if (theme.id < 0) {
                showSystemAlertDefault(activity)
                return
            }
            if (theme.packageName == activity.packageName) {
                showAlertDefault(activity)
                return
            }
            if (activity is DynamicThemesActivity) {
                if (activity.shouldShowWatchButton(theme)) {
                    activity.startWatch(theme.uuid, false, WatchRewardCallback(activity, componentName, theme, source))
                    return
                }
            } else if (activity is DySearchThemeActivity) {
                if (activity.shouldShowWatchButton(theme)) {
                    activity.startWatch(theme.uuid, false, WatchSearchRewardCallback(activity, componentName, theme, source))
                    return
                }
            } else if (activity is DyThemeDetailActivity) {
                activity.loadTheme(theme.packageName, source)
                return
            }


            // The theme's own themeType ordinal is sent, so a PlayStore theme arrives with source
            // "PlayStore" in setViews whatever "src" holds.
            activity.startActivityForResult(
                Intent().setComponent(componentName)
                    .putExtra("themeType", theme.themeType.ordinal)
                    .putExtra("pName", theme.packageName)
                    .putExtra("src", source), 11
            )
        }
    }
}
