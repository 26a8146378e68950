/*
 * Shows the drawer's current page transition by its display name and lets the user pick another
 * one through EffectChooser. A pick is stored at once, and the static Launcher.mShouldRestart flag
 * is set to true.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/** App drawer: its page transition (AppsCustomizePagedView reads getPagerScreenTransition). */
public class AppDrawerFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_drawer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = requireActivity();
        final AppSettings settings = AppSettings.get();
        TextView effect = view.findViewById(R.id.tv_drawer_effect);
        effect.setText(EffectChooser.nameOf(activity, settings.getPagerScreenTransition()));
        view.findViewById(R.id.lin_drawer_effect).setOnClickListener(v ->
                EffectChooser.show(activity, R.string.setting_title_drawer_effect, settings.getPagerScreenTransition(), effect, value -> {
                    settings.setPagerScreenTransition(value);
                    Launcher.mShouldRestart = true;
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so returning to this screen restores its title.
        if (getActivity() != null) getActivity().setTitle(R.string.setting_title_app_drawer);
    }
}
