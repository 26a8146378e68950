/*
 * Switches the device flashlight by one of three routes chosen by API level: camera2 torch mode
 * from API 23, an opened legacy Camera with a preview texture below that, and from API 34 a
 * broadcast plus a start of the Launcher activity carrying the on or off action. The init block
 * picks a camera id once, and toggleFlashlight and isFlashlightAvailable read it afterwards.
 * flashlightStateOn records the camera2 and legacy routes, while torchState34 records the API 34
 * route. release checks the API level to decide which of the two states to switch off.
 */
package com.welrovan.smart.android.search.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.welrovan.smart.android.Launcher

class FlashlightController(val context: Context) {

    /**
     * Set once in init, to the first back-facing camera that reports a flash or to "0" on
     * fallback; if it stays null on API 23 and up, nothing can be switched on.
     */
    private var cameraId: String? = null
    /**
     * Below API 23 the camera and texture are kept between turn-on and turn-off so the same camera
     * can be switched off and released.
     */
    private var legacyCamera: Camera? = null
    private var surfaceTexture: SurfaceTexture? = null
    var flashlightStateOn = false
        private set
    /**
     * Public and writable; setTorchStateToggle34 changes it only when checkAndStartLauncher
     * returns true, and resets it to false on an exception.
     */
    var torchState34: Boolean = false

    /**
     * Null below API 23, so every use goes through a safe call.
     */
    private val cameraManager: CameraManager? by lazy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.getSystemService(Context.CAMERA_SERVICE) as CameraManager else null }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cameraIdList = cameraManager?.cameraIdList ?: arrayOf()
                for (camID in cameraIdList) {
                    try {
                        val characteristics = cameraManager?.getCameraCharacteristics(camID)
                        val flashAvailable = characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                        val lensDirection = characteristics?.get(CameraCharacteristics.LENS_FACING)

                        if (flashAvailable == true && lensDirection == CameraCharacteristics.LENS_FACING_BACK) {
                            cameraId = camID
                            break
                        }
                    } catch (e: NoSuchMethodError) {
                        // Fallback for older devices
                        fallbackToLegacy()
                        // A NoSuchMethodError on one camera ends the search and forces id "0"
                        // instead of trying the remaining cameras.
                        break
                    }
                }
            } catch (e: Exception) {
                // Any exception while listing or reading cameras also leaves id "0", so
                // isFlashlightAvailable then returns true on API 23 and up.
                fallbackToLegacy()
            }
        } else {
            // Fallback for older devices
            fallbackToLegacy()
        }
    }

    /**
     * On API 23 and up this id is passed to setTorchMode as it is.
     */
    private fun fallbackToLegacy() {
        // Fallback for older devices
        cameraId = "0"
    }


    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and up only the broadcast route is switched off, and only if torchState34
            // says it is on; the camera2 torch is not touched.
            if (torchState34) { setTorchStateToggle34(false) }
        } else {
            toggleFlashlight(false)
        }
    }

    fun toggleFlashlight(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use CameraManager API for Android 6.0+ (M)
            try {
                // Without a camera with a flash nothing is sent and the torch stays recorded as off.
                cameraId?.let { cameraManager?.setTorchMode(it, on) }
                // Example: on=true with cameraId null records false; if setTorchMode throws, this
                // line is skipped and the earlier state remains.
                flashlightStateOn = on && cameraId != null
            } catch (e: Exception) {
                // Ignored
            }
        } else {
            // Fallback for older devices
            if (on) {
                turnOnLegacyFlash()
            } else {
                turnOffLegacyFlash()
            }
        }
    }

    private fun turnOnLegacyFlash() {
        try {
            if (legacyCamera == null) {
                // The camera is opened lazily on the first turn-on and reused until
                // turnOffLegacyFlash releases it.
                legacyCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
                // The texture gives the camera a preview target, so startPreview can run without a
                // visible surface.
                surfaceTexture = SurfaceTexture(0)
                legacyCamera?.setPreviewTexture(surfaceTexture)
            }
            legacyCamera?.let {
                val param: Camera.Parameters = it.parameters
                param.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                it.parameters = param
                it.startPreview()
            }
            flashlightStateOn = true
        } catch (e: Exception) {
            flashlightStateOn = false
        }
    }

    private fun turnOffLegacyFlash() {
        try {
            legacyCamera?.let {
                val param: Camera.Parameters = it.parameters
                param.flashMode = Camera.Parameters.FLASH_MODE_OFF
                it.parameters = param
                it.stopPreview()
                // Every turn-off releases the camera, so the next turn-on opens it again.
                it.release()
            }
            surfaceTexture?.release()
        } catch (e: Exception) {
            // Ignored
        } finally {
            // finally clears the fields even when parameters or release throw, so a failed
            // turn-off is still recorded as off.
            legacyCamera = null
            surfaceTexture = null
            flashlightStateOn = false
        }
    }

    fun isFlashlightAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, availability is only whether init settled on an id; no camera is
            // opened.
            cameraId != null
        } else {
            try {
                // Below API 23 each call opens and releases the default camera, and returns false
                // if the open throws, for example while another client holds it.
                val camera = Camera.open()
                val parameters = camera.parameters
                val flashModes = parameters.supportedFlashModes
                camera.release()

                // A null list of supported modes counts as no torch.
                flashModes?.any { it == Camera.Parameters.FLASH_MODE_TORCH } ?: false
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Returns true when this package already has a foreground process, or after the Launcher
     * activity has been started with the action extra; returns false only when something throws.
     */
    private fun checkAndStartLauncher(value: String): Boolean {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = am.runningAppProcesses
            for (next in runningAppProcesses) {
                // A foreground process of this package counts as success without starting the
                // launcher.
                if (next.processName == context.packageName && next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is required because the context passed in need not be an
            // activity.
            context.startActivity(
                Intent(context, Launcher::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("action", value).setPackage(context.packageName)
            )
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Below API 34 this does nothing, and torchState34 keeps its value.
     */
    fun setTorchStateToggle34(state : Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val action: String = if (state) ACTION_FLASH_ON else ACTION_FLASH_OFF
                val intent = Intent(action).setPackage(context.packageName)
                context.sendBroadcast(intent)
                // torchState34 takes the requested state only when the check succeeds; a false
                // return leaves the old value.
                if(checkAndStartLauncher(action)) {
                    torchState34 = state
                }
            }
        } catch (e: Exception) {
            torchState34 = false
        }
    }

    companion object {
        /**
         * Each action string is used both as the broadcast action and as the "action" extra sent
         * to the Launcher.
         */
        const val ACTION_FLASH_ON: String = "com.welrovan.smart.android.action.START_FLASHLIGHT"
        const val ACTION_FLASH_OFF: String = "com.welrovan.smart.android.action.STOP_FLASHLIGHT"
    }
}
