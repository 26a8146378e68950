/*
 * Shows a progress screen while a theme or icon pack is applied, then sends the user to this app's
 * home screen. onCreate takes the package from the "package" extra or, failing that, from the
 * queued package given by ProUtils, and startApplying passes it to the background task with a
 * type. The task is kept in a static field so that an activity recreated with saved state rebinds
 * to it instead of starting another. The task applies the pack, animates progress to 100 while
 * waiting for completion callbacks, and finally calls launchHome, which closes every activity in
 * this affinity.
 */
package com.welrovan.smart.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.welrovan.smart.android.booster.WaveDrawable;
import com.welrovan.smart.android.core.utils.ThemeColors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.dytheme.utils.ExtensionsKt;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ApplyThemeActivity2 extends LocalizationActivity {
    /**
     * Static, so it outlives a recreated activity. The task itself reaches the activity only
     * through a WeakReference that updateActivity swaps.
     */
    private static Applying applyTask;
    private ProgressBar mProgress;
    private ImageView imgIcon;
    private String packageName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings.get(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applytheme);
        mProgress = findViewById(R.id.progress_applying);
        imgIcon = findViewById(R.id.im_theme_icon);
        // On recreation with a task already running, only the progress UI is rebound. packageName
        // stays unset on this instance because the task already holds its arguments.
        if (savedInstanceState != null && applyTask != null) {
            applyTask.updateActivity(this);
            return;
        }
        if (getIntent().hasExtra("package")) {
            packageName = getIntent().getStringExtra("package");
        }
        // A null or empty queued result falls back to this app's own package, so startApplying
        // never gets an empty name.
        if (packageName == null || packageName.isEmpty()) {
            ProUtils.INSTANCE.getQueuePackage(getApplicationContext(), new Function1<String, Unit>() {
                @Override
                public Unit invoke(String s) {
                    packageName = s;
                    if(s == null || s.isEmpty()) packageName = getPackageName();
                    startApplying();
                    return null;
                }
            });
        } else {
            startApplying();
        }

    }
    private void startApplying(){
        // A "type" extra is passed through unchanged and skips the install check. Only the default
        // "package" type falls back to this app's package when the named one is not installed.
        boolean typePackage = true;
        String type = "package";
        if (getIntent().hasExtra("type")) {
            type = getIntent().getStringExtra("type");
            typePackage = false;
        }
        if (typePackage) {
            if (packageName != null && !ExtensionsKt.isInstalled(this, packageName))
                packageName = getPackageName();
        }
        Launcher.mShouldRestart = true;
        DialogUtils.launchTheme(this, packageName);
        applyTask = new Applying(this);
        applyTask.execute(packageName, type);

    }

    /**
     * The flag is cleared before startActivity and restored to true if the start throws.
     * finishAffinity in finally runs whether or not home was reached.
     */
    private void launchHome() {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Launcher.mShouldRestart = false;
        sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK").setPackage("com.welrovan.smart.android"));
        try {
            homeIntent.setPackage("com.welrovan.smart.android");
            startActivity(homeIntent);
        } catch (Exception e) {
            Launcher.mShouldRestart = true;
        } finally {
            ApplyThemeActivity2.this.finishAffinity();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Left empty so back cannot interrupt an apply in progress.
     */
    @Override
    public void onBackPressed() {
    }

    private static class Applying extends AsyncTask<String, Integer, Void> {
        /**
         * Shared by the three phases of doInBackground: about 0–5, then up to 60, then up to 100.
         */
        private int progress = 0;

        private WeakReference<ApplyThemeActivity2> activityWeakReference;

        final WaveDrawable drawable;
        /**
         * Counts completed steps: 1 after setCurrentPack, 2 after the icon-pack callback, and 3
         * after the wallpaper callback or the system-theme shortcut.
         */
        int counter = 0;

        /**
         * Runs on the UI thread before execute. It also flushes the icon cache, widget previews
         * and model, but only when LauncherAppState has a context.
         */
        Applying(ApplyThemeActivity2 activity) {
            Drawable anim = ContextCompat.getDrawable(activity.getApplicationContext(), com.welrovan.smart.android.core.R.drawable.animation_logo_67);
            drawable = new WaveDrawable(anim);
            activity.imgIcon.setImageDrawable(drawable);
            activityWeakReference = new WeakReference<>(activity);
            LauncherAppState app = LauncherAppState.getInstance();
            if (app != null && app.getContext() != null) {
                app.getIconCache().flush();
                app.recreateWidgetPreviewDb();
                app.getModel().forceReload();
            }
        }

        void updateActivity(ApplyThemeActivity2 activity) {
            activityWeakReference = new WeakReference<>(activity);
            if (drawable == null) return;
            activity.imgIcon.setImageDrawable(drawable);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                ApplyThemeActivity2 activity = activityWeakReference.get();
                final String theme = strings[0];
                if (activity == null) return null;
                CustomIconUtils.setCurrentPack(activity.getApplicationContext(), strings[0], strings[1]);
                counter = 1;
                // Five 20 ms ticks, publishing 1 through 5.
                while (this.progress < 5) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    publishProgress(++this.progress);
                }
                ThemeUtils.get().addToQueueData(activity.getApplicationContext(), "");
                CustomIconUtils.applyIconPack(activity, () -> {
                    counter++;
                });
                int max = 60;
                // Keeps ticking past 60 until the icon-pack callback raises counter to 2, but
                // stops publishing at 59. For example, if the callback lands at progress 80, the
                // bar stays at 59 and then jumps to 81 in the next loop.
                while (this.progress < max || counter < 2) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.progress++;
                    if (this.progress < max) {
                        publishProgress(this.progress);
                    }
                }
                // "system_theme" skips the wallpaper and advances counter directly. Otherwise the
                // wallpaper callback advances it and resets colors, using the defaults when the
                // theme is this app's own package.
                if (!theme.equals("system_theme")) {
                    CustomIconUtils.setCurrentWallpaper(activity, () -> {
                        counter++;
                        if (theme.equals(activity.getPackageName())) {
                            ThemeColors.INSTANCE.resetColorsDefault(activity.getApplicationContext());
                        } else {
                            ThemeColors.INSTANCE.resetColors(activity);
                        }
                    });
                } else {
                    counter++;
                }
                // Exits only once progress exceeds 100 and counter reaches 3. Publishing stops at
                // 100, so a late callback holds the bar at 100.
                while (this.progress <= 100 || counter < 3) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    this.progress++;
                    if (this.progress <= 100) {
                        publishProgress(this.progress);
                    }
                }
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Clamps to 100 so the bar and wave drawable never receive a larger value.
            int progress = Math.min(values[0], 100);
            ApplyThemeActivity2 activity = activityWeakReference.get();
            if (activity != null) {
                activity.mProgress.setProgress(progress);
                if (drawable != null) {
                    drawable.updateProgress(progress);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ApplyThemeActivity2 activity = activityWeakReference.get();
            if (activity == null) return;
            // On first launch the flag is only cleared. Later applies broadcast lock-reload and
            // theme-changed intents scoped to this package. launchHome sends the lock reload again
            // either way.
            if (AppSettings.get().isAppFirstLaunch()) {
                AppSettings.get().setAppFirstLaunch(false);
            }else{
                activity.sendBroadcast(new Intent("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK").setPackage(activity.getPackageName()));
                activity.sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGED").setPackage(activity.getPackageName()));
            }
            activity.launchHome();
        }
    }


}
