/*
 * Lists wallpapers from installed theme packages and applies the chosen one. Each
 * ThemeWallpaperTile, when built, loads the theme package's Resources and reads a wallpaper
 * drawable name from the package's "appfilter" XML (a compiled xml resource first, otherwise an
 * asset file). It then looks up that drawable's id and an optional "<name>_thumb" id. The adapter
 * keeps tiles in the order they were added and shows either the thumbnail or the package's app
 * icon above the label. onClick previews the wallpaper in the activity's crop view; onSave decodes
 * it for CustomIconUtils and, if decoding yields nothing, uses the activity's crop-and-set path.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.gallery3d.common.Utils;
import com.android.photos.BitmapRegionTileSource;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Adapter class for the wallpaper list in wallpapers page
 */
public class ThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter {
    
    private final LayoutInflater mInflater;
    private final PackageManager mPackageManager;
    /**
     * Side length in pixels of the square app icon shown when a tile has no thumbnail.
     */
    private final int mIconSize;
    /**
     * Thumbnail bounds in pixels, used only when the tile has a "_thumb" drawable.
     */
    private final int mThumbHeight;
    private final int mThumbWidth;
    /**
     * A tile's position in this list is also its item id.
     */
    private final List<ThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<>();
    
    public ThemeWallpaperListAdapter(Context ctx) {
        mInflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mPackageManager = ctx.getPackageManager();
        mIconSize = ctx.getResources().getDimensionPixelSize(R.dimen.wallpaperItemIconSize);
        mThumbHeight = ctx.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailHeight);
        mThumbWidth = ctx.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailWidth);
    }
    
    public void addItem(ThemeWallpaperTile info) {
        mThemeWallpaperPickers.add(info);
    }
    
    @Override
    public int getCount() {
        return mThemeWallpaperPickers.size();
    }
    
    @Override
    public ThemeWallpaperTile getItem(int position) {
        return mThemeWallpaperPickers.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a new row is inflated only when none is given.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.wallpaper_picker_third_party_item, parent, false);
        }
        
        // The cast requires the row layout's root to be a FrameLayout.
        FrameLayout oneThirdPartyWallpaperItem = (FrameLayout) convertView;
        WallpapersActivity.setWallpaperItemPaddingToZero(oneThirdPartyWallpaperItem);
        
        TextView textView = oneThirdPartyWallpaperItem.findViewById(
                R.id.wallpaper_item_label);
        ThemeWallpaperTile tile = getItem(position);
        
        ImageView imageView = oneThirdPartyWallpaperItem.findViewById(
                R.id.wallpaper_image);
        textView.setText(tile.model.getName());
        // 0 means getIdentifier found no "<wallpaper>_thumb" drawable in the theme package.
        if (tile.resIdThumb != 0) {
            Drawable d = tile.mResources.getDrawable(tile.resIdThumb);
            d.setBounds(new Rect(0, 0, mThumbWidth, mThumbHeight));
            imageView.setImageDrawable(d);
            // A recycled row may still carry an icon from another tile, so it is removed when a
            // thumbnail is shown.
            textView.setCompoundDrawables(null, null, null, null);
        } else {
            // Likewise removes a thumbnail left on a recycled row.
            imageView.setImageDrawable(null);
            try {
                Drawable thumb = mPackageManager.getApplicationIcon(tile.packageName);
                thumb.setBounds(new Rect(0, 0, mIconSize, mIconSize));
                textView.setCompoundDrawables(null, thumb, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oneThirdPartyWallpaperItem;
    }
    
    public static class ThemeWallpaperTile extends WallpapersActivity.WallpaperTileInfo {
        
        private static final String APPFILTER = "appfilter";
        
        private final DyThemeEntity model;
        private final Resources mResources;
        private final String packageName;
        /**
         * Both ids stay 0 when getIdentifier finds no drawable with that name.
         */
        private int resIdWallpaper = 0;
        private int resIdThumb = 0;
        
        @Override
        public void onClick(WallpapersActivity a) {
            final BitmapRegionTileSource.ResourceBitmapSource bitmapSource =
                    new BitmapRegionTileSource.ResourceBitmapSource(mResources, resIdWallpaper,
                            1024);
            bitmapSource.loadInBackground();
            BitmapRegionTileSource source = new BitmapRegionTileSource(a, bitmapSource);
            CropView c = a.getCropView();
            c.setTileSource(source, null);
            int[] size = Tool.screenSize(a);
            Point point = new Point(size[0], size[1]);
            // The view scale is screen width over the crop rect's width; for example, a 1080-pixel
            // screen and a 2160-pixel-wide rect give 0.5.
            RectF rect = WallpaperCropActivity.getMaxCropRect(
                    source.getImageWidth(), source.getImageHeight(), point.x, point.y, false);
            c.setScale(point.x / rect.width());
            // The preview is shown at a fixed scale and cannot be moved by touch.
            c.setTouchEnabled(false);
            a.setSystemWallpaperVisiblity(false);
        }
        
        @Override
        public boolean isSelectable() {
            return true;
        }
        
        @Override
        public boolean isNamelessWallpaper() {
            return false;
        }
        
        @Override
        public void onSave(WallpapersActivity a) {
            // When decoding succeeds, the callback refreshes the activity's wallpaper and then
            // closes the activity.
            Bitmap bitmap = getWallaper(resIdWallpaper);
            if (bitmap != null) {
                CustomIconUtils.setCurrentThemeWallpaper(a, bitmap, () -> {
                    a.updateWallpaper();
                    a.finish();
                });
            } else {
                a.cropImageAndSetWallpaper(mResources, resIdWallpaper, true);
            }
        }
        
        /**
         * Returns null when the id is 0 or opening or decoding throws; decodeStream also returns
         * null for data it cannot decode.
         */
        private Bitmap getWallaper(int resId) {
            if (resId != 0) {
                InputStream in = null;
                try {
                    in = mResources.openRawResource(resId);
                    return BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                } finally {
                    Utils.closeSilently(in);
                }
            } else {
                Utils.closeSilently(null);
            }
            return null;
        }
        
        /**
         * Throws if the package cannot be found or its appfilter names no wallpaper, so callers
         * must catch this and skip the tile.
         */
        public ThemeWallpaperTile(Context context, DyThemeEntity model) throws Exception {
            super();
            this.model = model;
            packageName = model.getPackageName();
            PackageManager pm = context.getPackageManager();
            mResources = pm.getResourcesForApplication(packageName);
            String wallName = getWallpaperName(context, packageName);
            if (wallName == null) {
                throw new IllegalStateException("no wallpaper found");
            }
            resIdWallpaper = mResources.getIdentifier(wallName, "drawable", packageName);
            resIdThumb = mResources.getIdentifier(wallName + "_thumb", "drawable", packageName);
        }
        
        /**
         * Returns the drawable attribute of the first <wallpaper> start tag, even when that
         * attribute is absent and the result is null. For example, <wallpaper drawable="x"/> gives
         * "x". Returns null when there is no parser or no such tag; exceptions from parser.next()
         * reach the caller.
         */
        public static String getWallpaperName(Context context, String packageName) throws Exception {
            XmlPullParser parser = getXml(context, packageName, APPFILTER);
            
            while (true) {
                //noinspection ConstantConditions
                if (!(parser != null && parser.next() != XmlPullParser.END_DOCUMENT)) break;
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    
                    try {
                        if (tag.equals("wallpaper")) {
                            return parser.getAttributeValue(null, "drawable");
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }
        
        /**
         * Prefers the package's compiled res/xml resource; otherwise parses assets/<name>.xml as
         * UTF-8. Returns null if the package, file or parser setup fails.
         */
        private static XmlPullParser getXml(Context context, String packageName, String name) {
            PackageManager pm = context.getPackageManager();
            
            try {
                Resources res = pm.getResourcesForApplication(packageName);
                int resid = res.getIdentifier(name, "xml", packageName);
                
                if (resid != 0) {
                    return pm.getXml(packageName, resid, null);
                }
                
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                
                AssetManager am = res.getAssets();
                xpp.setInput(am.open(name + ".xml"), Xml.Encoding.UTF_8.toString());
                return xpp;
                
            } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException ignored) {
            }
            return null;
        }
    }
}
