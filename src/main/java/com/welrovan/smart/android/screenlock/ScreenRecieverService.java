/*
 * Runs as a sticky background service that stands in for the system keyguard with the app's own
 * lock flow. On creation it disables the keyguard, listens to call state when READ_PHONE_STATE is
 * granted, and registers one receiver for screen on/off and the app's enable and disable actions.
 * Screen-off, while enabled and with no call in progress, makes sure LockService is running and
 * then broadcasts the app's SCREEN_OFF action, while screen-on is relayed as the app's SCREEN_ON
 * action. A ringing call broadcasts HIDE_LOCK and the return to idle after it broadcasts
 * SHOW_LOCK. onDestroy removes the receiver and listener and re-enables the keyguard, and the
 * static startService either broadcasts the enable action or binds and starts the service,
 * depending on SDK level.
 */
package com.welrovan.smart.android.screenlock;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.akexorcist.localizationactivity.ui.LocalizationService;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.locker.ActionConsts;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.util.List;

public class ScreenRecieverService extends LocalizationService {

    /**
     * Static, so it is shared by every instance; onDestroy sets it back to null after
     * unregistering, so a repeated onDestroy does not unregister it twice.
     */
    private static BroadcastReceiver mBroadcastReceiver;
    /**
     * Lock that serializes PhoneListener callbacks into onCall, so isOnCall is not updated by
     * overlapping callbacks.
     */
    private static final Object mObject = new Object();
    /**
     * Created only on the non-Amazon path, so onDestroy checks for null before re-enabling the
     * keyguard.
     */
    private KeyguardManager.KeyguardLock mLock;
    private TelephonyManager mTelephoneManager;
    /**
     * Gates screen-off locking; it is false when READ_PHONE_STATE is missing and after the disable
     * action.
     */
    private boolean enabled = true;
    private PhoneListener mPhoneListener = null;
    private final LocalBinder binder = new LocalBinder(this);
    /**
     * Set when a call rings and cleared on idle; onScreenOff reads it to skip locking during that
     * call.
     */
    private boolean isOnCall=false;


