/*
 * Plays a one-shot ripple by drawing a background image through a 20x20 bitmap mesh whose vertices
 * are pushed around a growing ring. The image is the wallpaper drawn at this view's size when
 * storage permission is granted, otherwise a copy of the activity's content view. It is captured
 * by initLayer or by the first showRipple and then kept. showRipple resets the mesh and starts a
 * timer whose ticks enlarge the radius and call warp, which rebuilds targetVerts from staticVerts
 * and invalidates so dispatchDraw paints the distortion. On API 33 and later every step is
 * skipped.
 */
package com.welrovan.smart.android.core.blur;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class RippleLayout extends View {
    private static final int MESH_WIDTH = 20;
    private static final int MESH_HEIGHT = 20;

    /**
     * A 20x20 cell mesh has 21x21 = 441 vertices, and warp walks this many x,y pairs, so it must
     * equal (MESH_WIDTH + 1) * (MESH_HEIGHT + 1).
     */
    private static final int VERTS_COUNT = 441;

    private static final float RIPPLE_WIDTH = 100f;
    private static final float RIPPLE_SPEED = 15f;

    private Bitmap bitmap;// 波纹化所用的背景图片
    /**
     * Rest positions as interleaved x,y pairs in bitmap coordinates; targetVerts holds the
     * displaced copy that is drawn.
     */
    private final float[] staticVerts = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
    private final float[] targetVerts = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];

    private float rippleRadius;
    /**
     * While true, both showRipple overloads ignore calls, so ripples in this view never overlap.
     */
    private boolean isRippling = false;
    
    // 根视图的弱引用，避免内存泄漏
    private WeakReference<View> activityRootView;

    public RippleLayout(Context context) {
        super(context);

    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.dispatchDraw(canvas);
            return;
        }
        if (bitmap != null && isRippling) {
            canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0, null, 0, null);
        } else super.dispatchDraw(canvas);
    }

    public void showRipple(float x, float y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        if (!isRippling) {
            setVisibility(VISIBLE);
            initMesh();
            // With no image, the view stays visible, nothing animates, and the next call tries to
            // capture again.
            if (bitmap == null) {
                return;
            }
            isRippling = true;
            // The ring covers the bitmap diagonal plus one band width at 15 px per 10 ms step. For
            // 1080x1920 the diagonal truncates to 2202, steps = (2202 + 100) / 15 = 153, and the
            // timer runs 1530 ms.
            final int length = (int) getLength(bitmap.getWidth(), bitmap.getHeight());
            final int steps = (int) ((length + RIPPLE_WIDTH) / RIPPLE_SPEED);
            CountDownTimer mTimer = new CountDownTimer(steps * 10L, 10L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // With 153 steps and 1000 ms left, radius = (153 - 100) * 15 = 795 px.
                    rippleRadius = (steps - millisUntilFinished / 10.0f) * RIPPLE_SPEED;
                    warp(x, y);
                }

                @Override
                public void onFinish() {
                    // The bitmap is kept, so the next ripple reuses it.
                    isRippling = false;
                    setVisibility(GONE);
                }
            };
            mTimer.start();
        }
    }

    /**
     * 以指定视图在屏幕上的位置为中心播放波纹动画
     */
    public void showRipple(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        if (!isRippling) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The centre passed is the view's top-left corner in screen coordinates.
            showRipple(location[0], location[1]);
        }
    }

    public void initLayer(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        bitmap = generateBackgroundBitmap();
    }

    /**
     * 初始化网格
     */
    private void initMesh() {
        if (bitmap == null){
            bitmap = generateBackgroundBitmap();
        }
        // Vertices are spaced evenly over the bitmap in both arrays, so each ripple starts
        // undistorted; a 1080 px wide bitmap gets columns every 54 px. index << 1 is a vertex's x
        // slot, and the next slot holds its y.
        if (bitmap != null) {
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();
            int index = 0;
            for (int height = 0; height <= MESH_HEIGHT; height++) {
                float y = height * bitmapHeight / MESH_HEIGHT;
                for (int width = 0; width <= MESH_WIDTH; width++) {
                    float x = width * bitmapWidth / MESH_WIDTH;
                    staticVerts[(index << 1)] = targetVerts[(index << 1)] = x;
                    staticVerts[(index << 1) + 1] = targetVerts[(index << 1) + 1] = y;
                    index += 1;
                }
            }
        }
    }

    private void warp(float cx, float cy) {
        for (int i = 0; i < VERTS_COUNT * 2; i = i + 2) {
            float x = staticVerts[i];
            float y = staticVerts[i + 1];
            float len = getLength(x - cx, y - cy);
            // Only distances in the open band (radius - 100, radius + 100) move, e.g. 200 to 400
            // at radius 300. Others reset to rest, so the band leaves nothing behind.
            if (len > rippleRadius - RIPPLE_WIDTH && len < rippleRadius + RIPPLE_WIDTH) {
                PointF point = getRipplePoint(cx, cy, x, y);
                targetVerts[i] = point.x;
                targetVerts[i + 1] = point.y;
            } else {
                targetVerts[i] = x;
                targetVerts[i + 1] = y;
            }
        }
        invalidate();
    }

    private PointF getRipplePoint(float cx, float cy, float x, float y) {
        float dx = x - cx;
        float dy = y - cy;
        float len = getLength(dx, dy);
        float angle = (float) Math.atan2(dy, dx);
        // Inside the band the cosine's argument lies in (-1, 1), giving 10 px at the ring and
        // about 5.4 px at the edges. Points at or inside the ring move toward the centre, and
        // points outside move away.
        float offset = (float) Math.cos((len - rippleRadius) / RIPPLE_WIDTH) * 10;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float offsetY = offset * sin;
        float offsetX = cos * offset;
        if (len <= rippleRadius) {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }
        float wx = x + offsetX;
        float wy = y + offsetY;
        return new PointF(wx, wy);
    }

    private float getLength(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 获取要波纹化的图片：优先使用壁纸，否则使用当前activity的画面
     */
    private Bitmap generateBackgroundBitmap() {
        if (getContext() == null) return null;
        Bitmap wallPaper = getWallpaperBitmap();
        if (wallPaper != null && !wallPaper.isRecycled()){
            return wallPaper;
        }
        // The root view is looked up again only when the weak reference is missing or cleared.
        if (activityRootView == null || activityRootView.get() == null) {
            View rootView = getActivityView();
            if (rootView == null) return null;
            activityRootView = new WeakReference<>(rootView);
        }
        return getViewBitmap(activityRootView.get());
    }

    /**
     * 获取指定视图的Bitmap
     */
    private Bitmap getViewBitmap(View view) {
        if (view == null) return null;
        
        try {
            view.setDrawingCacheEnabled(true);
            // getDrawingCache can return null, and createBitmap then throws into the catch.
            // Copying keeps the pixels valid after the cache is disabled.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap getWallpaperBitmap() {
        Context context = getContext();
        Bitmap wallPaperBitmap = null;
        if (context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // From API 23 the wallpaper is read only with READ_EXTERNAL_STORAGE granted; otherwise
            // the activity capture is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            }
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            if (wallpaperDrawable == null) return null;
            // The wallpaper is drawn at this view's size, so a view with no layout yet has zero
            // size and no wallpaper bitmap is made.
            if (getWidth() <= 0 || getHeight() <= 0) return null;
            wallPaperBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(wallPaperBitmap);
            wallpaperDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            wallpaperDrawable.draw(canvas);
        }
        return wallPaperBitmap;
    }

    private View getActivityView() {
        Context context = getContext();
        // Only a context that is itself an Activity works; a wrapper around one gives null.
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        }
        return null;
    }
}
