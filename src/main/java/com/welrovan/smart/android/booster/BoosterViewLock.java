/*
 * Draws a ring whose sweep is the share of device memory in use, with the percentage in its centre
 * unless text is turned off. availableMemory refreshes that percentage as a side effect, and
 * update and both ends of boost call it. A boost runs on the IO pool and asks the system to kill
 * the background processes of every non-system app except this one. Then, on the main thread, it
 * compares free memory with the value read before and hands the listener a message with the
 * megabytes gained.
 */
package com.welrovan.smart.android.booster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.List;

/**
 * The lock control panel's memory booster: a ring showing how much memory is in use; a boost
 * stops other apps' background processes and reports the memory freed.
 */
public class BoosterViewLock extends View {

    public interface OnBoostListener {
        void onBoostDone(String message);
    }

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mShowText = true;
    /**
     * Set by boost and cleared on the main thread when the result is posted; while true, further
     * boost calls return false without starting anything.
     */
    private boolean mBoosting = false;
    private int mUsedPercent = 0;

    public BoosterViewLock(Context context) {
        this(context, null);
    }

    public BoosterViewLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(6f);
        mRingPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24f);
        update();
    }

    /** The ring is drawn without the percentage. */
    public void setTextDisable() {
        mShowText = false;
        invalidate();
    }

    private long availableMemory() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Share in use from the system totals: 1.5 GB free of 6 GB gives 1.5*100/6 = 25, so 100 -
        // 25 = 75. A zero total gives 0 instead of dividing by zero.
        mUsedPercent = info.totalMem > 0 ? (int) (100 - info.availMem * 100 / info.totalMem) : 0;
        return info.availMem;
    }

    /** Reads the memory in use again. */
    public void update() {
        availableMemory();
        invalidate();
    }

    /**
     * Starts a boost unless one runs; the listener gets the result text on the main thread.
     * Returns whether a boost started.
     */
    public boolean boost(OnBoostListener listener) {
        if (mBoosting) return false;
        mBoosting = true;
        final Context context = getContext().getApplicationContext();
        // Free memory before the kills; this read also refreshes the ring's percentage.
        final long before = availableMemory();
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                // System apps and this launcher itself are skipped.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.packageName.equals(context.getPackageName())) continue;
                // A package whose processes cannot be stopped throws SecurityException; it is
                // passed over so the loop goes on with the rest.
                try {
                    am.killBackgroundProcesses(app.packageName);
                } catch (SecurityException ignored) {
                }
            }
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // Megabytes gained, never negative: if free memory dropped meanwhile the message
                // says 0, and 300 MB more free gives 300. The call also refreshes the percentage
                // before the redraw.
                long freed = Math.max(0, availableMemory() - before) / (1024 * 1024);
                mBoosting = false;
                invalidate();
                listener.onBoostDone(context.getString(R.string.lock_boost_freed, freed));
            });
        });
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = mRingPaint.getStrokeWidth();
        // Inset by the stroke width so the outer half of the stroke is not clipped at the view's
        // edges.
        mRect.set(pad, pad, getWidth() - pad, getHeight() - pad);
        // Starts at -90 degrees, the top, and sweeps clockwise; 75 percent gives a 270-degree arc.
        canvas.drawArc(mRect, -90, 360f * mUsedPercent / 100f, false, mRingPaint);
        if (mShowText) canvas.drawText(mUsedPercent + "%", getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }
}
