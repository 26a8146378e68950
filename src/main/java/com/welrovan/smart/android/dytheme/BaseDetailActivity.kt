package com.welrovan.smart.android.dytheme

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.vm.DyDetailViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Detail screen of one catalogue item (theme or wallpaper): name, blurred background, the item's
 * list, and the like, download, share and menu actions of its bar.
 */
abstract class BaseDetailActivity<T> : AppCompatActivity() {

    lateinit var viewModel: DyDetailViewModel<T>
    var itemModel: T? = null
    var sererId: Int = 0
    var id: Int = 0

    val recyclerView: RecyclerView by lazy { findViewById(R.id.recyclerView) }
    val tvName: TextView by lazy { findViewById(R.id.tv_name) }
    val imageBlur: ImageView by lazy { findViewById(R.id.image_blur) }
    val fullView: View by lazy { findViewById(R.id.full_view) }
    val mViewContent: View by lazy { findViewById(R.id.view_content) }
    private val btnLike: View by lazy { findViewById(R.id.btn_like) }
    private val btnDownload: TextView by lazy { findViewById(R.id.btn_download) }
    private var downloading = false

    abstract fun initVm()
    abstract fun getLayoutId(): Int
    protected abstract fun setViews()
    abstract fun getItemType(): TagType
    abstract fun initModel(model: T?)
    abstract fun getShareId(): String
    abstract fun createLink(): Uri
    abstract suspend fun onLike(): Boolean
    abstract fun postLike(result: Boolean)
    abstract fun downloaded(model: T)
    abstract fun requestDelete()
    abstract fun getItemTitle(): String
    abstract fun exitOnBackPressed()
    abstract fun prepareMenu(menu: PopupMenu): Boolean
    open fun isApplied(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initVm()
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btn_back).setOnClickListener { exitOnBackPressed() }
        findViewById<View>(R.id.btn_share).setOnClickListener { share() }
        findViewById<View>(R.id.btn_more).setOnClickListener { showMenu(it) }
        btnLike.setOnClickListener { onLikeTap(it) }
        btnDownload.setOnClickListener { onDownloadTap() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = exitOnBackPressed()
        })
        viewModel.itemModel.observe(this) {
            initModel(it)
            updateDownloadButton()
        }
        setViews()
    }

    fun updateProgress(show: Boolean) {
        findViewById<View>(R.id.progress_detail).visibility = if (show) View.VISIBLE else View.GONE
        if (show) findViewById<View>(R.id.tv_error).visibility = View.GONE
    }

    /** The item could not be loaded: the error text in place of the content. */
    fun error() {
        updateProgress(false)
        findViewById<View>(R.id.tv_error).visibility = View.VISIBLE
        btnDownload.visibility = View.GONE
    }

    fun updateLike(liked: Boolean) {
        btnLike.isSelected = liked
    }

    open fun onLikeTap(v: View) {
        if (itemModel == null) return
        lifecycleScope.launch {
            val liked = onLike()
            updateLike(liked)
            postLike(liked)
        }
    }

    /** The link of a catalogue item on the store's site: <api>/<type>/<share id>. */
    fun createLink(type: String): Uri =
        Uri.parse(DyApiService.apiUrl).buildUpon().appendPath(type).appendPath(getShareId()).build()

    private fun share() {
        if (itemModel == null) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getItemTitle())
            .putExtra(Intent.EXTRA_TEXT, createLink().toString())
        startActivity(Intent.createChooser(send, getString(R.string.dy_share_title)))
    }

    private fun showMenu(anchor: View) {
        if (itemModel == null) return
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_dy_detail, popup.menu)
        popup.setOnMenuItemClickListener {
            if (it.itemId == R.id.delete) requestDelete()
            true
        }
        if (!prepareMenu(popup)) popup.show()
    }

    private fun isDownloaded(item: T): Boolean = viewModel.repository.getDownloadFile(this, item).exists()

    private fun updateDownloadButton() {
        val item = itemModel ?: return
        btnDownload.visibility = View.VISIBLE
        btnDownload.setText(
            when {
                downloading -> R.string.dy_downloading
                !isDownloaded(item) -> R.string.dy_download
                isApplied() -> R.string.dy_applied
                else -> R.string.dy_apply
            }
        )
    }

    /** Downloads the item's file (or applies it when it is on the device already). */
    private fun onDownloadTap() {
        val item = itemModel ?: return
        if (downloading) return
        if (isDownloaded(item)) {
            if (!isApplied()) downloaded(item)
            return
        }
        downloading = true
        updateDownloadButton()
        lifecycleScope.launch {
            val repository = viewModel.repository
            val url = repository.getDownloadUrl(applicationContext, item)
            val target = repository.getDownloadFile(applicationContext, item)
            val ok = url != null && withContext(Dispatchers.IO) { fetch(url, target, getItemType() == TagType.Theme) }
            downloading = false
            if (ok) {
                repository.onDownloaded(applicationContext, item)
                downloaded(item)
            } else {
                android.widget.Toast.makeText(this@BaseDetailActivity, R.string.dy_download_failed, android.widget.Toast.LENGTH_SHORT).show()
            }
            if (!isFinishing && !isDestroyed) updateDownloadButton()
        }
    }

    /** Writes the file at [url] to [target]; a theme's archive is unpacked into the folder [target]. */
    private fun fetch(url: String, target: File, unzip: Boolean): Boolean = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) return false
            connection.inputStream.use { input ->
                if (unzip) {
                    val tmp = File(target.parentFile, target.name + ".part")
                    tmp.deleteRecursively()
                    ZipInputStream(input).use { zip ->
                        generateSequence { zip.nextEntry }.forEach { entry ->
                            val out = File(tmp, entry.name)
                            if (!out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) return false
                            if (entry.isDirectory) out.mkdirs()
                            else {
                                out.parentFile?.mkdirs()
                                out.outputStream().use { zip.copyTo(it) }
                            }
                        }
                    }
                    target.deleteRecursively()
                    tmp.renameTo(target)
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { input.copyTo(it) }
                    true
                }
            }
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    /** A sheet at the bottom suggesting to apply what was just downloaded; "Apply" runs [onApply]. */
    fun showSuggestionBottomSheet(onApply: () -> Unit) {
        if (isFinishing || isDestroyed) return
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_dy_suggestion)
        dialog.findViewById<TextView>(R.id.suggestion_title).text = getItemTitle()
        dialog.findViewById<View>(R.id.btn_apply).setOnClickListener {
            dialog.dismiss()
            onApply()
        }
        dialog.findViewById<View>(R.id.btn_later).setOnClickListener { dialog.dismiss() }
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }
}
