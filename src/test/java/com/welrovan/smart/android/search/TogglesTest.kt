/*
 * Checks that the toggle list built by LoadTogglesModelsTask depends on the device's reported
 * system features. Robolectric's shadow package manager reports Wi-Fi present and Bluetooth and
 * camera flash absent. The suspending load then runs inside runBlocking, and only the toggle of
 * each loaded model is compared.
 */
package com.welrovan.smart.android.search

import android.content.pm.PackageManager
import com.welrovan.smart.android.search.model.TogglesModel
import com.welrovan.smart.android.search.vm.loader.LoadTogglesModelsTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The toggles offered follow the device's features. */
@RunWith(RobolectricTestRunner::class)
class TogglesTest {

    @Test
    fun togglesFollowTheDeviceFeatures() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_WIFI, true)
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)

        val toggles = LoadTogglesModelsTask(app).load().map { it.toggle }
        // Bluetooth and flash are missing from the expected list because their features were set
        // false; the order of the list is part of the assertion.
        assertEquals(listOf(TogglesModel.WIFI, TogglesModel.ROTATION, TogglesModel.SOUND), toggles)
    }
}
