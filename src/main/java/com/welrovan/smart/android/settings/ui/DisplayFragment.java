/*
 * Lets the user switch the settings screens between dark and light. The box starts from
 * ThemeUtils.isDark, and a change is saved and the activity recreated at once.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.R;

/** Display: the settings screens' dark or light style (SettingsActivity reads "_theme"/"dark"). */
public class DisplayFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = requireActivity();
        CheckBox dark = view.findViewById(R.id.cb_display_dark);
        // Checked before the listener is set, so showing the current style does not trigger a
        // recreate.
        dark.setChecked(com.welrovan.smart.android.core.utils.ThemeUtils.isDark);
        dark.setOnCheckedChangeListener((button, checked) -> {
            // apply updates the in-memory preferences first, so the recreated activity already
            // reads the new value.
            activity.getSharedPreferences("_theme", Context.MODE_PRIVATE).edit().putBoolean("dark", checked).apply();
            // SettingsActivity.onResume compares the stored style with its own and recreates.
            activity.recreate();
        });
        // Row taps go through toggle(), which fires the same listener.
        view.findViewById(R.id.lin_display_dark).setOnClickListener(v -> dark.toggle());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) getActivity().setTitle(R.string.setting_title_display);
    }
}
