/*
 * Settings screen that lets the user bind an action to each gesture row and toggle gesture
 * feedback and the device-admin grant. Each row's action is read and written through the static
 * getAction and setAction, which map row view ids to AppSettings getters and setters, while
 * setSummary shows that action's label from the shortcuts array. Choosing lock or show-recent
 * without the needed permission sends the user to a permission screen, parking the row in
 * mPendingLayout and the wanted action in actionId; onActivityResult or the accessibility settings
 * observer later saves that action for the row. Labels in shortcuts are swapped in place between
 * plain and permission-prompt strings as permissions change.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;
import com.welrovan.smart.android.utils.SettingsObserver;
import com.welrovan.smart.android.wizard.CustomToast;

public class GestureFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Name of the secure setting the accessibility observer watches, so turning a service on or
     * off reaches updateLock.
     */
    public static final String ACCESSIBILITY_KEY = "enabled_accessibility_services";
    private LinearLayout lockRow, recentRow;
    /**
     * Labels for the action dialog, indexed by action id. The lock and show-recent entries are
     * overwritten in place with prompt or plain labels, and setSummary reads the same array, so a
     * summary shows whichever label was current when it was set.
     */
    private String[] shortcuts;
    /**
     * Row waiting for a permission grant before its lock or show-recent action is saved; cleared
     * each time the action dialog opens.
     */
    private LinearLayout mPendingLayout;
    private View deviceAdmin;
    private AccessibilityServiceObserver accessibilityServiceObserver;
    /**
     * Action to save for mPendingLayout once permission arrives; -1 means nothing pending, and the
     * checks below treat any value above 0 as pending.
     */
    private int actionId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gesture_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded before any summary is set below, because setSummary indexes this array by action
        // id.
        shortcuts = getResources().getStringArray(R.array.action_gestures);
        deviceAdmin = view.findViewById(R.id.lin_gesture_dm);

        Activity activity = getActivity();
        if (activity == null)
            return;
        // Below Android P, when LauncherAction.isDeviceAdminEnabledOnly reports false, the
        // device-admin row is hidden and the lock entry becomes its permission-prompt label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !LauncherAction.isDeviceAdminEnabledOnly(activity)) {
            deviceAdmin.setVisibility(View.GONE);
            shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock_perm);
        }
        // From P on the device-admin row is always hidden. Without the accessibility service both
        // lock and show-recent get prompt labels, and an observer is registered so that enabling
        // the service while this screen is open can finish a pending choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            deviceAdmin.setVisibility(View.GONE);
            if (!AccessibilityUtils.Companion.isAccessibilityServiceEnabled(activity)) {
                shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock_perm);
                shortcuts[LauncherAction.ACTION_SHOWRECENT] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_show_recent_perm);

                // Unregistered in onDestroyView; created only when the service is off, so the
                // field may stay null.
                accessibilityServiceObserver = new AccessibilityServiceObserver(this);
                accessibilityServiceObserver.register(ACCESSIBILITY_KEY);
            }
        }

        final View overlay = view.findViewById(R.id.gesture_overlay);
        view.findViewById(R.id.lin_gesture_feedback).setOnClickListener(this);
        final Switch swFb = view.findViewById(R.id.sw_gesture_feedback);
        // The listener is removed before setChecked so seeding the saved value does not write it
        // back; the overlay is visible while feedback is off and hidden while it is on.
        swFb.setOnCheckedChangeListener(null);
        boolean enabled = AppSettings.get().isGestureFeedback();
        swFb.setChecked(enabled);
        overlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
        swFb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings.get().setGestureFeedback(isChecked);
            overlay.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });

        final Switch swDm = view.findViewById(R.id.sw_gesture_dm);
        final LinearLayout linearLayout = view.findViewById(R.id.lin_gesture_items);
        // Same clear-then-seed pattern, so setting the initial state cannot trigger deactivation.
        swDm.setOnCheckedChangeListener(null);
        swDm.setChecked(LauncherAction.isDeviceAdminEnabledOnly(activity));
        swDm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only switching off is handled here. After a successful deactivation the lock label
            // becomes a prompt, and each row whose getAction still reports lock is reset to none
            // in settings and on screen.
            if (!isChecked) {
                if (LauncherAction.setDeviceAdminDeactivated(activity)) {
                    deviceAdmin.setVisibility(View.GONE);
                    shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock_perm);
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View row = linearLayout.getChildAt(i);
                        if (row instanceof LinearLayout && getAction(row.getId(), activity) == LauncherAction.ACTION_LOCK) {
                            setAction(row.getId(), LauncherAction.ACTION_NONE);
                            setSummary((LinearLayout) row, LauncherAction.ACTION_NONE);
                        }
                    }
                }
            }
        });

        // Only LinearLayout children are gesture rows. The last rows seen holding action 1 and
        // action 8 are kept in lockRow and recentRow so later permission changes can relabel or
        // reset them.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View v = linearLayout.getChildAt(i);
            if (v instanceof LinearLayout) {
                int action = getAction(v.getId(), activity);
                if (action == LauncherAction.ACTION_LOCK)
                    lockRow = (LinearLayout) v;
                else if (action == LauncherAction.ACTION_SHOWRECENT)
                    recentRow = (LinearLayout) v;
                // Each gesture row gets its summary and a click handler that leads to the action
                // dialog through onClick.
                setSummary((LinearLayout) v, action);
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.setting_title_gestures);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, since the observer's callback calls updateLock
        // on this fragment.
        if (accessibilityServiceObserver != null) {
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The feedback and device-admin rows toggle their own switch, which runs the switch
        // listeners set in onViewCreated; any other LinearLayout is treated as a gesture row.
        if (v.getId() == R.id.lin_gesture_feedback) {
            Switch swFb = v.findViewById(R.id.sw_gesture_feedback);
            swFb.toggle();
        } else if (v.getId() == R.id.lin_gesture_dm) {
            Switch swDm = v.findViewById(R.id.sw_gesture_dm);
            swDm.toggle();
        } else {
            Activity activity = getActivity();
            if (activity == null)
                return;

            if (v instanceof LinearLayout)
                showActionDialog((LinearLayout) v, getAction(v.getId(), activity));
        }
    }


    private void showActionDialog(final LinearLayout layout, int preaction) {
        // Cleared first so a row left from an earlier, abandoned permission request is not updated
        // by a later result.
        mPendingLayout = null;
        final Activity activity = getActivity();
        if (activity == null)
            return;

        // preaction is used as the checked index into shortcuts, so the row's current action is
        // preselected.
        final AlertDialog dialog = new AlertDialog.Builder(activity).
                setTitle(R.string.title_gesture_action)
                .setSingleChoiceItems(shortcuts, preaction, (dialog1, item) -> {
                    // Show-recent on P or later without the accessibility service is not saved
                    // yet: the callback parks the row and action and opens accessibility settings
                    // with request code 13. Lock without device admin goes through showDMAlert.
                    // Any other choice is saved and shown at once, and the dialog closes in every
                    // case.
                    if (item == LauncherAction.ACTION_SHOWRECENT
                            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            && !AccessibilityUtils.Companion.isAccessibilityServiceEnabled(getActivity())) {
                        AccessibilityUtils.Companion.handleAccessibility(activity, com.welrovan.smart.android.core.R.string.pref_accessibility_alert_message, () -> {
                            mPendingLayout = layout;
                            actionId = LauncherAction.ACTION_SHOWRECENT;
                            startActivityForResult(AccessibilityUtils.Companion.getAccessibilitySettingsIntent(), 13);
                        });
                    } else if (item == LauncherAction.ACTION_LOCK && !LauncherAction.isDeviceAdminEnabled(getActivity())) {
                        showDMAlert(layout);
                    } else {
                        setAction(layout.getId(), item);
                        setSummary(layout, item);
                    }
                    dialog1.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    private void showDMAlert(final LinearLayout layout) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        // On P or later lock is requested through the accessibility service with request code 12.
        // Below P the user is asked for device admin, and the row is parked only when
        // DeviceAdminReceiver.openDeviceAdmin returns true; an exception from that call is
        // swallowed and leaves nothing parked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AccessibilityUtils.Companion.handleAccessibility(activity, com.welrovan.smart.android.core.R.string.pref_accessibility_alert_message, () -> {
                mPendingLayout = layout;
                actionId = LauncherAction.ACTION_LOCK;
                startActivityForResult(AccessibilityUtils.Companion.getAccessibilitySettingsIntent(), 12);
            });
        } else {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.core.R.string.pref_dm_alert_title)
                    .setMessage(com.welrovan.smart.android.core.R.string.pref_dm_alert_message)
                    .setPositiveButton(com.welrovan.smart.android.core.R.string.btn_allow, (dialog1, which) -> {
                        try {
                            if (DeviceAdminReceiver.openDeviceAdmin(activity)) {
                                mPendingLayout = layout;
                                new CustomToast.Builder(activity).setMessage(com.welrovan.smart.android.core.R.string.toast_device_admin_required).center().show();
                            }
                        } catch (Exception ignored) {
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            activity.runOnUiThread(dialog::show);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 follows a lock request. Only when LauncherAction.isDeviceAdminEnabled now
        // reports true is the lock label restored and the parked row saved as lock and kept in
        // lockRow; otherwise nothing changes.
        if (requestCode == 12) {
            Activity activity = getActivity();
            if (activity != null) {
                if (LauncherAction.isDeviceAdminEnabled(activity)) {
                    shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock);
                    // Below P the device-admin row is shown again; on P or later the show-recent
                    // label is also restored when the service is on and an action is pending.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        deviceAdmin.setVisibility(View.VISIBLE);
                    } else if (AccessibilityUtils.Companion.isAccessibilityServiceEnabled(activity)) {
                        if (actionId > 0) {
                            shortcuts[LauncherAction.ACTION_SHOWRECENT] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_show_recent);
                        }
                    }
                    // Neither mPendingLayout nor actionId is cleared here; updateLock is the only
                    // place that resets actionId.
                    if (mPendingLayout != null) {
                        setAction(mPendingLayout.getId(), LauncherAction.ACTION_LOCK);
                        setSummary(mPendingLayout, LauncherAction.ACTION_LOCK);
                        lockRow = mPendingLayout;
                    }
                }
            }
        } else if (requestCode == 13) {
            // Request 13 follows a show-recent request: with the service on and an action pending,
            // both labels are restored and the parked row is saved as show-recent and kept in
            // recentRow.
            Activity activity = getActivity();
            if (activity != null) {
                if (AccessibilityUtils.Companion.isAccessibilityServiceEnabled(activity)) {
                    if (actionId > 0) {
                        shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock);
                        shortcuts[LauncherAction.ACTION_SHOWRECENT] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_show_recent);

                        if (mPendingLayout != null) {
                            setAction(mPendingLayout.getId(), LauncherAction.ACTION_SHOWRECENT);
                            setSummary(mPendingLayout, LauncherAction.ACTION_SHOWRECENT);
                            recentRow = mPendingLayout;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects each row to hold a LinearLayout at child 1 whose child 1 is the summary TextView. A
     * different layout, or a menuId outside shortcuts, throws and is only logged, leaving the text
     * unchanged.
     */
    public void setSummary(LinearLayout ln, int menuId) {
        try {
            LinearLayout linearLayout = (LinearLayout) ln.getChildAt(1);
            TextView textView = (TextView) linearLayout.getChildAt(1);
            textView.setText(shortcuts[menuId]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a row's view id to its AppSettings setter; other ids are ignored, so the feedback and
     * device-admin rows never store an action.
     */
    public static void setAction(int id, int action) {
        if (id == R.id.lin_gesture_double_tap) {
            AppSettings.get().setGestureDoubleTap(action);
        } else if (id == R.id.lin_gesture_up) {
            AppSettings.get().setGestureSwipeUp(action);
        } else if (id == R.id.lin_gesture_up2) {
            AppSettings.get().setGestureSwipeUp2(action);
        } else if (id == R.id.lin_gesture_down) {
            AppSettings.get().setGestureSwipeDown(action);
        } else if (id == R.id.lin_gesture_down2) {
            AppSettings.get().setGestureSwipeDown2(action);
        } else if (id == R.id.lin_gesture_pinch) {
            AppSettings.get().setGesturePinch(action);
        } else if (id == R.id.lin_gesture_unpinch) {
            AppSettings.get().setGestureUnpinch(action);
        }
    }

    /**
     * Returns ACTION_NONE for unknown ids. Only the double-tap row hides a saved lock when
     * LauncherAction.isDeviceAdminEnabled is false, so a stored lock with admin off shows and
     * preselects none while the stored value stays lock.
     */
    public static int getAction(int id, Activity ac) {
        int action = LauncherAction.ACTION_NONE;
        if (id == R.id.lin_gesture_double_tap) {
            action = AppSettings.get().getGestureDoubleTap();
            if (LauncherAction.ACTION_LOCK == action && !LauncherAction.isDeviceAdminEnabled(ac)) {
                action = LauncherAction.ACTION_NONE;
            }
        } else if (id == R.id.lin_gesture_up) {
            action = AppSettings.get().getGestureSwipeUp();
        } else if (id == R.id.lin_gesture_up2) {
            action = AppSettings.get().getGestureSwipeUp2();
        } else if (id == R.id.lin_gesture_down) {
            action = AppSettings.get().getGestureSwipeDown();
        } else if (id == R.id.lin_gesture_down2) {
            action = AppSettings.get().getGestureSwipeDown2();
        } else if (id == R.id.lin_gesture_pinch) {
            action = AppSettings.get().getGesturePinch();
        } else if (id == R.id.lin_gesture_unpinch) {
            action = AppSettings.get().getGestureUnpinch();
        }
        return action;
    }

    /**
     * Forwards each change of the watched secure setting to updateLock; the enabled flag is not
     * used.
     */
    static class AccessibilityServiceObserver extends SettingsObserver.Secure {

        private final GestureFragment fragment;

        public AccessibilityServiceObserver(GestureFragment fragment) {
            // Takes the content resolver from getActivity(), so the fragment must be attached when
            // the observer is built.
            super(fragment.getActivity().getContentResolver());
            this.fragment = fragment;
        }

        @Override
        public void onSettingChanged(boolean enabled) {
            fragment.updateLock();
        }
    }

    /**
     * Runs on each observed change. Only when the service is on and an action is pending are both
     * labels restored; a parked row then gets actionId saved and shown, is kept as recentRow or
     * lockRow, and actionId returns to -1 so later changes do nothing. With no row parked,
     * actionId stays set.
     */
    private void updateLock() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        if (AccessibilityUtils.Companion.isAccessibilityServiceEnabled(activity)) {
            if (actionId > 0) {
                shortcuts[LauncherAction.ACTION_LOCK] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_lock);
                shortcuts[LauncherAction.ACTION_SHOWRECENT] = activity.getString(com.welrovan.smart.android.core.R.string.gesture_action_show_recent);

                if (mPendingLayout != null) {
                    setAction(mPendingLayout.getId(), actionId);
                    setSummary(mPendingLayout, actionId);
                    if (actionId == LauncherAction.ACTION_SHOWRECENT) {
                        recentRow = mPendingLayout;
                    } else {
                        lockRow = mPendingLayout;
                    }
                    actionId = -1;
                }
            }
        }
    }
}
