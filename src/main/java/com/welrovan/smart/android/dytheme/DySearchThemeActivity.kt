/*
 * Runs a search screen over the theme or wallpaper catalogue. onCreate wires the search field and
 * loads the filter rows. Depending on the launching intent's extras, it then either lists one tag,
 * colour or category, or runs the passed query. search, listBy and listByCreator each hand a
 * loader to show, which runs it on the IO dispatcher and replaces the result list with one
 * tappable row per item; a tap opens the theme or wallpaper detail screen. The screen's kind is
 * read once from the intent and selects the repository for every lookup. Subclasses supply the
 * banner, the reward-ad watch and its cancellation on destroy.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.welrovan.smart.android.R
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.repository.IDyRepository
import com.welrovan.smart.android.settings.ui.SearchThemesActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base of SearchThemesActivity: searches the theme or wallpaper catalogue by name or tag (the server, or the
 * stored index offline), and lists the items of a tag, colour, creator or category.
 */
abstract class DySearchThemeActivity : AppCompatActivity() {

    /** Themes or wallpapers, as the hub page that opened the screen says. */
    private val tagType by lazy { intent.getStringExtra(EXTRA_TAG_TYPE)?.let { enumValueOf<TagType>(it) } ?: TagType.Theme }

    /**
     * A getter, not a stored value: each access asks the kind's repository singleton. Theme picks
     * the theme repository and any other TagType picks the wallpaper one.
     */
    private val repository: IDyRepository<*>
        get() = if (tagType == TagType.Theme) DyThemeRepository.getInstance() else DyWallpaperRepository.getInstance()

    /**
     * Created on first use by getProViewTracker and kept for the activity's life.
     */
    private var proViewTracker: DynamicThemesActivity.ProViewTracker? = null

    /**
     * Builds the tracker with the application context on the first call and caches it, so later
     * calls return the same instance.
     */
    fun getProViewTracker(): DynamicThemesActivity.ProViewTracker =
        proViewTracker ?: DynamicThemesActivity.ProViewTracker(applicationContext).also { proViewTracker = it }

    /**
     * Defaults to false; subclasses that load a reward ad override it.
     */
    open fun isRewardVideoLoaded(): Boolean = false

    /**
     * A watch button is offered only for a premium theme whose uuid the tracker has not yet marked
     * as viewed.
     */
    open fun shouldShowWatchButton(theme: DyThemeEntity): Boolean =
        theme.isPremium() && !getProViewTracker().isViewed(theme.uuid)

    /**
     * Same rule for wallpapers, where premium means isPro equal to 1; any other value hides the
     * button.
     */
    open fun shouldShowWatchWallpaperButton(wallpaper: DyWallpaperEntity): Boolean =
        wallpaper.isPro == 1 && !getProViewTracker().isViewed(wallpaper.uuid)

    abstract fun startWatch(localPath: String, isWall: Boolean, callback: DynamicThemesActivity.RewardAdCallback)

    protected abstract fun cancelRewardCallback()

