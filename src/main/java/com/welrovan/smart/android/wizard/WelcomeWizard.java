/*
 * Static helpers the launcher uses to post reminder notifications and to choose one startup dialog
 * per load. On Android 8+, each notification first gets its channel from getNotificationChannelId,
 * which creates the channel if it is missing. The "set default home" reminder always uses
 * notification id 234 and PendingIntent request code 3, so showNotification and
 * onlyHomeNotification replace each other's reminder, and onlyHomeNotification cancels it once the
 * launcher is default. The static hasDefault flag is shared by those two methods and records
 * whether the launcher was default at the last check. onLoadComplete keeps launch counters and
 * timestamps in the "_welcome" preferences and returns true when it showed a dialog.
 */
package com.welrovan.smart.android.wizard;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

/**
 * Holds only static state and methods; the private constructor stops instances, so every caller in
 * the process shares the static fields.
 */
public class WelcomeWizard {
    /**
     * Set to true by animateThemeView after it installs the shine drawable; nothing in this class
     * sets it back.
     */
    private static boolean animating;
    /**
     * Starts true, so the first check in onlyHomeNotification that finds the launcher is not
     * default counts as a change and raises the settings badge.
     */
    public static boolean hasDefault = true;


    /**
     * Posts a restart notice under id 2341, so a repeat call replaces the earlier one. When lock
     * is true it uses the pref_notification_restart title, message and info icon; otherwise it
     * uses the lockscreen title, the service message and the lock-reset icon. Any exception is
     * printed and swallowed, so the caller never sees a failure.
     */
    public static void showKilledNotification(Context context, boolean lock) {
        try {
            // Without the notification permission on Android 13+ it returns quietly and never asks
            // for it, unlike showNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                return;
            }

            NotificationCompat.Builder mBuilder;

            // Builders before Android 8 take no channel, so getNotificationChannelId is called
            // only from Android 8 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(context, getNotificationChannelId(context, "Other", "Miscellaneous"));
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

            final String msg;

            if (lock)
                msg = context.getString(R.string.pref_notification_restart_message);
            else
                msg = context.getString(R.string.pref_service_restart_message);

            mBuilder.setContentTitle(context.getString(lock ? R.string.pref_notification_restart : R.string.pref_lockscreen_restart));
            mBuilder.setContentText(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            mBuilder.setSmallIcon(lock ? R.drawable.ic_info_setting : R.drawable.ic_lock_reset);
            mBuilder.setColor(Color.GRAY);

            Intent intent = new Intent(context, Launcher.class);
            // Brings an existing Launcher activity to the front instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // On Android 12+ a PendingIntent must declare mutability, so this uses an immutable
            // one that is recreated on each call; older versions update the existing intent. Its
            // own request code keeps it apart from the "set default" notification's (code 3).
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2341, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);

            Notification notification = mBuilder.build();
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyManager.notify(2341, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On Android 8+, deletes the channel if the user set it to IMPORTANCE_NONE and returns null;
     * otherwise returns the existing channel. It also returns null when the channel is absent,
     * before Android 8, or on any exception.
     */
    private static NotificationChannel removeOld(NotificationManager mNotifyManager, String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = mNotifyManager.getNotificationChannel(id);

                if (mChannel != null && mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    mNotifyManager.deleteNotificationChannel(id);
                } else {
                    return mChannel;
                }
            }
        } catch (Exception e) {

        }

        return null;
    }


    /**
     * Deletes the channel with this id if it exists. Errors are ignored, and before Android 8 it
     * does nothing.
     */
    private static void removeOnly(NotificationManager mNotifyManager, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel mChannel = mNotifyManager.getNotificationChannel(id);

                if (mChannel != null) {
                    mNotifyManager.deleteNotificationChannel(id);
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Always returns channelId unchanged, even after an exception, so callers can pass the result
     * straight to the builder. The side effect is creating the channel at default importance when
     * it does not exist. An existing channel is left as it is, so the name and sound set here
     * apply only when the channel is first created.
     */
    public static String getNotificationChannelId(Context c, String channelId, String channelName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotifyManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

                // Since the literals end with channelId, this also matches shorter suffixes of
                // those names; the match drops the older channel id so it does not stay listed
                // next to its replacement.
                if ("theme_notifications".endsWith(channelId)) {
                    removeOnly(mNotifyManager, "theme_notification");
                } else if ("set_default_channel_1".endsWith(channelId)) {
                    removeOnly(mNotifyManager, "set_default_channel");
                }

                NotificationChannel mChannel = mNotifyManager.getNotificationChannel(channelId);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                    // For example, "set_default_channel_1" contains the marker, so the
                    // default-home reminder channel is created with no sound.
                    if (channelId.contains("set_default"))
                        mChannel.setSound(null, null);

                    mChannel.setBypassDnd(false);
                    mNotifyManager.createNotificationChannel(mChannel);
                }
            }
        } catch (Exception ignored) {
        }

