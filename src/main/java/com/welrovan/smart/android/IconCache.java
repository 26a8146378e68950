package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.HashMap;
import java.util.Iterator;

/** Labels and icon bitmaps of launcher activities, read from the package manager once and kept. */
public class IconCache {
    private static class CacheEntry {
        Bitmap icon;
        CharSequence title;
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<>(50);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Bitmap mDefaultIcon;

    public IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public Drawable getFullResDefaultActivityIcon() {
        return mPackageManager.getDefaultActivityIcon();
    }

    public Drawable getFallbackDrawable() {
        return getFullResDefaultActivityIcon();
    }

    private synchronized Bitmap getDefaultIcon() {
        if (mDefaultIcon == null) {
            mDefaultIcon = Utilities.createIconBitmap(getFullResDefaultActivityIcon(), mContext);
        }
        return mDefaultIcon;
    }

    public synchronized void remove(String packageName) {
        Iterator<ComponentName> it = mCache.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    public synchronized void removeIcon(ComponentName componentName) {
        mCache.remove(componentName);
    }

    public void deletePreloadedIcon(ComponentName componentName) {
        removeIcon(componentName);
    }

    public synchronized void flush() {
        mCache.clear();
    }

    public void getTitleAndIcon(AppInfo application) {
        ResolveInfo resolveInfo = mPackageManager.resolveActivity(application.intent, 0);
        getTitleAndIcon(application, resolveInfo, null);
    }

    public void getTitleAndIcon(AppInfo application, ResolveInfo info, HashMap<Object, CharSequence> labelCache) {
        synchronized (this) {
            CacheEntry entry = cacheLocked(application.componentName, info, labelCache);
            application.title = entry.title;
            application.iconBitmap = application.unreadNum != 0 ? withBadge(entry.icon) : entry.icon;
        }
    }

    /** Reads title and icon on an IO thread and runs the callback on the main thread. */
    public void getTitleAndIconAsync(AppInfo application, ResolveInfo info,
                                     HashMap<Object, CharSequence> labelCache, Runnable callback) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            getTitleAndIcon(application, info, labelCache);
            mMainHandler.post(callback);
        });
    }

    public synchronized Bitmap getIconByComponent(ComponentName component) {
        ResolveInfo resolveInfo = mPackageManager.resolveActivity(new Intent().setComponent(component), 0);
        return cacheLocked(component, resolveInfo, null).icon;
    }

    public synchronized Bitmap getIcon(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return getDefaultIcon();
        }
        ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return getDefaultIcon();
        }
        return cacheLocked(component, resolveInfo, null).icon;
    }

    private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info,
                                   HashMap<Object, CharSequence> labelCache) {
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();
            if (info != null && info.activityInfo != null) {
                ComponentName key = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                if (labelCache != null && labelCache.containsKey(key)) {
                    entry.title = labelCache.get(key);
                } else {
                    entry.title = info.loadLabel(mPackageManager);
                    if (labelCache != null) {
                        labelCache.put(key, entry.title);
                    }
                }
                entry.icon = Utilities.createIconBitmap(info.activityInfo.loadIcon(mPackageManager), mContext);
                mCache.put(componentName, entry);
            } else {
                entry.title = componentName.getShortClassName();
                entry.icon = getDefaultIcon();
            }
            if (entry.title == null) {
                entry.title = componentName.getShortClassName();
            }
        }
        return entry;
    }

    /** A copy of the icon with a dot in the top right corner. */
    private Bitmap withBadge(Bitmap icon) {
        Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFE53935);
        float r = copy.getWidth() / 8f;
        canvas.drawCircle(copy.getWidth() - r, r, r, paint);
        return copy;
    }
}