    @Override
    public void onCreate() {
        super.onCreate();
        // When the device brand contains "Amazon", no setup is done and the service stops itself
        // at once.
        if (!Build.BRAND.contains("Amazon")) {
            KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mLock = manager.newKeyguardLock(ActionConsts.KEYGAURD_NAME);
            // The system keyguard stays disabled for as long as this service lives; onDestroy
            // reverses it.
            mLock.disableKeyguard();
            enabled = true;
            mTelephoneManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // Without the permission no call listener is registered and enabled starts false, so
            // screen-off does nothing until a later enable action finds the permission granted.
            if (PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                mPhoneListener = new PhoneListener();
                mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            } else {
                enabled = false;
            }
            logMessage("ON onCreate Called");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ActionConsts.ACTION_LOCK_DISABLED);
            filter.addAction(ActionConsts.ACTION_LOCK_ENABLED);
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    logMessage("Action :" + action + " " + enabled);
                    // The enable action re-checks the permission rather than setting true, so
                    // enabling without READ_PHONE_STATE still leaves locking off.
                    if (action.endsWith(ActionConsts.ACTION_LOCK_ENABLED)) {
                        enabled = PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
                    } else if (action.contains(ActionConsts.ACTION_LOCK_DISABLED)) {
                        enabled = false;
                        stopSelf();
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // The app's own actions are sent with setPackage so only this package
                        // receives them.
                        sendBroadcast(new Intent(ActionConsts.ACTION_SCREEN_ON).setPackage(context.getPackageName()));
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        if (enabled)
                            onScreenOff(context);
                    }

                }
            };
            // onDestroy undoes this registration with unregisterReceiver.
            ThemeUtils.registerReceiver(this, mBroadcastReceiver, filter, true);
        } else
            stopSelf();


    }


    private void onScreenOff(Context context) {
        // An ongoing call is detected two ways: isOnCall covers calls that rang, and the off-hook
        // check also covers calls that went straight off-hook without ringing, which onCall never
        // flags.
        if (mTelephoneManager != null && !isOnCall && mTelephoneManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            // The broadcast goes out only when LockService was already running; when it has to be
            // started here, checkAndStartService returns false and this screen-off sends nothing.
            if (ScreenRecieverService.checkAndStartService(this, LockService.class))
                sendBroadcast(new Intent(ActionConsts.ACTION_SCREEN_OFF).setPackage(context.getPackageName()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any exception here is swallowed so the keyguard below is still re-enabled.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
            if (mPhoneListener != null && mTelephoneManager != null) {
                mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception ignored) {

        }
        Log.e("onDestroy", "ON Destroy Called");
        stopForeground(true);
        if (mLock != null)
            mLock.reenableKeyguard();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Same-process clients get this instance through LocalBinder.getService.
        return binder;
    }



    @SuppressWarnings("deprecation")
    static boolean checkAndStartService(Context context, Class<?> serviceClass) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> rs = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : rs) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.e("Service", "checkAndStartService: Running=>" + serviceClass.getName());
                    return true;
                }
            }
            Log.e("Service", "checkAndStartService: starting=>" + serviceClass.getName());
            context.startService(new Intent(context, serviceClass));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Service", "checkAndStartService: Error=>" + serviceClass.getName(), e);
        }
        return false;
    }


    private void logMessage(String str) {

    }

    /**
     * Only IDLE and RINGING change state. Trace: RINGING sets isOnCall and sends HIDE_LOCK,
     * OFFHOOK falls to default and changes nothing, then IDLE sends SHOW_LOCK because isOnCall was
     * true and clears it. An IDLE with no earlier ringing sends nothing.
     */
    private void onCall(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (isOnCall) {
                    sendBroadcast(new Intent(ActionConsts.ACTION_SHOW_LOCK).setPackage(getPackageName()));
                }
                isOnCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isOnCall = true;
                sendBroadcast(new Intent(ActionConsts.ACTION_HIDE_LOCK).setPackage(getPackageName()));
                break;
            default:
                break;
        }
    }


    /**
     * Forwards each call-state change to onCall while holding mObject.
     */
    class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            synchronized (mObject) {
                onCall(state);
            }
        }
    }


    /**
     * Holds the service instance so bound clients in the same process can reach it.
     */
    public static class LocalBinder extends Binder {
        final ScreenRecieverService service;

        LocalBinder(ScreenRecieverService recieverService) {
            service = recieverService;
        }

        public ScreenRecieverService getService() {
            return service;
        }
    }


    /**
     * Above Lollipop it does not start the service itself; it broadcasts ACTION_LOCK_ENABLED only
     * when the lock-screen preference is on and canDrawLock passes, which a running instance's
     * receiver turns into a permission re-check. On older versions it returns if the service
     * already runs, otherwise it binds and starts it.
     */
    public static void startService(final Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            LockSetting setting = LockSetting.get();
            if (setting.isLockScreenEnablePref() && PermissionUtils.canDrawLock(context)) {
                context.sendBroadcast(new Intent(ActionConsts.ACTION_LOCK_ENABLED).setPackage(context.getPackageName()));
            }
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            try {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (ScreenRecieverService.class.getName().equals(service.service.getClassName())) {
                        return;
                    }
                }
                // Binding with BIND_AUTO_CREATE creates the service; startService in
                // onServiceConnected marks it started, so it keeps running after unbindService
                // drops the binding.
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        Intent mIntent = new Intent(context, ScreenRecieverService.class);
                        context.startService(mIntent);
                        context.unbindService(this);
                    }

                    @Override
                    public void onBindingDied(ComponentName name) {
                        Log.w("TAG", "Binding has dead.");
                    }

                    @Override
                    public void onNullBinding(ComponentName name) {
                        Log.w("TAG", "Bind was null.");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.w("TAG", "Service is disconnected..");
                    }
                };
                try {
                    context.bindService(new Intent(context, ScreenRecieverService.class), connection,
                            Context.BIND_AUTO_CREATE);
                } catch (RuntimeException e) {
                    context.startService(new Intent(context, ScreenRecieverService.class));
                }
            } catch (Exception ignore) {
            }
        }

    }





}
