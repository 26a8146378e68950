/*
 * Builds a settings screen that lists the permissions the app uses. Each permission gets a row
 * with an icon, a title, a description and a granted or denied mark. Tapping a row requests that
 * permission or opens the matching system screen. onCreateView fills permissionList through
 * updatePermissions, and initLayout inflates each row and gives it its list index as a request
 * code. Results return through onActivityResultHandle, which looks entries up by fixed positions,
 * and onRequestPermissionsResultHandle, which gets the index back by subtracting 991. Both recheck
 * the state and repaint the mark, so the order of the list must stay as built.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.vm.SearchDataHandler;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsCheckFragment extends BaseSettingFragment {
    /**
     * Container that rows are appended to; it is set in onCreateView before any row is built, and
     * initLayout depends on that.
     */
    private LinearLayout mainView;

    /**
     * An entry's position is its request-code index and is also used by the fixed lookups in
     * onActivityResultHandle, so adding or reordering entries changes which result reaches which
     * row.
     */
    private final List<Permission> permissionList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) getActivity().setTitle(R.string.title_permissions);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions_check, container, false);
        mainView = view.findViewById(R.id.lin_main);
        // Rows are appended to mainView, so this runs once per view creation; the list is
        // cleared first, so a second onCreateView on the same instance starts from a fresh list.
        permissionList.clear();
        updatePermissions();
        return view;
    }

    /**
     * Fills permissionList in display order, then builds one row per entry.
     */
    private void updatePermissions() {
        // On API 33 and later the order is phone 0, location 1, contacts 2, post notifications 3,
        // overlay 4, write settings 5, notification access 6. Between M and 33, index 3 is storage
        // instead. Below M only the notification-access entry exists, at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList.add(new Permission(R.string.permission_title_phone, R.drawable.ic_call_black_24dp, R.string.permission_desc_phone, Manifest.permission.READ_PHONE_STATE));
            permissionList.add(new Permission(R.string.permission_title_location, R.drawable.ic_place_black_24dp, R.string.permission_desc_location, Manifest.permission.ACCESS_FINE_LOCATION));
            permissionList.add(new Permission(R.string.permission_title_contact, R.drawable.ic_contacts_black_24dp, R.string.permission_desc_contact, Manifest.permission.READ_CONTACTS));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(new Permission(R.string.permission_title_storage, R.drawable.ic_folder_black_24dp, R.string.permission_desc_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            } else {
                permissionList.add(new Permission(R.string.permission_title_post_notification, R.drawable.ic_notifications_active, R.string.permission_desc_post_notification, Manifest.permission.POST_NOTIFICATIONS));
            }
            // "Overlay", "Write" and "Access" are not manifest permission names. updateState and
            // onClick match these markers to choose a dedicated check or dialog.
            permissionList.add(new Permission(R.string.permission_title_overlay, R.drawable.ic_layers_black_24dp, R.string.permission_desc_overlay, "Overlay"));
            permissionList.add(new Permission(R.string.permission_title_writesetting, R.drawable.ic_settings_applications_black_24dp, R.string.permission_desc_writesetting, "Write"));
        }
        // Added last on every API level, which lets onActivityResultHandle reach it with size() -
        // 1.
        permissionList.add(new Permission(R.string.permission_title_read_notification, R.drawable.ic_settings_badge, R.string.permission_desc_read_notification, "Access"));

        // The index passed here becomes the row's request code; onClick adds 991 to it and the
        // result handler subtracts 991 again.
        int i = 0;
        for (Permission permission : permissionList) {
            initLayout(permission, i);
            i++;
        }
    }

    /**
     * Inflates one row into mainView, binds its check image to the entry, reads the current state,
     * fills the title, description and icon, and wires the row's click area to onClick with the
     * entry's index.
     */
    private void initLayout(final Permission permission, final int requestCode) {
        View view = getLayoutInflater().inflate(R.layout.layout_item_permission, mainView, false);
        TextView title = view.findViewById(R.id.title_perm);
        TextView subtitle = view.findViewById(R.id.subtitle_perm);
        ImageView check = view.findViewById(R.id.image_check);
        ImageView icon = view.findViewById(R.id.image_icon);
        mainView.addView(view);
        // Must run before updateUI; with no bound image, updateUI returns without drawing
        // anything.
        permission.updateView(check);
        boolean state = permission.updateState(getActivity());
        title.setText(permission.textId);
        subtitle.setText(permission.descId);
        icon.setImageResource(permission.iconId);
        permission.updateUI(state);
        view.findViewById(R.id.lin_click).setOnClickListener(v -> permission.onClick(getActivity(), requestCode));
    }

    /**
     * Overlay and write-settings results refresh the entries at positions 4 and 5, which is where
     * the API M+ order in updatePermissions puts them. A granted write-settings permission also
     * reloads the search toggles. Any other code rechecks every entry.
     */
    public void onActivityResultHandle(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == PermissionUtils.REQUEST_OVERLAY) {
            Permission permission = permissionList.get(4);
            permission.updateUI(permission.updateState(getActivity()));
        } else if (requestCode == PermissionUtils.REQUEST_WRITE) {
            Permission permission = permissionList.get(5);
            boolean granted = permission.updateState(getActivity());
            permission.updateUI(granted);
            if (granted) {
                SearchDataHandler.INSTANCE.reloadAllToggles(getActivity());
            }
        } else if (requestCode == PermissionUtils.REQUEST_NOTIFICATION) {
            Permission permission = permissionList.get(permissionList.size() - 1);
            permission.updateUI(permission.updateState(getActivity()));
        } else {
            // Each entry is rechecked. A granted contacts permission reloads contacts, and a
            // granted location permission sets WeatherActivity.isWeatherChanged.
            for (Permission permission : permissionList) {
                boolean granted = permission.updateState(getActivity());
                permission.updateUI(granted);
                if (granted && permission.permission.equals(Manifest.permission.READ_CONTACTS))
                    SearchDataHandler.INSTANCE.reloadAllContacts(getActivity());
                else if (granted && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    WeatherActivity.isWeatherChanged = true;
            }
        }
    }

    /**
     * Forwards results sent to this fragment to onActivityResultHandle after the base class has
     * handled them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultHandle(requestCode, resultCode, data);
    }

    // request codes are 991 + index in permissionList
    public void onRequestPermissionsResultHandle(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes below 991 did not come from onClick. For example, 993 gives index 2, which is
        // contacts on API M and later. An index past the end of the list is ignored.
        if (requestCode >= 991) {
            int index = requestCode - 991;
            if (index >= permissionList.size()) return;
            Permission permission = permissionList.get(index);
            boolean granted = permission.updateState(getActivity());
            permission.updateUI(granted);
            if (granted && permission.permission.equals(Manifest.permission.READ_CONTACTS))
                SearchDataHandler.INSTANCE.reloadAllContacts(getActivity());
            else if (granted && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                WeatherActivity.isWeatherChanged = true;
        }
    }

    /**
     * Entry for one row: resource ids for text, icon and description, a manifest permission name
     * or a marker, the last state read into check, and the row's check image once it is bound.
     */
    private static class Permission {
        private ImageView checkView;
        public final int textId, iconId, descId;
        private final String permission;
        private boolean check = false;

        public Permission(int textId, int iconId, int descId, String permission) {
            this.textId = textId;
            this.iconId = iconId;
            this.descId = descId;
            this.permission = permission;
        }

        // update view
        void updateView(ImageView view) {
            checkView = view;
        }

        public void updateUI(boolean granted) {
            if (checkView == null) return;
            checkView.setImageResource(granted ? R.drawable.ic_settings_allowed : R.drawable.ic_settings_denied_close);
        }

        // update state dari permission
        boolean updateState(Activity act) {
            // Markers go to dedicated PermissionUtils checks, and any other string is treated as a
            // manifest permission. The result is stored in check, which onClick reads.
            if (permission.equals("Overlay")) check = PermissionUtils.canDraw(act);
            else if (permission.equals("Access")) check = PermissionUtils.hasNotification(act);
            else if (permission.equals("Write")) check = PermissionUtils.canWrite(act);
            else check = PermissionUtils.hasPermission(act, permission);
            return check;
        }

        /**
         * A permission that is already granted only shows a toast. Markers open their own dialog.
         * A runtime permission is either requested with requestCode + 991, so the result handler
         * can find its entry, or sent to the settings screen.
         */
        public void onClick(Activity ctx, int requestCode) {
            // refresh the current state before acting
            updateState(ctx);
            if (check) { //already allowed
                Toast.makeText(ctx, "Permission already allowed", Toast.LENGTH_LONG).show();
                return;
            }

            if (permission.equals("Overlay")) {
                PermissionUtils.showAlertForLockScreenOverlay(ctx);
            } else if (permission.equals("Access")) {
                PermissionUtils.showNotificationDialog(ctx, null);
            } else if (permission.equals("Write")) {
                PermissionUtils.showAlertForLockScreenWrite(ctx);
            } else {
                // When checkPermission reports DISABLE, no direct request is made; a toast names
                // the permission and the app settings screen is opened instead.
                if (PermissionUtils.checkPermission(ctx, permission) == PermissionUtils.PermissionState.DISABLE) {
                    Toast.makeText(ctx, "Please allow " + ctx.getString(textId) + " Permission", Toast.LENGTH_LONG).show();
                    PermissionUtils.openSetting(ctx);
                } else {
                    // Activity.requestPermissions exists only from API M, so the call is kept off
                    // older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        ctx.requestPermissions(new String[]{permission}, requestCode + 991);
                }
            }
        }
    }
}
