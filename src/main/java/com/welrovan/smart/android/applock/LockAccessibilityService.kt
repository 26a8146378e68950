/*
 * Runs an accessibility service that, on API 28 and above, listens for two app-defined broadcast
 * actions and turns them into the system lock-screen and recents global actions. A receiver is
 * registered when the service connects and unregistered when it is destroyed. An AtomicBoolean
 * guards both steps so the receiver is registered at most once per registered period. The service
 * also builds its notification controller according to the OS level, and it loads the lock pack on
 * an IO thread before handing the result back on the main thread.
 */
package com.welrovan.smart.android.applock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View

import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper
import com.welrovan.smart.android.diy.themepack.LockPack
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.NotificationViewController
import com.welrovan.smart.android.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.screenlock.ui.NotificationControllerCompat
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting

import java.util.concurrent.atomic.AtomicBoolean

class LockAccessibilityService:CallAccessibilityService() {
    /**
     * True while the receiver is registered. Reset on a failed registration and in unregister, so
     * a later connect can register again.
     */
    private val registered = AtomicBoolean(false)

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The constant is on the left, so a null intent or null action matches neither branch
            // and is ignored.
            if ("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN" == intent?.action ?: null) {
                lockScreen()
            } else if ("com.welrovan.smart.android.lock.ACTION_RECENT" == intent?.action ?: null) {
                showRecentScreen()
            }
        }
    }
    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityUtils.setServiceRunningBind(true)
        // Global actions are only issued on API 28 and above, so the receiver is not registered on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            register()
        }
    }
    private fun register() {
        try {
            // getAndSet claims the flag atomically, so a repeated onServiceConnected does not
            // register the same receiver twice.
            if (!registered.getAndSet(true)) {
                AppSettings.get(applicationContext)

                // Sets LockSetting up when no instance exists yet (get() would need
                // LauncherAppState in this process).
                LockSetting.init(applicationContext)

                val intentFilter = IntentFilter()
                intentFilter.addAction("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN")
                intentFilter.addAction("com.welrovan.smart.android.lock.ACTION_RECENT")
                ThemeUtils.registerReceiver(
                    this,
                    receiver,
                    intentFilter,
                    false
                )
            }

        } catch (e: Exception) {
            // Any failure during setup releases the flag so that the next connection retries the
            // whole block.
            registered.set(false)
        }
    }

    override fun onDestroy() {
        AccessibilityUtils.setServiceRunningBind(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            unregister()
        }
        super.onDestroy()
    }

    private fun unregister() {
        if (registered.get()) {
            try {
                // The flag is cleared before unregistering, so it stays false even if
                // unregisterReceiver throws and the exception is swallowed.
                registered.set(false)
                unregisterReceiver(receiver)
            } catch (e: Exception) {
            }
        }
    }

    override fun initNotificationController(): INotificationController {
        controller = if (Utilities.ATLEAST_O)
            NotificationControllerCompat<View>(this)
        else
            NotificationViewController(this)
        // Returns the controller just stored in the inherited field, so later callers and this
        // return value share one instance.
        return controller!!
    }

    override fun lockScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Below API 28 this does nothing, and any exception from performGlobalAction is
                // swallowed.
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
            }
        } catch (e: java.lang.Exception) {
        }
    }
    override fun loadLockPack(callback: (LockInterface) -> Unit) {
        AppExecutors.executeOnIoThread {
            logMessage("Starting ...load lock Pack")
            // initLock is called before getLock in this block, and both are read on the IO thread.
            val packageName = LockSetting.initLock(this).iconPack
            val type = LockSetting.getLock().iconPackType
            logMessage("Icon pack :$packageName type:$type")
            val helper = BaseThemeHelper.getThemeHelperInstance(
                this, packageName,
                type
            )
            logMessage("Parsing the lockPack")
            val lockPackFactory = LockPack.getLockPackFactory(
                helper
            )
            logMessage("LockPack Loaded: " + (lockPackFactory != null))
            // When no factory is produced, the callback is never invoked, so callers get no signal
            // of failure.
            if (lockPackFactory != null) {
                AppExecutors.executeOnMainThread {
                    callback(
                        lockPackFactory
                    )
                }
            }
        }
    }

    /**
     * Left non-private because the receiver calls it for the recents action. Like lockScreen, it
     * is limited to API 28 and above and swallows errors.
     */
    fun showRecentScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                performGlobalAction(GLOBAL_ACTION_RECENTS)
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Interruptions need no handling here.
     */
    override fun onInterrupt() {
    }
}
