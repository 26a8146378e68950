/*
 * Binds three desktop settings to their rows: the transition through EffectChooser, and two
 * checkboxes that save on every change. Each row's container passes taps on to its checkbox, so
 * tapping anywhere on the line toggles the value.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Desktop: the page transition (Workspace reads getDesktopEffect), the clock widget of a new
 * home screen (isDesktopWidgetInfo) and the booster shortcut (canAddBooster).
 */
public class DesktopFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_desktop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = requireActivity();
        final AppSettings settings = AppSettings.get();
        TextView effect = view.findViewById(R.id.tv_desktop_effect);
        effect.setText(EffectChooser.nameOf(activity, settings.getDesktopEffect()));
        view.findViewById(R.id.lin_desktop_effect).setOnClickListener(v ->
                EffectChooser.show(activity, R.string.setting_title_desktop_effect, settings.getDesktopEffect(), effect, value -> {
                    settings.setDesktopEffect(value);
                    Launcher.mShouldRestart = true;
                }));

        CheckBox widget = view.findViewById(R.id.cb_desktop_widget);
        // setChecked runs before the listener is attached, so showing the stored value does not
        // write it back.
        widget.setChecked(settings.isDesktopWidgetInfo());
        widget.setOnCheckedChangeListener((b, checked) -> settings.setDesktopWidgetInfo(checked));
        // toggle() fires the checked-change listener, so tapping the row saves the same way as
        // tapping the box.
        view.findViewById(R.id.lin_desktop_widget).setOnClickListener(v -> widget.toggle());

        CheckBox booster = view.findViewById(R.id.cb_desktop_booster);
        booster.setChecked(settings.canAddBooster());
        booster.setOnCheckedChangeListener((b, checked) -> settings.setAddBooster(checked));
        view.findViewById(R.id.lin_desktop_booster).setOnClickListener(v -> booster.toggle());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so coming back from another settings screen restores this title.
        if (getActivity() != null) getActivity().setTitle(R.string.setting_title_desktop);
    }
}
