/*
 * Lists every launchable activity except this app's own as a check box, sorted by label, and
 * writes the checked set back each time a box changes. One class serves two lists, picked by the
 * argument getInstance stores. In the default mode, reload reads and save writes the hidden-apps
 * list in AppSettings. In the search mode they use the exclusion list in SearchSettings. reload
 * needs the view set up in onViewCreated. Saving the hidden list also resets the launcher model's
 * loaded state and marks the launcher for a restart.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The installed apps with a check box each: checked apps are hidden from the drawer, the home
 * screen and search; opened from search settings (getInstance(true)) it edits the apps left out
 * of search results only.
 */
public class HiddenAppsFragment extends BaseSettingFragment {
    /**
     * Argument key for the mode. Missing arguments read as false, which is the hidden-apps mode.
     */
    private static final String ARG_SEARCH = "search_exclude";

    private LinearLayout mList;

    public static HiddenAppsFragment getInstance() {
        return getInstance(false);
    }

    public static HiddenAppsFragment getInstance(boolean searchExclude) {
        HiddenAppsFragment fragment = new HiddenAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SEARCH, searchExclude);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isSearchExclude() {
        // Without arguments the fragment edits the hidden-apps list, not the search exclusions.
        return getArguments() != null && getArguments().getBoolean(ARG_SEARCH);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hidden_apps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.lin_apps);
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(isSearchExclude() ? R.string.title_exclude_apps : R.string.title_hidden_apps);
        }
    }

    /** Rebuilds the rows from the installed apps and the stored list. */
    public void reload() {
        Activity activity = getActivity();
        // Before onViewCreated, or once the fragment has left its activity, there is nothing to
        // fill, so it returns without doing anything.
        if (activity == null || mList == null) return;
        // Clearing first lets reload run again without doubling the rows.
        mList.removeAllViews();
        // A copy of the stored list that every row's listener changes in place. Each save hands on
        // a further copy, so the list held by the settings object is not edited here. An entry for
        // an app that is no longer installed gets no row, but it stays in the copy and is written
        // back with every save.
        final ArrayList<String> selected = new ArrayList<>(isSearchExclude()
                ? SearchSettings.get(activity).excludeAppInSearch()
                : AppSettings.get(activity).getHiddenAppsList());
        PackageManager pm = activity.getPackageManager();
        // Only activities in the launcher category are listed, so the rows are the same apps the
        // drawer can show.
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        final Collator collator = Collator.getInstance();
        // The locale's Collator orders labels as people read them rather than by raw char values.
        // For example, raw compareTo puts "Banana" before "apple", while the collator puts "apple"
        // first. Each comparison loads both labels again.
        Collections.sort(apps, (a, b) -> collator.compare(
                String.valueOf(a.loadLabel(pm)), String.valueOf(b.loadLabel(pm))));
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (ResolveInfo info : apps) {
            // Leaves out this launcher itself, so it cannot hide or exclude its own entry.
            if (activity.getPackageName().equals(info.activityInfo.packageName)) continue;
            // The key is package/activity class, e.g. "com.example/com.example.Main". Entries in
            // both stored lists must have this form to match a row.
            final String component = info.activityInfo.packageName + "/" + info.activityInfo.name;
            CheckBox row = (CheckBox) inflater.inflate(R.layout.item_hidden_app, mList, false);
            row.setText(info.loadLabel(pm));
            row.setTag(component);
            row.setChecked(selected.contains(component));
            row.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    // The contains guard keeps the list free of duplicates even if a box reports
                    // checked twice in a row.
                    if (!selected.contains(component)) selected.add(component);
                } else {
                    selected.remove(component);
                }
                // Saves on every toggle rather than on leaving the screen. The application context
                // is passed so that a slow save does not hold the activity.
                save(activity.getApplicationContext(), new ArrayList<>(selected));
            });
            mList.addView(row);
        }
    }

    private void save(Context context, ArrayList<String> list) {
        if (isSearchExclude()) {
            // The search list is copied once more before it is handed over. Its completion
            // callback does nothing.
            SearchAppFilter.setExcludedApps(context, new ArrayList<>(list), () -> {
            });
        } else {
            // The drawer and the home screen filter hidden apps while loading: load again.
            SearchAppFilter.setHiddenApps(context, list, () -> {
                LauncherAppState app = LauncherAppState.getInstance();
                // getInstance may return null when no launcher state exists. Then only the restart
                // flag below is set. Otherwise resetLoadedState(true, true) makes the model load
                // again, and the new hidden list is applied during that load.
                if (app != null) app.getModel().resetLoadedState(true, true);
                Launcher.mShouldRestart = true;
            });
        }
    }
}
