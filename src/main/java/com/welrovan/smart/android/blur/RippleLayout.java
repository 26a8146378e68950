/*
 * Below API 33, plays a one-shot ripple that warps a still snapshot of the wallpaper, with the
 * launcher drawn over it, through a 20×20 bitmap mesh. showRipple fills the undeformed vertex grid
 * with initData, then a CountDownTimer grows rippleRadius every 10 ms and calls warp, which
 * displaces vertices inside a ring around the touch point and invalidates so dispatchDraw draws
 * the mesh. The snapshot comes from getBitmap, which gives up for live wallpapers and otherwise
 * tries, in order, an ImageUtils wallpaper scaled to the launcher size, a pre-Lollipop
 * display-sized thumbnail, and a crop of the wallpaper drawable under this view. On API 33 and
 * above every public entry returns early and drawing falls back to the normal view path.
 */
package com.welrovan.smart.android.blur;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.blur.ImageUtils;

import java.lang.ref.WeakReference;

public class RippleLayout extends View {
    private final int MESH_WIDTH = 20;
    private final int MESH_HEIGHT = 20;
    /**
     * 21 × 21 = 441 vertices; each vertex array stores 882 floats as x,y pairs, row by row.
     */
    private final int VERTS_COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

    /**
     * Undeformed grid in bitmap pixels, rebuilt by initData; warp reads from it so displacements
     * never accumulate between frames.
     */
    private final float[] staticVerts = new float[VERTS_COUNT * 2];
    private final float[] targetVerts = new float[VERTS_COUNT * 2];
    private Bitmap bitmap;

    /**
     * Half-thickness of the ring in pixels: vertices within this distance of rippleRadius are
     * moved.
     */
    private final float rippleWidth = 100;
    /**
     * Pixels the ring radius grows per 10 ms tick.
     */
    private final float rippleSpeed = 15;

    private float rippleRadius;
    private boolean isRippling;
    private WeakReference<View> mActivityView;

    public RippleLayout(Context context) {
        super(context);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.dispatchDraw(canvas);
            return;
        }
        // The mesh replaces normal drawing only while a ripple runs and a snapshot exists.
        boolean needChildDraw = !isRippling || bitmap == null;

        if (!needChildDraw) {
            canvas.drawBitmapMesh(
                    bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0, null, 0, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void showRipple(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        int[] localtion = new int[2];
        // Uses the view's top-left corner in screen coordinates as the ripple centre, while the
        // mesh is laid out in bitmap pixels.
        view.getLocationOnScreen(localtion);
        showRipple(localtion[0], localtion[1]);
    }

    public void showRipple(final float x, final float y) {

        if (isRippling || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // The view is made visible even when no snapshot can be built, in which case no timer
        // starts and isRippling stays false.
        setVisibility(VISIBLE);
        initData();
        if (bitmap != null) {
            isRippling = true;
            // The diagonal bounds how far the ring must grow: for 1080×1920 it is 2202, giving
            // (2202 + 100) / 15 = 153 ticks, a 1530 ms timer.
            float length = (int) getLength(bitmap.getWidth(), bitmap.getHeight());
            int duration = (int) ((length + rippleWidth) / rippleSpeed);
            new CountDownTimer(duration * 10L, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed ticks times speed: at the first tick millisUntilFinished is about
                    // 1530 so the radius is about 0, and it grows 15 px per tick.
                    rippleRadius = (duration - millisUntilFinished / 10f) * rippleSpeed;
                    warp(x, y);
                }

                @Override
                public void onFinish() {
                    isRippling = false;
                    setVisibility(GONE);
                }
            }.start();
        }
    }

    /**
     * Prepares the snapshot ahead of time so the first ripple does not have to build it.
     */
    public void initLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        bitmap = getBitmap();
    }

    /**
     * The grid is refilled on every ripple so targetVerts start undeformed; e.g. with width 1080
     * column 10 sits at x = 540.
     */
    private void initData() {
        if (bitmap == null) {
            bitmap = getBitmap();
        }
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int index = 0;

            for (int height = 0; height <= MESH_HEIGHT; height++) {
                float y = bitmapHeight * height / (float) MESH_HEIGHT;
                for (int width = 0; width <= MESH_WIDTH; width++) {
                    float x = bitmapWidth * width / (float) MESH_WIDTH;
                    staticVerts[index * 2] = targetVerts[index * 2] = x;
                    staticVerts[index * 2 + 1] = targetVerts[index * 2 + 1] = y;
                    index += 1;
                }
            }
        }
    }

