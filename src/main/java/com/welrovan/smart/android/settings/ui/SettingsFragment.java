/*
 * Builds the launcher's main settings list and routes each row tap through one onClick dispatcher,
 * which pushes a sub-settings fragment into R.id.content_settings via showFragment, starts another
 * activity, opens a dialog or store page, or restarts the app. Which rows are listened to or shown
 * depends on the SDK level, on whether the pro package is installed, and on whether the app is the
 * default home. onResume and onActivityResult refresh the set-home, battery, notification and
 * permission status rows. A launch intent carrying SettingsActivity.EXTRA_ID, on first creation or
 * through onNewIntent, replays a click on the row with that view id. The hidden-apps row first
 * asks for lock verification and opens the list only when the result comes back with
 * REQUEST_VERIFY_LOCK and RESULT_OK.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.wizard.DialogUtils;

public class SettingsFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Used by showFragment as the back stack entry name for every pushed sub-screen; the other
     * tags are fragment tags passed with each add.
     */
    public static final String TAG_SETTINGS = "tag_main";
    public static final String TAG_DISPLAY = "tag_display";
    public static final String TAG_DESKTOP = "tag_desktop";
    public static final String TAG_DRAWER = "tag_drawer";
    public static final String TAG_LOCKER = "tag_lockscreen";
    public static final String TAG_THEME = "tag_theme";
    public static final String TAG_HIDENLOC = "tag_hiddenlock";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_HIDDENAPPS = "tag_hiddenapps";
    public static final String TAG_HIDEAPPS = "tag_hideapps";
    public static final String TAG_ICONSIZE = "tag_iconsize";
    public static final String TAG_ABOUT = "tag_about";
    public static final String TAG_HELP = "tag_help";
    public static final String TAG_PERMISSION = "tag_permission";
    public static final String TAG_GESTURE = "tag_gesture";
    public static final String TAG_EFFECT = "tag_effects";

    /**
     * Passcode and pattern screens are started with this code, and onActivityResult opens hidden
     * apps only for this code with RESULT_OK.
     */
    private static final int REQUEST_VERIFY_LOCK = 18;


    /**
     * Badge on the lock screen row; it is visible while Utilities.newLayoutIcon is true and is
     * hidden once the locker row is tapped.
     */
    private TextView txtNew;
    /**
     * Set together with arrowPermission only on Android M and above; on lower levels both stay
     * null and resetPermission returns at once.
     */
    private TextView txtError;
    private View arrowPermission;


    public SettingsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();

        // The notification row and its info toggle are wired only from Lollipop; on older levels
        // the row gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView tvNoti = view.findViewById(R.id.tv_notification_note);
            // Each tap on the info icon flips the note between VISIBLE and GONE.
            view.findViewById(R.id.im_info_notification).setOnClickListener(v -> {
                if (tvNoti.getVisibility() == View.VISIBLE) {
                    tvNoti.setVisibility(View.GONE);
                } else {
                    tvNoti.setVisibility(View.VISIBLE);
                }
            });
            view.findViewById(R.id.lin_notification).setOnClickListener(this);
        }

        // The battery optimization row is wired only from M, the level that introduced the
        // ignore-battery-optimization settings used by batteryAlert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById(R.id.lin_batteryOpt).setOnClickListener(this);
            TextView tvBatt = view.findViewById(R.id.tv_battery_note);
            view.findViewById(R.id.im_info_battery).setOnClickListener(v -> {

                if (tvBatt.getVisibility() == View.VISIBLE) {
                    tvBatt.setVisibility(View.GONE);
                } else {
                    tvBatt.setVisibility(View.VISIBLE);
                }
            });
        }

        view.findViewById(R.id.lin_home).setOnClickListener(this);
        view.findViewById(R.id.lin_display).setOnClickListener(this);
        view.findViewById(R.id.lin_desktop).setOnClickListener(this);
        view.findViewById(R.id.lin_app_drawer).setOnClickListener(this);
        view.findViewById(R.id.lin_locker).setOnClickListener(this);
        view.findViewById(R.id.lin_themes).setOnClickListener(this);
        view.findViewById(R.id.lin_search).setOnClickListener(this);
        view.findViewById(R.id.lin_hideapps).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture).setOnClickListener(this);
        view.findViewById(R.id.lin_iconsize).setOnClickListener(this);
        view.findViewById(R.id.lin_about).setOnClickListener(this);
        view.findViewById(R.id.lin_rate).setOnClickListener(this);
        view.findViewById(R.id.lin_restart).setOnClickListener(this);

        // With pro installed, the buy row and its divider are hidden and never get a listener, so
        // lin_buy_pro can only be clicked when visible.
        if (LauncherApplication.isProInstalled) {
            view.findViewById(R.id.lin_buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lin_buy_pro).setOnClickListener(this);
        }

        // Below Lollipop, separate like and share rows are shown and the combined social row is
        // hidden; from Lollipop only the social row, which opens a dialog, is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.lin_fblike).setOnClickListener(this);
            view.findViewById(R.id.lin_share).setOnClickListener(this);
            view.findViewById(R.id.lin_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_share).setVisibility(View.VISIBLE);

            view.findViewById(R.id.div_social).setVisibility(View.GONE);
            view.findViewById(R.id.lin_social).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lin_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.lin_share).setVisibility(View.GONE);
            view.findViewById(R.id.div_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.div_share).setVisibility(View.GONE);

            view.findViewById(R.id.div_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setOnClickListener(this);
        }

        view.findViewById(R.id.lin_help).setOnClickListener(this);
        view.findViewById(R.id.lin_weather).setOnClickListener(this);

        // The permission row is shown only from M, and the views resetPermission needs are looked
        // up only here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtError = view.findViewById(R.id.icon_err);
            arrowPermission = view.findViewById(R.id.im_permission_arrow);
            view.findViewById(R.id.lin_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_permission).setOnClickListener(this);
        }

        txtNew = view.findViewById(R.id.icon_change);

        // Must run after the lookups above so the permission row starts in the right state.
        resetPermission();

        // When true, the "new" badge is shown and the lock screen icon hidden; tapping the locker
        // row reverses both.
        boolean newLayoutIcon = Utilities.newLayoutIcon(getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.icon_lockscreen).setVisibility(newLayoutIcon ? View.GONE : View.VISIBLE);
        }
        txtNew.setVisibility(newLayoutIcon ? View.VISIBLE : View.GONE);

        // The savedInstanceState check keeps a re-created fragment, for example after rotation,
        // from replaying the click and pushing the sub-screen again.
        if (activity != null && activity.getIntent().hasExtra(SettingsActivity.EXTRA_ID) && savedInstanceState == null) {
            int viewId = activity.getIntent().getIntExtra(SettingsActivity.EXTRA_ID, 0);
            if (viewId != 0) {
                // The extra must be a view id inside this layout; an id not found here is ignored.
                View target = view.findViewById(viewId);
                if (target != null) target.performClick();
            }
        }

    }


    /**
     * Called for an intent that arrives while this fragment already exists; any exception from
     * looking up or clicking the row is caught and printed instead of propagating.
     */
    void onNewIntent(Intent intent) {

        try {

            View contentView = getView();
            // Before the view is created or after it is destroyed there is nothing to click, so
            // the intent is ignored.
            if (contentView == null) return;
            if (!intent.hasExtra(SettingsActivity.EXTRA_ID)) return;
            int viewId = intent.getIntExtra(SettingsActivity.EXTRA_ID, 0);
            Log.d("TAG", "onNewIntent: " + viewId);
            if (viewId != 0) {
                contentView.findViewById(viewId).performClick();
            } else {
                Log.d("TAG", "onNewIntent: " + viewId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed verification leaves the list as it is; resetPermission still runs
        // after every result, since permission screens may return here.
        if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
            HiddenAppsFragment fragment = HiddenAppsFragment.getInstance();
            showFragment(fragment, TAG_HIDDENAPPS);
        }
        resetPermission();
    }


    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Being the default home gates the rows: set-home shows only when not default, and the
        // battery and notification prompts only when default. Example: default home on SDK 26 with
        // battery optimization still on shows the battery row.
        boolean isDefHome = HomeUtils.isDefaultSet(getActivity());

        boolean shouldBatteryShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDefHome && !PermissionUtils.isBatteryOptimizationDisabled(getActivity());
        if (getView() != null) {

            getView().findViewById(R.id.lin_set_home).setVisibility(isDefHome ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.lin__batteryOpt).setVisibility(shouldBatteryShow ? View.VISIBLE : View.GONE);

            boolean shouldNotiShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isDefHome && !INotificationController.isEnabled(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getView().findViewById(R.id.lin__notification).setVisibility(shouldNotiShow ? View.VISIBLE : View.GONE);
            }
        }

        resetPermission();
    }

    /**
     * Shows the error icon and hides the arrow when any permission is missing, and the reverse
     * when all are granted.
     */
    private void resetPermission() {
        if (txtError == null) return;

        boolean shouldAllow = PermissionUtils.hasAllPermission(getActivity(), true);
        if (!shouldAllow) {
            arrowPermission.setVisibility(View.GONE);
            txtError.setVisibility(View.VISIBLE);
        } else {
            txtError.setVisibility(View.GONE);
            arrowPermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First asks the system to exempt this package directly; if that intent can't be resolved or
     * starting it throws, a dialog instead offers the general battery optimization list.
     */
    private void batteryAlert(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null) return;

        try {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
            if (PermissionUtils.isCallable(activity, intent)) {
                // Started from the activity, so this result goes to the activity; the fallback
                // below uses the fragment's startActivityForResult, so its result reaches
                // onActivityResult here.
                activity.startActivityForResult(intent, PermissionUtils.REQUEST_BATTERY);
                // Returning here skips the fallback dialog whenever the direct request started.
                return;
            }
        } catch (Exception ignored) {
        }

        new AlertDialog.Builder(activity).setTitle(R.string.permission_title_nokill).setMessage(R.string.permission_message_nokill).setPositiveButton(R.string.btn_allow, (dialog, which) -> {
            try {
                final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // These flags keep the settings screen out of the back stack and recents once the
                // user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(intent, PermissionUtils.REQUEST_BATTERY);
            } catch (Exception ignored) {
            }
        }).setNegativeButton(R.string.btn_cancel, null).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Opens the home chooser only when this app isn't already the default; otherwise the tap
        // does nothing.
        if (id == R.id.lin_home) {
            boolean isDefaultHome = HomeUtils.isDefaultSet(getActivity());
            if (!isDefaultHome) {
                HomeUtils.selectHome(getActivity(), SettingsActivity.class);
            }
        }
        if (id == R.id.lin_notification) {
            if (!INotificationController.isEnabled(activity)) {
                PermissionUtils.showNotificationBadgeDialog(activity, PermissionUtils.REQUEST_NOTIFICATION);
            }
        } else if (id == R.id.lin_batteryOpt) {
            if (!PermissionUtils.isBatteryOptimizationDisabled(activity)) {
                batteryAlert(activity);
            }
        } else if (id == R.id.lin_permission) {
            resetPermission();
            showFragment(new PermissionsCheckNewFragment(), TAG_PERMISSION);
        } else if (id == R.id.lin_display) {
            showFragment(new DisplayFragment(), TAG_DISPLAY);
        } else if (id == R.id.lin_desktop) {
            showFragment(new DesktopFragment(), TAG_DESKTOP);
        } else if (id == R.id.lin_app_drawer) {
            showFragment(new AppDrawerFragment(), TAG_DRAWER);
        } else if (id == R.id.lin_locker) {
            // Marks the new layout as seen and swaps the badge for the lock screen icon, matching
            // what onViewCreated shows once newLayoutIcon turns false.
            Utilities.markReadLayoutIcon(getActivity());
            txtNew.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getView() != null) {
                getView().findViewById(R.id.icon_lockscreen).setVisibility(View.VISIBLE);
            }
            showFragment(new LockSettingFragment(), TAG_LOCKER);
        } else if (id == R.id.lin_themes) {
            startActivity(new Intent(getActivity(), ThemesActivity.class));
        } else if (id == R.id.lin_search) {
            showFragment(new SearchFragment(), TAG_SEARCH);
        } else if (id == R.id.lin_hideapps) {
            // Verify the lock (1 = passcode, 2 = pattern) before showing hidden apps
            LockSetting setting = LockSetting.get();
            int lockType = setting.getLockMode();
            String password = LockSetting.get().getRecoveryPasscode();
            // A passcode lock with a non-empty recovery passcode starts verification, and the list
            // opens later from onActivityResult. Example: lockType 2 with an empty pattern skips
            // both checks and opens the list directly.
            if (lockType == 1 && !password.isEmpty()) {
                Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                startActivityForResult(intent, REQUEST_VERIFY_LOCK);
                return;
            }

            String pattern = LockSetting.get().getRecoveryPattern();

            if (lockType == 2 && !pattern.isEmpty()) {
                Intent intent = new Intent(getActivity(), PatternActivity.class);
                startActivityForResult(intent, REQUEST_VERIFY_LOCK);
                return;
            }

            showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
        } else if (id == R.id.lin_gesture) {
            showFragment(new GestureFragment(), TAG_GESTURE);
        } else if (id == R.id.lin_iconsize) {
            showFragment(new IconSizeFragment(), TAG_ICONSIZE);

        } else if (id == R.id.lin_about) {
            startActivity(new Intent(getActivity(), AboutusActivity.class));
        } else if (id == R.id.lin_help) {
            showFragment(new HelpFragment(), TAG_HELP);
        } else if (id == R.id.lin_buy_pro) {
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android.pro");
        } else if (id == R.id.lin_fblike) {
            // Opens the installed app when that package is present, else the browser page.
            if (Utilities.isPackageInstalled(getActivity(), "com.facebook.katana")) {
                Utilities.openFacebookApp(getActivity());
            } else {
                Utilities.openFbInBrowser(getActivity());
            }
        } else if (id == R.id.lin_rate) {
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android");
        } else if (id == R.id.lin_social) {
            DialogUtils.openSocialDialog(getActivity());
        } else if (id == R.id.lin_share) {
            ThemeUtils.shareLauncher(getActivity());
        } else if (id == R.id.lin_weather) {
            startActivity(new Intent(getActivity(), WeatherActivity.class));
        } else if (id == R.id.lin_restart) {
            shouldRestart();
        }
    }

    private void shouldRestart() {
        try {
            final Activity activity = getActivity();

            if (activity != null) {
                ThemeHelper.get().reload(() -> {
                    // Home is started and this screen finished first; the process is killed last.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                    // FLAG_ACTIVITY_NEW_TASK, so both are set to start home in a fresh task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        intent.setPackage(activity.getPackageName());
                        startActivity(intent);
                    } catch (Exception e) {
                        // Falls back to an explicit Launcher component if starting by package
                        // fails.
                        intent.setComponent(new ComponentName(activity.getApplicationContext(), Launcher.class));
                        startActivity(intent);
                    } finally {
                        activity.finish();
                        // Runs in finally, so the screen is finished and the process killed even
                        // if both starts fail; the next launch then starts a new process.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Adds rather than replaces, so the settings list stays underneath and back pops to it.
     * commitAllowingStateLoss lets this run after state is saved, for example from
     * onActivityResult, without throwing. The host must be an AppCompatActivity.
     */
    public void showFragment(Fragment fragment, String tag) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        final FragmentManager manager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.content_settings, fragment, tag).addToBackStack(TAG_SETTINGS).commitAllowingStateLoss();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


}
