/*
 * Adapts a list of screenshot paths to a ViewPager, with one ImageView per page. update replaces
 * the list and records whether the paths are local files. Because getItemPosition returns
 * POSITION_NONE for every page, notifyDataSetChanged makes the pager rebuild all pages, so a
 * switch from catalogue URLs to local files shows at once.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.utils.loadScaleInto
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import java.io.File

/**
 * Pages of a theme's screenshots: catalogue paths first, swapped by [update] for the downloaded
 * theme's local previews. A tap on a page hands its position to [onTap].
 */
class PromoPager(
    private val mActivity: Activity,
    private var photoModels: MutableList<String>,
    private val autoPlay: Boolean,
    private val ratio: Float,
    private val onTap: (Int) -> Unit
) : PagerAdapter() {

    /**
     * False means paths are catalogue paths turned into URLs; true means they are file paths on
     * the device.
     */
    private var local = false

    /** Shows [photos] instead; [isLocal] says they are files on the device. */
    fun update(isLocal: Boolean, photos: List<String>) {
        local = isLocal
        // Copied, so later changes to the caller's list do not alter the pages.
        photoModels = photos.toMutableList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = photoModels.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(mActivity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // The position captured at creation is passed to onTap; pages are rebuilt after every
        // update, so it matches the current list.
        image.setOnClickListener { onTap(position) }
        val path = photoModels[position]
        Glide.with(mActivity).load(if (local) File(path) else path.toThemeUrl()).loadScaleInto(image)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
