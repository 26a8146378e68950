/*
 * Keeps one lock layout view and moves it in and out of a full-screen overlay window whose params
 * are built once. onStart builds the view on first use, and again after reset or a forced stop,
 * binds the notification controller to it and adds it. hide and onStop(false) only take it off
 * screen and keep it for reuse. onStop(true) tears everything down, opens the intent recorded by
 * setPendingIntent or setNotificationBean, and tells the locker service the lock is gone.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.ILockerService;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * The lock screen of LockService: the lock layout as a full-screen window over other apps.
 * LockService.isStarted tells whether it is on screen. After an unlock the queued quick launch or
 * tapped notification is opened.
 */
public class ScreenLockImpl implements ScreenLock {
    private final ILockerService mLockerService;
    private final INotificationService mNotificationService;
    private final WindowManager mWindowManager;
    private final LockScreenViewController mController = new LockScreenViewController();
    private final WindowManager.LayoutParams mParams;
    private ServiceLayout mView;
    private FlashlightController mFlashlight;
    private PendingIntent mPendingIntent;
    private NTBean mBean;

    public ScreenLockImpl(ILockerService lockerService, INotificationService notificationService) {
        mLockerService = lockerService;
        mNotificationService = notificationService;
        // The window manager comes from the container service, whichever localized context the
        // view is inflated with.
        mWindowManager = (WindowManager) lockerService.getContainerService().getSystemService(Context.WINDOW_SERVICE);
        // Before Android O the window uses TYPE_SYSTEM_ERROR; from O on, TYPE_APPLICATION_OVERLAY
        // is the type allowed for app windows over other apps. FLAG_SHOW_WHEN_LOCKED lets the
        // window appear above the keyguard, and TRANSLUCENT keeps the layout's transparency.
        mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
    }

    private Context getLockContext() {
        // The localized context is used only when both it and its resources exist; otherwise views
        // inflate with the service's own context.
        if (mLockerService.getLocalizedResources() != null && mLockerService.getLocalizedContext() != null) {
            return mLockerService.getLocalizedContext();
        }
        return mLockerService.getContainerService();
    }

    @Override
    public boolean isAdded() {
        // WindowManager makes the window the view's parent, so a non-null parent means the view is
        // on screen.
        return mView != null && mView.getParent() != null;
    }

    @Override
    public void onStart(LockInterface lp) {
        // A second start while the view is shown does nothing, so addView is never called twice
        // for one view.
        if (isAdded()) return;
        // A view kept by hide() skips initView and the controller's init, so both run once per
        // built view.
        if (mView == null) {
            mView = (ServiceLayout) mController.initView(getLockContext(), this, lp, mLockerService.notificationController());
            mLockerService.notificationController().init(mLockerService.getContainerService(), mView, this, mController);
            // The AMOLED option of the lock settings: black background, white text.
            if (LockSetting.initLock(mLockerService.getContainerService().getApplicationContext()).isLockAmoledEnabled()) {
                mController.onAmoledUI();
                mLockerService.notificationController().onAmoledUI();
            }
        }
        mWindowManager.addView(mView, mParams);
        LockService.isStarted = true;
    }

    @Override
    public void onStop(boolean force) {
        if (isAdded()) mWindowManager.removeView(mView);
        // isStarted drops even when the view was not attached.
        LockService.isStarted = false;
        // The torch is turned off on every stop, forced or not, but only if it was ever used.
        if (mFlashlight != null) mFlashlight.toggleFlashlight(false);
        // Only a forced stop ends the lock. Listeners are dropped, the view is discarded so the
        // next start builds a fresh one, the picked intent opens, and onUnlock runs last.
        if (force) {
            mLockerService.notificationController().unregister();
            mController.unregister();
            mView = null;
            launchPending();
            mLockerService.onUnlock();
        }
    }

    /** Opens what the user picked on the lock: a quick launch, else a tapped notification. */
    private void launchPending() {
        // A quick launch wins over a tapped notification. Both are cleared before sending, so a
        // second call opens nothing.
        PendingIntent pi = mPendingIntent != null ? mPendingIntent : (mBean != null ? mBean.getPIntent() : null);
        mPendingIntent = null;
        mBean = null;
        if (pi == null) return;
        // If the target cancelled its intent, send throws; the exception is swallowed so the
        // unlock still completes.
        try {
            pi.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    @Override
    public void hide() {
        // Unlike a forced stop, this keeps mView and the queued choice, so show() puts the same
        // view back.
        if (isAdded()) mWindowManager.removeView(mView);
        LockService.isStarted = false;
    }

    @Override
    public void show(LockInterface lp) {
        // Only a view that is off screen is added again, and onStart reuses the kept view.
        if (!isAdded()) onStart(lp);
    }

    @Override
    public void reset(LockInterface lp) {
        if (isAdded()) mWindowManager.removeView(mView);
        // The next onStart rebuilds the view and inits the notification controller again. Unlike
        // onStop, listeners stay registered and isStarted is left as it is.
        mView = null;
    }

    @Override
    public void onScreenOff() {
        mController.onScreenOff();
    }

    @Override
    public void onScreenOn() {
        mController.onScreenOn();
    }

    @Override
    public INotificationService getService() {
        // Falls back to NLService's current service when none was passed in.
        return mNotificationService != null ? mNotificationService : NLService.getService();
    }

    @Override
    public void setNotificationBean(NTBean bean) {
        mBean = bean;
    }

    @Override
    public FlashlightController getFlashlightController() {
        // Built on first use; onStop turns it off only when it exists.
        if (mFlashlight == null) mFlashlight = new FlashlightController(mLockerService.getContainerService());
        return mFlashlight;
    }

    @Override
    public String getLocalizedString(int resId) {
        Resources res = mLockerService.getLocalizedResources();
        // Without localized resources the string comes from the service's own resources.
        return res != null ? res.getString(resId) : mLockerService.getContainerService().getString(resId);
    }

    @Override
    public void setPendingIntent(PendingIntent pIntent) {
        mPendingIntent = pIntent;
    }

    @Override
    public boolean isNull() {
        // True before the first start and after a forced stop or reset, when no view exists.
        return mWindowManager == null || mView == null;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return mParams;
    }

    public void updateLayoutParam(WindowManager.LayoutParams params) {
        // Applies only while the view is attached. mParams is not changed, so a later onStart adds
        // the view with the constructor's params again.
        if (isAdded()) mWindowManager.updateViewLayout(mView, params);
    }
}
