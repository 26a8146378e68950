/*
 * Rebuilds the row from the package manager each time reload() runs. Every installed package with
 * the prefix, except this app, becomes a labelled icon that starts the pack's launch activity.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The left page's row of installed theme packs (packages named "com.welrovan.smart…" other than
 * the launcher itself); a tap opens the pack. The row hides itself when none is installed.
 */
public class ThemesLayout extends LinearLayout {
    private static final String THEME_PREFIX = "com.welrovan.smart";

    public ThemesLayout(Context context) {
        this(context, null);
    }

    public ThemesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void reload() {
        removeAllViews();
        PackageManager pm = getContext().getPackageManager();
        // The scan and the icon loads run on the calling thread, which must be the UI thread
        // because views are added.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // Items are 96 dp wide (64 dp times 3/2), rounded to pixels first.
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        for (ApplicationInfo app : apps) {
            if (!app.packageName.startsWith(THEME_PREFIX) || app.packageName.equals(getContext().getPackageName())) {
                continue;
            }
            Intent launch = pm.getLaunchIntentForPackage(app.packageName);
            TextView item = new TextView(getContext());
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setText(app.loadLabel(pm));
            item.setCompoundDrawablesWithIntrinsicBounds(null, app.loadIcon(pm), null, null);
            item.setOnClickListener(v -> {
                // A pack with no launch activity still appears, but tapping it does nothing.
                if (launch != null) getContext().startActivity(launch);
            });
            addView(item, new LayoutParams(size * 3 / 2, LayoutParams.WRAP_CONTENT));
        }
        // Because all views were removed first, an empty scan leaves the row GONE.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}
