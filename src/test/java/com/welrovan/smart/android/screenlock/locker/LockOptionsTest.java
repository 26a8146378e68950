package com.welrovan.smart.android.screenlock.locker;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static com.welrovan.smart.android.screenlock.LockTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.screenlock.LockTestSupport.RecordingLock;
import com.welrovan.smart.android.screenlock.widget.PasscodeLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** K6 control panel ringer and torch; K13 lock options honoured by the lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockOptionsTest {
    private Application app;
    private LockSetting setting;
    private Activity activity;
    private RecordingLock lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setting = LockTestSupport.freshSettings(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lock = new RecordingLock(activity);
        ReflectionHelpers.setField(DynamicHandler._instance, "registered", false);
    }

    private ViewGroup show() {
        LockService host = Robolectric.buildService(LockService.class).get();
        ViewGroup root = new LockScreenViewController().initView(activity, lock, LockTestSupport.ownPack(app),
                new NotificationViewController(host));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    @Test
    public void k6_ringButtonCyclesNormalSilentVibrate() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ViewGroup root = show();
        View ring = root.findViewById(R.id.check_control_ring);
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void k6_torchWithoutFlashShowsTheMessage() {
        ViewGroup root = show();
        root.findViewById(R.id.check_control_torch).performClick();
        TextView message = root.findViewById(R.id.txt_camera_permission);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.activity_not_found), message.getText().toString());
    }

    private PasscodeLayout storeAndShowPasscode() {
        setting.setRecoveryPasscodeDigit(4);
        setting.setRecoveryPasscode("1234", 4);
        setting.setLockMode(1);
        await(() -> setting.getLockMode() == 1 && "1234".equals(setting.getRecoveryPasscode()));
        ViewGroup root = show();
        FrameLayout box = root.findViewById(R.id.securiy_container);
        return box.getChildAt(0).findViewById(R.id.passcode_layout);
    }

    @Test
    public void k13_vibrationOptionHonoured() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(true);
        PasscodeLayout pad = storeAndShowPasscode();
        type(pad, "9999");
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        setting.setVibrationEnabled(false);
        await(() -> !setting.isVibrationEnabled());
        shadowOf(vibrator).reset();
        PasscodeLayout pad2 = storeAndShowPasscode();
        type(pad2, "9999");
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void k13_randomKeyboardShufflesTheDigits() {
        setting.setRandomKeyboardEnabled(true);
        await(setting::isRandomKeyboardEnabled);
        PasscodeLayout pad = storeAndShowPasscode();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < pad.getChildCount(); i++) order.append(pad.getChildAt(i).getTag()).append(',');
        assertNotEquals("1,2,3,4,5,6,7,8,9,cancel,0,delete,", order.toString());
        type(pad, "1234");
        assertEquals(1, lock.stops.size());
    }

    @Test
    public void k13_amoledOptionHidesTheWallpaper() {
        setting.setLockAmoledEnabled(true);
        await(setting::isLockAmoledEnabled);
        LockService.isStarted = false;
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        await(() -> LockService.isStarted);
        android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View root = null;
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
            if (v instanceof ServiceLayout) root = v;
        assertEquals(0f, root.findViewById(R.id.image_lock_background).getAlpha(), 0f);
        assertEquals(0xffffffff, ((TextView) root.findViewById(R.id.date_view)).getCurrentTextColor());
    }
}
