/*
 * Builds the wallpapers page of the hub the same way as the themes page. It uses an
 * activity-scoped list model, a grid adapter for stored wallpapers and a horizontal trending row.
 * Thumbnails always go through toWallpaperUrl, and taps open the wallpaper detail screen for a
 * stored entity.
 */
package com.welrovan.smart.android.dytheme.fragment

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.fragment.BaseSectionListFragment.Companion.TopItemHolder
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.vm.DyViewModelX

/** The hub's wallpapers page. */
class DyWallpaperListFragment : BaseSectionListFragment<DyWallpaperEntity>() {
    override val tagType = TagType.Wallpaper
    override val nameRes = R.string.dy_title_wallpapers

    /** The wallpapers' list model, kept by the activity like the themes' one. */
    class WallpaperListVM : DyViewModelX<DyWallpaperEntity>(DyWallpaperRepository.getInstance())

    override fun initAdapter(columnCount: Int) {
        /**
         * ViewModelProvider keys models by class, so this nested subclass gets its own instance
         * per activity, apart from DyThemeVM, while reusing all of DyViewModelX's loading.
         */
        viewModel = ViewModelProvider(requireActivity())[WallpaperListVM::class.java]
        /**
         * Unlike the themes page, there is no file: check here, so every thumbnail path is passed
         * to toWallpaperUrl.
         */
        recyclerAdapter = DyListAdapter(requireActivity(), columnCount, { reload() },
            { it.name }, { it.thumb.toWallpaperUrl() }, { it.uuid }, ::openItem)
        /**
         * The featured row scrolls sideways as a single line of items.
         */
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFeatured).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        topAdapter = object : TopAdapter() {
            override fun bindItem(holder: TopItemHolder, item: TrendingItem) {
                val wallpaper = item.wallpaper
                // Without a stored entity, the caption is the item's colour names joined by
                // spaces.
                holder.title.text = wallpaper?.name ?: item.colorNames()
                if (wallpaper != null) Glide.with(holder.image).load(wallpaper.thumb.toWallpaperUrl()).apply(options).loadScaleCropInto(holder.image)
                else holder.image.showSwatch(item)
                // Only a stored wallpaper opens its detail screen; for an item without one, the
                // tap has no effect.
                holder.itemView.setOnClickListener { wallpaper?.let { openItem(it) } }
            }
        }
    }

    private fun openItem(wallpaper: DyWallpaperEntity) = DyWallpaperDetailActivity.start(requireActivity(), wallpaper)
}
