/*
 * Turns a flashlight broadcast into a torch switch. The action alone picks on or off, and each
 * broadcast builds a new controller on the application context.
 */
package com.welrovan.smart.android.search.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the flashlight broadcasts FlashlightController sends from Android 14 and switches the torch. */
class FlashlightReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through the when and is ignored.
        when (intent.action) {
            FlashlightController.ACTION_FLASH_ON -> FlashlightController(context.applicationContext).toggleFlashlight(true)
            FlashlightController.ACTION_FLASH_OFF -> FlashlightController(context.applicationContext).toggleFlashlight(false)
        }
    }
}
