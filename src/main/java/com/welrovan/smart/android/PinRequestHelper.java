/*
 * Turns a pin-shortcut request delivered in an intent into a launcher workspace shortcut.
 * getPinItemRequest extracts the request, and createWorkspaceItemFromPinItemRequest accepts it and
 * copies its activity, id, label and icon into a ShortcutInfo, returning null when any step fails.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherApps.PinItemRequest;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welrovan.smart.android.utils.ListUtils;

public class PinRequestHelper {
    /** The pinned shortcut's id in the workspace item's intent; a tap starts the shortcut by it. */
    static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    public static ShortcutInfo createWorkspaceItemFromPinItemRequest(
            Context context, final PinItemRequest request) {
        if (request == null) return null;

        // Any exception from the request or service calls in this block returns null instead of
        // reaching the caller.
        try {
            // Only valid shortcut requests go on; other request types and invalid requests yield
            // null.
            if (request.getRequestType() != PinItemRequest.REQUEST_TYPE_SHORTCUT
                    || !request.isValid()) {
                return null;
            }

            // The request is accepted before the item is built, and a refused accept yields null.
            if (!request.accept()) {
                return null;
            }

            android.content.pm.ShortcutInfo shortcutInfo = request.getShortcutInfo();
            ShortcutInfo shortcut = new ShortcutInfo();
            shortcut.setActivity(context,
                    shortcutInfo.getActivity(),
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shortcut.intent.putExtra(EXTRA_SHORTCUT_ID, shortcutInfo.getId());
            CharSequence shortLabel = shortcutInfo.getShortLabel();
            // The label falls back from short label to long label to id, so a shortcut with
            // neither label still gets a title.
            if (TextUtils.isEmpty(shortLabel)) {
                shortLabel = shortcutInfo.getLongLabel();
            }
            if (TextUtils.isEmpty(shortLabel)) {
                shortLabel = shortcutInfo.getId();
            }

            LauncherApps launcherAppsService = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (launcherAppsService == null) return null;
            // The icon is fetched at the screen's density and then converted to a bitmap for the
            // item.
            Drawable icon = launcherAppsService.getShortcutIconDrawable(shortcutInfo, context.getResources().getDisplayMetrics().densityDpi);

            shortcut.title = shortLabel.toString();
            shortcut.customIcon = true;
            shortcut.setIcon(ListUtils.INSTANCE.drawableToBitmap(icon));
            shortcut.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;

            return shortcut;

        } catch (Exception e) {
            return null;
        }
    }

    public static LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        // A null intent or a missing extra gives null before any parcel is read.
        if (intent == null || !intent.hasExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST)) {
            return null;
        }
        Parcelable requestParcel = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
        // A parcel of another type also gives null.
        return (requestParcel instanceof LauncherApps.PinItemRequest)
                ? ((LauncherApps.PinItemRequest) requestParcel)
                : null;
    }
}
