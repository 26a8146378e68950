/*
 * Presents one AppModel as a launcher search result. display() fills the name, tag and icon views.
 * The popup menu offers app details, uninstall for non-system apps and exclusion, and doLaunch()
 * starts the app's launcher activity. The component name is taken from the model at construction
 * and drives the icon lookup, the menu actions and the launch. The icon is fetched off the main
 * thread and cached in a field after the first lookup.
 */
package com.welrovan.smart.android.search.result;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.AppModel;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.wizard.CustomToast;

public class AppResult extends Result {

    private final ComponentName componentName;
    /**
     * Null until getDrawable first runs, then reused by every later call.
     */
    private Drawable icon = null;
    public AppResult(AppModel appPojo) {
        mModel = appPojo;
        componentName = appPojo.info.componentName;
    }
    @Override
    public View display(final Launcher context, int position, View v) {
        TextView appNameView = v.findViewById(R.id.item_app_name);
        appNameView.setText(enrichText(mModel.displayName, context));

        TextView appTagView = v.findViewById(R.id.item_app_tag);
        if (appTagView != null) {
            // Tags are shown when they are non-empty and either tag visibility is on or
            // displayTags differs from the raw tags, so a rewritten tag text still shows when tags
            // are hidden.
            if (!mModel.displayTags.isEmpty() && (SearchSettings.get().isTagVisible() || !mModel.displayTags.equals(mModel.tags))) {
                appTagView.setVisibility(View.VISIBLE);
                appTagView.setText(enrichText(mModel.displayTags, context));
            } else {
                appTagView.setVisibility(View.GONE);
            }
        }

        final ImageView iconView = v.findViewById(R.id.item_app_icon);
        if (!SearchSettings.get().isHideIcon()) {
            // The icon lookup runs on the IO executor, and only setImageDrawable is posted back to
            // the main thread, because Android views must be updated there.
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Drawable result = getDrawable(context);
                AppExecutors.INSTANCE.executeOnMainThread(() -> iconView.setImageDrawable(result));
            });
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    void recordLaunch(Launcher context) {
        super.recordLaunch(context);
        // Besides the base recording, app launches are also counted in the launcher stats, keyed
        // by the model's intent.
        if (mModel instanceof AppModel) {
            AppModel app = (AppModel) mModel;
            context.getStats().recordLaunch(app.getIntent());
        }
    }

    @Override
    protected PopupMenu buildPopupMenu(Context context, final ResultAdapter parent, View parentView) {
        PopupMenu menu = inflatePopupMenu(R.menu.menu_item_app, context, parentView);
        Boolean isSystemApp = false;
        try {
            PackageManager pm = context.getPackageManager();
            // The uninstall item is added only when FLAG_SYSTEM is clear; if the package lookup
            // throws, the menu keeps only the base items.
            ApplicationInfo ai = pm.getApplicationInfo(componentName.getPackageName(), 0);
            isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystemApp) {
                menu.getMenuInflater().inflate(R.menu.menu_item_app_uninstall, menu.getMenu());
            }
        } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException ignored) {
        }

        return menu;
    }

    @Override
    protected Boolean popupMenuClickHandler(Launcher context, ResultAdapter parent, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_app_details) {
            if (mModel instanceof AppModel) {
                launchAppDetails(context, (AppModel) mModel);
            }
            return true;
        } else if (id == R.id.item_app_uninstall) {
            if (mModel instanceof AppModel) {
                launchUninstall(context, (AppModel) mModel);
            }
            return true;
        } else if (id == R.id.item_exclude) {
            // The result leaves the adapter before the exclusion is stored, so it disappears at
            // once; the history refresh and the toast run in the callback given to addToExcluded.
            parent.removeResult(this);
            if (mModel instanceof AppModel) {
                excludeFromAppList(context, (AppModel) mModel);
            }
            return true;
        }
        // Ids not handled here fall through to the base handler.
        return super.popupMenuClickHandler(context, parent, item);
    }

    private void excludeFromAppList(Launcher context, AppModel appPojo) {
        SearchAppFilter.addToExcluded(context, componentName, () -> {
            context.updateHistoryApp();
            new CustomToast.Builder(context)
                    .setMessage(R.string.search_excluded_app_list_added)
                    .setDuration(Toast.LENGTH_LONG)
                    .show();
        });
    }

    private void launchAppDetails(Activity context, AppModel appPojo) {
        // Open the specific App Info page:
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", appPojo.info.componentName.getPackageName(), null));
        // The settings page is addressed by a package URI built from the model's component, and
        // request code 112 is passed through unchanged.
        Utilities.startActivityForResultSafely(context, intent, 112);
    }

    private void launchUninstall(Activity context, AppModel appPojo) {

        try {
            // ACTION_DELETE with a package URI asks the system uninstaller to remove that package;
            // any exception is swallowed, so the menu action then does nothing.
            Intent intent = new Intent(Intent.ACTION_DELETE,
                    Uri.fromParts("package", appPojo.info.componentName.getPackageName(), null));
            Utilities.startActivitySafely(context, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public Drawable getDrawable(Context context) {
        // On a cache miss, this wraps the icon cache's bitmap for this component and stores it, so
        // later calls skip the lookup.
        if (icon != null) {
            return icon;
        }
        return this.icon = new BitmapDrawable(context.getResources(), LauncherAppState.getInstance().getIconCache().getIconByComponent(componentName));
    }

    @Override
    public void doLaunch(Launcher context, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setComponent(componentName);
            // Apps from other packages get NEW_TASK and RESET_TASK_IF_NEEDED so they open in their
            // own task; this launcher's own package launches without those flags.
            if (!componentName.getPackageName().equals("com.welrovan.smart.android")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }

            intent.setSourceBounds(v.getClipBounds());

            Utilities.startActivitySafely(context, intent);
        } catch (Exception e) {
            // Any exception while building or starting the intent ends here with the not-found
            // toast.
            Toast.makeText(context, R.string.search_application_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
