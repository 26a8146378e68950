package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.Calendar;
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
            application.iconBitmap = application.unreadNum != 0 ? withBadge(entry.icon, application.unreadNum) : entry.icon;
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
                if (isCalendarApp(info.activityInfo.packageName)) {
                    entry.icon = withDate(entry.icon);
                }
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

    /** A copy of the icon with the unread count in a red circle top right (a plain dot when the count is negative, as -2 for pending setup). */
    private Bitmap withBadge(Bitmap icon, int count) {
        Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFE53935);
        float r = copy.getWidth() / (count > 0 ? 5f : 8f);
        canvas.drawCircle(copy.getWidth() - r, r, r, paint);
        if (count > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(r * (count > 9 ? 1.1f : 1.4f));
            canvas.drawText(count > 99 ? "99+" : String.valueOf(count), copy.getWidth() - r,
                    r - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return copy;
    }

    private boolean isCalendarApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR).setPackage(packageName);
        return !mPackageManager.queryIntentActivities(intent, 0).isEmpty();
    }

    /** A copy of a calendar app's icon with today's day of the month on it. */
    private Bitmap withDate(Bitmap icon) {
        Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2f, 0f, 1f, 0xAA000000);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(copy.getHeight() * 0.45f);
        paint.setFakeBoldText(true);
        canvas.drawText(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), copy.getWidth() / 2f,
                copy.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return copy;
    }
}
