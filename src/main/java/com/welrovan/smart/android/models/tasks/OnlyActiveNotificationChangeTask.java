/*
 * Pushes notification badge counts into the background all-apps list and rebinds the apps whose
 * entries changed. For each NotificationData it picks a count and passes it with the package name
 * to activeNumbersChanged, keeping every non-null AppInfo returned. The collected list is bound on
 * the main thread, but only while the callback seen at the start is still current.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.models.LauncherAppsLoader;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.utils.NotificationData;

import java.util.ArrayList;
import java.util.List;

public class OnlyActiveNotificationChangeTask extends ModelTask {

    /**
     * Notification snapshots supplied by the caller; the list must be non-null because run reads
     * its size before iterating.
     */
    private final List<NotificationData> data;

    public OnlyActiveNotificationChangeTask(List<NotificationData> pack, LauncherModelNew model) {
        super(model.getApp(), model, model.mBgAllAppsList);
        this.data = pack;
    }

    @Override
    public void run() {
        final Context context = mApp.getContext();
        final LauncherCallbacks callback = model.getCallback();
        if (callback != null) {
            ArrayList<AppInfo> remappedList = new ArrayList<>();
            LauncherAppsLoader.logE("OnlyActiveNotificationChangeTask=>" + data.size());
            for (NotificationData current : data) {
                final int number;
                // The launcher's own package uses getOwnNumber, and a negative value skips the
                // entry so no count is sent for it; other packages use getNumber unchanged.
                if (current.packageName.equals("com.welrovan.smart.android")) {
                    number = current.getOwnNumber();
                    if (number < 0) {
                        continue;
                    }
                } else {
                    number = current.getNumber();
                }
                AppInfo updateModel = mBgAllAppsList.activeNumbersChanged(context, current.packageName, number);
                if (updateModel != null) {
                    remappedList.add(updateModel);
                }
            }

            if (!remappedList.isEmpty()) {
                LauncherAppsLoader.logE("bindAppsUpdated  Notification=>" + remappedList.size());
                model.runOnMainThread(() -> {
                    final LauncherCallbacks cb = model.getCallback();
                    if (cb != null && callback == cb) {
                        callback.bindAppsUpdated(remappedList);
                    }
                });
            }


        }


    }


}
