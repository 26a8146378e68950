/*
 * Picks the icon size on a seek bar from 50 to 150 percent of the default. Every bar value is
 * previewed live on a sample icon, but the value is stored only when the finger lifts. The bar
 * itself runs from 0, so each progress value is shifted by MIN on the way in and on the way out.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.PagedViewIcon;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/**
 * Icon size, as a percentage of the default (AppSettings.getIconSizeModifier); the sample icon is
 * redrawn with PagedViewIcon.onUpdatePreview while the bar moves. The launcher's grid takes the new
 * size when it is built again (restart).
 */
public class IconSizeFragment extends BaseSettingFragment {
    /**
     * Bounds in percent. The bar gets MAX - MIN = 100 steps, where progress 0 means 50% and
     * progress 100 means 150%.
     */
    static final int MIN = 50;
    static final int MAX = 150;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_iconsize, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PagedViewIcon preview = view.findViewById(R.id.icon_preview);
        final TextView value = view.findViewById(R.id.tv_iconsize);
        final SeekBar seek = view.findViewById(R.id.seek_iconsize);
        preview.applyDirect(getString(R.string.app_name), R.drawable.ic_iconsize_preview);
        // The stored modifier is a fraction. For example, 1.2f rounds to 120, so the label shows
        // "120%" and the bar starts at progress 70.
        int current = Math.round(AppSettings.get().getIconSizeModifier() * 100);
        seek.setMax(MAX - MIN);
        // A stored value outside 50..150 is clamped by the SeekBar to its range, while the label
        // and preview still show the stored percent until the bar moves.
        seek.setProgress(current - MIN);
        value.setText(current + "%");
        preview.onUpdatePreview(current);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int percent = progress + MIN;
                value.setText(percent + "%");
                preview.onUpdatePreview(percent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored once per drag instead of on every onProgressChanged. The launcher is then
                // flagged for a restart so that its grid is built with the new size.
                AppSettings.get().setIconSize(seekBar.getProgress() + MIN);
                Launcher.mShouldRestart = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) getActivity().setTitle(R.string.setting_title_iconsize);
    }
}
