/*
 * Runs the lock screen as a service. It loads the lock pack chosen in the lock settings on an I/O
 * thread, then hands it to a ScreenLock on the main thread. A broadcast receiver registered in
 * onCreate turns show, hide, screen and reload actions into ScreenLock calls. The ScreenLock calls
 * back through mLockerService, and an unlock stops the service, whose onDestroy stops the lock and
 * unregisters the receiver.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.IBinder;

import com.akexorcist.localizationactivity.ui.LocalizationService;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper;
import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;
import com.welrovan.smart.android.screenlock.ui.MusicOverlay;
import com.welrovan.smart.android.settings.LockSetting;

public class LockService extends LocalizationService {

	/**
	 * Whether the lock is on screen (set by ScreenLockImpl); the receiver reads it to decide
	 * whether SHOW and HIDE apply.
	 */
	public static boolean isStarted = false;
	
	private static BroadcastReceiver mLockerBroadcastReceiver;
	
	/**
	 * Handed to each ScreenLockImpl; onUnlock ends the service, so onDestroy runs next.
	 */
	private final ILockerService mLockerService = new ILockerService() {

		@Override
		public void onUnlock() {
			stopSelf();
		}

		@Override
		public Service getContainerService() {
			return LockService.this;
		}

		@Override
		public INotificationController notificationController() {
			return controller;
		}

		@Override
		public Resources getLocalizedResources() {
			return getUpdatedResources();
		}

		@Override
		public Context getLocalizedContext() {
			// Null until getLocalizedResources has run once, and null again after a locale change
			// until it runs again.
			return localizedContext;
		}

		@Override
		public MusicOverlay getMusicOverlay() {
			// No music overlay is supplied; callers receive null.
			return null;
		}
	};

	private LockInterface lockInterface;
	
	private ScreenLock mScreenLock;
	
	private Resources resources;
	private Context localizedContext;
	private boolean loadingPack = false;
	
	private Runnable pendingCallback;
	
	protected INotificationController controller;

	public LockService() {
		controller = new NotificationViewController(this);
	}

	/**
	 * Localized resources are loaded from the lock settings on first use and cached until the
	 * language changes (ACTION_UPDATE_LOCALE).
	 */
	private Resources getUpdatedResources() {
		if (localizedContext == null) {
			localizedContext = LockSetting.getLock().getLockResources();
			resources = localizedContext.getResources();
		}
		return resources;
	}
	
	/**
	 * Loads only when no pack is loaded yet or reset is true; otherwise the callback runs at once
	 * on the calling thread.
	 */
	private void reloadLockPack(boolean reset, final Runnable run) {
		if (lockInterface == null || reset) {
			// The wrapper absorbs a null run, because the main-thread step of loadLockPack calls
			// its callback without a check.
			loadLockPack(() -> {
				if (run != null) run.run();
			});
		} else {
			if (run != null) run.run();
		}
	}
	
	void loadLockPack(final Runnable run) {
		// While a load is in flight, only the latest callback is kept in pendingCallback and runs
		// once that load ends; earlier ones are dropped.
		if (loadingPack) {
			if (run != null) pendingCallback = run;
			return;
		}
		
		// Set before the I/O work is queued, so a second call arriving meanwhile is parked in
		// pendingCallback instead of starting another load.
		loadingPack = true;
		
		AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {
			@Override
			public void run() {
				LockSetting lock = LockSetting.initLock(getApplicationContext());
				String lockPackPackageName = lock.getIconPack();
				String lockPackType = LockSetting.getLock().getIconPackType();
				
				BaseThemeHelper lockthemeHelper = BaseThemeHelper.getThemeHelperInstance(getApplicationContext(), lockPackPackageName, lockPackType);
				// lockInterface is assigned on the I/O thread before the main-thread step is
				// posted, so the callbacks there see the new pack.
				lockInterface = LockPack.getLockPackFactory(lockthemeHelper);
				
				AppExecutors.INSTANCE.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						run.run();
						// pendingCallback runs once, after the load it was queued behind.
						Runnable queued = pendingCallback;
						pendingCallback = null;
						if (queued != null) queued.run();
					}});
				
				// Cleared as soon as the main-thread step is posted, not after it has run.
				loadingPack = false;
			}
		});
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mScreenLock = new ScreenLockImpl(mLockerService, NLService.getService());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.HIDE");
		intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SHOW");
		intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON");
		intentFilter.addAction("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF");
		intentFilter.addAction("com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE");
		intentFilter.addAction("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK");
		
		LockSetting.initLock(getApplicationContext());
		
		// Preloads the pack without a callback, so a later SHOW or start can use it at once.
		reloadLockPack(false, null);
		logMessage("onCreate Called");
		
		mLockerBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent paramIntent) {
				String action = paramIntent.getAction();
				logMessage("action=> " + action + " " + isStarted);
				if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SHOW")) {
					// When the lock is not shown, it appears only after reloadLockPack has a pack
					// ready, which may mean waiting for an I/O load.
					if (!isStarted) reloadLockPack(false, () -> { if (mScreenLock != null) mScreenLock.show(lockInterface); }); return;
				}
				if (action.equals("com.welrovan.smart.android.screenlock.lockerService.HIDE")) {
					if (isStarted) mScreenLock.hide(); return;
				}
				if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_ON")) {
					if (mScreenLock != null) mScreenLock.onScreenOn(); return;
				}
				
				if (action.equals("com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE")) {
					// Clearing localizedContext makes the next getLocalizedResources rebuild from
					// the settings, and reset forces a fresh pack load.
					localizedContext = null; reloadLockPack(true, null); return;
				}
				if (action.equals("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")) {
					reloadLockPack(true, null); return;
				}
				if (action.equals("com.welrovan.smart.android.screenlock.lockerService.SCREEN_OFF")) {
					// With no ScreenLock, screen off recreates one and shows it once a pack is
					// ready, instead of forwarding the event.
					if (mScreenLock != null) {
						mScreenLock.onScreenOff(); return;	
					} else {
						mScreenLock = new ScreenLockImpl(mLockerService, NLService.getService());
						reloadLockPack(false, () -> { if (mScreenLock != null) mScreenLock.show(lockInterface); }); return;
					}
				}
			}
		};
		ThemeUtils.registerReceiver(this, mLockerBroadcastReceiver, intentFilter, false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Creates the ScreenLock if missing and starts it with the loaded pack, loading one first
		// when none exists.
		if (mScreenLock == null) mScreenLock = new ScreenLockImpl(mLockerService, NLService.getService());
		if (lockInterface != null) {
			mScreenLock.onStart(lockInterface);
		} else {
			reloadLockPack(false, () -> {
				// Skipped if loading produced no pack or the service was destroyed meanwhile.
				if (lockInterface != null && mScreenLock != null) mScreenLock.onStart(lockInterface);
			});
		}
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared so that a SHOW received after a restart is not ignored.
		isStarted = false;
		stopForeground(true);
		if (mScreenLock != null) {
			mScreenLock.onStop(false);
			// Nulling it makes callbacks still queued behind a pack load skip their show or start.
			mScreenLock = null;
		}
		try {
			if (mLockerBroadcastReceiver != null) {
				unregisterReceiver(mLockerBroadcastReceiver);	
			}
			mLockerBroadcastReceiver = null;
		} catch (Exception exception) {}
		super.onDestroy();
	}

	private void logMessage(String msg) {}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
}
