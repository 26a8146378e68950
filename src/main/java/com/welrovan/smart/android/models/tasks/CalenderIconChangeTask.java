/*
 * Collects the calendar apps from the shared background all-apps list. When at least one is found,
 * it hands them to the launcher callback on the main thread, and their entries are rebound through
 * bindAppsUpdated.
 */
package com.welrovan.smart.android.models.tasks;

import android.content.Context;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.LauncherModelNew;
import com.welrovan.smart.android.models.LauncherCallbacks;

import java.util.ArrayList;

public class CalenderIconChangeTask extends ModelTask {

    public CalenderIconChangeTask(LauncherModelNew model) {
        super(model.getApp(), model, model.mBgAllAppsList);
    }

    @Override
    public void run() {
        final Context context = mApp.getContext();
        if (context != null) {
            final LauncherCallbacks callback = model.getCallback();
            if (callback != null) {
                ArrayList<AppInfo> remappedList = new ArrayList<>();
                for (AppInfo current : mBgAllAppsList.getAllCalenderApps(context)) {
                    if (current != null) {
                        remappedList.add(current);
                    }
                }

                // An empty list posts nothing, so no rebind happens when no calendar app is found.
                if (!remappedList.isEmpty()) {
                    model.runOnMainThread(() -> {
                        final LauncherCallbacks cb = model.getCallback();
                        // Rebinds only if the callback captured on the worker is still the
                        // registered one when the runnable runs; a replaced or cleared callback
                        // makes this a no-op.
                        if (cb != null && callback == cb) {
                            callback.bindAppsUpdated(remappedList);
                        }
                    });
                }
            }
        }
    }

}
