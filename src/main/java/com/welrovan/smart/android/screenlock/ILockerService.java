/*
 * Lets a lock implementation call back into the service that hosts it, both to report an unlock
 * and to obtain that service with its notification and localized-resource helpers.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;

import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.ui.MusicOverlay;

public interface ILockerService {

	void onUnlock();

	Service getContainerService();

	INotificationController notificationController();

	Resources getLocalizedResources();

	Context getLocalizedContext();

	MusicOverlay getMusicOverlay();
}
