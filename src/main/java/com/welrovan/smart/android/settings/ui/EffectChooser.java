/*
 * Reads the values array and the names array side by side, so both resources must list the same
 * effects in the same order. Index i of one array pairs with index i of the other. show opens the
 * choice dialog, and nameOf gives the label for a stored value.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.welrovan.smart.android.R;

import java.util.Arrays;
import java.util.function.Consumer;

/** The page-transition list (values of R.array.transition_effect_values_n) as a single-choice dialog. */
final class EffectChooser {
    private EffectChooser() {
    }

    static void show(Activity activity, int title, String current, TextView summary, Consumer<String> onPick) {
        final String[] values = activity.getResources().getStringArray(R.array.transition_effect_values_n);
        final String[] names = activity.getResources().getStringArray(R.array.transition_effect_names);
        // A value not in the list gives -1, which opens the dialog with nothing selected.
        int checked = Arrays.asList(values).indexOf(current);
        new AlertDialog.Builder(activity).setTitle(title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // The callback stores the value first, then the summary updates and the dialog
                    // closes. Cancel changes nothing.
                    onPick.accept(values[which]);
                    summary.setText(names[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The name shown for a stored effect value (the value itself when it is not in the list). */
    static String nameOf(Activity activity, String value) {
        String[] values = activity.getResources().getStringArray(R.array.transition_effect_values_n);
        String[] names = activity.getResources().getStringArray(R.array.transition_effect_names);
        int i = Arrays.asList(values).indexOf(value);
        return i >= 0 ? names[i] : value;
    }
}
