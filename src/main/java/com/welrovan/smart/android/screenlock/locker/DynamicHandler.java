/*
 * Keeps the lock screen's clock, date, AM/PM label, battery readout and camera button in step with
 * the device and the current lock theme. onInit binds the views from an inflated layout, applies
 * theme colors, and loads the camera icon and typeface off the main thread. It then calls
 * register, which paints the time and current battery state at once and then listens for time and
 * battery broadcasts. The receiver turns each broadcast into a message for a main-looper Handler,
 * which calls back into the single instance to update the views. onAmoledUI and onColorMode switch
 * the same views between plain white and theme colors, so onInit must have run first.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.DigitalClockView;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.utils.TypefaceHelper;

public class DynamicHandler {
    private static final int MSG_TIME_UPDATE = 301;
    private static final int MSG_BATTERY_UPDATE = 302;
    /**
     * Eagerly created sole instance; the constructor is private, so the Handler below can always
     * route its messages to it.
     */
    static DynamicHandler _instance = new DynamicHandler();
    LockInterface lp;
    private DigitalClockView mClockView;
    private TextView tvBattery, tvDate, tvAm;
    private ImageView imageBattery;
    /**
     * Bound to the main looper so that view updates triggered by broadcasts run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
                case MSG_TIME_UPDATE:
                    DynamicHandler._instance.handleTimeUpdate();
                    return;
                case MSG_BATTERY_UPDATE:
                    DynamicHandler._instance.handleBatteryUpdate(msg.arg1, msg.arg2);
                    return;
            }
        }
    };
    private ImageButton btn;
    /**
     * Guards register and unRegister so the receiver is added at most once and is only removed
     * after being added.
     */
    private boolean registered = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A missing level reads as 0 here, which sets the text to "0%" but matches no icon
                // range in handleBatteryUpdate.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Status and level travel in arg1 and arg2, so no extra object is needed per
                // broadcast.
                Message msg = mHandler.obtainMessage(MSG_BATTERY_UPDATE, status, level);
                mHandler.sendMessage(msg);
            }
        }
    };

    private DynamicHandler() {
    }

    /**
     * Forces white text and a white SRC_ATOP tint over the battery and camera icons, so the icons
     * keep their shape but lose their own colors.
     */
    void onAmoledUI() {
        tvDate.setTextColor(Color.WHITE);
        tvAm.setTextColor(Color.WHITE);
        tvBattery.setTextColor(Color.WHITE);
        imageBattery.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        btn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mClockView.toAmoledUI();
    }

    /**
     * Restores theme colors and removes the tints set by onAmoledUI; with no theme loaded it does
     * nothing.
     */
    void onColorMode() {
        if (lp == null) return;
        tvDate.setTextColor(lp.getColor("clock_date", 0xfffafafa));
        tvAm.setTextColor(lp.getColor("clock_am", 0xfffafafa));
        tvBattery.setTextColor(lp.getColor("battery_text", 0xfffafafa));
        btn.clearColorFilter();
        imageBattery.clearColorFilter();
        mClockView.toColorUI();
    }

    /**
     * Charging takes priority over the level icon. Example: level 25 while discharging gives "25%"
     * and battery_2.
     */
    protected void handleBatteryUpdate(int status, int level) {
        // Before onInit the views are not bound, so early battery messages are dropped.
        if (imageBattery == null) return;
        tvBattery.setText(level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            setImage(imageBattery, "battery_0", R.drawable.lock_battery_charging);
            return;
        }
        // A level of 0 or below leaves the previous icon in place; only the text changes.
        if (level > 0 && level <= 10) {
            setImage(imageBattery, "battery_1", R.drawable.lock_battery_0);
        } else if (level > 10 && level <= 30) {
            setImage(imageBattery, "battery_2", R.drawable.lock_battery_20);
        } else if (level > 30 && level <= 50) {
            setImage(imageBattery, "battery_3", R.drawable.lock_battery_40);
        } else if (level > 50 && level <= 70) {
            setImage(imageBattery, "battery_4", R.drawable.lock_battery_60);
        } else if (level > 70 && level <= 90) {
            setImage(imageBattery, "battery_5", R.drawable.lock_battery_80);
        } else if (level > 90) {
            setImage(imageBattery, "battery_6", R.drawable.lock_battery_100);
        }
    }

    /**
     * With a theme, the named bitmap is loaded on the IO thread and set on the main thread. It
     * falls back to dResId when the theme has no such bitmap or it was recycled. With no theme,
     * the resource is set at once.
     */
    public void setImage(ImageView im, String aName, int dResId) {
        if (lp != null) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bp = lp.loadBitmap(aName);
                if (im == null) return;
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (bp == null || bp.isRecycled())
                        im.setImageResource(dResId);
                    else im.setImageBitmap(bp);
                });
            });
        } else {
            im.setImageResource(dResId);
        }
    }

    protected void handleTimeUpdate() {
        if (mClockView != null) mClockView.setCurrentTime(true);
    }

    public void onInit(Context context, View mView, LockInterface lp) {
        // lp is used without a null check below, so callers must pass a loaded theme.
        this.lp = lp;
        // All these ids must exist in mView's layout; the later calls on these fields assume they
        // were found.
        mClockView = mView.findViewById(R.id.digitalClockView);
        mClockView.updateLockPack(lp);

        tvDate = mView.findViewById(R.id.date_view);
        tvAm = mView.findViewById(R.id.am_view);
        btn = mView.findViewById(R.id.image_camera);
        tvBattery = mView.findViewById(R.id.text_battery_value);

        imageBattery = mView.findViewById(R.id.image_battery_indicator);
        tvDate.setTextColor(lp.getColor("clock_date", 0xfffafafa));
        tvAm.setTextColor(lp.getColor("clock_am", 0xfffafafa));
        tvBattery.setTextColor(lp.getColor("battery_text", 0xfffafafa));
        try {
            // Loading the drawable and typeface may read files, so it runs on the IO thread and
            // only the view changes are posted back to the main thread.
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Drawable cameraDrawable = lp.loadDrawable("camera");
                Typeface typeface = lp.getDateTypeface();
                if (typeface == null)
                    typeface = TypefaceHelper.get(context, "font/helveticanue.ttf");
                final Typeface lastTypeface = typeface;
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    // A null drawable or typeface leaves the layout's defaults in place.
                    if (cameraDrawable != null && btn != null)
                        btn.setImageDrawable(cameraDrawable);
                    if (lastTypeface != null) {
                        if (tvAm != null)
                            tvAm.setTypeface(lastTypeface);
                        if (tvDate != null)
                            tvDate.setTypeface(lastTypeface);
                        if (tvBattery != null)
                            tvBattery.setTypeface(lastTypeface);
                    }
                });
            });
        } catch (Exception e) {
        }
        // Registering last means the first time and battery paint find the views already bound.
        register(context);
    }


    public void register(Context context) {
        // Runs on every call, even when already registered, so a returning screen shows the
        // current time immediately.
        handleTimeUpdate();
        try {
            if (!registered) {
                Intent batteryIntent;
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is sticky: registering a null receiver returns the last
                // broadcast without subscribing. On TIRAMISU and later, the exported flag is
                // passed explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    batteryIntent = context.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
                else
                    batteryIntent = context.registerReceiver(null, ifilter);
                int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
                int status = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : -1;
                // -1 means no sticky intent was returned, so the battery view waits for the first
                // broadcast.
                if (level != -1)
                    handleBatteryUpdate(status, level);

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                // Battery changes are included again so the views follow later updates through
                // mReceiver.
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);

                registered = true;
                ThemeUtils.registerReceiver(context, mReceiver, filter, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops time and battery updates; a later register call subscribes again.
     */
    public void unRegister(Context context) {
        try {
            if (registered) {
                context.unregisterReceiver(mReceiver);
                registered = false;
            }
        } catch (Exception e) {
        }
    }

    public void release() {

    }
}
