/*
 * Shows one dynamic wallpaper on a detail screen built on BaseDetailActivity. setViews asks the
 * view model to load the entity named by the intent's id. initModel then fills in the name, like
 * state, list adapter, blurred backdrop and full-size image. Like, download, delete and apply
 * actions change the shared itemModel and refresh the adapter. The companion start methods reuse a
 * detail screen that is already open, or launch one with request code 11; some launches first
 * require a watched reward ad.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.welrovan.smart.android.core.image.BlurBitmapTransform
import com.welrovan.smart.android.dytheme.adapter.DetailsWallpaperAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.vm.DyWallpaperDetailVM
import kotlinx.coroutines.launch
import java.io.File

class DyWallpaperDetailActivity : BaseDetailActivity<DyWallpaperEntity>() {

    private val recyclerAdapter by lazy { DetailsWallpaperAdapter(this) }
    private val imageFull by lazy { findViewById<ImageView>(R.id.image_full) }
    private val frameFull by lazy { findViewById<FrameLayout>(R.id.frame_fullview) }
    override fun getItemType(): TagType = TagType.Wallpaper

    override fun createLink(): Uri {
        return super.createLink("wl")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_dywallpaper_details
    }

    override fun initVm() {
        viewModel = ViewModelProvider(this).get(DyWallpaperDetailVM::class.java)
    }

    override fun setViews() {
        recyclerView.adapter = recyclerAdapter
        findViewById<View>(R.id.btn_close).setOnClickListener { toggleFullscreen(false) }
        frameFull.setOnClickListener { toggleFullscreen(false) }

        (intent.getStringExtra("id")?.let { lifecycleScope.launch {
            // With no id extra, the elvis branch calls error() instead of loading. src falls back
            // to an empty string only when extras exist, so a null bundle gives a null source.
            loadNextWallpaper(it, intent.extras?.getString("src", ""))
        } } ?: error())
    }

    override fun getItemTitle(): String = itemModel?.name ?: ""

    override fun prepareMenu(menu: PopupMenu): Boolean {
        // Delete is visible only while the current model is marked downloaded; with no model
        // loaded yet it is hidden.
        menu.menu.findItem(R.id.delete).isVisible = itemModel?.isDownloaded == true
        return false
    }

    /**
     * Shows progress and asks the view model to load the item for id and source, with error() as
     * the failure callback. Afterwards the list scrolls back to row 0, so an item loaded in place
     * starts at the top.
     */
    fun loadNextWallpaper(id: String, source: String?) {
        updateProgress(true)
        lifecycleScope.launch {
            viewModel.init(applicationContext, id, source) {
                error()
            }
            recyclerView.smoothScrollToPosition(0)
        }
    }

    override fun onLikeTap(v: View) {
        // A tap on an item that is already liked is ignored, so this path never sends a second
        // like and never unlikes.
        if(itemModel?.isLiked == true) return
        super.onLikeTap(v)
    }

    /**
     * itemModel and the ids are set before the views because getShareId, onLike, the menu and the
     * actions all read them.
     */
    override fun initModel(model: DyWallpaperEntity?) {
        if (model == null) {
            error()
            return
        }
        sererId = model.serverId
        id = model.id
        itemModel = model
        tvName.text = model.name
        updateLike(model.isLiked)
        recyclerAdapter.setWallpaper(model)
        updateProgress(false)
        Glide.with(this).load(model.thumb.toWallpaperUrl()).transform(BlurBitmapTransform(applicationContext)).into(imageBlur)
        // A downloaded model whose local file still exists loads from disk and returns early. A
        // missing file, or a model that is not downloaded, falls through to the remote filePath
        // URL.
        if(model.isDownloaded) {
            val downloaded = DyWallpaperRepository.instance.getDownloadFile(applicationContext, model)
            if(downloaded.exists()) {
                Glide.with(this).load(downloaded).into(imageFull)
                return
            }
        }

        Glide.with(this).load(model.filePath.toWallpaperUrl()).into(imageFull)

    }

    /**
     * Uses the uuid when a model is loaded, and falls back to sererId as text otherwise.
     */
    override fun getShareId(): String = itemModel?.uuid ?: sererId.toString()

    override suspend fun onLike(): Boolean {
        if (itemModel == null) return false
        // likeItem returning null counts as not liked.
        return DyWallpaperRepository.instance.likeItem(applicationContext, itemModel!!) ?: false
    }

    override fun postLike(result: Boolean) {
        itemModel?.also {
            it.isLiked = result
            recyclerAdapter.setWallpaper(it)
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Otherwise it marks the model
     * downloaded, redraws adapter row 0 and offers a bottom sheet whose action applies the
     * wallpaper.
     */
    override fun downloaded(model: DyWallpaperEntity) {
        if(isFinishing || isDestroyed) return
        model.isDownloaded = true
        recyclerAdapter.notifyItemChanged(0)
        showSuggestionBottomSheet { setWallpaper(null as View?) }
    }

    /**
     * When the view model reports the delete, the model is marked not downloaded and the adapter
     * is refreshed. The uuid is then broadcast locally under the delete action.
     */
    override fun requestDelete() {
        itemModel?.also {
            viewModel.deleteFile(applicationContext, it) {
                it.isDownloaded = false
                recyclerAdapter.setWallpaper(it)
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE").putExtra("extra_id", it.uuid))
            }
        }


    }

    override fun exitOnBackPressed() {
        finish()
    }

    /**
     * true shows the full-size frame, makes the content INVISIBLE so its layout space is kept, and
     * sets the fullscreen flag; false reverses all three. Both the close button and a tap on the
     * frame pass false.
     */
    fun toggleFullscreen(show: Boolean) {
        frameFull.visibility = if(show) View.VISIBLE else View.GONE
        mViewContent.visibility = if(show) View.INVISIBLE else View.VISIBLE
        if(show) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns at once without a model. On completion the loader is hidden and the lock reload
     * broadcast, limited to this package, is always sent. Only on success does the adapter reload
     * the applied wallpaper and a toast appear.
     */
    fun setWallpaper(v: View?) {
        if(itemModel == null) {
            return
        }

        lifecycleScope.launch {
            val loading = findViewById<View>(R.id.progress_loader)
            loading.visibility = View.VISIBLE
            ApplyWallpaper.setWallpaper(this@DyWallpaperDetailActivity, itemModel!!) {
                loading.visibility = View.GONE

                sendBroadcast(Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK").setPackage(packageName)
                )
                if(it) {
                    recyclerAdapter.reloadAppliedWallpaper()
                    Toast.makeText(this@DyWallpaperDetailActivity, R.string.dy_msg_wallpaper_success, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    companion object {
        /**
         * Called from a detail screen, it loads in place with an empty source. From
         * DynamicThemesActivity or DySearchThemeActivity, when shouldShowWatchWallpaperButton is
         * true, the launch waits for startWatch and happens only if watched is true. Otherwise it
         * launches at once.
         */
        fun start(activity: Activity, wallpaper: DyWallpaperEntity) {
            if (activity is DyWallpaperDetailActivity) {
                activity.loadNextWallpaper(wallpaper.uuid, "")
                return
            }

            val intent = Intent(activity, DyWallpaperDetailActivity::class.java)
                .putExtra("id", wallpaper.uuid)
                .putExtra("src", "")
            if(activity is DynamicThemesActivity && activity.shouldShowWatchWallpaperButton(wallpaper)) {
                activity.startWatch(wallpaper.uuid, true, object : DynamicThemesActivity.RewardAdCallback {
                    override fun onComplete(watched: Boolean) {
                        if(watched) activity.startActivityForResult(intent, 11)
                    }
                })
                return
            }

            if(activity is DySearchThemeActivity && activity.shouldShowWatchWallpaperButton(wallpaper)) {
                activity.startWatch(wallpaper.uuid, true, object : DynamicThemesActivity.RewardAdCallback {
                    override fun onComplete(watched: Boolean) {
                        if(watched) activity.startActivityForResult(intent, 11)
                    }
                })
                return
            }
            activity.startActivityForResult(intent, 11)
        }

        /**
         * Applies the same in-place reuse but passes the given source, and never checks for a
         * reward ad.
         */
        fun start(activity: Activity, id: String, source: String) {
            if (activity is DyWallpaperDetailActivity) {
                activity.loadNextWallpaper(id, source)
                return
            }
            activity.startActivityForResult(
                Intent(activity, DyWallpaperDetailActivity::class.java)
                    .putExtra("id", id)
                    .putExtra("src", source), 11)
        }
    }

}
