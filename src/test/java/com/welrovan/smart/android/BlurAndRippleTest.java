package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.blur.RippleLayout;
import com.welrovan.smart.android.core.blur.ImageUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** L11: the blurred background behind the drawer, the booster ripple, the wallpaper-change receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlurAndRippleTest {
    private Application app;

    @After
    public void tearDown() {
        TestApps.stopLoader();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
        TestApps.markFirstLaunchDone(app);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void setWallpaper(int color) throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
    }

    private int storedBlurId() {
        return app.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("blur_wallpaper_id", -1);
    }

    private int wallpaperId() {
        return WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void drawerShowsTheBlurBehindItAndHidesItWithTheDrawer() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        BlurLayout blur = launcher.findViewById(R.id.blur_layout);
        assertEquals(View.GONE, blur.getVisibility());
        launcher.showAppDrawer();
        advance(500);
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertEquals(1f, blur.getAlpha(), 0.01f);
        launcher.onBackPressed();
        advance(500);
        assertFalse(launcher.isAppDrawerShown());
        assertEquals(View.GONE, blur.getVisibility());
    }

    /** Before API 33 the wallpaper is read (with the storage permission) and its blur kept per wallpaper id. */
    @Test
    @Config(sdk = 32)
    public void blurIsMadeFromTheWallpaperAndRemadeAfterItChanges() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setWallpaper(Color.RED);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        int firstId = wallpaperId();
        assertTrue(TestApps.idleUntil(() -> storedBlurId() == firstId, 10_000));
        Bitmap blurred = ImageUtils.getBlurBitmap(app);
        assertNotNull(blurred);
        assertEquals(Color.RED, blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2));

        // a new wallpaper: the receiver flags the launcher and makes the blur again
        setWallpaper(Color.BLUE);
        int secondId = wallpaperId();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        assertTrue(TestApps.idleUntil(() -> storedBlurId() == secondId, 10_000));
        assertTrue(Launcher.mIsWallpaperChanged);
        controller.pause().resume();
        assertFalse(Launcher.mIsWallpaperChanged);
        // let the drawer's blur reload (started by the resume) finish
        TestApps.idleUntil(() -> false, 500);

        // within 5 s of the last refresh the receiver does nothing
        setWallpaper(Color.GREEN);
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        TestApps.idleUntil(() -> false, 300);
        assertEquals(secondId, storedBlurId());
    }

    /** As the booster result does it (CleanWizard): the ripple plays over the launcher and ends hidden. */
    @Test
    @Config(sdk = 32)
    public void rippleRunsOverTheLauncherAndEnds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setWallpaper(Color.DKGRAY);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        RippleLayout ripple = launcher.findViewById(R.id.ripple_layout);
        ripple.setVisibility(View.VISIBLE);
        ripple.initLayer();
        ripple.showRipple(launcher.getHotseat());
        advance(500);
        assertEquals(View.VISIBLE, ripple.getVisibility());
        advance(3000);
        assertEquals(View.GONE, ripple.getVisibility());
    }
}
