/*
 * Builds the fixed list of system settings screens offered as search results, running on the IO
 * dispatcher. Each entry gets a localized name, a lowercased copy of it, an icon, and either a
 * settings intent action or an explicit package and activity class. Entries appear in the order
 * they are added, and the NFC entry is present only on devices that report NFC hardware.
 */
package com.welrovan.smart.android.search.vm.loader

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.SettingsModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

object LoadSettingsModelsTask {
    private const val SCHEME = "setting://"

    /**
     * Every entry is rebuilt from resources on each call, so names follow the current locale.
     */
    suspend fun load(context: Context): ArrayList<SettingsModel> = withContext(Dispatchers.IO) {
        val result = ArrayList<SettingsModel>()
        val packageManager = context.packageManager

        result.add(
            create(
                context,
                R.string.search_settings_airplane,
                Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                R.drawable.setting_airplane
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_device_info,
                Settings.ACTION_DEVICE_INFO_SETTINGS,
                R.drawable.setting_info
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_applications,
                Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                R.drawable.setting_apps
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_connectivity,
                Settings.ACTION_WIRELESS_SETTINGS,
                R.drawable.toggle_wifi
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_storage,
                Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                R.drawable.setting_storage
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_accessibility,
                Settings.ACTION_ACCESSIBILITY_SETTINGS,
                R.drawable.setting_accessibility
            )
        )

        // The battery entry uses an Intent action constant rather than one from Settings; create
        // treats both the same way, as plain strings.
        result.add(
            create(
                context,
                R.string.search_settings_battery,
                Intent.ACTION_POWER_USAGE_SUMMARY,
                R.drawable.setting_battery
            )
        )

      // Tethering is addressed by an explicit package and activity class rather than by an action,
      // so it goes through createComponent.
      result.add(createComponent(
            context,
            R.string.search_settings_tethering,
            "com.android.settings",
            "com.android.settings.TetherSettings",
            R.drawable.setting_tethering
        ))

        result.add(
            create(
                context,
                R.string.search_settings_sound,
                Settings.ACTION_SOUND_SETTINGS,
                R.drawable.setting_dev
            )
        )

        result.add(
            create(
                context,
                R.string.search_settings_display,
                Settings.ACTION_DISPLAY_SETTINGS,
                R.drawable.setting_dev
            )
        )

        // Without this feature check, the NFC entry would be offered on devices that have no NFC
        // hardware.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            result.add(
                create(
                    context,
                    R.string.search_settings_nfc,
                    Settings.ACTION_NFC_SETTINGS,
                    R.drawable.setting_nfc
                )
            )
        }

        result.add(
            create(
                context,
                R.string.search_settings_dev,
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                R.drawable.setting_dev
            )
        )

        result
    }

    /**
     * Entries built here carry an action string in settingName and leave packageName unset.
     */
    private fun create(context: Context, nameRes: Int, action: String, iconRes: Int): SettingsModel {
        val name = context.resources.getString(nameRes)
        action.lowercase(Locale.ENGLISH)

        return SettingsModel().apply {
            this.name = name
            // Lowercasing with Locale.ROOT applies locale-neutral case rules, so the normalized
            // name does not change with the device language's casing rules, such as Turkish dotted
            // and dotless i.
            nameNormalized = name.lowercase(Locale.ROOT)
            settingName = action
            icon = iconRes
        }
    }

   /**
    * Unlike create, this sets packageName and puts a fully qualified activity class name in
    * settingName instead of an intent action.
    */
   private fun createComponent(context: Context, nameRes: Int, pkg: String, activity: String, iconRes: Int): SettingsModel {
        val name = context.resources.getString(nameRes)
        return SettingsModel().apply {
            this.name = name
            nameNormalized = name.lowercase(Locale.ROOT)
            this.packageName = pkg
            settingName = activity
            icon = iconRes
        }
    }
}
