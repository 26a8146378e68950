/*
 * Plain holder read by SettingsResult; icon is a drawable resource id shown beside the name.
 */
package com.welrovan.smart.android.search.model;

/**
 * A system settings page: {@link #settingName} is the intent action, or the activity class when
 * {@link #packageName} is set.
 */
public class SettingsModel extends BaseModel {
    public String settingName;
    public String packageName;
    public int icon;
}
