/*
 * Feeds a RecyclerView grid from a copied, capped list of ResolveInfo; each bind loads the icon
 * and label through the PackageManager.
 */
package com.welrovan.smart.android.ob

import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R

/** The first-run grid of apps (icon and label) that the smart folders will gather. */
class FoldersAdapter : RecyclerView.Adapter<FoldersAdapter.Holder>() {
    private val apps = ArrayList<ResolveInfo>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        // !! throws at once if the item layout lacks these views.
        val icon: ImageView = view.findViewById(R.id.ob_app_icon)!!
        val label: TextView = view.findViewById(R.id.ob_app_label)!!
    }

    /** Shows at most [maxCount] of the apps. */
    fun setApps(list: List<ResolveInfo>, maxCount: Int) {
        // The list is copied, so later changes to the caller's list do not show. With 20 apps and
        // maxCount 8, the first 8 are shown; a negative maxCount throws.
        apps.clear()
        apps.addAll(list.take(maxCount))
        // A full refresh, since the whole content is replaced.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ob_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pm = holder.itemView.context.packageManager
        val info = apps[position]
        holder.icon.setImageDrawable(info.loadIcon(pm))
        holder.label.text = info.loadLabel(pm)
    }

    override fun getItemCount(): Int = apps.size
}
