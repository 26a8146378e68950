/*
 * Shows AppModel entries as a RecyclerView of app name and icon rows owned by the Launcher
 * activity. setAll replaces the whole list and redraws it. Each bind sets the name at once, then
 * fetches the icon from the shared icon cache on an IO thread and posts it back to the main
 * thread. A click launches the app and calls onKeyBoardHide after a delay. A long click opens a
 * popup from buildPopupMenu offering app details and, for non-system packages, uninstall; each of
 * these calls onKeyBoardHide afterwards.
 */
package com.welrovan.smart.android.search.vm

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.search.model.AppModel

class HistoryAppAdapter(val activity: Launcher, val onKeyBoardHide: () -> Unit) :
    RecyclerView.Adapter<HistoryAppAdapter.Companion.AppViewHolder>() {

    /**
     * Public and mutable; changes made outside setAll need their own notify call.
     */
    val results = mutableListOf<AppModel>()

    companion object {
        class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes binding fail at once if the inflated layout lacks these ids.
             */
            val appName: TextView = itemView.findViewById<TextView>(R.id.item_app_name)!!
            val appIcon: ImageView = itemView.findViewById<ImageView>(R.id.item_app_icon)!!

            fun getIcon(componentName: ComponentName): Bitmap {
                return LauncherAppState.getInstance().iconCache.getIconByComponent(componentName)
            }

            fun bind(mModel: AppModel) {
                appName.text = mModel.displayName
                // The tag carries the app info, so code holding only the view can tell which app
                // the row shows.
                itemView.tag = mModel.info
                // The cache lookup runs off the main thread; only setImageBitmap is posted to the
                // main thread, where views must be touched.
                AppExecutors.executeOnIoThread {
                    val componentName: ComponentName = mModel.info.componentName
                    val icon: Bitmap = getIcon(componentName)
                    AppExecutors.executeOnMainThread { appIcon.setImageBitmap(icon) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val inflater = activity.layoutInflater
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.item_app_horizontal, parent, false)

        return AppViewHolder(view);
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val model = results[position]

        holder.bind(model)

        // The listeners are set again on every bind, so each one captures the model for the
        // current position.
        holder.itemView.setOnClickListener { view ->
            activity.launchApp(model.info, view)
            // The keyboard is hidden 360 ms after the launch call, on the main looper.
            Handler(Looper.getMainLooper()).postDelayed({
                onKeyBoardHide()
            }, 360)
        }
        holder.itemView.setOnLongClickListener { view ->
            val menu = buildPopupMenu(view, model)
            menu.setOnMenuItemClickListener { item ->
                if (item != null) when (item.itemId) {
                    R.id.item_app_details -> {
                        val details = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts(
                                "package",
                                model.info.componentName.packageName, null
                            )
                        )
                        // Request code 112 routes any result to the activity's onActivityResult.
                        Utilities.startActivityForResultSafely(
                            activity,
                            details,
                            112
                        )
                        onKeyBoardHide()
                    }

                    R.id.item_app_uninstall -> {
                        try {
                            // If building or starting the uninstall intent throws, the error is
                            // swallowed and onKeyBoardHide is skipped.
                            val uninstall = Intent(
                                Intent.ACTION_DELETE,
                                Uri.fromParts(
                                    "package",
                                    model.info.componentName.packageName, null
                                )
                            )
                            Utilities.startActivitySafely(activity, uninstall)
                            onKeyBoardHide()
                        } catch (e: Exception) {
                        }
                    }
                }
                // Returns true for every item, which marks the menu click as handled.
                true
            }
            menu.show()
            // Returning true consumes the long press, so no plain click follows it.
            true
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    fun setAll(models: List<AppModel>) {
        results.clear()
        // The isEmpty check only skips addAll; an empty list still clears the rows and notifies.
        if (!models.isEmpty()) results.addAll(models)
        notifyDataSetChanged()
    }

    fun buildPopupMenu(parentView: View, mModel: AppModel): PopupMenu {
        val popup = PopupMenu(activity, parentView)
        val inflater = popup.menuInflater
        // The uninstall item is only ever made visible below; its starting visibility comes from
        // the menu resource.
        inflater.inflate(R.menu.menu_item_app_history, popup.menu)
        try {
            val appInfo = activity.packageManager.getApplicationInfo(
                mModel.info.componentName.packageName,
                0
            )
            // Only non-system apps can be uninstalled
            if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                val iteUnInstall = popup.menu.findItem(R.id.item_app_uninstall)
                if (iteUnInstall != null) {
                    iteUnInstall.isVisible = true
                }
            }
        } catch (ignore: PackageManager.NameNotFoundException) {
        }
        return popup
    }
}
