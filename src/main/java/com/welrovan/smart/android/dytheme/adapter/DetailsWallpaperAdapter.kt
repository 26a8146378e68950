package com.welrovan.smart.android.dytheme.adapter

import android.app.WallpaperManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

/**
 * The wallpaper detail list: row 0 is the wallpaper (preview opening the full view, creator,
 * counts, whether it is the system wallpaper), then related wallpapers, each opening in place.
 */
class DetailsWallpaperAdapter(private val activity: DyWallpaperDetailActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var wallpaper: DyWallpaperEntity? = null
    private var related: List<DyWallpaperEntity> = emptyList()
    private var applied = false

    init {
        activity.viewModel.relatedModels.observe(activity) {
            related = it
            notifyDataSetChanged()
        }
    }

    fun setWallpaper(model: DyWallpaperEntity) {
        wallpaper = model
        applied = isSystemWallpaper(model)
        notifyDataSetChanged()
    }

    /** Reads again whether the shown wallpaper is the system's (after it was set). */
    fun reloadAppliedWallpaper() {
        wallpaper?.let { applied = isSystemWallpaper(it) }
        notifyItemChanged(0)
    }

    private fun isSystemWallpaper(model: DyWallpaperEntity): Boolean {
        val id = DyLocalPrefRepository.getWallpaperId(activity, model.uuid)
        return id >= 0 && id == WallpaperManager.getInstance(activity).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    }

    override fun getItemCount(): Int = if (wallpaper == null) 0 else 1 + related.size

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_WALLPAPER else TYPE_RELATED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_WALLPAPER) {
            HeaderHolder(inflater.inflate(R.layout.adapter_dy_wallpaper_header, parent, false))
        } else {
            RelatedHolder(inflater.inflate(R.layout.adapter_dy_detail_related, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderHolder) holder.bind(wallpaper!!) else (holder as RelatedHolder).bind(related[position - 1])
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val preview: ImageView = view.findViewById(R.id.wallpaper_preview)
        private val creator: TextView = view.findViewById(R.id.tv_creator)
        private val stats: TextView = view.findViewById(R.id.tv_stats)
        private val appliedView: TextView = view.findViewById(R.id.tv_applied)

        fun bind(model: DyWallpaperEntity) {
            creator.text = model.creator
            stats.text = activity.getString(R.string.dy_detail_stats, model.likes, model.downloads, model.fileSizeFormatted)
            appliedView.visibility = if (applied) View.VISIBLE else View.GONE
            Glide.with(activity).load(model.thumb.toWallpaperUrl()).loadScaleCropInto(preview)
            preview.setOnClickListener { activity.toggleFullscreen(true) }
        }
    }

    private inner class RelatedHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumb: ImageView = view.findViewById(R.id.related_thumb)
        private val name: TextView = view.findViewById(R.id.related_name)

        fun bind(model: DyWallpaperEntity) {
            name.text = model.name
            Glide.with(activity).load(model.thumb.toWallpaperUrl()).loadScaleCropInto(thumb)
            itemView.setOnClickListener { DyWallpaperDetailActivity.start(activity, model) }
        }
    }

    private companion object {
        const val TYPE_WALLPAPER = 0
        const val TYPE_RELATED = 1
    }
}
