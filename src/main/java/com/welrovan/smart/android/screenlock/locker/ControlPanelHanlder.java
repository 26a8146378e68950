/*
 * Runs a lock-screen quick-settings panel. `init` binds the panel's wifi, bluetooth, rotation,
 * auto-brightness, torch and ring toggles, its brightness seek bar and its booster button to a
 * `TogglesHandler`, the `ScreenLock`'s `FlashlightController` and system `Settings`. `setTheme`
 * recolours those controls from a `LockInterface` theme. `init` must run before `reset`, the ring
 * handlers or the shared checkbox listener, because they read fields that only `init` fills. Most
 * checkbox changes go into one listener keyed by view id. Brightness drags change the lock window
 * at once and write the system setting only when the drag ends.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.BoosterViewLock;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.ui.ScreenLockImplAccess;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.search.utils.TogglesHandler;

public class ControlPanelHanlder {
    /**
     * Found in the main view, not the panel, and shown only by `showResult` after a boost
     * finishes.
     */
    private View boosterResultLayout;
    private Context mContext;
    private SeekBar mSeekBarBrightness;
    private ImageButton mCheckFlash,mCheckClock;
    private CheckBox mCheckRing;
    /**
     * Created in `init` around the lock's flashlight controller; every toggle read and write in
     * this class goes through it.
     */
    private TogglesHandler mToggleHandler;
    private FlashlightController flashlightController;
    private ScreenLock screenLock;
    private BoosterViewLock mBoosterView;
    private ImageButton ibtnBoost;
    /**
     * Reused as a transient message line: each "activity not found" case shows it and hides it
     * again after 5 seconds.
     */
    private TextView permission;

    /**
     * Package-private, and the object holds no views until `init` is called.
     */
    ControlPanelHanlder() {
    }

    /**
     * Moves the ringer one step from the given mode: normal to silent, silent to vibrate, vibrate
     * to normal, and any other value to normal. For example, `status` VIBRATE sets NORMAL and
     * draws `cp_sound_on` in the selected colour. The parameter is then reused to hold a drawable
     * resource id rather than a ringer mode. Any exception is swallowed, which leaves the icon as
     * it was.
     */
    private void setRingMode(int status) {
        int ring;
        int color;
        switch (status) {
            case AudioManager.RINGER_MODE_NORMAL:
                ring = AudioManager.RINGER_MODE_SILENT;
                color = StateCheckBox.colorDeselect;
                status = R.drawable.cp_sound_off;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                ring = AudioManager.RINGER_MODE_VIBRATE;
                color = StateCheckBox.colorDeselect;
                status = R.drawable.cp_vibrate;
                break;
            // Only the move into normal mode gets the selected colour, which matches
            // initRingMode's colouring of normal mode.
            case AudioManager.RINGER_MODE_VIBRATE:
                ring = AudioManager.RINGER_MODE_NORMAL;
                color = StateCheckBox.colorSelect;
                status = R.drawable.cp_sound_on;
                break;
            default:
                ring = AudioManager.RINGER_MODE_NORMAL;
                color = StateCheckBox.colorDeselect;
                status = R.drawable.cp_sound_on;
                break;
        }

        try {
            mToggleHandler.setSoundMode(ring);
            Drawable imgRight = ContextCompat.getDrawable(mContext, status);
            // A missing drawable returns here after the mode was already set, so the one-second
            // resync below is not scheduled.
            if (imgRight == null) return;
            imgRight.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, imgRight, null, null);
            // One second later the real mode is read back and redrawn, so the icon follows
            // whatever mode the system actually kept.
            mCheckRing.postDelayed(() -> initRingMode(mToggleHandler.getSoundMode()), 1000);
        } catch (Exception ignored) {
        }

    }

    /**
     * Needs `init` to have found `mBoosterView`.
     */
    public void reset() {
        mBoosterView.update();
    }

    /**
     * Draws the icon for the current system ringer mode without changing it. An unrecognised mode
     * also disables the ring checkbox, and nothing in this class enables it again.
     */
    private void initRingMode(int status) {
        int color;
        int iconId;
        switch (status) {
            case AudioManager.RINGER_MODE_NORMAL:
                iconId = R.drawable.cp_sound_on;
                color = StateCheckBox.colorSelect;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                iconId = R.drawable.cp_sound_off;
                color = StateCheckBox.colorDeselect;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                iconId = R.drawable.cp_vibrate;
                color = StateCheckBox.colorDeselect;
                break;
            default:
                iconId = R.drawable.cp_sound_off;
                color = StateCheckBox.colorDeselect;
                mCheckRing.setEnabled(false);
                break;
        }
        Drawable icon = ContextCompat.getDrawable(mContext, iconId);
        if (icon != null) {
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // When the drawable lookup returned null, this clears the top icon.
        mCheckRing.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

    }

    /**
     * The toggle handler and flashlight controller are taken from `screenLock` before any state is
     * read. For rotate, auto-brightness and wifi, the initial checked state is set before the
     * shared listener is attached, so restoring it does not write the setting back.
     */
    public void init(Context context, View panel, View main, ScreenLock screenLock) {
        mContext = context;
        panel.setVisibility(View.VISIBLE);
        this.screenLock = screenLock;
        boosterResultLayout = main.findViewById(R.id.booster_result);
        permission = panel.findViewById(R.id.txt_camera_permission);
        mToggleHandler = new TogglesHandler(context, screenLock.getFlashlightController());
        // Only `checkWifi` is assigned here; the other checkboxes declared on this line are looked
        // up below.
        CheckBox checkWifi = panel.findViewById(R.id.check_control_wifi), checkBluetooth, checkRotate, checkAutoBright, checkTorch;
        flashlightController = screenLock.getFlashlightController();
        mCheckFlash = panel.findViewById(R.id.btn_control_torch);
        mCheckClock = panel.findViewById(R.id.btn_control_clock);
        checkRotate = panel.findViewById(R.id.check_control_rotate);
        checkAutoBright = panel.findViewById(R.id.check_control_auto_bright);
        checkBluetooth = panel.findViewById(R.id.check_control_bluetooth);
        checkTorch = panel.findViewById(R.id.check_control_torch);
        mCheckRing = panel.findViewById(R.id.check_control_ring);
        mSeekBarBrightness = panel.findViewById(R.id.control_seek_brightness);
        // The seek bar thumb and its icon are tinted with the same selected colour that the ring
        // icon uses.
        Drawable thumb = mSeekBarBrightness.getThumb();
        if (thumb != null)
            thumb.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);
        mSeekBarBrightness.setThumb(thumb);
        ImageView thumbIcon = panel.findViewById(R.id.control_seek_icon);
        thumbIcon.setColorFilter(StateCheckBox.colorSelect, PorterDuff.Mode.SRC_ATOP);
        ibtnBoost = panel.findViewById(R.id.btn_control_cleaner);
        mBoosterView = panel.findViewById(R.id.booster_control_cleaner);
        mBoosterView.setTextDisable();
        // Hidden until a boost actually starts; the boost button takes its place while it runs.
        mBoosterView.setVisibility(View.INVISIBLE);
        //Lay trang thai dang sang auto hay fix
        checkAutoBright.setChecked(isAutoBrightness(mContext));
        /*
         * Rang buoc bluetooth
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the bluetooth checkbox is hidden and never gets a listener.
            checkBluetooth.setVisibility(View.GONE);
        } else {
            checkBluetooth.setOnCheckedChangeListener(mChangeListener);
            checkBluetooth.setChecked(mToggleHandler.getBluetoothState());
        }
        /*
         * Rang buoc torch, clock
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the torch checkbox replaces the torch image button and the
            // clock button is shown. The wifi checkbox and its spacer are hidden, and wifi gets no
            // listener.
            checkTorch.setVisibility(View.VISIBLE);
            mCheckClock.setVisibility(View.VISIBLE);
            mCheckFlash.setVisibility(View.GONE);
            checkWifi.setVisibility(View.GONE);
            checkTorch.setOnCheckedChangeListener(mChangeListener);
            panel.findViewById(R.id.space_wifi).setVisibility(View.GONE);
        } else {
            checkTorch.setVisibility(View.GONE);
            checkWifi.setChecked(mToggleHandler.getWifiState());
            checkWifi.setOnCheckedChangeListener(mChangeListener);
        }

        checkRotate.setChecked(mToggleHandler.getAutorotationState());
        // The image-button torch is enabled even on versions where it is hidden.
        mCheckFlash.setEnabled(true); // chuc nang bat tat camera
        checkRotate.setOnCheckedChangeListener(mChangeListener);
        checkAutoBright.setOnCheckedChangeListener(mChangeListener);
        initRingMode(mToggleHandler.getSoundMode());

        // The checked value is ignored: each tap advances the ringer from the mode the system
        // reports right now.
        mCheckRing.setOnCheckedChangeListener((buttonView, isChecked) -> setRingMode(mToggleHandler.getSoundMode()));
        // A maximum of 255 matches the `SCREEN_BRIGHTNESS` range and the divisor in
        // `setBrightness`. For example, progress 128 gives a window brightness of 128/255f ≈ 0.50.
        mSeekBarBrightness.setMax(255);
        mSeekBarBrightness.setProgress(getBrightness(mContext));
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the end of a drag writes the system setting; intermediate positions change
                // the window alone.
                setBrightness(mContext, seekBar.getProgress(), true, screenLock);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean fromUser) {
                // Restricting this to user changes keeps the programmatic `setProgress` above from
                // touching the window.
                if (fromUser) {
                    setBrightness(mContext, arg0.getProgress(), false, screenLock);
                }
            }
        });
        // Each click requests the opposite of the controller's current state and mirrors it in the
        // button's selected state. If the flashlight is unavailable, a message shows for 5 seconds
        // instead.
        mCheckFlash.setOnClickListener(v -> {
            if (flashlightController == null) return;
            if (flashlightController.isFlashlightAvailable()) {
                boolean isOn = !flashlightController.getFlashlightStateOn();
                flashlightController.toggleFlashlight(isOn);
                mCheckFlash.setSelected(isOn);
            } else {
                permission.setText(screenLock.getLocalizedString(R.string.activity_not_found));
                permission.setVisibility(View.VISIBLE);
                permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
            }
        });

        // booster
        ibtnBoost.setOnClickListener(v -> {
            // `boost` reports whether a run started. Only then is the button swapped for the
            // progress view. The callback swaps them back and passes its message to `showResult`.
            if (mBoosterView.boost(message -> {
                mBoosterView.setVisibility(View.INVISIBLE);
                ibtnBoost.setVisibility(View.VISIBLE);
                showResult(message);
            })) {
                ibtnBoost.setVisibility(View.INVISIBLE);
                mBoosterView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The seek bar drawable is loaded on the IO thread and applied on the main thread, and only
     * when both the drawable and the seek bar exist. Each circular button gets its own drawable
     * from a separate `getShapeDrawable` call.
     */
    public void setTheme(View mMainView, LockInterface lp) {
        /*
         * Seek Bar
         */
        mSeekBarBrightness = mMainView.findViewById(R.id.control_seek_brightness);
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            final Drawable object = lp.loadDrawable("seekbar");
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (object != null && mSeekBarBrightness != null) {
                    mSeekBarBrightness.setProgressDrawable(object);
                }
            });
        });

        mMainView.findViewById(R.id.btn_control_calc).setBackground(getShapeDrawable(lp));
        // Follows the same version split as `init`, so only the visible one of clock or torch gets
        // the themed background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mMainView.findViewById(R.id.btn_control_clock).setBackground(getShapeDrawable(lp));
        } else {
            mMainView.findViewById(R.id.btn_control_torch).setBackground(getShapeDrawable(lp));
        }
        mMainView.findViewById(R.id.fr_control_boost).setBackground(getShapeDrawable(lp));
    }

    /**
     * Builds an oval background whose colour depends on the selected state: the highlight colour
     * when selected and the normal colour otherwise. The theme keys fall back to the given
     * defaults. The selected entry must be added first, because a `StateListDrawable` uses the
     * first matching entry and an empty state set matches every state.
     */
    public static Drawable getShapeDrawable(LockInterface lockInterface) {
        int colorNormal = lockInterface.getColor("bg_control_cirle_normal", -0xf5ba58);
        int colorHighLight = lockInterface.getColor("bg_control_cirle_press", -0x4ef5ba58);

        ShapeDrawable sDraw = new ShapeDrawable(new OvalShape());
        sDraw.getPaint().setColor(colorNormal);
        ShapeDrawable sDrawHl = new ShapeDrawable(new OvalShape());
        sDrawHl.getPaint().setColor(colorHighLight);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{sDraw});
        LayerDrawable drawableHl = new LayerDrawable(new Drawable[]{sDrawHl});

        StateListDrawable drawableTorch = new StateListDrawable();

        int stateSelect = android.R.attr.state_selected;
        drawableTorch.addState(new int[]{stateSelect}, drawableHl);
        drawableTorch.addState(new int[]{}, drawable);
        return drawableTorch;
    }
    /**
     * Wraps the theme-tagged calculator intent in an activity `PendingIntent`, or returns null
     * when no intent is found. On Android 12 and later the flags add `FLAG_MUTABLE` to
     * `CANCEL_CURRENT`, because that platform requires an explicit mutability flag.
     */
    public static PendingIntent getCalcApp(Context c) {
        Intent intent = ThemeProvider.getIntentByTag(c, "app_calculator");
        if (intent != null) {
            return PendingIntent.getActivity(c, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    /**
     * Does the same as `getCalcApp` for the intent tagged "app_clock", with the same request code
     * and flags.
     */
    public static PendingIntent getCock(Context ctx) {
        Intent intent = ThemeProvider.getIntentByTag(ctx, "app_clock");
        if (intent != null) {
            return PendingIntent.getActivity(ctx, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return null;
    }

    /**
     * The text is always updated. If the layout is still showing, the running animation simply
     * continues with the new text. Otherwise it fades in for 1 s, stays for 3 s (the fade-out's
     * start delay) and fades out for 1 s, about 5 s in total.
     */
    private void showResult(String message) {
        ((TextView) boosterResultLayout.findViewById(R.id.boost_result)).setText(message);
        if (boosterResultLayout.getVisibility() == View.VISIBLE) return;
        boosterResultLayout.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(boosterResultLayout, "alpha", 0f, 1f);
        animatorIn.setDuration(1000);
        animatorIn.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animatorOut = ObjectAnimator.ofFloat(boosterResultLayout, "alpha", 1f, 0f);
        animatorOut.setDuration(1000);
        animatorOut.setStartDelay(3000);
        animatorOut.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Setting `GONE` at the end lets the visibility check above start a fresh
                // animation next time.
                boosterResultLayout.setVisibility(View.GONE);
            }
        });
        animatorSet.playSequentially(animatorIn, animatorOut);
        animatorSet.start();
    }

    /**
     * Returns 255, the top of the seek bar range, when the setting is missing.
     */
    public static int getBrightness(Context context) {
        int result = 255;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing setting reads as manual.
     */
    public static boolean isAutoBrightness(Context context) {
        try {
            // Any mode other than automatic counts as manual.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception from the write, such as lacking permission to change system settings, is
     * printed and otherwise ignored.
     */
    public static void setAutoBrightness(Context mContext, boolean isAuto) {
        try {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * `bright` is on the 0–255 scale and is divided by 255 to get the window's 0–1 brightness. The
     * two lock implementations apply it in different ways. For any other `ScreenLock` type, only
     * the optional setting write happens.
     */
    private void setBrightness(final Context context, final int bright, boolean putSetting, ScreenLock screenLock) {
        if (putSetting) {
            try {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bright);
            } catch (Exception ignored) {
            }
        }
        if (screenLock instanceof ScreenLockImplAccess)
            ((ScreenLockImplAccess) screenLock).updateBrightness(bright / 255f);
        else if (screenLock instanceof ScreenLockImpl) {
            WindowManager.LayoutParams params = ((ScreenLockImpl) screenLock).getWindowLayoutParams();
            // Without layout params the window is left as it is, though the setting may already
            // have been written above.
            if (params != null) {
                params.screenBrightness = bright / 255f;
                ((ScreenLockImpl) screenLock).updateLayoutParam(params);
            }
        }
    }

    /**
     * Shared by the wifi, bluetooth, torch, auto-brightness and rotate checkboxes and dispatched
     * by view id; the ring checkbox has its own listener.
     */
    private final CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            int viewId = buttonView.getId();
            if (viewId == R.id.check_control_wifi) {
                mToggleHandler.setWifiState(isChecked);
            } else if (viewId == R.id.check_control_bluetooth) {
                mToggleHandler.setBluetoothState(isChecked);
            } else if (viewId == R.id.check_control_torch) {
                // Without a controller the torch change is ignored and the box keeps whatever
                // state the user set.
                if (flashlightController == null) return;
                // On Android 14 and later the torch goes through `setTorchStateToggle34`; older
                // versions use `toggleFlashlight`.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.setTorchStateToggle34(isChecked);
                    } else {
                        // Unchecking the box calls this listener again with false. That call takes
                        // the same unavailable branch, where `setChecked(false)` causes no further
                        // change.
                        buttonView.setChecked(false);
                        permission.setText(screenLock.getLocalizedString(R.string.activity_not_found));
                        permission.setVisibility(View.VISIBLE);
                        permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
                    }
                } else {
                    if (flashlightController.isFlashlightAvailable()) {
                        flashlightController.toggleFlashlight(isChecked);
                    } else {
                        buttonView.setChecked(false);
                        permission.setText(screenLock.getLocalizedString(R.string.activity_not_found));
                        permission.setVisibility(View.VISIBLE);
                        permission.postDelayed(() -> permission.setVisibility(View.GONE), 5000);
                    }
                }
            } else if (viewId == R.id.check_control_auto_bright) {
                // Only the mode setting changes here; the seek bar keeps its position.
                setAutoBrightness(mContext, isChecked);
            } else if (viewId == R.id.check_control_rotate) {
                mToggleHandler.setAutorotationState(isChecked);
            }
        }
    };

}