    private void warp(float cx, float cy) {
        for (int i = 0; i < VERTS_COUNT * 2; i += 2) {
            float x = staticVerts[i];
            float y = staticVerts[i + 1];
            float d = getLength((x - cx), (y - cy));
            // Only vertices strictly inside the ring between radius − width and radius + width
            // move; all others are reset to the grid.
            if ((d > (rippleRadius - rippleWidth)) && (d < (rippleRadius + rippleWidth))) {
                PointF pointF = getRipplePoint(cx, cy, x, y);
                targetVerts[i] = pointF.x;
                targetVerts[i + 1] = pointF.y;
            } else {
                targetVerts[i] = staticVerts[i];
                targetVerts[i + 1] = staticVerts[i + 1];
            }
        }
        invalidate();
    }

    /**
     * Moves a vertex along the line to the centre by 10·cos((distance − radius) / width) px, which
     * lies between about 5.4 and 10 px inside the ring.
     */
    private PointF getRipplePoint(float cx, float cy, float x, float y) {

        float newX;
        float newY;

        float withX = x - cx;
        float withY = y - cy;

        float distance = getLength(withX, withY);

        // The angle is folded into the first quadrant; the branches below restore direction by
        // comparing x and y with the centre.
        float angle = (float) Math.atan(Math.abs(withY / withX));

        float offset = (10 * (float) Math.cos((distance - rippleRadius) / rippleWidth));

        float px = offset * (float) Math.cos(angle);
        float py = offset * (float) Math.sin(angle);

        // The outer half of the ring pushes vertices away from the centre and the inner half pulls
        // them toward it; at distance equal to radius the else branch pulls by the full 10 px.
        if ((distance < rippleRadius + rippleWidth) && (distance > rippleRadius)) {
            newX = x > cx ? (x + px) : (x - px);
            newY = y > cy ? (y + py) : (y - py);
        } else {
            newX = x > cx ? (x - px) : (x + px);
            newY = (y > cy ? (y - py) : (y + py));
        }
        return new PointF(newX, newY);
    }

    private float getLength(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    private Bitmap getCacheBitmapFromView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap drawingCache = view.getDrawingCache();
        if (drawingCache != null) {
            // A copy is taken before the drawing cache is disabled, since the cache bitmap belongs
            // to the view.
            Bitmap bitmap = Bitmap.createBitmap(drawingCache);
            view.setDrawingCacheEnabled(false);
            return bitmap;
        } else {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    Bitmap getScreenSnapshotPreLollipop(Bitmap overlay) {
        if (getContext() == null) {
            return null;
        }
        // Assumes the context is an Activity; the display size becomes the thumbnail size.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Hide this view while the wallpaper is captured; restored afterwards.
        setAlpha(0f);

        Bitmap bm;
        try {
            bm = getWallpaperThumbnailWithOverlay(width, height, overlay);
        } catch (Exception e) {
            setAlpha(1f);
            return null;
        }
        setAlpha(1f);
        return bm;
    }


    /**
     * Callers convert both exceptions into NullPointerException, which they treat as "no
     * wallpaper".
     */
    private Drawable getCurrentWallpaper() throws IllegalStateException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            throw new IllegalStateException("Wallpaper can not be read on newer devices");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                throw new IllegalStateException(
                        "No Storage permission granted to read current wallpaper");
            }
        }

