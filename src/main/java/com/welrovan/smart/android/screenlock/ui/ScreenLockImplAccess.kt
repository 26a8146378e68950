/*
 * Shows a lock-screen layout as a window overlay from an accessibility service and implements the
 * ScreenLock contract. onStart builds a ServiceLayout once on the main thread, connects it to the
 * notification controller and adds it through LockOverlay, keeping the returned BaseLockUi in
 * lockView. isAdded checks whether that view has a parent, so show and onStart do nothing while it
 * is attached. onStop detaches the view and, when destroying, unregisters both controllers and
 * drops the cached layout so the next start rebuilds it.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.WindowManager
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.LockScreenViewController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.search.utils.FlashlightController
import kotlin.jvm.JvmStatic

class ScreenLockImplAccess(private val lockService: ILockerService) : ScreenLock {
    private var lockView: BaseLockUi? = null
    /**
     * Unchecked cast: construction throws ClassCastException unless containerService is a
     * CallAccessibilityService.
     */
    private val accessibilityService: CallAccessibilityService = lockService.containerService as CallAccessibilityService
    /**
     * Safe cast: a null WindowManager makes isNull return true and makes updateBrightness and hide
     * skip their window calls.
     */
    private val windowManager: WindowManager? = lockService.containerService.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    /**
     * Created on first use; onStop calls toggleFlashlight(false), so the first stop creates it if
     * nothing else has.
     */
    private val flashCntrl: FlashlightController by lazy {
        FlashlightController(accessibilityService)
    }

    private val lockUIController = LockScreenViewController()
    /**
     * Cached across starts: onStop(false) keeps it so a restart reattaches the same layout, while
     * reset and onStop(true) clear it.
     */
    private var serviceLayout: ServiceLayout? = null

    override fun reset(lp: LockInterface) {
        val view = lockView
        if (view != null) {
            LockOverlay.removeViewFromScreen(windowManager, view)
        }
        serviceLayout = null
    }

    override fun isAdded(): Boolean {
            // A non-null parent means the view is currently attached to a window.
            return lockView?.view?.parent != null
        }

    override fun getService(): INotificationService? {
            return NLService.getService()
        }

    override fun getLocalizedString(id: Int): String {
        // Uses the localized resources when present and otherwise falls back to the service's own
        // strings.
        return lockService.localizedResources?.getString(id) ?: lockService.containerService.getString(id)
    }

    fun updateBrightness(v: Float) {
        if (windowManager == null) return
        // Changes the shared LayoutParams held by LockOverlay and reapplies them; any exception
        // from updateViewLayout, for example on a detached view, is swallowed.
        val lp = LockOverlay.layoutParam ?: return
        try {
            lp.screenBrightness = v
            lockView?.view?.let {
                windowManager.updateViewLayout(it, lp)
            }
        } catch (e: Exception) {
        }
    }

    override fun onStart(lockInterface: LockInterface) {
        if (isAdded()) {
            logMessage("onStart LockView is Not Null")
            return
        }
        // The attached check happens before posting, so two quick calls could both pass it; the
        // view work itself runs on the main thread.
        AppExecutors.executeOnMainThread {
            if(serviceLayout == null) {
                serviceLayout = lockUIController.initView(
                    lockService.getLocalizedContext(),
                    this@ScreenLockImplAccess,
                    lockInterface,
                    lockService.notificationController()
                ) as ServiceLayout?
            }
            // If initView returns null, nothing is added and lockView keeps its previous value.
            serviceLayout?.let{
                lockService.notificationController().init(accessibilityService, it, this@ScreenLockImplAccess, lockUIController)
                lockView = LockOverlay.addViewToScreen(accessibilityService, it, windowManager)
                logMessage("onStart")
            }?:logMessage("Error adding layer")
        }
    }

    override fun onStop(destroy: Boolean) {
        logMessage("onStop Called $destroy lockView=${lockView != null}")
        // The flashlight is switched off on every stop, not only on destroy.
        flashCntrl.toggleFlashlight(false)
        lockView?.let {
            LockOverlay.removeViewFromScreen(windowManager, it)
        }
        lockView = null
        // With destroy false, only the window is removed, and the registrations stay active for a
        // later onStart.
        if (destroy) {
            lockService.notificationController().unregister()
            lockUIController.unregister()
            serviceLayout = null
            // The music overlay is released only on Lollipop and later.
            if(Utilities.ATLEAST_L) lockService.musicOverlay?.release()
            lockService.onUnlock()
        }
    }

    override fun onScreenOn() {
        logMessage("onScreenOn")
        lockUIController.onScreenOn()
    }

    override fun onScreenOff() {
        logMessage("onScreenOff")
        lockUIController.onScreenOff()
    }

    override fun hide() {
        if (lockView != null) {
            if (windowManager != null) {
                // Detaches through the view's own onRemove; lockView is cleared even when there is
                // no WindowManager.
                lockView!!.onRemove(windowManager)
            }
            lockView = null
        }
    }

    override fun show(lockInterface: LockInterface) {
        if (!isAdded()) {
            onStart(lockInterface)
        }
    }

    override fun setPendingIntent(pi: PendingIntent?) {
        lockView?.setPendingIntent(pi)
    }

    override fun setNotificationBean(bean: NTBean?) {
        // A bean is ignored while no lock view exists.
        if (bean == null || lockView == null) return
        lockView!!.setNotificationClick(bean)
    }

    override fun isNull(): Boolean = windowManager == null || lockView == null

    override fun getFlashlightController(): FlashlightController {
            return flashCntrl
        }


    fun updateMode(lockMode: LockMode) {
        val view = lockView
        if (view == null) {
            logMessage("No lock view to update, mode: $lockMode")
            return
        }
        // AMOLED and COLOR restyle both the view controller and the notification controller; any
        // other mode detaches the view instead.
        when (lockMode) {
            LockMode.AMOLED-> {
                lockUIController.onAmoledUI()
                lockService.notificationController().onAmoledUI()
            }
            LockMode.COLOR -> {
                lockUIController.onColorUI()
                lockService.notificationController().onColorUI()
            }
            else -> {
                logMessage("Removing as lockMode updated to: $lockMode")
                LockOverlay.removeViewFromScreen(windowManager, view)
            }
        }
    }

    companion object {
        private const val TAG = "ScreenLockImplAccess"

        // Logging is disabled
        @JvmStatic
        private fun logMessage(message: String) {
        }

    }

    fun onForgetMode(passcode: Boolean) {
        // Forwards only when the container is a CallAccessibilityService and the device runs
        // Lollipop or later.
        if (lockService.containerService is CallAccessibilityService) {
            val service = lockService.containerService as CallAccessibilityService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) service.onForgetMode(passcode)
        }
    }
}
