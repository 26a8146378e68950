/*
 * Runs the lock-screen settings page: checkboxes show and edit flags held by the LockSetting
 * singleton, and a mode value of 0, 1 (passcode) or 2 (pattern) controls which sections are
 * visible. A tap on a row toggles the checkbox in that row, and the checkbox listener writes the
 * new value to LockSetting; setCheck updates a box without firing that listener. Changing the mode
 * or the credential starts PasscodeActivity or PatternActivity with a request code, and
 * onActivityResult applies the outcome to LockSetting and the layout. Turning the lock on walks a
 * chain of permission dialogs, and two settings observers, registered in onInit and released in
 * onDestroy, keep the boxes in line with system changes.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.utils.SettingsObserver;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.io.File;

public class LockSettingFragment extends BaseSettingFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Both the change and the create codes lead to the same mode update in onActivityResult. Only
     * the create codes can carry a new passcode length.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    private static final int REQUEST_CREATE_PATTERN = 5;

    /**
     * A RESULT_OK here means verification passed after the user unchecked the enable box, so the
     * lock is turned off. Any other result turns it back on.
     */
    private static final int REQUEST_VERIFY_LOCK = 7;

    /**
     * onActivityResult leaves this code out of its fallback branch, so a result with it changes
     * nothing.
     */
    private static final int REQUEST_OPEN_ACCESSIBILITY = 8;
    /**
     * A return with this code re-reads notification access and stores it, whatever the result
     * code.
     */
    private static final int REQUEST_OPEN_NOTIFICATIONSETTINGS = 9;

    private TextView tvSecureType, tvPasscodeLength;
    private ImageView imgAvatar;

    /**
     * These three codes must stay consecutive and in lock_type order, because onLockType sends
     * REQUEST_VERIFY_NONE + pos. For example, pos 2 gives 18, which is REQUEST_VERIFY_PATT.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;

    /**
     * A successful pick starts the crop activity with REQUEST_CROP_IMAGE, and a successful crop
     * reloads the avatar.
     */
    private static final int REQUEST_PICK_IMAGE = 21;
    private static final int REQUEST_CROP_IMAGE = 22;

    /**
     * IconBadgingObserver watches these two secure-setting keys.
     */
    public static final String NOTIFICATION_BADGING = "notification_badging";
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";
    private IconBadgingObserver mIconBadgingObserver;

    /**
     * AccessibilityServiceObserver watches this key, and it is registered only above Lollipop.
     */
    private static final String ACCESSIBILITY_KEY =
            "enabled_accessibility_services";

    /**
     * Stays null on API 21 and below because onInit skips it there, so onDestroy checks for null
     * before unregistering.
     */
    private AccessibilityServiceObserver accessibilityServiceObserver = null;

    /**
     * Glide's memory and disk caches are both skipped, so an image re-cropped to the same path is
     * read again from the file instead of served from cache. When the file is gone, for example
     * after Remove Photo, the built-in drawable is shown.
     */
    private void initUserImeage() {
        File file = new File(getActivity().getFilesDir(), "_avatar.png");
        if (file.exists()) {
            Glide.with(getActivity())
                    .asBitmap()
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imgAvatar);
        } else
            imgAvatar.setImageResource(R.drawable.lock_profile_avatar);
    }

    /**
     * With a saved avatar, shows a popup where item 2 opens the picker and item 3 deletes the
     * file. Without one, it opens the picker directly.
     */
    public void onProfileClick(final View view) {

        final Context context = view.getContext();
        final File avatarFile = new File(context.getFilesDir(), "_avatar.png");

        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        if(avatarFile.exists()) {
            popupMenu.getMenu().add(0, 2, 2, "Change Photo");
            popupMenu.getMenu().add(0, 3, 3, "Remove Photo");
            popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
                if(item.getItemId() == 2) {
                    pickImage();
                } else if(item.getItemId() == 3) {
                    // Any exception from the delete is swallowed. The reload still runs and shows
                    // whatever the file state now is.
                    try {
                        if(avatarFile.exists()) {
                            avatarFile.delete();
                        }
                    } catch (Exception e) {}

                    initUserImeage();
                }
                return false;
            });
            popupMenu.show();
        } else {
            pickImage();
        }
    }

    /**
     * Asks for any image through a chooser; the result comes back as REQUEST_PICK_IMAGE. If
     * starting the activity throws, nothing happens.
     */
    private void pickImage() {
        try {
            Intent intent_upload = new Intent();
            intent_upload.setType("image/*");
            intent_upload.setAction(Intent.ACTION_GET_CONTENT);
            intent_upload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent_upload, "Select Picture"), REQUEST_PICK_IMAGE);
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here; all binding and listener wiring is in onViewCreated.
        return inflater.inflate(R.layout.fragment_screenlock, container, false);
    }

    /**
     * The title is set both when the page becomes visible and on resume, and only while the
     * fragment is attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() != null)
            getActivity().setTitle(R.string.setting_title_locker);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null)
            getActivity().setTitle(R.string.setting_title_locker);
    }

    /**
     * Binds the rows to onClick and seeds every checkbox through setCheck, so loading the stored
     * values does not run the write logic in onCheckedChanged.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();

        tvSecureType = view.findViewById(R.id.tvsub_lock_security_type);
        tvPasscodeLength = view.findViewById(R.id.tvsub_lock_passcode_length);
        imgAvatar = view.findViewById(R.id.im_avatar);

        view.findViewById(R.id.lin_lock_enable).setOnClickListener(this);
        view.findViewById(R.id.lin_avatar).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_vibration).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_security_type).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_notification).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_notification_hide).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_random).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_hide).setOnClickListener(this);

        setCheck(R.id.cb__lock_enable, LockSetting.get().isLockScreenEnable());
        setCheck(R.id.cb__lock_vibration,LockSetting.get().isVibrationEnabled());
        setCheck(R.id.cb__lock_passcode_random,LockSetting.get().isRandomKeyboardEnabled());
        setCheck(R.id.cb__lock_pattern_hide,LockSetting.get().isPatternHidden());
        // The notification box shows as checked only when the stored flag is on and the system has
        // also granted notification access.
        setCheck(R.id.cb__lock_notification,LockSetting.get().isNotificationEnabled()
                && INotificationController.isEnabled(activity));
        setCheck(R.id.cb__lock_notification_hide,LockSetting.get().isNotificationHideEnabled());

        // The amoled row and the music row exist only from Android O on. On older versions their
        // boxes are never seeded or wired.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null){

            view.findViewById(R.id.lin_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_lock_amoled).setOnClickListener(this);
            setCheck(R.id.cb__lock_amoled,LockSetting.get().isLockAmoledEnabled());

            view.findViewById(R.id.lin_lock_notification_music).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_lock_notification_music).setVisibility(View.VISIBLE);

            view.findViewById(R.id.lin_lock_notification_music).setOnClickListener(this);
            // Shown as checked when access is granted and either music-only or full notifications
            // is on. The row is enabled only when full notifications is off, so with full
            // notifications on the music row shows checked but disabled.
            setCheck(R.id.cb__lock_notification_music,INotificationController.isEnabled(activity)
                    && (LockSetting.get().isNotificationMusicOnlyEnabled() || LockSetting.get().isNotificationEnabled()));

            setDependency(R.id.lin_lock_notification_music,R.id.cb__lock_notification_music, !LockSetting.get().isNotificationEnabled() && INotificationController.isEnabled(activity));
        }

        // The mode indexes R.array.lock_type, so it must stay within 0..2 and the array needs at
        // least three entries.
        int lock_mode = LockSetting.get().getLockMode();
        view.findViewById(R.id.lin_lock_passcode).setVisibility(lock_mode == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_lock_pattern).setVisibility(lock_mode == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_set_avatar).setVisibility(lock_mode == 0 ? View.GONE : View.VISIBLE);

        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[lock_mode]);

        // Registers the settings observers. It dereferences activity, so the fragment must be
        // attached here.
        onInit(activity);

        // The reset_auth extra, when a credential mode is active, throws away the current
        // credential and asks for a new one. The extra is removed first so that a recreated view
        // does not repeat the reset, and the page shows mode 0 meanwhile.
        if(activity.getIntent().hasExtra("reset_auth") && lock_mode > 0) {
            if(getView() == null) return;

            activity.getIntent().removeExtra("reset_auth");

            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.GONE);

            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);

            // The broadcast goes only to this app's own package, so the lock screen reloads
            // without the old credential.
            activity.getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")
                    .setPackage(activity.getPackageName()));

            if (lock_mode == 1) {
                LockSetting.get().clearPasscode();
                // The new passcode keeps the stored digit count. A RESULT_OK comes back through
                // REQUEST_CREATE_PASSCODE, which restores mode 1 in the layout.
                startActivityForResult(new Intent(activity, PasscodeActivity.class).putExtra("length", LockSetting.get().getRecoveryPasscodeDigit()), REQUEST_CREATE_PASSCODE);
            } else if (lock_mode == 2) {
                // In the pattern case the stored mode drops to 0 until the create_only pattern
                // activity returns RESULT_OK. REQUEST_CREATE_PATTERN then sets mode 2.
                LockSetting.get().setRecoveryPattern("");
                LockSetting.get().setLockMode(0);
                startActivityForResult(new Intent(activity, PatternActivity.class).putExtra("create_only", true), REQUEST_CREATE_PATTERN);
            }
        }

        // Called last, after imgAvatar is bound above, because it draws into that view.
        initUserImeage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive while the fragment is detached or has no view are dropped, because
        // every branch below touches the view or the activity.
        if(getActivity() == null || getView() == null)
            return;

        if(requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // The picked URI goes to the crop activity. A pick with no data is ignored.
            startActivityForResult(new Intent(getActivity(), ProfileCropActivity.class).setData(data.getData()), REQUEST_CROP_IMAGE);
        } else if(requestCode == REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            initUserImeage();

            getActivity().getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")
                    .setPackage(getActivity().getPackageName()));

            // Returns so the crop result cannot fall into the verify and create branches below.
            return;
        }

        // A successful verify to switch to mode 0 hides both credential sections and the avatar
        // row.
        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {

            LockSetting.get().setLockMode(0);

            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.GONE);

            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);

        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {

            // With no passcode stored, a passcode must be created first. Mode 1 is set only when
            // REQUEST_CREATE_PASSCODE returns RESULT_OK.
            if (LockSetting.get().getRecoveryPasscode().isEmpty())
                startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_CREATE_PASSCODE);
            else {

                LockSetting.get().setLockMode(1);

                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);

                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
            }

        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {

            // The same pattern as the passcode case: with no stored pattern, one is created first,
            // and mode 2 is set on that activity's RESULT_OK.
            if (LockSetting.get().getRecoveryPattern().isEmpty())
                startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_CREATE_PATTERN);
            else {

                LockSetting.get().setLockMode(2);

                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);

                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
            }

        } else if (REQUEST_VERIFY_LOCK == requestCode) {

            // The box is set without its listener, and handleLock applies the choice. For example,
            // if the user cancels verification, the result is not OK, so the box is re-checked and
            // handleLock(true) restarts the service.
            setCheck(R.id.cb__lock_enable, Activity.RESULT_OK != resultCode);

            handleLock(Activity.RESULT_OK != resultCode);

        } else if (requestCode == REQUEST_OPEN_NOTIFICATIONSETTINGS) {

            // Whatever the user did in the system screen, the real access state is stored and
            // shown.
            boolean notificationEnabled = INotificationController.isEnabled(getActivity());
            LockSetting.get().setNotificationEnabled(notificationEnabled);

            setCheck(R.id.cb__lock_notification, notificationEnabled);

        }  else if (requestCode != REQUEST_OPEN_ACCESSIBILITY) {

            // Only successful results act here. A cancelled create or change leaves the mode and
            // the layout as they were.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {

                    case REQUEST_CHANGE_PASSCODE:
                    case REQUEST_CREATE_PASSCODE:

                        // only a newly created passcode reports its length
                        if (requestCode == REQUEST_CREATE_PASSCODE && data != null && data.hasExtra("length")) {
                            // The length falls back to 4 when the extra is not an int. It updates
                            // both the stored digit count and the label.
                            int length = data.getIntExtra("length", 4);
                            tvPasscodeLength.setText(length + " Digit");
                            LockSetting.get().setRecoveryPasscodeDigit(length);
                        }

                        LockSetting.get().setLockMode(1);

                        getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                        getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);

                        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);

                        break;
                    case REQUEST_CHANGE_PATTERN:
                    case REQUEST_CREATE_PATTERN:

                        // Both the change and the create results land on mode 2 with the pattern
                        // section shown.
                        getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                        getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lin_set_avatar).setVisibility(View.VISIBLE);

                        LockSetting.get().setLockMode(2);

                        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
                        break;

                }

            }

        }

    }

    /**
     * Stores the flag, starts ScreenRecieverService only when enabling, and then broadcasts ENABLE
     * or DISABLE to this app's own package in both cases.
     */
    private void handleLock(boolean enable) {
        if (getActivity() == null)
            return;

        LockSetting.get().setLockScreenEnable(enable);

        if(enable) {
            ScreenRecieverService.startService(getActivity().getApplicationContext());
        }

        getActivity().sendBroadcast(new Intent(enable
                ? "com.welrovan.smart.android.ScreenRecieverService.ENABLE"
                : "com.welrovan.smart.android.ScreenRecieverService.DISABLE")
                .setPackage(getActivity().getPackageName()));
    }

    /**
     * Returns at once when notification access is already granted. Otherwise it shows a dialog
     * that cannot be cancelled, so the user must pick one of its two buttons.
     */
    private void handlerNotificationAlert() {
        if (INotificationController.isEnabled(getActivity()))
            return;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_notification_enable)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.dialog_message_notification_enable, getString(R.string.application_title)))
                .setPositiveButton(R.string.btn_allow, (d, b) -> {

                    try {
                        // The settings screen comes back through
                        // REQUEST_OPEN_NOTIFICATIONSETTINGS, which stores and shows the access
                        // state. If it cannot be opened, nothing happens.
                        startActivityForResult(PermissionUtils.getIntentForNotificationAccess(getActivity()), REQUEST_OPEN_NOTIFICATIONSETTINGS);
                    } catch (Exception e) {}

                })
                .setNegativeButton(R.string.btn_later, (d, b) -> {

                    // Later stores the current access state and sets the box to match it without
                    // firing the listener.
                    boolean notificationEnabled = INotificationController.isEnabled(getActivity());
                    LockSetting.get().setNotificationEnabled(notificationEnabled);

                    setCheck(R.id.cb__lock_notification, notificationEnabled);
                })
                .create().show();

    }

    /**
     * Mode 1 verifies with the passcode screen; any other mode uses the pattern screen. Both
     * callers invoke this only when the mode is above 0, so in practice that means mode 2.
     */
    private void openVerify(int request) {
        if (getActivity() == null)
            return;

        if (LockSetting.get().getLockMode() == 1)
            startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), request);
        else
            startActivityForResult(new Intent(getActivity(), PatternActivity.class), request);

    }

    /**
     * The shared listener for every checkbox. It writes each change to LockSetting, except where a
     * permission or verification step must come first.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();
        if (id == R.id.cb__lock_enable) {
            // Turning off an active lock that has a credential needs verification first. The box
            // stays unchecked until REQUEST_VERIFY_LOCK returns and resolves it.
            if (!isChecked && LockSetting.get().isLockScreenEnable() && LockSetting.get().getLockMode() > 0)
                openVerify(REQUEST_VERIFY_LOCK);
            else {

                if(isChecked && !hasPermissions()) {
                    // setChecked(false) runs this listener again with isChecked false. When the
                    // stored flag is off, that nested call stores false and calls
                    // handleLock(false) before the permission chain starts.
                    buttonView.setChecked(false);
                    requestPermission();
                    return;
                }

                LockSetting.get().setLockScreenEnable(isChecked);

                handleLock(isChecked);
            }

        } else if (id == R.id.cb__lock_vibration) {

            LockSetting.get().setVibrationEnabled(isChecked);

        } else if (id == R.id.cb__lock_passcode_random) {

            LockSetting.get().setRandomKeyboardEnabled(isChecked);

        } else if (id == R.id.cb__lock_pattern_hide) {

            LockSetting.get().setPatternHidden(isChecked);

        }  else if (id == R.id.cb__lock_notification_hide) {

            LockSetting.get().setNotificationHideEnabled(isChecked);

        } else if (id == R.id.cb__lock_amoled) {

            LockSetting.get().setLockAmoledEnabled(isChecked);

        } else if (id == R.id.cb__lock_notification_music) {

            FragmentActivity activity = getActivity();
            // Unchecking is always stored. Checking is stored only when notification permission is
            // present; otherwise the box stays checked but nothing is saved.
            if(activity != null && (!isChecked || PermissionUtils.hasNotification(activity))){

                LockSetting.get().setNotificationMusicOnlyEnabled(isChecked);
            }
        }else if (id == R.id.cb__lock_notification) {

            FragmentActivity activity = getActivity();
            if(activity != null) {

                // Without notification permission, a check only opens the alert and is not stored.
                // The alert's outcome later decides the box state.
                if (isChecked && !PermissionUtils.hasNotification(activity)) {
                    handlerNotificationAlert();
                    return;
                }

                LockSetting.get().setNotificationEnabled(isChecked);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Music-only is offered only while full notifications is off, because full
                    // notifications already implies it. The music box is re-derived from the new
                    // value.
                    setDependency(R.id.lin_lock_notification_music,R.id.cb__lock_notification_music,
                            !isChecked && PermissionUtils.hasNotification(activity));

                    setCheck(R.id.cb__lock_notification_music,
                            PermissionUtils.hasNotification(activity) && (isChecked || LockSetting.get().isNotificationMusicOnlyEnabled()));
                }
            }
        }
    }

    /**
     * A click on any row made of exactly two children, with a CheckBox second, toggles that box.
     * This fires onCheckedChanged and skips the id checks below.
     */
    @Override
    public void onClick(View v) {

        if(v instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) v;
            if(ll.getChildCount() == 2) {
                View child = ll.getChildAt(1);
                if(child instanceof CheckBox) {
                    ((CheckBox) child).toggle();
                    return;
                }
            }
        }


        int id = v.getId();
        if (id == R.id.lin_lock_security_type) {
            onLockType(v);
        } else if(id == R.id.lin_avatar) {
            onProfileClick(v);
        } else if (id == R.id.lin_lock_passcode_change) {
            // verify_n_create asks the passcode screen to verify the old passcode and then take a
            // new one. RESULT_OK is handled with REQUEST_CHANGE_PASSCODE.
            startActivityForResult(new Intent(getActivity(), PasscodeActivity.class).putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);
        } else if (id == R.id.lin_lock_passcode_length) {
            onPasswordLength(v);
        } else if (id == R.id.lin_lock_pattern_change) {
            startActivityForResult(new Intent(getActivity(), PatternActivity.class).putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);
        }
    }

    /**
     * Detaches the listener while setting the state, so code-driven updates do not store values or
     * start flows. A missing id or a view that is not a CheckBox is ignored.
     */
    public void setCheck(int id, boolean isChecked) {

        if(getActivity() == null || getView() == null)
            return;

        try {
            CheckBox checkBox = getView().findViewById(id);
            if(checkBox != null) {
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener(this);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Enables or disables both the row and its checkbox. Exceptions, such as an id not present in
     * the layout, are swallowed.
     */
    public void setDependency(int ll, int id, boolean isEnable) {

        if (getView() == null)
            return;

        try {
            getView().findViewById(ll).setEnabled(isEnable);
            getView().findViewById(id).setEnabled(isEnable);
		} catch (Exception e) {
		}
    }

    private void onPasswordLength(final View v) {

        // The digit counts 4, 5 and 6 map to dialog positions 0, 1 and 2. For example, a stored 6
        // preselects position 2.
        int length_index = LockSetting.get().getRecoveryPasscodeDigit() - 4;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lock_title_passcode_digit);
        // The positive button only closes the dialog; a choice is applied from the item listener.
        builder.setPositiveButton(R.string.btn_cancel, null);
        String item = getResources().getString(R.string.lock_title_digit);

        builder.setSingleChoiceItems(new String[]{"4 " + item, "5 " + item, "6 " + item}, length_index, (dialog, which) -> {
            // Turns the position back into a digit count, so position 1 becomes 5. If no passcode
            // is stored for that length, one is created first, and REQUEST_CREATE_PASSCODE then
            // stores the length and label.
            which += 4;
            if (LockSetting.get().getRecoveryPasscode(which).isEmpty()) {
                startActivityForResult(new Intent(getActivity(), PasscodeActivity.class).putExtra("length", which), REQUEST_CREATE_PASSCODE);
            } else {
                LockSetting.get().setRecoveryPasscodeDigit(which);
                tvPasscodeLength.setText(which + " " + item);
            }
            dialog.dismiss();
        });

        builder.create().show();

    }

    /**
     * With a credential mode active, any choice, even the current one, must pass verification,
     * which is sent with REQUEST_VERIFY_NONE + pos. With mode 0, a choice applies directly once
     * the needed credential exists.
     */
    private void onLockType(final View v) {

        int lock_type = LockSetting.get().getLockMode();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lock_title_select_style);
        builder.setPositiveButton(R.string.btn_cancel, null);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.lock_type), lock_type, (dialog, pos) -> {

            if (LockSetting.get().getLockMode() > 0) {

                dialog.dismiss();

                openVerify(REQUEST_VERIFY_NONE + pos);
            } else {


                // A missing credential starts its creation, and the mode is then set from
                // onActivityResult rather than here.
                if (pos == 1) {
                    if (LockSetting.get().getRecoveryPasscode().isEmpty()) {

                        startActivityForResult(new Intent(getActivity(), PasscodeActivity.class), REQUEST_CREATE_PASSCODE);
                        dialog.dismiss();
                        return;
                    }
                } else if (pos == 2) {
                    if (LockSetting.get().getRecoveryPattern().isEmpty()) {

                        startActivityForResult(new Intent(getActivity(), PatternActivity.class), REQUEST_CREATE_PATTERN);
                        dialog.dismiss();
                        return;
                    }
                }

                LockSetting.get().setLockMode(pos);

                // The mode is already stored, so only the layout update is skipped when the view
                // is gone.
                if(getView() == null) {
                    dialog.dismiss();
                    return;
                }

                getView().findViewById(R.id.lin_lock_passcode).setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.lin_set_avatar).setVisibility(pos == 0 ? View.GONE : View.VISIBLE);

                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[pos]);

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Checks the steps in a fixed order: locker, overlay, write, accessibility, notification
     * access, then hasPermissions. It shows only the first missing one and returns. The later
     * steps are continued by the two handle callbacks when each dialog returns.
     */
    public void requestPermission() {
        FragmentActivity activity = getActivity();
        if(activity != null) {

            if (!PermissionUtils.hasLockerPermission(activity)) {
                PermissionUtils.showAlertForLockScreen(activity);
                return;
            }else if (!PermissionUtils.canDraw(activity)) {
                PermissionUtils.showAlertForLockScreenOverlay(activity);
                return;
            } else if (!PermissionUtils.canWrite(activity)) {
                PermissionUtils.showAlertForLockScreenWrite(activity);
                return;
            } else if(!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
                DialogUtils.showLockAccessibilityDialog(activity, PermissionUtils.REQUEST_ACCESSIBILITY);
                return;
            } else if(!INotificationController.isEnabled(activity)) {
                PermissionUtils.showNotificationDialog(activity, null);
                return;
            } else if(!hasPermissions()) {
                PermissionUtils.showAlertForLockScreenOther(activity);
                return;
            }
        }
    }

    /**
     * This single check decides whether the enable box may stay checked in onCheckedChanged.
     */
    public boolean hasPermissions() {
        return PermissionUtils.canDrawLock(getActivity());
    }

    /**
     * Always returns false, so the runtime-permission result is not marked as consumed. When every
     * step already passes, the lock is enabled.
     */
    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {

        FragmentActivity activity = getActivity();
        if(activity == null) return false;

        // The runtime-permission result. If the locker permission is still denied, nothing
        // further is shown.
        if (requestCode == PermissionUtils.REQUEST_LOCKER) {
            if (PermissionUtils.hasLockerPermission(activity)){
                if (!PermissionUtils.canDraw(activity)) {
                    PermissionUtils.showAlertForLockScreenOverlay(activity);
                } else if(!PermissionUtils.canWrite(activity)) {
                    PermissionUtils.showAlertForLockScreenWrite(activity);
                } else if(!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
                    DialogUtils.showLockAccessibilityDialog(activity, PermissionUtils.REQUEST_ACCESSIBILITY);
                }else if(!INotificationController.isEnabled(activity)) {
                    PermissionUtils.showNotificationDialog(activity, null);
                } else if(!hasPermissions()) {
                    PermissionUtils.showAlertForLockScreenOther(activity);
                } else {
                    enableLock();
                }
            }
        }

        return false;
    }

    /**
     * Checks the box with its listener attached, so onCheckedChanged stores the flag and calls
     * handleLock(true). If the view is gone, the failure is swallowed.
     */
    private void enableLock() {
        try {
            ((CheckBox)getView().findViewById(R.id.cb__lock_enable)).setChecked(true);
        } catch (Exception ignore) {}
    }

    /**
     * The ascending-order test needs the PermissionUtils codes to run overlay < write <
     * accessibility < notification < other. For example, a return with REQUEST_OTHER checks only
     * the overlay step, and if hasPermissions is still false nothing is shown.
     */
    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if(activity == null) return false;

        // These codes come from the permission dialogs. The "requestCode <" tests skip the steps
        // at or before the one that just returned, so the chain only moves forward. For example, a
        // return with REQUEST_ACCESSIBILITY no longer checks write or accessibility, but still
        // checks notification access and the overlay. This handler always claims these codes by
        // returning true.
        if (requestCode == PermissionUtils.REQUEST_OVERLAY
                || requestCode == PermissionUtils.REQUEST_WRITE
                || requestCode == PermissionUtils.REQUEST_ACCESSIBILITY
                || requestCode == PermissionUtils.REQUEST_NOTIFICATION
                || requestCode == PermissionUtils.REQUEST_OTHER){
            if(PermissionUtils.hasLockerPermission(activity)) {
               if (!PermissionUtils.canDraw(activity)) {
                    PermissionUtils.showAlertForLockScreenOverlay(activity);
                }else if(!PermissionUtils.canWrite(activity) && requestCode < PermissionUtils.REQUEST_WRITE) {
                    PermissionUtils.showAlertForLockScreenWrite(activity);
                } else if(!AccessibilityUtils.isAccessibilityServiceEnabled(activity) && requestCode < PermissionUtils.REQUEST_ACCESSIBILITY) {
                    DialogUtils.showLockAccessibilityDialog(activity, PermissionUtils.REQUEST_ACCESSIBILITY);
                }else if(!INotificationController.isEnabled(activity) && requestCode < PermissionUtils.REQUEST_NOTIFICATION) {
                    PermissionUtils.showNotificationDialog(activity, null);
                } else if(!hasPermissions() && requestCode < PermissionUtils.REQUEST_OTHER) {
                    PermissionUtils.showAlertForLockScreenOther(activity);
                } else  if(hasPermissions()){
                    enableLock();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Both observers hold this fragment and must be unregistered before it goes away. The
     * accessibility one may never have been created.
     */
    @Override
    public void onDestroy() {
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }

       if(accessibilityServiceObserver != null){
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }

        super.onDestroy();
    }

    /**
     * If the service came on but hasPermissions fails, the box is checked with its listener
     * attached. onCheckedChanged then unchecks it and starts requestPermission, and this method
     * returns without storing anything. A box that is already checked does not fire the listener
     * again.
     */
    public void onAccessibilitySettingChanged(boolean serviceEnabled) {

        if(getView() != null) {

            CheckBox chkLock = getView().findViewById(R.id.cb__lock_enable);
            if(chkLock != null) {

                if(serviceEnabled && !hasPermissions()) {
                    chkLock.setChecked(true);
                    return;
                }

                // When the service is on, the box is checked with the listener still attached, so
                // onCheckedChanged runs the enable or permission flow. Otherwise it is unchecked
                // without the listener. The stored flag is then set from the real service
                // state.
                if (serviceEnabled)
                    chkLock.setChecked(true);// on send event -> update status
                else
                    setCheck(R.id.cb__lock_enable, false);

                // Stored and broadcast directly, without handleLock, so no service start happens
                // on this path.
                LockSetting.get().setLockScreenEnable(serviceEnabled);

                if(getActivity() != null) {
                    getActivity().sendBroadcast(new Intent(serviceEnabled
                            ? "com.welrovan.smart.android.ScreenRecieverService.ENABLE"
                            : "com.welrovan.smart.android.ScreenRecieverService.DISABLE")
                            .setPackage(getActivity().getPackageName()));
                }
            }
        }
    }

    /**
     * Syncs the box without firing the listener, and stores the new access state.
     */
    public void onNotificationSettingChanged(boolean enabled) {

        if(getActivity() == null) return;

        setCheck(R.id.cb__lock_notification, enabled);

        LockSetting.get().setNotificationEnabled(enabled);
    }

    /**
     * The badging observer watches two keys. The accessibility observer is created only on API 22
     * and above, which is why it can be null later.
     */
    protected void onInit(final Activity activity) {
        mIconBadgingObserver = new IconBadgingObserver(
                activity.getContentResolver(), this);
        mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            accessibilityServiceObserver = new AccessibilityServiceObserver(activity.getContentResolver(), this);
            accessibilityServiceObserver.register(ACCESSIBILITY_KEY);
        }
    }

    /**
     * Re-reads the real service state on each callback instead of trusting the key flag. The
     * fragment is told only when that state differs from the last one forwarded, so repeated
     * writes with the same result are dropped.
     */
    private static class AccessibilityServiceObserver extends SettingsObserver.Secure {

        final LockSettingFragment fragment;
        private boolean oldValue;

        AccessibilityServiceObserver(ContentResolver resolver, LockSettingFragment fragment) {
            super(resolver);
            this.fragment = fragment;
            // Seeded here so the first callback is compared with the state at registration time.
            oldValue = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());
        }

        @Override
        public void onSettingChanged(boolean keySettingEnabled) {

            if(fragment == null || fragment.getActivity() == null) return;

            boolean serviceEnabled = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());

            if (serviceEnabled != oldValue) {
                fragment.onAccessibilitySettingChanged(serviceEnabled);

                oldValue = serviceEnabled;
            }

        }
    }

    /**
     * Reacts only to callbacks whose flag is on. It forwards the current access state whenever
     * that state differs from the value captured at construction.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {

        final LockSettingFragment fragment;
        private boolean serviceEnabled;

        public IconBadgingObserver(ContentResolver resolver, LockSettingFragment fragment) {
            super(resolver);

            this.fragment = fragment;

            // Left false when the fragment has no activity at construction, so any later enabled
            // state counts as a change.
            if(fragment.getActivity() != null)
                serviceEnabled = INotificationController.isEnabled(fragment.getActivity());
        }

        @Override
        public void onSettingChanged(boolean keySettingEnabled) {
            if(!keySettingEnabled || fragment.getActivity() == null) return;

            boolean enabled = INotificationController.isEnabled(fragment.getActivity());
            if (enabled != serviceEnabled) {
                fragment.onNotificationSettingChanged(enabled);
            }
        }
    }
}
