/*
 * Shows a settings page's name and icon and opens it on tap, either by intent action or by
 * explicit component.
 */
package com.welrovan.smart.android.search.result;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.model.SettingsModel;

/** A system settings page; a tap opens it. */
public class SettingsResult extends Result {
    private final SettingsModel setting;

    public SettingsResult(SettingsModel model) {
        mModel = setting = model;
    }

    @Override
    public View display(Launcher context, int position, View v) {
        TextView name = v.findViewById(R.id.item_setting_name);
        name.setText(enrichText(setting.displayName, context));
        ImageView icon = v.findViewById(R.id.item_setting_icon);
        icon.setImageResource(setting.icon);
        return v;
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        // A null packageName means settingName is an intent action; otherwise settingName is used
        // as the class name inside packageName's component.
        Intent intent = setting.packageName == null
                ? new Intent(setting.settingName)
                : new Intent().setComponent(new ComponentName(setting.packageName, setting.settingName));
        // An unknown action or component ends in the toast from Result.startActivity rather than a
        // crash.
        startActivity(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
