package com.welrovan.smart.android.settings.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: a view by its text. */
final class LauncherTestViews {
    private LauncherTestViews() {
    }

    static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
