/*
 * Lists one tile per installed package that yields a theme entry, in a grid above a crop preview.
 * Each tile decides its own behaviour: a tap always runs the tile's onClick, but only a selectable
 * tile becomes the one the set button saves. getDefaultWallpaperSize gives the crop target that
 * the base class uses. The other public methods let tiles reach the preview and mark the wallpaper
 * as changed.
 */
package com.welrovan.smart.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;

/**
 * The wallpaper picker (the launcher menu's wallpaper chooser, ACTION_SET_WALLPAPER): the wallpapers
 * bundled in installed theme packs; a tap previews one, the set button applies it.
 */
public class WallpapersActivity extends WallpaperCropActivity {
    private CropView mCropView;
    /**
     * The last selectable tile tapped; it is null until one is, and the set button does nothing
     * while it is null.
     */
    private WallpaperTileInfo mSelectedTile;

    /** A wallpaper the picker lists: previewed on click, applied on save. */
    public abstract static class WallpaperTileInfo {
        public void onClick(WallpapersActivity a) {
        }

        public void onSave(WallpapersActivity a) {
        }

        public boolean isSelectable() {
            return false;
        }

        public boolean isNamelessWallpaper() {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_picker);
        mCropView = findViewById(R.id.cropView);
        ThemeWallpaperListAdapter adapter = new ThemeWallpaperListAdapter(this);
        PackageManager pm = getPackageManager();
        // Scans every installed package during onCreate; an exception from one package drops only
        // that package.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            try {
                // a package whose appfilter names no wallpaper is skipped
                info.applicationInfo.nonLocalizedLabel = info.applicationInfo.loadLabel(pm);
                adapter.addItem(new ThemeWallpaperListAdapter.ThemeWallpaperTile(this, DyThemeEntity.Companion.fromPlayTheme(info)));
            } catch (Exception ignored) {
            }
        }
        GridView list = findViewById(R.id.wallpaper_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            WallpaperTileInfo tile = adapter.getItem(position);
            // A non-selectable tile still gets its onClick but leaves the previous selection in
            // place.
            if (tile.isSelectable()) mSelectedTile = tile;
            tile.onClick(this);
        });
        findViewById(R.id.set_wallpaper_button).setOnClickListener(v -> {
            if (mSelectedTile != null) mSelectedTile.onSave(this);
        });
    }

    public static void setWallpaperItemPaddingToZero(FrameLayout frameLayout) {
        frameLayout.setPadding(0, 0, 0, 0);
    }

    public CropView getCropView() {
        return mCropView;
    }

    /** The system wallpaper shows when the preview is hidden. */
    public void setSystemWallpaperVisiblity(boolean visible) {
        // INVISIBLE hides the preview but keeps its place in the layout.
        mCropView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /** The launcher makes its drawer blur again when it resumes. */
    public void updateWallpaper() {
        // Only raises a static flag on Launcher; nothing here clears it.
        Launcher.mIsWallpaperChanged = true;
    }

    /**
     * The size a wallpaper is set at: the screen's height, and twice the short side wide (at least
     * the long side) so it can scroll with the home pages; large screens keep the long side square.
     */
    public static Point getDefaultWallpaperSize(Resources res, WindowManager windowManager) {
        Point size = new Point();
        // getRealSize includes the system bars, so this is the whole display.
        windowManager.getDefaultDisplay().getRealSize(size);
        int maxDim = Math.max(size.x, size.y);
        int minDim = Math.min(size.x, size.y);
        boolean large = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // On a 1080×2400 phone, max(2160, 2400) gives 2400 wide by 2400 high; a large 1600×2560
        // screen gives 2560×2560.
        int width = large ? maxDim : Math.max(minDim * 2, maxDim);
        return new Point(width, maxDim);
    }
}
