/*
 * Fills its bounds with a translucent colour derived from the system wallpaper and, once loaded, a
 * darkened blurred wallpaper bitmap stretched over the whole view. Colours are set once at
 * construction from the wallpaper's primary colour (API 27+) on an IO thread, then kept current by
 * a colours-changed listener that exists only while attached (API 33+). reloadBlurAsync builds the
 * bitmap off the main thread and hands it to the linked SearchBlurLayout on the main thread.
 * Visibility is driven either by a 400 ms fade in setEnableBlur or directly by a caller-supplied
 * alpha in update. Detaching unregisters the listener and recycles the bitmap.
 */
package com.welrovan.smart.android.blur;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.core.utils.ThemeColors;

public class BlurLayout extends View {
    /**
     * Wallpaper primary colour at alpha 20, shared statically with other code; it starts at the
     * same translucent white as the instance colours.
     */
    public static int mWallBackgroundColor = 0x40ffffff;
    private Bitmap blurredBitmap = null;
    private boolean blurEnabled = false;
    private Animator alphaAnimator;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    /**
     * Wallpaper primary colour darkened by 40% toward black, fully opaque; e.g. a red channel of
     * 200 becomes 120.
     */
    private int backgroundColor = 0x40ffffff;
    /**
     * Same RGB as backgroundColor at alpha (int)(0.70 * 255) = 178; onDraw paints this under the
     * bitmap.
     */
    private int backgroundColorAlpha = 0x40ffffff;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private WallpaperManager.OnColorsChangedListener colorsListener;
    /**
     * Guards reloadBlurAsync so only one background load runs at a time; cleared on both the null
     * and success paths.
     */
    private boolean isLoadingBlur = false;
    private SearchBlurLayout layout;

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A hardware layer lets alpha changes from the fade recomposite the cached layer instead
        // of re-running onDraw each frame.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            loadInitialWallpaperColors();
        }
    }

    /**
     * Pushes the current tint, and the bitmap if one is usable, so a layout linked after loading
     * matches without waiting for the next colour change.
     */
    public void initSearchLayout(SearchBlurLayout l) {
        layout = l;
        if (layout != null) {
            layout.setBackground(backgroundColorAlpha);
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                layout.setBackgroundBitmap(blurredBitmap);
            }
        }
    }

    public void setEnableBlur(boolean enable) {


        // Repeated calls with the same state do nothing, so a running fade is not restarted.
        if (blurEnabled == enable) return;
        blurEnabled = enable;

        // Cancelling first stops an earlier fade from fighting the new one; its end callback then
        // sees the updated blurEnabled.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }

        // Fade-in always starts from fully transparent; fade-out starts from whatever alpha the
        // view has now.
        if (enable) {
            setVisibility(View.VISIBLE);
            setAlpha(0f);
        }

        alphaAnimator = ObjectAnimator.ofFloat(this, ALPHA, getAlpha(), enable ? 1f : 0f);
        alphaAnimator.setDuration(400);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked at end time, because a cancelled fade-out also ends here and must not
                // hide the view if blur was re-enabled meanwhile.
                if (!blurEnabled) {
                    setVisibility(View.GONE);
                }
            }
        });
        alphaAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColorAlpha);
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            // The whole bitmap is stretched to the view size, ignoring aspect ratio; reusing the
            // two Rect fields avoids allocating in every draw.
            srcRect.set(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
            dstRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurredBitmap,srcRect,
                      dstRect,
                    bitmapPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addWallpaperListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeWallpaperListener();
        recycleBitmap();
    }

    private void recycleBitmap() {
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }
        blurredBitmap = null;
    }

    /**
     * Runs on an IO thread, so postInvalidate is used to request the redraw; any failure is
     * swallowed and the default colours remain.
     */
    private void loadInitialWallpaperColors() {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                WallpaperManager manager = WallpaperManager.getInstance(getContext());
                WallpaperColors colors = manager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
                if (colors != null) {
                    int colorHint = colors.getPrimaryColor().toArgb();
                    mWallBackgroundColor = Color.argb(20, Color.red(colorHint), Color.green(colorHint), Color.blue(colorHint));
                    backgroundColor = ColorUtils.blendARGB(colorHint, Color.BLACK, 0.40f);
                    backgroundColorAlpha = Color.argb((int) (0.70f * 255), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
                }
                postInvalidate();
            } catch (Exception ignored) {
            }
        });
    }

    public void reloadBlurAsync() {

        // A second request while one is loading is dropped and only logged; it is not queued.
        if (isLoadingBlur) {
            Log.e("BlurLayout", "Loading # " + Integer.toHexString(backgroundColor) );

            return;
        }
        isLoadingBlur = true;
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // Blurred wallpaper from ImageUtils; null clears the bitmap so onDraw shows only the
            // tint.
            Bitmap wallpaper = ImageUtils.getBlurBitmap(getContext());
            if (wallpaper == null) {
                isLoadingBlur = false;
                blurredBitmap = null;
                postInvalidate();
                return;
            }
            blurredBitmap = applyDarkening(wallpaper);
            // Handing the bitmap to the layout and calling invalidate need the main thread; the
            // busy flag is cleared only after that hand-off.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (layout != null) layout.setBackgroundBitmap(blurredBitmap);
                isLoadingBlur = false;
                invalidate();
            });
        });

    }

    /**
     * SRC_ATOP with black at alpha 0x55 (85/255) darkens only where the copy already has pixels,
     * keeping its transparency; an opaque channel of 255 ends near 170.
     */
    private Bitmap applyDarkening(Bitmap src) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        int darkAlpha = 0x55000000;
        new Canvas(bitmap).drawColor(darkAlpha, PorterDuff.Mode.SRC_ATOP);
        return bitmap;
    }

    private void addWallpaperListener() {
        // The listener is registered only on API 33+; earlier versions rely on the one-time colour
        // load from the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                WallpaperManager manager = WallpaperManager.getInstance(getContext());
                colorsListener =
                        (wallpaperColors, which) -> {
                            // Only system-wallpaper changes are handled; lock-screen changes are
                            // ignored.
                            if (which == WallpaperManager.FLAG_SYSTEM && wallpaperColors != null) {
                                int argb = wallpaperColors.getPrimaryColor().toArgb();
                                backgroundColor = ColorUtils.blendARGB(argb, Color.BLACK, 0.40f);
                                backgroundColorAlpha = Color.argb((int) (0.70f * 255), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
                                mWallBackgroundColor = Color.argb(20, Color.red(argb), Color.green(argb), Color.blue(argb));

                                // When ThemeColors reports a change, the old bitmap is freed and a
                                // new blur is requested; otherwise only a redraw is needed for the
                                // new tint.
                                boolean darkTextChanged =
                                        ThemeColors.INSTANCE.updateColorsByColors(
                                                getContext().getApplicationContext(),
                                                wallpaperColors,
                                                manager.getWallpaperId(which));

                                if (darkTextChanged) {
                                    recycleBitmap();
                                    reloadBlurAsync();
                                }else {
                                    invalidate();
                                }
                                if (layout != null) {
                                    layout.setBackground(backgroundColor);
                                }
                            }
                        };
                // Passing a main-looper Handler delivers the callback on the main thread, which is
                // why it can call invalidate and touch the layout directly.
                manager.addOnColorsChangedListener(
                        colorsListener, new Handler(Looper.getMainLooper()));
            } catch (Exception ignored) {
            }
        }
    }

    private void removeWallpaperListener() {
        // Mirrors the API check in addWallpaperListener, since nothing was registered below API
        // 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (colorsListener != null) {
                WallpaperManager.getInstance(getContext())
                        .removeOnColorsChangedListener(colorsListener);
            }
        } catch (Exception ignored) {
        }
        colorsListener = null;
    }

    /**
     * Caller-driven alternative to setEnableBlur: an alpha of exactly 0 hides the view and marks
     * blur disabled; any other value shows it and sets that alpha. It does not cancel a running
     * fade.
     */
    public void update(View otherView, float directionAlpha) {
        if (directionAlpha == 0f) {
            setAlpha(0);
            setVisibility(GONE);
            blurEnabled = false;
            return;
        } else if (!blurEnabled) {
            setVisibility(VISIBLE);
            invalidate();
            blurEnabled = true;
        }

        setAlpha(directionAlpha);
    }
}
