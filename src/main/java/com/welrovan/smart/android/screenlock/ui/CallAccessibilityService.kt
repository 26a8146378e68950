/*
 * An accessibility service that owns the overlay lock and drives it from broadcasts registered in
 * onServiceConnected. Screen off shows the lock, screen on is forwarded to it, and phone state
 * changes hide and restore it around a ringing call. Subclasses supply the notification
 * controller, the lock pack (delivered through a callback) and the device lock used in forget
 * mode. lockerService is the bridge the lock calls back into; its onUnlock drops screenLock so the
 * next screen-off builds a new lock.
 */
package com.welrovan.smart.android.screenlock.ui

import android.accessibilityservice.AccessibilityService
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.settings.LockSetting

/**
 * Shows the lock screen as an accessibility overlay (ScreenLockImplAccess) when the screen goes
 * off while the lock is on in the lock settings; hides it while a call rings and shows it again
 * when the call ends.
 */
abstract class CallAccessibilityService : AccessibilityService() {
    var controller: INotificationController? = null
    private var screenLock: ScreenLockImplAccess? = null
    /**
     * Set only when a ringing call hid a lock that was on screen, so an idle state restores just
     * that lock.
     */
    private var hiddenForCall = false
    /**
     * Lets onDestroy skip unregistering when onServiceConnected never ran.
     */
    private var lockReceiverRegistered = false

    private val lockerService = object : ILockerService {
        override fun onUnlock() {
            screenLock = null
        }

        override fun getContainerService(): Service = this@CallAccessibilityService

        override fun notificationController(): INotificationController =
            controller ?: initNotificationController()

        override fun getLocalizedResources(): Resources = lockContext.resources

        override fun getLocalizedContext(): Context = lockContext

        // Only NotificationControllerCompat has a music card; any other controller gives null.
        override fun getMusicOverlay(): MusicOverlay? = (controller as? NotificationControllerCompat<*>)?.musicOverlay
    }

    private val lockContext: Context
        get() = LockSetting.initLock(applicationContext).lockResources

    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Screen off shows the lock only while the lock is enabled in the settings.
                Intent.ACTION_SCREEN_OFF -> if (LockSetting.initLock(applicationContext).isLockScreenEnablePref) showLock()
                Intent.ACTION_SCREEN_ON -> screenLock?.onScreenOn()
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> onCallState(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
            }
        }
    }

    abstract fun initNotificationController(): INotificationController

    open fun lockScreen() {}

    abstract fun loadLockPack(callback: (LockInterface) -> Unit)

    /** The lock as an overlay, built on first use. */
    fun getLock(): ScreenLockImplAccess = screenLock ?: ScreenLockImplAccess(lockerService).also { screenLock = it }

    private fun showLock() {
        val lock = getLock()
        // When the lock is already up, screen off is only forwarded and the pack is not loaded
        // again.
        if (lock.isAdded()) {
            lock.onScreenOff()
            return
        }
        // getLock is called again inside the callback, so if the callback runs later it uses
        // whichever lock is current then.
        loadLockPack { lp ->
            getLock().onStart(lp)
            // The AMOLED option of the lock settings.
            if (LockSetting.initLock(applicationContext).isLockAmoledEnabled) getLock().updateMode(LockMode.AMOLED)
        }
    }

    private fun onCallState(state: String?) {
        // Ringing hides only a lock that is on screen; a call that comes in with no lock shown
        // leaves nothing to restore.
        if (TelephonyManager.EXTRA_STATE_RINGING == state) {
            val lock = screenLock
            if (lock != null && lock.isAdded()) {
                lock.hide()
                hiddenForCall = true
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE == state && hiddenForCall) {
            hiddenForCall = false
            // The lock pack is loaded again, and show re-adds the lock only if it is off screen.
            loadLockPack { lp -> getLock().show(lp) }
        }
    }

    /** The user forgot the code: the lock goes and the device's own lock screen takes over. */
    fun onForgetMode(passcode: Boolean) {
        // A forced stop drops the lock, opens any queued intent and clears screenLock through
        // onUnlock, all before lockScreen runs.
        screenLock?.onStop(true)
        lockScreen()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        ThemeUtils.registerReceiver(this, lockReceiver, filter, true)
        lockReceiverRegistered = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onDestroy() {
        // The flag is cleared first, and any exception from unregisterReceiver is swallowed.
        if (lockReceiverRegistered) {
            lockReceiverRegistered = false
            try {
                unregisterReceiver(lockReceiver)
            } catch (e: Exception) {
            }
        }
        // A non-forced stop only removes the view: no queued intent opens and onUnlock is not
        // called.
        screenLock?.onStop(false)
        super.onDestroy()
    }

    protected fun logMessage(message: String) {
    }
}
