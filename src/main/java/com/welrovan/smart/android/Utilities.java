/*
 * Static helpers shared across the launcher: drawing icons at the device profile's icon size,
 * starting activities so that a missing or forbidden target shows a toast instead of throwing, and
 * small checks of SDK level, network, installed packages and a preferences flag. The launch
 * helpers return whether the start went through. openUrl and the social-page helpers all go
 * through startActivitySafely, so they fail in the same quiet way.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/** Icon bitmaps of the launcher's size, and starting activities without crashing. */
public final class Utilities {
    private static final String TAG = "Launcher.Utilities";
    /**
     * Fixed once, at class load, from the running SDK level.
     */
    public static final boolean ATLEAST_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /** The bottom system inset (navigation bar), as the Launcher last received it. */
    public static int bottomInset = 0;

    private Utilities() {
    }

    /** Draws the icon into a square bitmap of the grid's icon size. */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // The size comes from the launcher's current device profile, so the bitmap is a square,
        // for example 144×144 when iconSizePx is 144.
        int size = LauncherAppState.getInstance(context).getDynamicGrid().getDeviceProfile().iconSizePx;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A null icon yields a blank, transparent bitmap of the same size.
        if (icon != null) {
            // A drawable with no intrinsic size (a colour drawable reports -1) is treated as
            // already square at the target size.
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size;
            // Fits inside the square while keeping the aspect ratio: a 200×100 icon into 144 gives
            // a ratio of 0.72, so it is drawn at 144×72 with left 0 and top 36, centred.
            float ratio = Math.min(size / (float) w, size / (float) h);
            int dw = Math.round(w * ratio);
            int dh = Math.round(h * ratio);
            int left = (size - dw) / 2;
            int top = (size - dh) / 2;
            icon.setBounds(left, top, left + dw, top + dh);
            icon.draw(canvas);
        }
        return bitmap;
    }

    public static Drawable createIconDrawable(Bitmap icon) {
        // Null resources mean no density scaling; the bounds are the bitmap's own pixel size.
        BitmapDrawable d = new BitmapDrawable(null, icon);
        d.setFilterBitmap(true);
        d.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        return d;
    }

    public static Drawable createIconDrawable(Drawable icon, int size) {
        Drawable d = icon.mutate();
        // The bounds become a size × size square at the origin.
        d.setBounds(0, 0, size, size);
        return d;
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch intent=" + intent, e);
            return false;
        }
    }

    public static boolean startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch intent=" + intent, e);
            return false;
        }
    }

    public static boolean isLlpOrAbove() {
        // The same test as ATLEAST_L, evaluated on each call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Whether the active network reaches the internet. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only the active network is checked; null capabilities give false.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details, and only the not-found exception is read as
            // absence.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens a web page (in the browser); the title names it for the receiving app. */
    public static void openUrl(Context context, String title, String url) {
        // A URL no app can open ends in startActivitySafely's toast and log entry.
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title));
    }

    public static void openFacebookApp(Context context) {
        String page = context.getString(R.string.url_social_facebook);
        // Wraps the configured page URL in a scheme that only the social app handles, so without
        // that app the launch fails into the toast; openFbInBrowser opens the same page as a plain
        // web link.
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + page)));
    }

    public static void openFbInBrowser(Context context) {
        openUrl(context, "Facebook", context.getString(R.string.url_social_facebook));
    }

    private static final String PREF_NEW_LAYOUT = "_new_layout_icon";

    /** Whether the "new" badge of the lock screen row is still unread. */
    public static boolean newLayoutIcon(Context context) {
        // A missing key reads as true, so the badge counts as unread until markReadLayoutIcon
        // stores false.
        return context.getSharedPreferences(PREF_NEW_LAYOUT, Context.MODE_PRIVATE).getBoolean("unread", true);
    }

    public static void markReadLayoutIcon(Context context) {
        // apply() writes to disk asynchronously, but a read right after already sees false from
        // the in-memory preferences.
        context.getSharedPreferences(PREF_NEW_LAYOUT, Context.MODE_PRIVATE).edit().putBoolean("unread", false).apply();
    }
}
