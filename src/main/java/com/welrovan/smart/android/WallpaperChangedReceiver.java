/*
 * On every wallpaper-change broadcast, sets the launcher's changed flag. For a static (non-live)
 * wallpaper it also refreshes the blurred wallpaper at most once every 5 seconds, when the API
 * level and permission checks allow it.
 */
package com.welrovan.smart.android;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welrovan.smart.android.core.blur.BlurImageTask;

public class WallpaperChangedReceiver extends BroadcastReceiver {
    /**
     * Static, so the 5-second window is shared by all receiver instances; it starts at 0, so the
     * first broadcast passes.
     */
    private static long time;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Launcher.mIsWallpaperChanged = true;
            WallpaperManager wpm = WallpaperManager.getInstance(context);
            WallpaperInfo wpi = wpm.getWallpaperInfo();
            if (wpi == null || wpi.getPackageName() == null) {
                // For example, a last refresh at 10,000 ms and a broadcast at 14,000 ms differ by
                // 4,000, so it is skipped. The time is recorded before the permission check, so a
                // skipped refresh still starts a new window.
                if (System.currentTimeMillis() - time >= 5000) {
                    time = System.currentTimeMillis();
                    // Skips the blur refresh on API 33 and above, and on API 23 to 32 when
                    // read-storage permission is not granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || context
                            .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        return;
                    }

                    BlurImageTask.fetchAndUpdateWallpaper(context);
                }
            }
        } catch (Throwable e) {
            // Any error is printed and swallowed, so the broadcast never fails.
            e.printStackTrace();
        }
    }
}
