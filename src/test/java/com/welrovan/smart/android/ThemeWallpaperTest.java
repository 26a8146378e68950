/*
 * Robolectric tests for WallpapersActivity. The first test checks that ACTION_SET_WALLPAPER
 * resolves to the picker and that the picker shows one item labelled with the app name. It then
 * clicks the item, expects a bitmap preview in the crop view, and taps the set button. After that
 * it expects a system wallpaper bitmap, a finishing activity and Launcher.mIsWallpaperChanged set.
 * The second test checks that the adapter clears a top compound drawable left on a recycled item
 * view.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wallpaper picker lists the wallpaper bundled in an installed theme pack, previews and applies it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeWallpaperTest {

    @Test
    public void pickerListsThePackWallpaperAndSetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // the launcher menu's wallpaper chooser (ACTION_SET_WALLPAPER) offers the picker
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // The flag is ORed over every resolved activity, so the test passes whatever order or
        // other handlers the query returns.
        boolean offered = false;
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
            offered |= WallpapersActivity.class.getName().equals(ri.activityInfo.name);
        }
        assertTrue(offered);

        // the app's own package is a theme pack: its xml/appfilter names the wallpaper single_wallpaper
        WallpapersActivity picker = Robolectric.buildActivity(WallpapersActivity.class, intent).setup().get();
        GridView list = picker.findViewById(R.id.wallpaper_list);
        // A count other than one means the picker found more or fewer wallpapers than the single
        // bundled one.
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh item, independent of any view the
        // list created.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.app_name),
                ((TextView) item.findViewById(R.id.wallpaper_item_label)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.wallpaper_image)).getDrawable());

        // Position 0 and id 0 route through the list's item-click listener, as a tap on the first
        // item would.
        list.performItemClick(item, 0, 0);
        assertTrue(picker.getCropView().getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, picker.getCropView().getVisibility());

        picker.findViewById(R.id.set_wallpaper_button).performClick();
        // The shadow keeps the bitmap set for the system target; null here means the button
        // applied nothing to it.
        Bitmap set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(set);
        assertTrue(picker.isFinishing());
        assertTrue(Launcher.mIsWallpaperChanged);
    }

    @Test
    public void recycledItemDropsThePreviousPacksIcon() {
        WallpapersActivity picker = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        GridView list = picker.findViewById(R.id.wallpaper_list);
        View recycled = LayoutInflater.from(picker).inflate(R.layout.wallpaper_picker_third_party_item, list, false);
        TextView label = recycled.findViewById(R.id.wallpaper_item_label);
        // as a pack without a thumbnail left it: its app icon above the label
        Drawable icon = new ColorDrawable(Color.RED);
        // setCompoundDrawables uses the drawable's own bounds, so without them the icon would have
        // zero size.
        icon.setBounds(0, 0, 10, 10);
        label.setCompoundDrawables(null, icon, null, null);
        // Passing the decorated view as convertView makes the adapter reuse it; index 1 of
        // getCompoundDrawables is the top drawable, in left, top, right, bottom order.
        list.getAdapter().getView(0, recycled, list);
        assertNull(label.getCompoundDrawables()[1]);
    }
}
