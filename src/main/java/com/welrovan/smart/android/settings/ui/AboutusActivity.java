/*
 * Applies the settings style chosen by ThemeUtils.isDark, then fills in the version line from the
 * package manager.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;

/** About: the app's name and version. */
public class AboutusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and setContentView, or the views inflate with
        // the manifest theme.
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        setTitle(R.string.setting_title_about);
        String version = "";
        // If the lookup fails, the version text stays empty and the screen still opens.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, version));
    }
}