        return WallpaperManager.getInstance(getContext()).getDrawable();

    }

    private Bitmap getWallpaperThumbnailWithOverlay(int swidth, int sheight, Bitmap bitmapOverlay) throws NullPointerException {
        Drawable wallpaperDrawable;
        try {
            wallpaperDrawable = getCurrentWallpaper();

        } catch (Exception e) {

            throw new NullPointerException();
        }

        int overlayWidth = 0, overlayHeight = 0;
        if (bitmapOverlay != null) {
            overlayWidth = bitmapOverlay.getWidth();
            overlayHeight = bitmapOverlay.getHeight();
        }
        // With no overlay, or one of zero size, the result falls back to the display size.
        if (overlayWidth == 0) {
            overlayWidth = getResources().getDisplayMetrics().widthPixels;
        }
        if (overlayHeight == 0) {
            overlayHeight = getResources().getDisplayMetrics().heightPixels;
        }
        Bitmap source = drawableToBitmap(wallpaperDrawable);

        // extractThumbnail scales and centre-crops the wallpaper to the requested size; it is then
        // drawn at the origin under the overlay.
        Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(source, swidth, sheight);
        Bitmap result = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Matrix mat = new Matrix();
        mat.postTranslate(0, 0);


        canvas.drawBitmap(ThumbImage, mat, null);
        if (bitmapOverlay != null) {
            canvas.drawBitmap(bitmapOverlay, 0, 0, null);
        }
        return result;
    }

    private Bitmap getScaledWallpaperWithOverlay(Bitmap source, Bitmap bitmapOverlay) {
        int overlayWidth = 0, overlayHeight = 0;
        if (bitmapOverlay != null) {
            overlayWidth = bitmapOverlay.getWidth();
            overlayHeight = bitmapOverlay.getHeight();
        }
        if (overlayWidth == 0) {
            overlayWidth = getResources().getDisplayMetrics().widthPixels;
        }
        if (overlayHeight == 0) {
            overlayHeight = getResources().getDisplayMetrics().heightPixels;
        }
        // Stretches the whole wallpaper to the overlay size without filtering, ignoring aspect
        // ratio.
        Bitmap ThumbImage = Bitmap.createScaledBitmap(source, overlayWidth, overlayHeight, false);
        Bitmap result = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(ThumbImage, 0, 0, null);
        if (bitmapOverlay != null) {
            canvas.drawBitmap(bitmapOverlay, 0, 0, null);
        }
        return result;
    }
    private Bitmap getBitmap() {
        if (getContext() == null) {
            return null;
        }
        try {
            WallpaperInfo wallpaperInfo =
                    WallpaperManager.getInstance(getContext()).getWallpaperInfo();
            // A live wallpaper has no still image to warp, so no snapshot is made.
            if (wallpaperInfo != null && wallpaperInfo.getPackageName() != null) {
                return null;
            }
            // The content view is held weakly and looked up again once cleared.
            if (mActivityView == null || mActivityView.get() == null) {
                mActivityView = new WeakReference<>(getActivityView());
                if (mActivityView.get() == null) {
                    return null;
                }
            }



            // The launcher view's cached image is drawn over the wallpaper in every path below.
            Bitmap bitmapOverlay = getCacheBitmapFromView(mActivityView.get().findViewById(R.id.launcher));
            Bitmap wallpaper = ImageUtils.getWallpaperBitmap(getContext());
            if (wallpaper != null) {
                return getScaledWallpaperWithOverlay(wallpaper, bitmapOverlay);
            }


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return getScreenSnapshotPreLollipop(bitmapOverlay);
            }


            Point windowPos = getPositionInScreen();
            // With scale 1.0 the on-screen offsets and view size are used unchanged as crop
            // coordinates.
            float scale =1.0f;
            setAlpha(0f);
            int activityWidth = mActivityView.get().getWidth();
            int activityHeight = mActivityView.get().getHeight();
            int cropViewHeight = (int) (this.getHeight() * scale);
            int xOffset = (int) (windowPos.x * scale);
            int yOffset = (int) (windowPos.y * scale);
            // Padding of one eighth of the view size on each side; it is dropped where the view
            // sits at the left or top edge, and trimmed at the right or bottom of the activity
            // view.
            int deltaWidthPadding = this.getWidth() / 8;
            int deltaHeightPadding = this.getHeight() / 8;
            int minX = -deltaWidthPadding, minY = -deltaHeightPadding, maxX = deltaWidthPadding, maxY = deltaHeightPadding;

            // Ensure we have extra space around the view to capture
            if (xOffset + minX < 0) {
                minX = 0;
            }
            if (xOffset + this.getWidth() + deltaWidthPadding > activityWidth) {
                maxX = activityWidth - this.getWidth() - xOffset;
            }
            if (yOffset + minY < 0) {
                minY = 0;
            }
            if (yOffset + cropViewHeight + deltaHeightPadding > activityHeight) {
                maxY = 0;
            }
            try {
                // The crop (the wallpaper under this view, the launcher drawn over it) is returned.
                bitmap = getCurrentWallpaper(
                        new Rect(xOffset + minX, yOffset + minY,
                                xOffset + this.getWidth() + Math.abs(minX) + maxX,
                                yOffset + this.getHeight() + Math.abs(minY) + maxY), bitmapOverlay);
            } catch (NullPointerException e) {
                // Alpha is restored on both paths after the view was hidden for the capture.
                setAlpha(1f);
                return null;
            }
            setAlpha(1f);

        } catch (Exception ignored) {
        }

        // If any exception was swallowed above, whatever bitmap the field already held is
        // returned.
        return bitmap;
    }

    private View getActivityView() {
        try {
            Activity activity = (Activity) getContext();
            // A context that is not an Activity yields null, which getBitmap treats as no
            // snapshot.
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);

        } catch (ClassCastException e) {
            return null;
        }
    }

    private Point getPositionInScreen() {

        return getPositionInScreen(this);

    }

    /**
     * Sums getX/getY, which include translation, up the parent chain; the recursion ends with
     * (0,0) when a parent is null or is not a ViewGroup, as at the top of a window.
     */
    private Point getPositionInScreen(View child) {
        if (getParent() == null) {
            return new Point();
        }
        ViewGroup parent;
        try {
            parent = (ViewGroup) child.getParent();

        } catch (Exception e) {
            return new Point();
        }

        if (parent == null) {
            return new Point();
        }
        Point point = getPositionInScreen(parent);
        point.offset((int) child.getX(), (int) child.getY());
        return point;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned; other drawables are rendered into a new
        // bitmap at their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();

        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private Bitmap getCurrentWallpaper(Rect cropHint, Bitmap bitmapOverlay)
            throws NullPointerException {
        Drawable wallpaperDrawable;
        try {
            wallpaperDrawable = getCurrentWallpaper();
        } catch (Exception e) {
            throw new NullPointerException();
        }
        Bitmap bitmap = drawableToBitmap(wallpaperDrawable);

        int destWidth = cropHint.width();
        int destHeight = cropHint.height();
        // An empty crop is reported the same way as a wallpaper that cannot be read.
        if (destWidth <= 0 || destHeight <= 0) {
            throw new NullPointerException();
        }

        // A wallpaper wider than it is tall yields null rather than a crop.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            return null;
        }

        float sX = 1.0f;
        float sY = 1.0f;
        // Translating by minus the crop's top-left, unscaled, places the crop region at the origin
        // of the result; e.g. a crop at (100, 50) shifts the wallpaper 100 px left and 50 px up.
        float dx = -cropHint.left;
        float dy = -cropHint.top;
        Bitmap result = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(result);
        Matrix mat = new Matrix();
        mat.preScale(sX, sY);
        mat.postTranslate(dx, dy);
        canvas.drawBitmap(bitmap, mat, null);
        canvas.drawBitmap(bitmapOverlay, 0, 0, null);
        return result;
    }



}
