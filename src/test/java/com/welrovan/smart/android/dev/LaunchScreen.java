/*
 * Runs the whole launcher in Robolectric with native graphics, backed by local weather, config,
 * news and recommendation servers, and writes PNG snapshots plus a printed view tree. Each server
 * is started and its URL put into a system property before the Launcher activity is built. The
 * network and location are then set up on the device. After that, TestApps.idleUntil runs the main
 * looper until each piece appears. The order is the home screen, then the left page, then the
 * drawer, and each is snapshotted. Timeouts only change what gets printed, so a slow load still
 * yields images.
 */
package com.welrovan.smart.android.dev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.AppsCustomizePagedView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.stubserver.config.ConfigServer;
import com.welrovan.smart.android.stubserver.news.NewsServer;
import com.welrovan.smart.android.stubserver.news.TblServer;
import com.welrovan.smart.android.stubserver.weather.WeatherServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Not a unit test (Surefire skips the name): the host's part of the start. Registers a few apps,
 * starts LauncherApplication and the home activity, waits for the model to bind, prints the view
 * tree and writes target/launch/launcher.png, then the left page's news feed (launcher-left.png),
 * then opens the drawer (launcher-drawer.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Apps are registered and the first launch marked before the activity starts, so the
        // loader has apps to bind into the drawer.
        TestApps.registerAll(app);
        TestApps.markFirstLaunchDone(app);
        WeatherServer weather = new WeatherServer();
        // start returns the base URL that the weather code will call.
        System.setProperty("weather.api", weather.start());
        ConfigServer config = ConfigServer.start();
        System.setProperty("config.api", config.baseUrl());
        // the left page's news API and recommendations, set before the news code loads
        NewsServer news = new NewsServer();
        System.setProperty("news.api", news.start());
        TblServer tbl = new TblServer();
        System.setProperty("tbl.api", tbl.start());
        // Must run before the Launcher is built, because the weather code checks the network, the
        // permissions and the location when it starts.
        hostDevice(app);

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        // Bound means the loader reported done and the drawer holds at least one app, and the
        // result is only printed.
        boolean bound = TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty(), 20_000);
        // let the smart folders (written after the apps were loaded) reach the screen
        TestApps.idleUntil(() -> false, 500);
        // and the desktop weather (fetched from the stand-in weather server)
        TestApps.idleUntil(() -> {
            TextView temp = launcher.findViewById(R.id.temp_view);
            // The weather counts as shown once the temperature text is non-empty, and a null view
            // keeps the wait going.
            return temp != null && temp.getText().length() > 0;
        }, 10_000);
        System.out.println("model bound: " + bound + ", workspace pages: " + launcher.getWorkspace().getPageCount()
                + ", drawer apps: " + drawer.getApps().size());

        View root = launcher.getWindow().getDecorView();
        File home = snapshot(launcher, "launcher.png");
        System.out.println("screenshot: " + home.getAbsolutePath());
        // The dump follows the snapshot, so the printed positions come from the layout pass
        // snapshot just forced.
        dump(root, "");

        // the left page (workspace page 0): the news feed from the stand-in
        launcher.getWorkspace().snapToPage(0);
        // Lookups inside the poll search only this page's views, not the whole window.
        View leftPage = launcher.getWorkspace().getPageAt(0);
        boolean articles = TestApps.idleUntil(() -> {
            androidx.recyclerview.widget.RecyclerView rv = leftPage.findViewById(R.id.rv_news);
            // More than three adapter items is taken as the articles having arrived.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 3;
        }, 20_000);
        TestApps.idleUntil(() -> false, 1000);
        File leftPng = snapshot(launcher, "launcher-left.png");
        System.out.println("screenshot (left page, articles shown: " + articles + "): " + leftPng.getAbsolutePath());
        // Returns to page 1 so the drawer opens over the home page rather than the news feed.
        launcher.getWorkspace().snapToPage(1);
        TestApps.idleUntil(() -> false, 300);

        launcher.showAppDrawer();
        TestApps.idleUntil(() -> false, 300);
        File drawerPng = snapshot(launcher, "launcher-drawer.png");
        System.out.println("screenshot (drawer): " + drawerPng.getAbsolutePath());
        StringBuilder labels = new StringBuilder();
        // Joins the drawer titles with commas, adding the separator only before the second and
        // later titles.
        for (AppInfo info : drawer.getApps()) {
            labels.append(labels.length() == 0 ? "" : ", ").append(info.title);
        }
        System.out.println("drawer lists: " + labels);
        weather.stop();
        // Prints true when the config fetched at start stored its news feed settings.
        System.out.println("app config fetched at start: " + app.getSharedPreferences("GameZop", 0).contains("news_feed_settings"));
        config.stop();
        news.stop();
        tbl.stop();
    }

    /** The device's part for the desktop weather: Wi-Fi up, location granted, GPS on with a fix in Paris. */
    private static void hostDevice(Application app) {
        // A capability set with Wi-Fi transport and INTERNET replaces the active network's, so
        // connectivity checks see the device online.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        // The fix is stamped with the current time rather than left at zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Forces a measure and layout at the exact display size, 720x1280 px for w360dp-h640dp at
     * xhdpi. It then draws the decor view into an ARGB bitmap filled first with a solid colour, so
     * transparent areas show that colour.
     */
    private static File snapshot(Launcher activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF37474F);
        root.draw(new android.graphics.Canvas(bitmap));
        // The output directory comes from launch.out, defaulting to target/launch, and mkdirs is
        // harmless when it already exists.
        File dir = new File(System.getProperty("launch.out", "target/launch"));
        dir.mkdirs();
        File png = new File(dir, name);
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Prints one line per view with its class, resource name when it has an id, text for a
     * TextView, and its position within its parent with its size. Children go two spaces deeper. A
     * GONE view is skipped along with its whole subtree.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * An id with no resource entry, such as one set in code, makes getResourceEntryName throw, and
     * the id is printed in hex instead.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
