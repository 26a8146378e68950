package com.welrovan.smart.android.dytheme

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welrovan.smart.android.R
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Base of SearchThemesActivity: searches the theme catalogue by name or tag (the server, or the stored index offline). */
abstract class DySearchThemeActivity : AppCompatActivity() {

    private var proViewTracker: DynamicThemesActivity.ProViewTracker? = null

    fun getProViewTracker(): DynamicThemesActivity.ProViewTracker =
        proViewTracker ?: DynamicThemesActivity.ProViewTracker(applicationContext).also { proViewTracker = it }

    open fun isRewardVideoLoaded(): Boolean = false

    open fun shouldShowWatchButton(theme: DyThemeEntity): Boolean =
        theme.isPremium() && !getProViewTracker().isViewed(theme.uuid)

    open fun shouldShowWatchWallpaperButton(wallpaper: DyWallpaperEntity): Boolean =
        wallpaper.isPro == 1 && !getProViewTracker().isViewed(wallpaper.uuid)

    abstract fun startWatch(localPath: String, isWall: Boolean, callback: DynamicThemesActivity.RewardAdCallback)

    protected abstract fun cancelRewardCallback()

    protected abstract fun loadBanner()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_search)
        val input = findViewById<EditText>(R.id.search_input)
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(v.text.toString())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        loadBanner()
        intent.getStringExtra(EXTRA_QUERY)?.let { input.setText(it); search(it) }
    }

    /** Lists the names of the themes matching [query]. */
    fun search(query: String) {
        if (query.isBlank()) return
        lifecycleScope.launch {
            val names = withContext(Dispatchers.IO) {
                val repository = DyThemeRepository.getInstance()
                if (isNetworkAvailable()) {
                    @Suppress("UNCHECKED_CAST")
                    (repository.searchQuery(applicationContext, query, 1) as Pair<List<DyThemeEntity>, Int>).first.map { it.name }
                } else {
                    repository.searchLocalItems(query).map { (it as DyThemeSearchPageIndex).name }
                }
            }
            val list = findViewById<LinearLayout>(R.id.search_results)
            list.removeAllViews()
            names.forEach { name -> list.addView(TextView(this@DySearchThemeActivity).apply { text = name }) }
        }
    }

    override fun onDestroy() {
        cancelRewardCallback()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_QUERY = "query"
    }
}
