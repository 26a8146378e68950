/*
 * Builds the toggle rows for the search screen on the IO dispatcher, since it queries the package
 * manager and resources. Each row is made by create(), which pairs a localized name and its
 * lowercased form with the toggle id and icon. Rows are added in a fixed order (Wi-Fi, Bluetooth,
 * rotation, sound, flashlight), and every call returns a new list.
 */
package com.welrovan.smart.android.search.vm.loader

import android.content.Context
import android.content.pm.PackageManager
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.TogglesModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/** The quick toggles this device has: Wi-Fi, Bluetooth and flashlight by feature, rotation and sound always. */
class LoadTogglesModelsTask(private val context: Context) {

    suspend fun load(): ArrayList<TogglesModel> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val result = ArrayList<TogglesModel>()
        if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            result.add(create(R.string.search_toggle_wifi, TogglesModel.WIFI, R.drawable.toggle_wifi))
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            result.add(create(R.string.search_toggle_bluetooth, TogglesModel.BLUETOOTH, R.drawable.toggle_bluetooth))
        }
        result.add(create(R.string.search_toggle_rotation, TogglesModel.ROTATION, R.drawable.toggle_rotation))
        result.add(create(R.string.search_toggle_sound, TogglesModel.SOUND, R.drawable.toggle_sound))
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            result.add(create(R.string.search_toggle_flashlight, TogglesModel.FLASHLIGHT, R.drawable.toggle_flashlight))
        }
        // On a device with none of the three features, the list still holds rotation and sound.
        result
    }

    private fun create(nameRes: Int, toggle: String, iconRes: Int): TogglesModel {
        val name = context.resources.getString(nameRes)
        return TogglesModel().apply {
            this.name = name
            // Uses the root locale so the lowercase form does not change with the device language;
            // the Turkish dotted i is the well-known case.
            nameNormalized = name.lowercase(Locale.ROOT)
            this.toggle = toggle
            icon = iconRes
        }
    }
}