        return channelId;
    }


    private WelcomeWizard() {
    }


    /**
     * Becomes true after the first permission prompt in this process, so later calls skip the
     * prompt and return true.
     */
    private static boolean _permissionAlert;

    /**
     * Returns false only on the first call that finds the notification permission missing on
     * Android 13+. Every other path returns true, including one that throws. When the launcher is
     * not default, it clears hasDefault, raises the badge and posts reminder 234. Otherwise it
     * sets hasDefault but leaves any posted reminder in place.
     */
    public static boolean showNotification(final Launcher c) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(c, Manifest.permission.POST_NOTIFICATIONS)) {
                if (_permissionAlert) {
                    return true;
                }

                // Requests the permission with request code 11 unless checkPermission reports
                // DISABLE. The flag below is set either way, so the request is made at most once
                // per process.
                if (PermissionUtils.checkPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PermissionUtils.PermissionState.DISABLE) {
                    c.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                }

                _permissionAlert = true;

                return false;
            }


            if (!HomeUtils.isDefaultSet(c)) {
                hasDefault = false;

                // The badge is raised on every call while the launcher is not default, not only
                // when the state changes.
                c.getModel().updateSettingBadge(true);

                NotificationCompat.Builder mBuilder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new NotificationCompat.Builder(c, getNotificationChannelId(c, "set_default_channel_1", "Set Default Reminder"));
                } else {
                    mBuilder = new NotificationCompat.Builder(c);
                }

                mBuilder.setContentText(c.getString(R.string.dialog_setdefault_message));
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(c.getString(R.string.dialog_setdefault_message)));
                mBuilder.setContentTitle(c.getString(R.string.setting_title_home));
                mBuilder.setSmallIcon(R.drawable.ic_launcher_home);

                Intent intent = new Intent(c, Launcher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("setDefault", 1);
                // Mutable on Android 12+ so the "setDefault" extra of this intent replaces what an
                // earlier one for request code 3 carried.
                PendingIntent contentIntent = PendingIntent.getActivity(c, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                Notification notification = mBuilder.build();
                NotificationManager mNotifyManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 234 is shared with onlyHomeNotification, which cancels it once the launcher
                // becomes default.
                mNotifyManager.notify(234, notification);
            } else {
                hasDefault = true;
            }
        } catch (Exception ignore) {
        }

        return true;
    }

    /**
     * If the launcher is default, it clears the badge only when hasDefault was false, cancels
     * reminder 234 and stops. If not, it raises the badge only on a change from default, then
     * posts or refreshes the reminder. Exceptions are printed and swallowed.
     */
    public static void onlyHomeNotification(final Launcher c) {
        try {
            if (HomeUtils.isDefaultSet(c)) {
                if (!hasDefault) {
                    hasDefault = true;
                    c.getModel().updateSettingBadge(false);
                }
                NotificationManager mNotifyManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.cancel(234);
                return;
            } else if (hasDefault) {
                hasDefault = false;
                c.getModel().updateSettingBadge(true);
            }

            NotificationCompat.Builder mBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(c, getNotificationChannelId(c, "set_default_channel_1", "Set Default Reminder"));
            } else {
                mBuilder = new NotificationCompat.Builder(c);
            }

            mBuilder.setContentText(c.getString(R.string.dialog_setdefault_message));
            mBuilder.setContentTitle(c.getString(R.string.setting_title_home));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(c.getString(R.string.dialog_setdefault_message)));
            mBuilder.setSmallIcon(R.drawable.ic_launcher_home);

            Intent intent = new Intent(c, Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("setDefault", 1);
            // Same request code 3 and flags as showNotification, so both update the same
            // PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(c, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);

            Notification notification = mBuilder.build();
            NotificationManager mNotifyManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.notify(234, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one dialog is shown per call. The checks run in this order: default home, then
     * lock-screen accessibility, then theme.
     */
    public static boolean onLoadComplete(Launcher c) {
        final SharedPreferences prefs = c.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        // All three values are read before the update below, so launchCount counts earlier
        // launches only and lastLaunch is the previous launch's time.
        final long launchCount = prefs.getLong("launch_count", 0);
        final long lastLaunch = prefs.getLong("last_launch_time", 0);
        final long lastTheme = prefs.getLong("last_theme_time", 0);

        // The launch time is stored, so the default-home dialog below waits 15 minutes between
        // launches.
        edit.putLong("last_launch_time", System.currentTimeMillis()).putLong("launch_count", 1 + launchCount);

        // 3600000 * 24 = 86,400,000 ms (24 h), which still fits in an int. The theme time is
        // stored only when the network is up, so an offline launch retries on the next call.
        if ((System.currentTimeMillis() - lastTheme) > 3600000 * 24) {
            if (Utilities.isNetworkAvailable(c)) {
                edit.putLong("last_theme_time", System.currentTimeMillis());
                loadTheme(c);
            }
        }

        // Applied before any dialog check, so the counters persist even when a branch below
        // returns early.
        edit.apply();


        // Example: on the first launch, launchCount is 0 and this is skipped. A second launch 20
        // minutes later, while still not default, passes 20 > 15 minutes and shows the dialog.
        if (launchCount > 0 && !HomeUtils.isDefaultSet(c)) {
            if (System.currentTimeMillis() - lastLaunch > 1000 * 60 * 15) {
                DialogUtils.showDefaultDialog(c);

                return true;
            }
        }

        // Incremented only in the else branch, so it goes 0 → 1 → 2 over the first two calls that
        // reach here and then stays at 2. The lock and theme checks start on the third such call.
        long launchs = prefs.getLong("anim_launch_count", 0);


        if (launchs != 0 && launchs != 1) {
            long lastTime = prefs.getLong("last_notification_time", 0);

            // 3600 * 18 * 1000 = 64,800,000 ms (18 h). The dialog needs the lock screen enabled
            // and the accessibility service off, and the 16 is passed on as is.
            if ((System.currentTimeMillis() - lastTime > 3600 * 18 * 1000) && LockSetting.get().isLockScreenEnable()) {
                if ((!AccessibilityUtils.isAccessibilityServiceEnabled(c))) {
                    DialogUtils.showLockAccessibilityDialog(c, 16);

                    edit.putLong("last_notification_time", System.currentTimeMillis()).apply();

                    return true;
                }
            }

            long lastChange = AppSettings.get().getLastThemeChange();

            // The theme dialog needs both 12 hours since the user's last theme change and 24 hours
            // since the stored theme time, as read at the start of this call before any refresh
            // above.
            if ((System.currentTimeMillis() - lastChange > (3600000 * 12)) && (System.currentTimeMillis() - lastTheme > (3600000 * 24))) {
                if (hasShownThemeDialog(c)) {
                    // Stores the time so the 24-hour gate above holds off the next theme dialog.
                    // When no dialog is shown, nothing is stored and the check runs again on the
                    // next launch.
                    edit.putLong("last_theme_time", System.currentTimeMillis()).apply();

                    return true;
                }
            }
        } else {
            edit.putLong("anim_launch_count", 1 + launchs).apply();
        }

        // Runs only when no dialog returned earlier. launchCount > 1 means at least the third
        // launch, and cleanHome runs on each such launch while the launcher is not default.
        if (launchCount > (1) && !HomeUtils.isDefaultSet(c)) {
            HomeUtils.cleanHome(c);
        }

        return false;
    }


    /**
     * Acts only when the icon-pack setting equals this app's own package name. The beta match
     * ignores case, but the plain match does not. A dialog is shown only if the chosen package has
     * the prefix checked below; otherwise it returns false.
     */
    private static boolean hasShownThemeDialog(Launcher c) {
        String theme = AppSettings.get().getIconPack();
        if (theme != null && theme.equals(c.getPackageName())) {
            DyThemeEntity info = null;

            // only the first installed theme package other than this app (or its beta) is considered
            for (String pkg : ProUtils.INSTANCE.getPackages()) {
                if (!pkg.equals(c.getPackageName()) && !pkg.equalsIgnoreCase(c.getPackageName() + ".beta")) {
                    info = ProUtils.INSTANCE.getExternalCMMTheme(c.getApplicationContext(), pkg, ProUtils.INSTANCE.getTime(pkg));
                    break;
                }
            }

            if (info != null && info.getPackageName().startsWith("com.welrovan.smart")) {
                DialogUtils.showThemeDialog(c, info.getName(), info.getPackageName());
                return true;
            }
        }

        return false;
    }


    /**
     * Package-private. Does nothing when there is no workspace or when the theme view is not a
     * BubbleTextView.
     */
    static void animateThemeView(Launcher c) {
        if (c.getWorkspace() != null) {
            View v = c.getWorkspace().getThemeView();
            if (v instanceof BubbleTextView) {
                BubbleTextView cv = (BubbleTextView) v;

                // Compound drawables are ordered left, top, right, bottom, so index 1 is the top
                // icon that gets wrapped.
                Drawable icon = cv.getCompoundDrawables()[1];

                Drawable shine = ContextCompat.getDrawable(c, R.drawable.shine);
                ShineDrawable sd = new ShineDrawable(icon, shine);

                // Sizes the new top drawable from its intrinsic bounds and clears the other three
                // sides.
                cv.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);

                // Indeterminate mode makes the shine run continuously rather than at a fixed
                // level.
                sd.setIndeterminate(true);

                animating = true;
            }
        }
    }

    /* Theme Reminder */

    public static void checkNewTheme(Context c) {
        // The first call only records the current time. Each later call rewrites it once more than
        // 5 days have passed, and nothing else happens. The key spelling is used as it stands.
        SharedPreferences prefs = c.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        long last = prefs.getLong("lastNotifcationTime", 0);
        long current = System.currentTimeMillis();

        if (last == 0) {
            edit.putLong("lastNotifcationTime", current).apply();

            return;
        }

        // The 1000L makes the product long: 432,000,000 ms, which is 5 days.
        if (current - last > 1000L * 60 * 60 * 24 * 5) {
            edit.putLong("lastNotifcationTime", current).apply();
        }
    }

    /**
     * Called by onLoadComplete after it records last_theme_time, only when the network is
     * available and more than 24 hours have passed.
     */
    private static void loadTheme(final Launcher launcher) {


    }
}
