/*
 * Base for the lock screen's notification list. Subclasses build the list in initList and get
 * NLService callbacks through update, onRemoved, onItemsAdded and onNewNotificationPosted, which
 * do nothing here. init must run before those callbacks matter, since it sets mContext, container
 * and the view controller, and it registers this object with NLService only when the list is to be
 * shown. backgroundColor and textColor are static, so every controller shares one colour pair, and
 * reset derives textColor from backgroundColor.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.List;

/**
 * The lock screen's notification area: bound to the lock layout's notification container, fed by
 * NLService. Shown only when lock notifications (or music-only) are on in the lock settings.
 */
public abstract class INotificationController {
    /** Row background, from the lock settings. */
    public static int backgroundColor = 0xff263238;
    /** Row text colour, picked to read on backgroundColor. */
    static int textColor = Color.WHITE;

    protected final Service mService;
    /**
     * Null until init runs; it is taken from the lock layout, which may carry a localized context,
     * rather than from the service.
     */
    protected Context mContext;
    /**
     * Null when the layout has no notification_container; the code here checks it before each use.
     */
    protected ViewGroup container;
    protected View clearNotification;
    private LockScreenViewController lsvController;

    /** Keeps the service only: it may not have its base context yet. */
    public INotificationController(Service service) {
        mService = service;
    }

    /** Whether the user granted this app notification access. */
    public static boolean isEnabled(Context context) {
        // getEnabledListenerPackages lists the packages whose notification listeners are enabled
        // in system settings, so this is true only when this app's package is among them.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    protected abstract void initList(ScreenLock screenLock, View lockView);

    /** Binds to the lock layout and, when the lock settings show notifications, starts listening. */
    public void init(Service service, ServiceLayout layout, ScreenLock screenLock, LockScreenViewController controller) {
        mContext = layout.getContext();
        lsvController = controller;
        container = layout.findViewById(R.id.notification_container);
        LockSetting setting = LockSetting.initLock(service.getApplicationContext());
        // A layout without the container makes init stop here: no list is built and nothing
        // registers with NLService.
        if (container == null) return;
        // With notifications and music-only both off, the area stays hidden and listening never
        // starts, so no callbacks arrive for this lock.
        if (!setting.isNotificationEnabled() && !isMusicOnly()) {
            container.setVisibility(View.INVISIBLE);
            return;
        }
        // initList runs first so the subclass's list exists before NLService can call back, and
        // the reload request is sent only after this controller is registered.
        initList(screenLock, layout);
        NLService.startListeningLockUI(this);
        reloadAll(screenLock.getService());
    }

    /** Only media notifications are shown. */
    protected boolean isMusicOnly() {
        LockSetting setting = LockSetting.getLock();
        // Music-only applies only while full notifications are off; a null setting counts as not
        // music-only.
        return setting != null && !setting.isNotificationEnabled() && setting.isNotificationMusicOnlyEnabled();
    }

    public void update() {
    }

    public void onRemoved(int id, String key, String packageName) {
    }

    public void onItemsAdded(List<NTBean> items, boolean clearAll) {
    }

    public void onNewNotificationPosted(StatusBarNotification sbn) {
    }

    public void unregister() {
        NLService.stopListeningLockUI();
    }

    /** Text colour for the current background colour. */
    public void reset() {
        // isDark picks the contrast: a dark backgroundColor gives white text and a light one gives
        // black. Because the field is static, the new colour applies to every later traceView
        // call.
        textColor = NotificationViewController.isDark(backgroundColor) ? Color.WHITE : Color.BLACK;
    }

    public void onAmoledUI() {
        // Dims the whole list to 70% opacity; before init, or without a container, nothing
        // changes.
        if (container != null) container.setAlpha(0.7f);
    }

    public void onColorUI() {
        if (container != null) container.setAlpha(1f);
    }

    /** Asks the listener for all active notifications again. */
    public void reloadAll(INotificationService service) {
        // A null service leaves the list as it is.
        if (service != null) service.onUpdateAll();
    }

    /** True (and the panel closes) while the control panel covers the list. */
    public boolean isExpandedController() {
        return lsvController != null && lsvController.isExpanded();
    }

    public LockScreenViewController getLsvController() {
        return lsvController;
    }

    /** Gives a notification's own view the lock's text colour so it reads on the row background. */
    public static void traceView(View view, NTBean bean) {
        // Recurses through every ViewGroup level; only leaf TextViews are recoloured, and other
        // leaves keep their colours.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                traceView(((ViewGroup) view).getChildAt(i), bean);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
    }
}
