/*
 * Derives every size at construction from the display's dp dimensions and the user's icon size
 * modifier; nothing is recomputed later. Columns come from width and rows from height. Drawer
 * pages use the same columns with one extra row.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Grid and icon sizes of the home screen and the drawer for this display. */
public class DeviceProfile {
    public float numColumns;
    public float numRows;
    public float numHotseatIcons;
    public int hotseatAllAppsRank;
    public int allAppsIconSizePx;
    public float allAppsIconTextSizePx;
    public int iconDrawablePaddingPx;
    public int allAppsNumCols;
    public int allAppsNumRows;
    public int iconSizePx;
    public int cellWidthPx;
    public int cellHeightPx;

    DeviceProfile(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;
        numColumns = getDesktopColumns(context);
        // Rows by height in dp: 640dp gives 5, 480dp gives 4, and anything below 400dp gives 3.
        numRows = heightDp >= 560 ? 5 : heightDp >= 400 ? 4 : 3;
        numHotseatIcons = 5;
        // The middle hotseat slot: 5/2 = 2.5, cast down to 2.
        hotseatAllAppsRank = (int) (numHotseatIcons / 2);
        // The user's icon size (PagedViewIcon divides it out again for the size preview).
        float iconScale = com.welrovan.smart.android.settings.AppSettings.get(context).getIconSizeModifier();
        // 48dp at modifier 1. On a density-3 screen with modifier 1.25 this is round(48*3*1.25) =
        // 180 px.
        iconSizePx = Math.round(48 * dm.density * iconScale);
        allAppsIconSizePx = iconSizePx;
        allAppsIconTextSizePx = 12 * dm.scaledDensity * iconScale;
        iconDrawablePaddingPx = Math.round(4 * dm.density * iconScale);
        allAppsNumCols = (int) numColumns;
        allAppsNumRows = (int) numRows + 1;
        // The full width split over the columns. 360dp wide with 4 columns at density 3 gives
        // round(90*3) = 270 px.
        cellWidthPx = Math.round(widthDp / numColumns * dm.density);
        // Height minus 160dp, shared between the rows, with at least 80dp per row.
        cellHeightPx = Math.round(Math.max(80, (heightDp - 160) / numRows) * dm.density);
    }

    /** Columns of the home screen grid: 4 on phones, 5 from 600dp wide, 6 from 840dp. */
    public static int getDesktopColumns(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        return widthDp >= 840 ? 6 : widthDp >= 600 ? 5 : 4;
    }

    /** Cells needed for a widget of the given minimum width in pixels. */
    int spanForWidth(int px) {
        // Rounds up, then clamps to 1..columns. 300 px over 270-px cells needs 2; 0 px still gets
        // 1.
        return Math.max(1, Math.min((int) numColumns, (int) Math.ceil(px / (double) cellWidthPx)));
    }

    int spanForHeight(int px) {
        return Math.max(1, Math.min((int) numRows, (int) Math.ceil(px / (double) cellHeightPx)));
    }
}
