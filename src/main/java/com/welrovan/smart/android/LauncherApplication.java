package com.welrovan.smart.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.utils.AppOpenManager;

/** The application: sets up the settings stores and the launcher state before any activity runs. */
public class LauncherApplication extends Application {
    /** The paid version's package; when it is installed, this app shows no ads. */
    static final String PRO_PACKAGE = "com.welrovan.smart.android.pro";

    public static boolean isProInstalled = false;
    public static boolean LAUNCHER_SEND_STATS = true;
    public static boolean LAUNCHER_SEND_CRASH = true;

    private final AppOpenManager mAppOpenManager = new AppOpenManager();

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.initInstance(this);
        LockSetting.init(this);
        ThemeSettings.get(this);
        LauncherAppState.getInstance(this);
        isProInstalled = isPackageInstalled(this, PRO_PACKAGE);
        NewsListLayout.initTaboola();
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean SHOW_ADMOB() {
        return !isProInstalled;
    }

    public static boolean LAUNCHER_SHOW_ADS() {
        return !isProInstalled;
    }

    /** Games on the left page: enabled by the remote app config and not in the pro version. */
    public static boolean showGameZop(Context context) {
        return !isProInstalled && context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getBoolean("enable", false);
    }

    /** An app-open ad over the listener's activity; never in the pro version. */
    public void showOpenAd(AppOpenManager.OnAdDismissListener listener) {
        if (!SHOW_ADMOB()) {
            listener.adShowed(false);
            listener.onAdDismissed();
            return;
        }
        mAppOpenManager.showAdIfAvailable(listener);
    }

    public void dismissOpenAd() {
        mAppOpenManager.dismiss();
    }
}
