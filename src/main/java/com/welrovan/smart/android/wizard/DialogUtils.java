package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.welrovan.smart.android.R;

/** Dialogs and notices of the launcher's screens. */
public class DialogUtils {

    /** Tells that the theme of that package is being applied (its app label, else the package name). */
    public static void launchTheme(Activity activity, String packageName) {
        CharSequence name = packageName;
        try {
            PackageManager pm = activity.getPackageManager();
            name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (Exception ignored) {
            // system_theme or an uninstalled package: its name is shown as given
        }
        Toast.makeText(activity, activity.getString(R.string.theme_applying, name), Toast.LENGTH_SHORT).show();
    }
}
