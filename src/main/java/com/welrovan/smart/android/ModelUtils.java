/*
 * Reads and writes the launcher's favorites and workspace-screen tables through the content
 * resolver, finds free grid cells for new items, and builds ShortcutInfo objects from favorites
 * rows. Placement works in three steps: getItemsInLocalCoordinates loads every stored item's
 * position, occupancy marks the cells used on one desktop screen, and findVacantCell scans that
 * map for the first block of the wanted size. The row builders take each icon and title from a
 * chain of sources, ending with the model's fallback icon. All methods are static and share no
 * state besides the grid read from LauncherAppState.
 */
package com.welrovan.smart.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.models.ItemInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/** Database and grid helpers of the launcher model. */
public final class ModelUtils {
    private static final String TAG = "ModelUtils";

    private ModelUtils() {
    }

    /** Items (also inside folders) whose component the filter accepts. */
    public static ArrayList<ItemInfo> filterItemInfos(Collection<ItemInfo> infos, ItemInfoFilter f) {
        // A set is used so an item reached twice collapses to one entry, going by ItemInfo
        // equality; the result's order is therefore that of the set, not of the input.
        HashSet<ItemInfo> filtered = new HashSet<>();
        for (ItemInfo i : infos) {
            // Shortcuts and app widgets are tested with a null folder; for a folder, each of its
            // contents is tested with the folder passed along, and the matching child, not the
            // folder, is added.
            if (i instanceof ShortcutInfo) {
                ComponentName cn = componentOf(((ShortcutInfo) i).intent);
                if (cn != null && f.filterItem(null, i, cn)) {
                    filtered.add(i);
                }
            } else if (i instanceof FolderInfo) {
                FolderInfo info = (FolderInfo) i;
                for (ShortcutInfo s : info.contents) {
                    ComponentName cn = componentOf(s.intent);
                    if (cn != null && f.filterItem(info, s, cn)) {
                        filtered.add(s);
                    }
                }
            } else if (i instanceof LauncherAppWidgetInfo) {
                LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) i;
                // Widgets are matched by their provider component rather than by an intent.
                ComponentName cn = info.providerName;
                if (cn != null && f.filterItem(null, info, cn)) {
                    filtered.add(info);
                }
            }
        }
        return new ArrayList<>(filtered);
    }

    /**
     * A null intent, or one without an explicit component, gives null, and the item is then
     * skipped without calling the filter.
     */
    private static ComponentName componentOf(Intent intent) {
        return intent == null ? null : intent.getComponent();
    }

    /** Screen ids by rank. */
    public static TreeMap<Integer, Long> loadWorkspaceScreensDb(Context context) {
        // Keyed by screenRank, so iteration yields screen ids in ascending rank; if two rows share
        // a rank, the later row's id replaces the earlier one.
        final TreeMap<Integer, Long> orderedScreens = new TreeMap<>();
        try (Cursor sc = context.getContentResolver().query(LauncherSettings.WorkspaceScreens.CONTENT_URI,
                null, null, null, null)) {
            if (sc == null) return orderedScreens;
            final int idIndex = sc.getColumnIndexOrThrow("_id");
            final int rankIndex = sc.getColumnIndexOrThrow("screenRank");
            while (sc.moveToNext()) {
                orderedScreens.put(sc.getInt(rankIndex), sc.getLong(idIndex));
            }
        } catch (Exception e) {
            Log.w(TAG, "Desktop items loading interrupted", e);
        }
        return orderedScreens;
    }

    /** The screen ids that desktop items sit on, in ascending order. */
    public static Collection<Long> loadWorkspaceScreensDbByFav(Context context) {
        // Keyed by the screen id itself, which both drops the duplicates from many items on one
        // screen and sorts the ids; the values view is returned. Example: items on screens 3, 1, 3
        // give [1, 3]. Unlike loadWorkspaceScreensDb, query errors are not caught here.
        TreeMap<Long, Long> screens = new TreeMap<>();
        try (Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{"screen"}, "container=?",
                new String[]{String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP)}, null)) {
            while (c != null && c.moveToNext()) {
                screens.put(c.getLong(0), c.getLong(0));
            }
        }
        return screens.values();
    }

    /** Whether an item with this intent (with or without launch flags) is stored. */
    public static boolean shortcutExists(Context context, String title, Intent intent) {
        if (intent == null) {
            return false;
        }
        // A copy with its flags cleared, so an intent carrying launch flags matches a row stored
        // with those flags or one stored without any; both forms are compared by their toUri(0)
        // string.
        Intent noFlags = new Intent(intent).setFlags(0);
        try (Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{"_id"}, "intent=? or intent=?",
                new String[]{intent.toUri(0), noFlags.toUri(0)}, null)) {
            // True as soon as one row matches; a null cursor counts as no match.
            return c != null && c.moveToFirst();
        }
    }

    public static boolean shortcutFolderExists(Context context, String title) {
        try (Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{"_id"}, "title=? and itemType=?",
                new String[]{title, String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_FOLDER)}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    public static boolean appWasRestored(Context context, Intent intent) {
        if (intent == null) return false;
        try (Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{"_id"}, "intent=? and restored=?",
                new String[]{intent.toUri(0), "1"}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    /** First free cell on the screens from startSearchPageIndex on. */
    public static Pair<Long, int[]> findNextAvailableIconSpace(Context context, String name, Intent launchIntent,
                                                              int startSearchPageIndex, ArrayList<Long> workspaceScreens) {
        // The stored items are loaded once and reused for every screen tried.
        ArrayList<ItemInfo> items = getItemsInLocalCoordinates(context);
        // Screens are tried in list order from the given index; an index at or past the end tries
        // none and returns null. The first screen with a free single cell wins, with that cell in
        // tmpCoordinates.
        for (int i = startSearchPageIndex; i < workspaceScreens.size(); i++) {
            long screenId = workspaceScreens.get(i);
            int[] tmpCoordinates = new int[2];
            if (findNextAvailableIconSpaceInScreen(items, tmpCoordinates, screenId)) {
                return new Pair<>(screenId, tmpCoordinates);
            }
        }
        return null;
    }

    public static Pair<Long, int[]> findNextAvailableIconSpaceBooster(Context context, String name, Intent launchIntent,
                                                                     int startSearchPageIndex, ArrayList<Long> workspaceScreens) {
        return findNextAvailableIconSpace(context, name, launchIntent, startSearchPageIndex, workspaceScreens);
    }

    private static boolean[][] occupancy(ArrayList<ItemInfo> items, long screen, int xCount, int yCount) {
        // Indexed [column][row]; every cell starts free.
        boolean[][] occupied = new boolean[xCount][yCount];
        for (ItemInfo item : items) {
            // Only items in the desktop container and on this exact screen count, so hotseat items
            // and items on other screens never block a cell.
            if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP || item.screenId != screen) {
                continue;
            }
            // Spans are clipped to the grid and negative cells skipped, so an item hanging off the
            // edge marks only its on-grid part. Example: on a 4-column grid an item at cellX 3
            // with spanX 2 marks only column 3.
            for (int x = item.cellX; x < item.cellX + item.spanX && x < xCount; x++) {
                for (int y = item.cellY; y < item.cellY + item.spanY && y < yCount; y++) {
                    if (x >= 0 && y >= 0) occupied[x][y] = true;
                }
            }
        }
        return occupied;
    }

    private static boolean findVacantCell(boolean[][] occupied, int[] xy, int spanX, int spanY, int xCount, int yCount) {
        // Rows are scanned top to bottom and, within each row, columns left to right, so the first
        // fit is the top-most, then left-most origin. A span wider or taller than the grid fails
        // the loop bounds at once and returns false.
        for (int y = 0; y + spanY <= yCount; y++) {
            for (int x = 0; x + spanX <= xCount; x++) {
                boolean free = true;
                // Every cell the span would cover must be free; one occupied cell ends the check
                // for this origin. Example: in row 0 of a 4-column grid with column 1 taken, a 2x1
                // span fails at x 0 and 1 and fits at x 2, giving (2, 0).
                for (int i = x; i < x + spanX && free; i++) {
                    for (int j = y; j < y + spanY; j++) {
                        if (occupied[i][j]) {
                            free = false;
                            break;
                        }
                    }
                }
                if (free) {
                    // xy is written only on success, so on false the caller's array keeps whatever
                    // it held.
                    xy[0] = x;
                    xy[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean findNextAvailableIconSpaceInScreen(ArrayList<ItemInfo> items, int[] xy, Long screen) {
        // An icon is searched for as a 1x1 span.
        return findNextAvailableCustomWidgetSpaceInScreen(items, xy, screen, 1, 1);
    }

    public static Pair<Long, int[]> findNextCustomWidgetCoordinates(ArrayList<ItemInfo> items, ArrayList<Long> screens,
                                                                  int spanX, int spanY) {
        // Screens are tried in list order and null entries skipped; each screen gets a fresh
        // array, and the first screen that fits is returned with its cell.
        for (Long screen : screens) {
            int[] xy = new int[2];
            if (screen != null && findNextAvailableCustomWidgetSpaceInScreen(items, xy, screen, spanX, spanY)) {
                return new Pair<>(screen, xy);
            }
        }
        return null;
    }

    public static boolean findNextAvailableCustomWidgetSpaceInScreen(ArrayList<ItemInfo> items, int[] xy, long screen,
                                                                     int spanX, int spanY) {
        // The grid size comes from the current device profile, with its column and row counts
        // truncated to int.
        DeviceProfile grid = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        int xCount = (int) grid.numColumns;
        int yCount = (int) grid.numRows;
        return findVacantCell(occupancy(items, screen, xCount, yCount), xy, spanX, spanY, xCount, yCount);
    }

    /** The stored desktop items with their cells and spans. */
    public static ArrayList<ItemInfo> getItemsInLocalCoordinates(Context context) {
        ArrayList<ItemInfo> items = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                new String[]{"itemType", "container", "screen", "cellX", "cellY", "spanX", "spanY"},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                ItemInfo item = new ItemInfo();
                item.itemType = c.getInt(0);
                item.container = c.getInt(1);
                item.screenId = c.getInt(2);
                item.cellX = c.getInt(3);
                item.cellY = c.getInt(4);
                // A zero or negative stored span is raised to 1 so every item occupies at least
                // its own cell.
                item.spanX = Math.max(1, c.getInt(5));
                item.spanY = Math.max(1, c.getInt(6));
                items.add(item);
            }
        } catch (Exception e) {
            // On any failure the list is emptied rather than left partial, so a placement search
            // then sees every cell as free.
            items.clear();
        }
        return items;
    }

    public static void moveItemInDatabase(Context context, ItemInfo item, long container, long screenId,
                                          int cellX, int cellY) {
        // The in-memory item is updated first, then only the container, cell and screen columns
        // are passed to LauncherModelNew.updateItemInDatabaseHelper.
        item.container = container;
        item.cellX = cellX;
        item.cellY = cellY;
        item.screenId = screenId;
        final ContentValues values = new ContentValues();
        values.put("container", item.container);
        values.put("cellX", item.cellX);
        values.put("cellY", item.cellY);
        values.put("screen", item.screenId);
        LauncherModelNew.updateItemInDatabaseHelper(context, values, item, "moveItemInDatabase");
    }

    public static void updateItemInDatabase(Context context, ItemInfo item) {
        final ContentValues values = new ContentValues();
        // Unlike moveItemInDatabase, the full set of values the item writes for itself is sent,
        // with the item's current cell coordinates added.
        item.onAddToDatabase(values);
        item.updateValuesWithCoordinates(values, item.cellX, item.cellY);
        LauncherModelNew.updateItemInDatabaseHelper(context, values, item, "updateItemInDatabase");
    }

    /** Installed widget providers and shortcut activities, sorted by label. */
    public static ArrayList<Object> getSortedWidgetsAndShortcuts(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final ArrayList<Object> widgetsAndShortcuts = new ArrayList<>();
        // The list mixes AppWidgetProviderInfo for widgets and ResolveInfo for activities
        // answering ACTION_CREATE_SHORTCUT; the label step below casts every element to one of the
        // two.
        widgetsAndShortcuts.addAll(AppWidgetManager.getInstance(context).getInstalledProviders());
        Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        widgetsAndShortcuts.addAll(packageManager.queryIntentActivities(shortcutsIntent, 0));
        // Each label is loaded once up front so the comparator only does map lookups; a null label
        // becomes the empty string so the case-insensitive compare never meets null.
        final HashMap<Object, String> labels = new HashMap<>();
        for (Object o : widgetsAndShortcuts) {
            String label = o instanceof AppWidgetProviderInfo
                    ? ((AppWidgetProviderInfo) o).loadLabel(packageManager)
                    : String.valueOf(((ResolveInfo) o).loadLabel(packageManager));
            labels.put(o, label == null ? "" : label);
        }
        // Collections.sort is stable, so entries with equal labels keep widgets before shortcuts,
        // as they were added.
        Collections.sort(widgetsAndShortcuts, (a, b) -> labels.get(a).compareToIgnoreCase(labels.get(b)));
        return widgetsAndShortcuts;
    }

    public static FolderInfo findOrMakeFolder(HashMap<Long, FolderInfo> folders, long id) {
        // A folder is created on the first request for its id and stored in the map, so all calls
        // with the same id share one instance.
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null) {
            folderInfo = new FolderInfo();
            folders.put(id, folderInfo);
        }
        return folderInfo;
    }

    public static boolean isValidPackageComponent(PackageManager pm, ComponentName cn) {
        if (cn == null) {
            return false;
        }
        try {
            // A disabled package fails first; a missing package or activity makes the package
            // manager throw NameNotFoundException, which also yields false.
            if (isPackageDisabled(pm, cn.getPackageName())) {
                return false;
            }
            ActivityInfo info = pm.getActivityInfo(cn, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageDisabled(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is reported as not disabled; isValidPackageComponent then finds
            // it missing through getActivityInfo.
            return false;
        }
    }

    /** An app icon (not a custom shortcut) whose title follows the app's label. */
    public static boolean isShortcutInfoUpdateable(ItemInfo i) {
        if (i instanceof ShortcutInfo) {
            ShortcutInfo info = (ShortcutInfo) i;
            Intent intent = info.intent;
            ComponentName name = intent == null ? null : intent.getComponent();
            // Only application-type items launched with ACTION_MAIN and an explicit component
            // qualify; type 1 shortcuts never do.
            return info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                    && Intent.ACTION_MAIN.equals(intent.getAction()) && name != null;
        }
        return false;
    }

    /** Writes the icon shown now back to the row when the stored one differs (apps on SD card). */
    public static void updateSavedIcon(Context context, IconCache iconCache, ShortcutInfo info, byte[] data) {
        boolean needSave;
        Bitmap icon = info.getIcon();
        if (icon == null) {
            return;
        }
        if (data != null) {
            // Bitmap.sameAs compares size, config and pixels; a blob that does not decode counts
            // as different, and no stored blob always means a save.
            Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
            needSave = saved == null || !icon.sameAs(saved);
        } else {
            needSave = true;
        }
        if (needSave) {
            // The whole row is rewritten, including the icon the item now holds.
            updateItemInDatabase(context, info);
        }
    }

    /** An item restored from a backup whose app is not installed yet. */
    public static ShortcutInfo getRestoredItemInfo(Cursor cursor, IconCache iconCache, int titleIndex, Intent intent) {
        // Stored as a shortcut with the fallback flag set, whatever icon the cache returns; a null
        // title column becomes the empty string.
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        info.title = cursor.isNull(titleIndex) ? "" : cursor.getString(titleIndex);
        info.setIcon(iconCache.getIcon(intent));
        info.usingFallbackIcon = true;
        return info;
    }

    /** For a restored item: the store page of its package. */
    public static Intent getRestoredItemIntent(Cursor c, Context context, Intent intent) {
        ComponentName componentName = intent.getComponent();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        Uri marketUri = new Uri.Builder().scheme("market").authority("details")
                .appendQueryParameter("id", componentName == null ? intent.getPackage() : componentName.getPackageName())
                .build();
        marketIntent.setData(marketUri);
        return marketIntent;
    }

    /** An app icon (type 0): title and icon from the package manager, else from the row. */
    public static ShortcutInfo getShortcutInfo(PackageManager manager, LauncherModelNew model, Intent intent, Context context,
                                               Cursor c, int iconIndex, int titleIndex,
                                               HashMap<Object, CharSequence> labelCache) {
        ComponentName componentName = intent.getComponent();
        final ShortcutInfo info = new ShortcutInfo();
        // Returns null when the intent names a component that is disabled or not installed, so
        // callers must handle a null result; an intent without a component goes on to
        // resolveActivity.
        if (componentName != null && !isValidPackageComponent(manager, componentName)) {
            return null;
        }
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        Bitmap icon = null;
        // Icon sources in order: the icon cache, only if the intent resolves to an activity, then
        // the blob in the row, then the model's fallback icon, which also sets usingFallbackIcon.
        if (resolveInfo != null) {
            icon = model.getIconCache().getIcon(intent);
        }
        if (icon == null && c != null) {
            icon = getIconFromCursor(c, iconIndex);
        }
        if (icon == null) {
            icon = model.getFallbackIcon();
            info.usingFallbackIcon = true;
        }
        info.setIcon(icon);
        if (resolveInfo != null) {
            // The label cache is keyed by the component, taken from the intent or else from the
            // resolved activity; a miss loads the label and stores it for later rows.
            ComponentName key = componentName != null ? componentName
                    : new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            if (labelCache != null && labelCache.containsKey(key)) {
                info.title = labelCache.get(key);
            } else {
                info.title = resolveInfo.activityInfo.loadLabel(manager);
                if (labelCache != null) labelCache.put(key, info.title);
            }
        }
        // Title sources after that, in order: the row's title column, then the component's class
        // name; with none of them the title stays null.
        if (info.title == null && c != null) {
            info.title = c.getString(titleIndex);
        }
        if (info.title == null && componentName != null) {
            info.title = componentName.getClassName();
        }
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        return info;
    }

    /** The all-apps button (type 5). */
    public static ShortcutInfo getShortcutInfo(Cursor c, Context context, int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = 5;
        String title = c.getString(titleIndex);
        // TextUtils.isEmpty treats both a null and an empty stored title as missing, so either
        // gets the all_apps_button_label string.
        info.title = TextUtils.isEmpty(title) ? context.getString(R.string.all_apps_button_label) : title;
        return info;
    }

    /** A shortcut (type 1) with its icon from a resource of its package (iconType 0) or from the row. */
    public static ShortcutInfo getShortcutInfo(Cursor c, LauncherModelNew model, Context context, int iconTypeIndex,
                                               int iconPackageIndex, int iconResourceIndex, int iconIndex,
                                               int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        info.title = c.getString(titleIndex);
        Bitmap icon = null;
        // For iconType 0 the resource is looked up by name in the package's resources; any failure
        // there, such as a missing package or resource, is swallowed and the row's blob is tried
        // instead.
        if (c.getInt(iconTypeIndex) == 0) {
            String packageName = c.getString(iconPackageIndex);
            String resourceName = c.getString(iconResourceIndex);
            // customIcon stays false on this path even when the icon comes from the blob.
            info.customIcon = false;
            try {
                Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
                final int id = resources.getIdentifier(resourceName, null, null);
                icon = Utilities.createIconBitmap(resources.getDrawable(id, null), context);
            } catch (Exception e) {
                // fall back to the stored icon
            }
            if (icon == null) {
                icon = getIconFromCursor(c, iconIndex);
            }
        } else {
            icon = getIconFromCursor(c, iconIndex);
            // Here customIcon holds only when the blob decoded to a bitmap.
            info.customIcon = icon != null;
        }
        // When every source fails, the fallback icon is used and customIcon is cleared, whichever
        // path was taken.
        if (icon == null) {
            icon = model.getFallbackIcon();
            info.usingFallbackIcon = true;
            info.customIcon = false;
        }
        info.setIcon(icon);
        return info;
    }

    /** The booster icon (type 7). */
    public static ShortcutInfo getShortcutBoosterInfo(Cursor c, int titleIndex) {
        final ShortcutInfo info = new ShortcutInfo();
        // Only the type and the title are set; no icon is assigned here.
        info.itemType = 7;
        info.title = c.getString(titleIndex);
        return info;
    }

    /** Rows the clock widget takes: two on grids of five rows or more, else one. */
    public static int getSpanY(Context context, DeviceProfile grid) {
        return grid.numRows >= 5 ? 2 : 1;
    }

    private static Bitmap getIconFromCursor(Cursor c, int iconIndex) {
        // A null blob and a decoding exception both give null, so callers can go on to their next
        // icon source.
        byte[] data = c.getBlob(iconIndex);
        try {
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
