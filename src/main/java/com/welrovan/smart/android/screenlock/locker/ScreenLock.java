/*
 * Declares what a lock screen offers its controllers: lifecycle and screen on/off calls, themed
 * show and reset, the notification service, the flashlight, localized strings, and hand-off of a
 * tapped notification or pending intent.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.search.utils.FlashlightController;

public interface ScreenLock {
    boolean isAdded();

    void onStart(LockInterface lp);

    void onStop(boolean force);

    void hide();

    void show(LockInterface lp);

    void reset(LockInterface lp);

    void onScreenOff();

    void onScreenOn();

    INotificationService getService();

    void setNotificationBean(NTBean bean);

    FlashlightController getFlashlightController();

    String getLocalizedString(int resId);

    void setPendingIntent(PendingIntent pIntent);

    boolean isNull();
}
