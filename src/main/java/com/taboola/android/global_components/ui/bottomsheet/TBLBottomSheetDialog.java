/*
 * Shows content as a bottom sheet: every setContentView overload routes the caller's view through
 * wrapContent. That method inflates the dialog_bottom_sheet wrapper and adds the view to its
 * bottom_sheet_content LinearLayout, and the wrapper is what the base dialog receives. In onCreate
 * the window is stretched to full size and given a transparent status bar, so the wrapper layout
 * decides where the content sits on screen.
 */
package com.taboola.android.global_components.ui.bottomsheet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialog;

import com.taboola.android.R;

public class TBLBottomSheetDialog extends AppCompatDialog {
    /**
     * Creates a bottom sheet dialog.
     *
     * @param context The context to be used for resources
     */
    public TBLBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Creates a bottom sheet dialog.
     *
     * @param context  The context to be used for resources
     * @param themeId  The theme resource id for the dialog
     */
    public TBLBottomSheetDialog(@NonNull Context context, @StyleRes int themeId) {
        super(context, themeId);
        // Only the themed constructor requests a window without a title. A window feature must be
        // requested before content is set, so it is done here during construction.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // The status bar colour only takes effect together with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which is added on the next line.
            window.setStatusBarColor(Color.TRANSPARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Below API 23 the translucent-status flag is added as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        // The resource is inflated with no parent, so the layout params of its root element are
        // not applied before it goes into the wrapper.
        super.setContentView(wrapContent(getLayoutInflater().inflate(layoutResId, null)));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapContent(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The params are applied to the wrapper handed to the base dialog, not to the caller's
        // view, which is added to the container with default params.
        super.setContentView(wrapContent(view), params);
    }

    private View wrapContent(View view) {
        View wrappedView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, null);
        LinearLayout bottomSheetContent = wrappedView.findViewById(R.id.bottom_sheet_content);
        // Fails fast if the wrapper layout lacks the container, instead of failing later with a
        // null view.
        if (bottomSheetContent == null) {
            throw new IllegalStateException("The layout R.layout.dialog_bottom_sheet must contain a view with id R.id.bottom_sheet_content");
        }
        // A null view still returns the empty wrapper, so the sheet frame is shown with no
        // content.
        if (view != null) {
            bottomSheetContent.addView(view);
        }
        return wrappedView;
    }
}
