package com.welrovan.smart.android.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.screenlock.locker.ActionConsts;

/**
 * Receives the ENABLE broadcast ScreenRecieverService.startService sends above API 21 and starts
 * the service, which then watches the screen (a running service also gets the broadcast itself).
 */
public class LockEnabledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ActionConsts.ACTION_LOCK_ENABLED.equals(intent.getAction())) {
            context.startService(new Intent(context, ScreenRecieverService.class));
        }
    }
}
