/*
 * Static helpers shared by the launcher's screens: they start ApplyThemeActivity for installed or
 * downloaded themes, register receivers with the export flag newer Android takes, and open or
 * share store pages. A singleton also writes the theme-queue preference and the cached response
 * file, which other code reads later.
 */
package com.welrovan.smart.android.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.welrovan.smart.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Shared look and receiver helpers of the launcher's screens, and the store / share links. */
public class ThemeUtils {
    /** Whether the settings screens use the dark look. */
    public static boolean isDark = false;

    /**
     * Instance methods are reached through get(); the class holds no instance fields.
     */
    private static final ThemeUtils INSTANCE = new ThemeUtils();

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /** Queues a theme package to apply (ProUtils.getQueuePackage reads it); an empty value clears the queue. */
    public void addToQueueData(Context context, String packageName) {
        // apply writes to disk asynchronously, but later reads of these preferences in this
        // process see the value at once.
        context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).edit().putString("package", packageName).apply();
    }

    /** Keeps a copy of the theme master response (LegacyThemeLoader) in the cache as result_master.json. */
    public void writeResponse(Context context, String response) throws IOException {
        writeToFile(new File(context.getCacheDir(), "result_master.json"), response);
    }

    /** Writes the text to the file in UTF-8, replacing it. */
    public void writeToFile(File file, String text) throws IOException {
        // FileOutputStream replaces any existing content; try-with-resources closes the writer,
        // and the stream with it, even when the write throws.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(text);
        }
    }

    /** Applies an installed theme package (or "system_theme") through ApplyThemeActivity. */
    public static void applyTheme(Activity activity, String packageName) {
        // The activity is named by class name string; the extras "package" and "type" tell it what
        // to apply.
        activity.startActivity(new Intent().setComponent(new ComponentName(activity, "com.welrovan.smart.android.ApplyThemeActivity"))
                .putExtra("package", packageName).putExtra("type", "package"));
    }

    /** Applies a downloaded (DIY) theme, named by its folder under the theme downloads, through ApplyThemeActivity. */
    public static void applyDIYTheme(Activity activity, String packageName) {
        activity.startActivity(new Intent().setComponent(new ComponentName(activity, "com.welrovan.smart.android.ApplyThemeActivity"))
                .putExtra("package", packageName).putExtra("type", "diy"));
    }

    /** Registers a runtime receiver, saying on API 33+ whether other apps may send to it. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // From API 33 the export choice is passed as a flag; older platforms take no such
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Opens the store page of a package: the store app when there is one, else the web page. */
    public static void openMarketPackage(Activity activity, String packageName) {
        try {
            // The market scheme opens the store app; when nothing handles it,
            // ActivityNotFoundException leads to the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Shares a link to this launcher's store page. */
    public static void shareLauncher(Activity activity) {
        // The subject is the app name, and the text is the store page address built from this
        // package's name.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // A chooser lets the user pick the sharing app each time.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.app_name)));
    }
}
