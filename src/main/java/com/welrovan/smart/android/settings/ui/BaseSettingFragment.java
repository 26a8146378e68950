/*
 * Adds nothing to Fragment; the empty public constructor lets the system recreate each screen.
 */
package com.welrovan.smart.android.settings.ui;

import androidx.fragment.app.Fragment;

/** Base of the screens shown inside SettingsActivity's content area. */
public class BaseSettingFragment extends Fragment {
    public BaseSettingFragment() {
    }
}