    protected abstract fun loadBanner()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_search)
        val input = findViewById<EditText>(R.id.search_input)
        // The listener consumes only the search action, so other IME actions keep their default
        // handling. Blank text is then ignored by search.
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(v.text.toString())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        loadBanner()
        // The filter rows load on their own coroutine and fill a different container than the
        // results, so they do not wait for the query below.
        showFilters()
        val queryType = intent.getStringExtra(EXTRA_QUERY_TYPE)
        // An EXTRA_QUERY_TYPE extra wins over EXTRA_QUERY: the screen lists one entity's items,
        // parsing the value as that entity's JSON, or "{}" when the value is missing. Without it,
        // a passed query is put into the field and searched at once; with neither extra, only the
        // filters show.
        if (queryType != null) listBy(enumValueOf(queryType), intent.getStringExtra(EXTRA_QUERY_VALUE) ?: "{}")
        else intent.getStringExtra(EXTRA_QUERY)?.let { input.setText(it); search(it) }
    }

    /** Lists the items of the screen's kind (themes or wallpapers) matching [query] by name or tag. */
    fun search(query: String) {
        // Empty or whitespace-only text starts no load and leaves the current results in place.
        if (query.isBlank()) return
        // Online, this loads the first page of the server search. Offline, themes come from the
        // stored search index, while wallpaper index entries are resolved to their stored
        // entities, skipping any uuid with no stored wallpaper.
        show { context ->
            if (isNetworkAvailable()) {
                // The repository is star-projected, so the page is cast to a pair whose first
                // element is the item list.
                @Suppress("UNCHECKED_CAST")
                (repository.searchQuery(context, query, 1) as Pair<List<Any>, Int>).first
            } else if (tagType == TagType.Theme) {
                repository.searchLocalItems(query)
            } else {
                val dao = (DyWallpaperRepository.getInstance() as DyRepository<*>).database.dyWallpapersDao()
                repository.searchLocalItems(query).mapNotNull { dao.getWallpaperByUUID((it as DyWallpaperPageIndex).uuid) }
            }
        }
    }

    /** Lists the items of one tag, colour or category, given as the JSON of its entity (as [openSearch] passes it). */
    fun listBy(queryType: QueryType, json: String) {
        // The JSON is decoded into the entity class that matches queryType, and the repository
        // then loads page 1 of that entity's items.
        val gson = Gson()
        show { context ->
            val page = when (queryType) {
                QueryType.TAG -> repository.loadRelatedByTag(context, gson.fromJson(json, DyTagsEntity::class.java), 1)
                QueryType.COLOR -> repository.loadRelatedByColor(context, gson.fromJson(json, DyColorsEntity::class.java), 1)
                QueryType.CATEGORY -> repository.loadItemsByCategory(context, gson.fromJson(json, DyCategoryEntity::class.java), 1)
            }
            @Suppress("UNCHECKED_CAST")
            (page as Pair<List<Any>, Int>).first
        }
    }

    /** Lists the items of one creator. */
    fun listByCreator(creator: String) = show { context ->
        @Suppress("UNCHECKED_CAST")
        (repository.loadRelatedByCreator(context, creator, 1) as Pair<List<Any>, Int>).first
    }

    /**
     * Runs load on the IO dispatcher with the application context, then, back on the main thread,
     * removes every row in search_results before adding the new ones. When two loads overlap, the
     * one that finishes last is what stays shown.
     */
    private fun show(load: suspend (Context) -> List<Any>) {
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) { load(applicationContext) }
            val list = findViewById<LinearLayout>(R.id.search_results)
            list.removeAllViews()
            items.forEach { item ->
                list.addView(TextView(this@DySearchThemeActivity).apply {
                    // Items must be themes, wallpapers or theme search index entries; any other
                    // type makes the cast throw.
                    text = when (item) {
                        is DyThemeEntity -> item.name
                        is DyWallpaperEntity -> item.name
                        else -> (item as DyThemeSearchPageIndex).name
                    }
                    setOnClickListener { open(item) }
                })
            }
        }
    }

    /** Opens the detail screen of a listed theme or wallpaper. */
    private fun open(item: Any) {
        // An index entry opens the detail screen by package name with an empty second argument;
        // items of any other type are ignored.
        when (item) {
            is DyThemeEntity -> DyThemeDetailActivity.start(this, item)
            is DyWallpaperEntity -> DyWallpaperDetailActivity.start(this, item)
            is DyThemeSearchPageIndex -> DyThemeDetailActivity.start(this, item.packageName, "")
        }
    }

    /** Rows of the kind's tags, colours, creators and categories; a tap lists the items of that one. */
    private fun showFilters() {
        // checkInitDb is awaited first on the IO dispatcher. Then the tags, colours, creators and
        // categories are read, and each becomes a list of name and tap-action pairs.
        lifecycleScope.launch {
            val context = applicationContext
            val gson = Gson()
            val rows = withContext(Dispatchers.IO) {
                repository.checkInitDb(context)
                listOf(
                    repository.getTags(context).map { tag -> tag.name to { listBy(QueryType.TAG, gson.toJson(tag)) } },
                    repository.getColors(context).map { color -> color.name to { listBy(QueryType.COLOR, gson.toJson(color)) } },
                    repository.getAllCreators(context).map { creator -> creator to { listByCreator(creator) } },
                    repository.getCategories(context).map { category -> category.name to { listBy(QueryType.CATEGORY, gson.toJson(category)) } }
                )
            }
            val filters = findViewById<LinearLayout>(R.id.search_filters)
            // 8 dp converted to pixels: on a density of 2.0, 8 * 2.0 gives 16 px on each side of a
            // chip.
            val pad = (8 * resources.displayMetrics.density).toInt()
            // A kind with no entries gets no row. Each other kind gets its own horizontally
            // scrolling row of chips, in the order tags, colours, creators, categories.
            rows.filter { it.isNotEmpty() }.forEach { chips ->
                val row = LinearLayout(this@DySearchThemeActivity)
                chips.forEach { (name, onTap) ->
                    row.addView(TextView(this@DySearchThemeActivity).apply {
                        text = name
                        setPadding(pad, pad, pad, pad)
                        // A tap replaces the current results with that entity's items through
                        // listBy or listByCreator.
                        setOnClickListener { onTap() }
                    })
                }
                filters.addView(HorizontalScrollView(this@DySearchThemeActivity).apply { addView(row) })
            }
        }
    }

    override fun onDestroy() {
        // Subclasses drop their pending reward callback here, before the activity's own teardown.
        cancelRewardCallback()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_QUERY = "query"
        const val EXTRA_TAG_TYPE = "tagType"
        const val EXTRA_QUERY_TYPE = "queryType"
        const val EXTRA_QUERY_VALUE = "queryValue"

        /** The search screen for [tagType]: the hub's own (getSearchIntent) when [activity] is the hub. */
        fun searchIntent(activity: Activity, tagType: TagType): Intent =
            ((activity as? DynamicThemesActivity)?.getSearchIntent() ?: Intent(activity, SearchThemesActivity::class.java))
                .putExtra(EXTRA_TAG_TYPE, tagType.name)

        /**
         * Starts the search screen for tagType with no query, so it opens showing only the filter
         * rows.
         */
        fun openSearch(activity: Activity, tagType: TagType) {
            activity.startActivity(searchIntent(activity, tagType))
        }

        /** Opens the search screen listing the items of one tag, colour or category ([query] is its entity as JSON). */
        fun openSearch(activity: Activity, tagType: TagType, queryType: QueryType, query: String) {
            // Both extras go on the same intent, so the new screen's onCreate takes the listBy
            // path rather than the text search.
            activity.startActivity(
                searchIntent(activity, tagType).putExtra(EXTRA_QUERY_TYPE, queryType.name).putExtra(EXTRA_QUERY_VALUE, query)
            )
        }
    }
}
