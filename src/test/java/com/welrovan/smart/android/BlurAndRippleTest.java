/*
 * Drives a full Launcher activity under Robolectric with native graphics, so real bitmaps are
 * blurred and drawn. Time on the main looper is advanced by hand, and waits poll until a condition
 * holds or a timeout passes. The wallpaper test reads the static Launcher.mIsWallpaperChanged
 * flag, which the broadcast sets and the resume clears.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The blurred background behind the drawer, the booster ripple, the wallpaper-change receiver. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurAndRippleTest extends LauncherTestBase {

    @Before
    public void setUp() {
        TestApps.markFirstLaunchDone(app);
    }

    /**
     * Runs every main-looper task due within ms milliseconds and moves the clock forward by that
     * much, which lets animations finish.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawerShowsTheBlurBehindItAndHidesItWithTheDrawer() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        BlurLayout blur = launcher.findViewById(R.id.blur_layout);
        // The blur layer starts hidden while the workspace is showing.
        assertEquals(View.GONE, blur.getVisibility());
        launcher.showAppDrawer();
        // 500 ms covers the drawer's opening; after it the blur must be fully opaque.
        advance(500);
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertEquals(1f, blur.getAlpha(), 0.01f);
        // Back closes the drawer, and the blur must hide with it.
        launcher.onBackPressed();
        advance(500);
        assertFalse(launcher.isAppDrawerShown());
        assertEquals(View.GONE, blur.getVisibility());
    }

    /**
     * A theme's wallpaper (its blur stored under the new wallpaper id): the manifest receiver flags the
     * launcher, which reloads the stored blur on resume and draws it.
     */
    @Test
    public void wallpaperChangeFlagsTheLauncherUntilItResumes() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        // A 180 x 320 bitmap in solid blue, the colour the drawn blur is checked for below.
        Bitmap wallpaper = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        CustomIconUtils.setCurrentThemeWallpaper(controller.get(), wallpaper, () -> { });
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // The receiver runs asynchronously, so this polls the looper for up to 10 seconds until
        // the flag is set.
        assertTrue(TestApps.idleUntil(() -> Launcher.mIsWallpaperChanged, 10_000));
        controller.pause().resume();
        assertFalse(Launcher.mIsWallpaperChanged);
        // the blurred wallpaper (blue) is drawn over the view's tint (70% of the wallpaper's darkened hue)
        BlurLayout blur = controller.get().findViewById(R.id.blur_layout);
        // A view that was never laid out has no size. 90 x 160 gives draw() an area to fill, with
        // (45, 80) at its centre.
        blur.layout(0, 0, 90, 160);
        Bitmap shown = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        assertTrue(TestApps.idleUntil(() -> {
            // The bitmap is cleared to black before each attempt, so a pixel left from an earlier
            // draw cannot pass the check.
            shown.eraseColor(Color.BLACK);
            blur.draw(new Canvas(shown));
            // A blue channel above 0x90 (144 of 255) at the centre shows that the blue blur was
            // drawn over the tint.
            return Color.blue(shown.getPixel(45, 80)) > 0x90;
        }, 10_000));
    }
}
