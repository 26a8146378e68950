/*
 * Settings screen for search. It offers two keyboard checkboxes, multi-choice dialogs that enable
 * search engines and providers, and entry points to exclude apps or reset the exclusions. Checkbox
 * changes go through SearchSettings, and dialog ticks are written to its shared preferences under
 * keys of the form prefix + "enable-" + name. getItems reads those same keys. Each stored change
 * sets Launcher.mShouldReloadSearch so the launcher rebuilds search.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends BaseSettingFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * When this request returns RESULT_OK, onActivityResult opens the excluded-apps screen.
     */
    private static final int REQUEST_VERIFY_LOCK = 0x12;
    /**
     * The dialog's position `which` indexes this list to build the preference key, so its order
     * must match R.array.search_engines.
     */
    public static List<String> searchEngines = Arrays.asList("CMM Search", "Bing", "DuckDuckGo", "Google", "Qwant", "StartPage", "Wikipedia", "Yahoo", "PlayStore");
    public static List<String> _defaultsEnabled = new ArrayList<>();

    static {
        // Names here turn an engine on when no preference is stored; only exact matches count, so
        // each must equal its engine entry, such as "CMM Search".
        _defaultsEnabled.add("CMM Search");
        _defaultsEnabled.add("PlayStore");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            getActivity().setTitle(R.string.setting_title_search);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lin_search_search_name).setOnClickListener(this);
        view.findViewById(R.id.lin_search_search_provider).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_excludeapps).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_excludeapps_reset).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_keyboard).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_keyboardfix).setOnClickListener(this);

        // setCheck is used here so that loading the initial values does not fire onCheckedChanged
        // and set the reload flag.
        setCheck(R.id.cb_search_keyboard, SearchSettings.get().displayKeyboardOnStart());
        setCheck(R.id.cb_search_keyboardfix, SearchSettings.get().isEnabledKeyboardWorkaround());
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Ids other than the two checkboxes return early, before the reload flag is set.
        if (view.getId() == R.id.cb_search_keyboard) {
            SearchSettings.get().setDisplayKeyboardOnStart(isChecked);
        } else if (view.getId() == R.id.cb_search_keyboardfix) {
            SearchSettings.get().setIsEnabledKeyboardWorkaround(isChecked);
        } else {
            return;
        }
        Launcher.mShouldReloadSearch = true;
    }

    /**
     * Adds HiddenAppsFragment over the settings content with a back-stack entry, so Back returns
     * to this screen. Does nothing when the fragment is detached.
     */
    public void showFragment() {
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_settings, HiddenAppsFragment.getInstance(true), "tag_hideapps").addToBackStack("tag_search").commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lin_search_showhistory_excludeapps) {
            showFragment();
        } else if (v.getId() == R.id.lin_search_showhistory_excludeapps_reset) {
            // Confirming calls clearExcludedApps with a new empty list; the cancel button only
            // closes the dialog.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.reset_excluded_apps_name).setMessage(R.string.reset_excluded_apps_warn).setPositiveButton("Yes", (d, i) -> SearchAppFilter.clearExcludedApps(getActivity(), new ArrayList<>())).setNegativeButton(android.R.string.cancel, null).create().show();
        } else if (v.getId() == R.id.lin_search_search_name) {
            showActionDialog((LinearLayout) v, R.array.search_engines, "search", searchEngines, getItems(searchEngines, false, "search"));
        } else if (v.getId() == R.id.lin_search_search_provider) {
            // Provider keys use an empty prefix, giving "enable-" + name, and their default comes
            // from defaultEnable = true instead of _defaultsEnabled.
            showActionDialog((LinearLayout) v, R.array.search_providers, "", DataHandler.PROVIDER_NAMES, getItems(DataHandler.PROVIDER_NAMES, true, ""));
        } else if (v instanceof LinearLayout) {
            // rows holding a checkbox as second child toggle it
            LinearLayout lin = (LinearLayout) v;
            // Toggling fires onCheckedChanged, so storing the value and setting the reload flag
            // happen there, not here.
            if (lin.getChildCount() == 2) {
                View child = lin.getChildAt(1);
                if (child instanceof CheckBox) {
                    ((CheckBox) child).toggle();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
            showFragment();
        }
    }

    /**
     * Returns one flag per entry, in the order of datas. With an empty prefix the default is
     * defaultEnable; otherwise it is whether _defaultsEnabled holds the name. Example with prefix
     * "search" and nothing stored: "CMM Search" reads key "searchenable-CMM Search" and gives
     * true, while "Bing" gives false.
     */
    public boolean[] getItems(List<String> datas, boolean defaultEnable, String prefKey) {
        boolean[] items = new boolean[datas.size()];
        int i = 0;
        SharedPreferences pref = SearchSettings.get().getDefaultPreferences();
        for (String item : datas) {
            items[i] = pref.getBoolean(prefKey + "enable-" + item, prefKey.isEmpty() ? defaultEnable : _defaultsEnabled.contains(item));
            i++;
        }

        return items;
    }

    /**
     * The listener is removed during setChecked, so a value set by code does not write settings or
     * set the reload flag. Does nothing when the fragment is detached, has no view, or the id is
     * not found.
     */
    public void setCheck(final int id, final boolean val) {
        if (getActivity() == null || getView() == null)
            return;

        CheckBox c = getView().findViewById(id);
        if (c != null) {
            c.setOnCheckedChangeListener(null);
            c.setChecked(val);
            c.setOnCheckedChangeListener(this);
        }
    }

    private void showActionDialog(final LinearLayout lin, int arrayId, final String prefKey, final List<String> datas,
                                  final boolean[] items) {
        // One editor is obtained here and reused by every tick while the dialog stays open.
        final SharedPreferences.Editor pref = SearchSettings.get().getDefaultPreferencesEditor();
        // Each tick is saved immediately with commit, and the launcher rebuilds search on its next
        // resume; the items array is also updated by the dialog, and the button only closes it.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.title_gesture_action).
                setMultiChoiceItems(arrayId, items, (d, which, isChecked) -> {
                    // The key is built the same way as in getItems, so the tick shows again when
                    // the dialog is reopened.
                    pref.putBoolean(prefKey + "enable-" + datas.get(which), isChecked).commit();
                    Launcher.mShouldReloadSearch = true;
                }).setNegativeButton(android.R.string.ok, null).create().show();
    }
}
