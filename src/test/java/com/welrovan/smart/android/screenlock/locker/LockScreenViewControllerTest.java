/*
 * Builds the lock screen with LockScreenViewController inside a plain activity and drives its
 * views directly. A RecordingLock stands in for the service, so an unlock is seen as an
 * onStop(true) entry and a launch as a stored PendingIntent. Lock options are written through the
 * fresh LockSetting and awaited before show() builds the view, because the view reads them when it
 * is built. The tests cover swipe, passcode and pattern unlock, the lockout after five wrong codes
 * and the quick launches. They also cover the control panel toggles, the clock and battery, the
 * typeface and AMOLED styling, vibration and the random keypad.
 */
package com.welrovan.smart.android.screenlock.locker;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static com.welrovan.smart.android.screenlock.LockTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.screenlock.LockTestSupport.RecordingLock;
import com.welrovan.smart.android.screenlock.widget.PasscodeLayout;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The lock screen's views (unlock, quick launches, control panel, clock and battery) and the lock options honoured by them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockScreenViewControllerTest {
    private Application app;
    private LockSetting setting;
    private Activity activity;
    /**
     * Receives what the views ask of the lock; its stops list records each unlock.
     */
    private RecordingLock lock;
    /**
     * Kept so a test can set the controller's private lockout start time.
     */
    private LockScreenViewController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setting = LockTestSupport.freshSettings(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lock = new RecordingLock(activity);
        // the clock and battery receivers belong to the lock shown last
        ReflectionHelpers.setField(DynamicHandler._instance, "registered", false);
    }

    /**
     * The LockService is only built, never created; it serves as the host the notification
     * controller needs. The main looper is idled after setContentView so posted layout work has
     * run.
     */
    private ViewGroup show() {
        LockService host = Robolectric.buildService(LockService.class).get();
        controller = new LockScreenViewController();
        ViewGroup root = controller.initView(activity, lock, LockTestSupport.ownPack(app),
                new NotificationViewController(host));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * Lock mode 1 brings up the passcode layout in the security container. The wait makes sure
     * mode and code are persisted before the view reads them.
     */
    private void storePasscode(String code) {
        setting.setRecoveryPasscodeDigit(code.length());
        setting.setRecoveryPasscode(code, code.length());
        setting.setLockMode(1);
        await(() -> setting.getLockMode() == 1 && code.equals(setting.getRecoveryPasscode()));
    }

    private PasscodeLockLayout passcodeLayout(ViewGroup root) {
        FrameLayout box = root.findViewById(R.id.securiy_container);
        // The security container holds the active security layout as its first child.
        return (PasscodeLockLayout) box.getChildAt(0);
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void swipeUnlocksWithoutSecurity() {
        ViewGroup root = show();
        ((ViewPager) root.findViewById(R.id.pager_lock)).setCurrentItem(0, false);
        assertEquals(Arrays.asList(true), lock.stops);
    }

    @Test
    public void rightPasscodeUnlocks_wrongShowsTitleInLockLanguage() {
        storePasscode("1234");
        // The prefix marks strings fetched through the lock, proving the wrong-code title is read
        // in the lock's language.
        lock.prefix = "[fr] ";
        ViewGroup root = show();
        PasscodeLockLayout layout = passcodeLayout(root);
        PasscodeLayout pad = layout.findViewById(R.id.passcode_layout);
        type(pad, "1111");
        TextView title = layout.findViewById(R.id.passcode_lock_title);
        assertEquals("[fr] " + app.getString(R.string.passcode_title_verify_wrong), title.getText().toString());
        assertTrue(lock.stops.isEmpty());
        // Advances the looper a second so delayed work after the wrong code has run before the
        // right code is typed.
        idleFor(1000);
        type(pad, "1234");
        assertEquals(Arrays.asList(true), lock.stops);
    }

    @Test
    public void fiveWrongCodesLockInputFor30Seconds() {
        storePasscode("1234");
        ViewGroup root = show();
        PasscodeLockLayout layout = passcodeLayout(root);
        PasscodeLayout pad = layout.findViewById(R.id.passcode_layout);
        // Five wrong codes, each followed by a second of idling, trigger the lockout.
        for (int i = 0; i < 5; i++) {
            type(pad, "9999");
            idleFor(1000);
        }
        assertEquals(View.VISIBLE, layout.findViewById(R.id.btn_forgot).getVisibility());
        TextView title = layout.findViewById(R.id.passcode_lock_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Too many attempts"));
        type(pad, "1234");
        // While the lockout lasts even the right code does nothing.
        assertTrue("input is off during the lockout", lock.stops.isEmpty());
        // the lockout counts wall-clock time from its start: move its start 30 s back
        ReflectionHelpers.setField(controller, "startTime", System.currentTimeMillis() - 30_500);
        // Idling lets the controller notice that 30 s have passed and restore the normal title,
        // after which the right code unlocks.
        idleFor(1000);
        assertEquals(app.getString(R.string.passcode_title_verify), title.getText().toString());
        type(pad, "1234");
        assertEquals(Arrays.asList(true), lock.stops);
    }

    /**
     * The view is laid out at 300 by 300 px, so each cell of the 3x3 grid is 100 px. Cell (row,
     * col) has its centre at x = 50 + col*100, y = 50 + row*100; for example {1, 2} maps to (250,
     * 150). All events share one timestamp: down on the first cell, moves over the rest, up on the
     * last.
     */
    private void draw(LockPatternView view, int[][] cells) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = 50 + cells[i][1] * 100, y = 50 + cells[i][0] * 100;
            view.onTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        float x = 50 + cells[cells.length - 1][1] * 100, y = 50 + cells[cells.length - 1][0] * 100;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void patternUnlocks_wrongPatternMessageStays() {
        // The stored pattern is the top row left to right, then the middle-right cell, kept as its
        // SHA-1 form. Mode 2 brings up the pattern layout.
        int[][] right = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
        setting.setRecoveryPattern(LockPatternUtils.patternToSha1(Arrays.asList(
                LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2))));
        setting.setLockMode(2);
        await(() -> setting.getLockMode() == 2 && !setting.getRecoveryPattern().isEmpty());
        ViewGroup root = show();
        PatternLockLayout layout = (PatternLockLayout) ((FrameLayout) root.findViewById(R.id.securiy_container)).getChildAt(0);
        LockPatternView view = layout.findViewById(R.id.pattern_view);
        // Bottom row then the centre cell: wrong, so the try-again message shows and nothing
        // unlocks.
        draw(view, new int[][]{{2, 0}, {2, 1}, {2, 2}, {1, 1}});
        assertEquals(app.getString(R.string.msg_try_again), ((TextView) layout.findViewById(R.id.pattern_lock_title)).getText().toString());
        assertTrue(lock.stops.isEmpty());
        draw(view, right);
        assertEquals(Arrays.asList(true), lock.stops);
    }

    @Test
    public void clockOpensAfterUnlock() {
        // A fake clock app answering ACTION_SHOW_ALARMS in the default category gives the clock
        // button an activity to resolve.
        ComponentName clock = TestApps.register(app, "com.android.deskclock", "com.android.deskclock.DeskClock", "Clock", 0xff5e35b1);
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, filter);
        ViewGroup root = show();
        root.findViewById(R.id.btn_control_clock).performClick();
        assertNotNull(lock.pendingIntent);
        // The clock click hands the lock a pending intent for the clock package and unlocks with
        // force true.
        assertEquals(Arrays.asList(true), lock.stops);
        assertEquals("com.android.deskclock", shadowOf(lock.pendingIntent).getSavedIntent().getComponent().getPackageName());
    }

    @Test
    public void cameraWithSecurityGoesToThePasscodePage() {
        ComponentName cam = TestApps.register(app, "com.android.camera2", "com.android.camera.CameraLauncher", "Camera", 0xff546e7a);
        IntentFilter filter = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
        // With a passcode stored, the camera click only stores the pending intent. It does not
        // unlock, and the pager moves to page 0 for the passcode.
        storePasscode("1234");
        ViewGroup root = show();
        root.findViewById(R.id.image_camera).performClick();
        assertNotNull(lock.pendingIntent);
        assertTrue(lock.stops.isEmpty());
        assertEquals(0, ((ViewPager) root.findViewById(R.id.pager_lock)).getCurrentItem());
    }

    @Test
    public void autoBrightnessAndBrightnessAreWritten() {
        ViewGroup root = show();
        root.findViewById(R.id.check_control_auto_bright).performClick();
        // The first click writes mode 1 (automatic) and the second writes 0 (manual); the default
        // -1 shows when nothing was written.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        root.findViewById(R.id.check_control_auto_bright).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void batteryLevelShown() {
        ViewGroup root = show();
        // A discharging battery at level 25 must appear as "25%", and the date view must get a
        // text.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 25)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        await(() -> "25%".contentEquals(((TextView) root.findViewById(R.id.text_battery_value)).getText()));
        TextView date = root.findViewById(R.id.date_view);
        await(() -> date.getText().length() > 0);
    }

    @Test
    public void typefaceAndAmoledRestyleBothViewsOfEachDigit() {
        ViewGroup root = show();
        com.welrovan.smart.android.booster.DigitalClockView clock = root.findViewById(R.id.digitalClockView);
        android.graphics.Typeface tf = android.graphics.Typeface.create("serif", android.graphics.Typeface.BOLD);
        clock.updateTypeface(tf);
        // Each digit slot holds two TextViews; the typeface and the AMOLED white colour must reach
        // both.
        ViewGroup hour = clock.findViewById(R.id.digital_hour1);
        assertEquals(2, hour.getChildCount());
        for (int i = 0; i < 2; i++) assertEquals(tf, ((TextView) hour.getChildAt(i)).getTypeface());
        clock.toAmoledUI();
        for (int i = 0; i < 2; i++) assertEquals(0xffffffff, ((TextView) hour.getChildAt(i)).getCurrentTextColor());
    }

    @Test
    public void ringButtonCyclesNormalSilentVibrate() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal, each click moves the ringer on: normal, silent, vibrate, then
        // normal again.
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
    public void torchWithoutFlashShowsTheMessage() {
        ViewGroup root = show();
        // In this environment the torch click shows the message view with the activity-not-found
        // text.
        root.findViewById(R.id.check_control_torch).performClick();
        TextView message = root.findViewById(R.id.txt_camera_permission);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.activity_not_found), message.getText().toString());
    }

    private PasscodeLayout storeAndShowPasscode() {
        storePasscode("1234");
        return passcodeLayout(show()).findViewById(R.id.passcode_layout);
    }

    @Test
    public void vibrationOptionHonoured() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With a vibrator present, a wrong code vibrates for 100 ms. Once the option is off and
        // the shadow reset, a freshly built pad must not vibrate at all.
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
    public void randomKeyboardShufflesTheDigits() {
        setting.setRandomKeyboardEnabled(true);
        await(setting::isRandomKeyboardEnabled);
        PasscodeLayout pad = storeAndShowPasscode();
        StringBuilder order = new StringBuilder();
        // The key tags are collected in child order. The shuffled pad must differ from the fixed
        // order, yet typing by tag still unlocks once.
        for (int i = 0; i < pad.getChildCount(); i++) order.append(pad.getChildAt(i).getTag()).append(',');
        assertNotEquals("1,2,3,4,5,6,7,8,9,cancel,0,delete,", order.toString());
        type(pad, "1234");
        assertEquals(1, lock.stops.size());
    }

    @Test
    public void amoledOptionHidesTheWallpaper() {
        setting.setLockAmoledEnabled(true);
        await(setting::isLockAmoledEnabled);
        // This test starts a real LockService with the AMOLED option on. The window background
        // image is then fully transparent and the date text white.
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
