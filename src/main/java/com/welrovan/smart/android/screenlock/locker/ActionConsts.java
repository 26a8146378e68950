/*
 * Holds the intent action strings the lock-screen components pass between each other, plus the tag
 * for the keyguard lock. ScreenRecieverService receives ENABLE and DISABLE and sends SCREEN_ON,
 * SCREEN_OFF, SHOW_LOCK and HIDE_LOCK, each scoped to the app's package.
 */
package com.welrovan.smart.android.screenlock.locker;

public interface ActionConsts {
    /**
     * ScreenRecieverService tests ENABLE with endsWith and DISABLE with contains, so neither of
     * these two strings may contain or end with the other.
     */
    String ACTION_LOCK_ENABLED = "com.welrovan.smart.android.ScreenRecieverService.ENABLE";
    String ACTION_LOCK_DISABLED = "com.welrovan.smart.android.ScreenRecieverService.DISABLE";


    String ACTION_UPDATE_LOCALE = "com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE";
    String ACTION_RELOAD_LOCK = "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK";

    String ACTION_SHOW_LOCK = "com.welrovan.smart.android.screenlock.lockerService.SHOW";
    String ACTION_PREVIEW_LOCK = "com.welrovan.smart.android.screenlock.lockerService.PREVIEW";
    String ACTION_HIDE_LOCK = "com.welrovan.smart.android.screenlock.lockerService.HIDE";
    String ACTION_SCREEN_OFF = "com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF";
    String ACTION_SCREEN_ON = "com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON";


    String ACTION_SYSTEM_AUTH_ERROR = "com.welrovan.smart.android.action.SYSTEM_AUTH_ERROR";
    String ACTION_SYSTEM_AUTH_FAILED = "com.welrovan.smart.android.action.SYSTEM_AUTH_FAILED";
    String ACTION_SYSTEM_AUTH_SUCCESS = "com.welrovan.smart.android.action.SYSTEM_AUTH_SUCCESS";

    String LOAD_OVER="com.welrovan.smart.android.search.LOAD_OVER";
    String START_LOAD="com.welrovan.smart.android.search.START_LOAD";
    String FULL_LOAD_OVER="com.welrovan.smart.android.search.FULL_LOAD_OVER";

    /**
     * Tag passed to KeyguardManager.newKeyguardLock when the service disables the system keyguard.
     */
    String KEYGAURD_NAME = "CMM_LOCK_KEYGAURD";
}
