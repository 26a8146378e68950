package com.welrovan.smart.android.dytheme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleInto
import com.welrovan.smart.android.dytheme.utils.toThemeUrl

/**
 * The theme detail list: row 0 is the theme (screenshots row, creator, counts, applied state),
 * then its related themes, each opening in place.
 */
class DetailsThemesAdapter(private val activity: DyThemeDetailActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var theme: DyThemeEntity? = null
    private var related: List<DyThemeEntity> = emptyList()
    private var screenPosition = 0
    private var autoScroll = true
    private var screensList: RecyclerView? = null

    init {
        activity.viewModel.relatedModels.observe(activity) {
            related = it
            notifyDataSetChanged()
        }
    }

    fun setTheme(model: DyThemeEntity) {
        theme = model
        notifyItemChanged(0)
    }

    /** The package of the applied theme is this one. */
    fun isApplied(): Boolean = theme?.let { it.isApplied(DyLocalPrefRepository.getIconPack(activity)) } ?: false

    /** The shown theme (just removed) is no longer the current one: the launcher's own theme is. */
    fun resetToDefaultTheme(): Boolean {
        if (theme == null) return false
        CustomIconUtils.setCurrentPack(activity.applicationContext, activity.packageName, "package")
        notifyItemChanged(0)
        return true
    }

    /** Scrolls the screenshots row to [position] (the page left in the full view). */
    fun setPosition(position: Int) {
        screenPosition = position
        screensList?.scrollToPosition(position)
    }

    /** Stops the screenshots row's auto scrolling. */
    fun disable() {
        autoScroll = false
    }

    override fun getItemCount(): Int = if (theme == null) 0 else 1 + related.size

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_THEME else TYPE_RELATED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_THEME) {
            HeaderHolder(inflater.inflate(R.layout.adapter_dy_detail_header, parent, false))
        } else {
            RelatedHolder(inflater.inflate(R.layout.adapter_dy_detail_related, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderHolder) holder.bind(theme!!) else (holder as RelatedHolder).bind(related[position - 1])
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val screens: RecyclerView = view.findViewById(R.id.screens_list)
        private val creator: TextView = view.findViewById(R.id.tv_creator)
        private val stats: TextView = view.findViewById(R.id.tv_stats)
        private val applied: TextView = view.findViewById(R.id.tv_applied)
        private val ticker = object : Runnable {
            override fun run() {
                val count = screens.adapter?.itemCount ?: 0
                if (!autoScroll || count < 2) return
                screenPosition = (screenPosition + 1) % count
                screens.smoothScrollToPosition(screenPosition)
                screens.postDelayed(this, AUTO_SCROLL_MS)
            }
        }

        init {
            screens.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            screensList = screens
        }

        fun bind(model: DyThemeEntity) {
            creator.text = model.creator
            stats.text = activity.getString(R.string.dy_detail_stats, model.likes, model.downloads, model.fileSizeFormatted)
            applied.visibility = if (isApplied()) View.VISIBLE else View.GONE
            screens.adapter = ScreensAdapter(model.screens)
            screens.scrollToPosition(screenPosition)
            screens.removeCallbacks(ticker)
            screens.postDelayed(ticker, AUTO_SCROLL_MS)
        }
    }

    private inner class ScreensAdapter(private val paths: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = paths.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_dy_detail_screen, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView.findViewById<ImageView>(R.id.screen_image)
            Glide.with(activity).load(paths[position].toThemeUrl()).loadScaleInto(image)
            holder.itemView.setOnClickListener { activity.onItemSelected(holder.bindingAdapterPosition) }
        }
    }

    private inner class RelatedHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumb: ImageView = view.findViewById(R.id.related_thumb)
        private val name: TextView = view.findViewById(R.id.related_name)

        fun bind(model: DyThemeEntity) {
            name.text = model.name
            Glide.with(activity).load(model.thumb.toThemeUrl()).loadScaleInto(thumb)
            itemView.setOnClickListener { DyThemeDetailActivity.start(activity, model, activity.intent.getStringExtra("src") ?: "") }
        }
    }

    private companion object {
        const val TYPE_THEME = 0
        const val TYPE_RELATED = 1
        const val AUTO_SCROLL_MS = 3000L
    }
}
