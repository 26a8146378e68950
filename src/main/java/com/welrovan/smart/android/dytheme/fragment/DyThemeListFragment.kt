/*
 * Builds the themes page of the hub on the shared list base. initAdapter binds the activity-scoped
 * DyThemeVM, a grid adapter for stored themes and a horizontal trending row on the featured list.
 * Both rows get their images through thumbUrl and open the theme detail screen on tap. A stored
 * theme opens by its entity, and a trending entry with no stored theme opens by its server id.
 */
package com.welrovan.smart.android.dytheme.fragment

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.fragment.BaseSectionListFragment.Companion.TopItemHolder
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.dytheme.vm.DyThemeVM

/** The hub's themes page; it shares the activity's DyThemeVM. */
class DyThemeListFragment : BaseSectionListFragment<DyThemeEntity>() {
    override val tagType = TagType.Theme
    override val nameRes = R.string.dy_title_themes

    /**
     * Call this only once the view exists, because requireView and requireActivity throw before
     * then.
     */
    override fun initAdapter(columnCount: Int) {
        // The model is scoped to the activity, so it and its loaded lists outlast this fragment.
        // Other fragments that ask the same activity for DyThemeVM get this same object.
        viewModel = ViewModelProvider(requireActivity())[DyThemeVM::class.java]
        // The lambdas give the adapter a reload action, each theme's caption, its thumbnail URL,
        // its uuid as key and the tap action.
        recyclerAdapter = DyListAdapter(requireActivity(), columnCount, { reload() },
            { it.name }, { thumbUrl(it.thumb) }, { it.uuid }, ::openItem)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFeatured).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        topAdapter = object : TopAdapter() {
            override fun bindItem(holder: TopItemHolder, item: TrendingItem) {
                val theme = item.theme
                // With no stored theme, the caption falls back to the colour names, so an unstored
                // item still reads like "Red Blue".
                holder.title.text = theme?.name ?: item.colorNames()
                if (theme != null) Glide.with(holder.image).load(thumbUrl(theme.thumb)).apply(options).loadScaleCropInto(holder.image)
                else holder.image.showSwatch(item)
                // A trending theme not stored yet opens by its server id.
                holder.itemView.setOnClickListener {
                    if (theme != null) openItem(theme) else DyThemeDetailActivity.start(requireActivity(), item.id, "")
                }
            }
        }
    }

    private fun openItem(theme: DyThemeEntity) = DyThemeDetailActivity.start(requireActivity(), theme)

    companion object {
        /** The built-in themes point at the app's assets; catalogue paths resolve against its file host. */
        fun thumbUrl(thumb: String) = if (thumb.startsWith("file:")) thumb else thumb.toThemeUrl()
    }
}
