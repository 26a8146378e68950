/*
 * Drives PasscodeActivity on a fixed 360 by 640 dp screen through LockTestSupport: it types digits
 * into the PasscodeLayout, idles the main looper past the slide between steps, and polls
 * LockSetting until the saved code appears. The tests cover creating a code when none is stored, a
 * mismatched confirmation, verifying, switching to a new length given by the length extra,
 * resetting through the device credential, and setting then removing the lock avatar through a
 * chooser and ProfileCropActivity. Each test starts from LockTestSupport.freshSettings, so stored
 * codes come only from store().
 */
package com.welrovan.smart.android.lock;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static com.welrovan.smart.android.screenlock.LockTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.screenlock.widget.PasscodeLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Create, verify, change and reset the passcode; the lock avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasscodeActivityTest {
    private Application app;
    private LockSetting setting;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fresh settings for each test, so no code stored by an earlier test changes the mode the
        // activity opens in.
        setting = LockTestSupport.freshSettings(app);
    }

    /**
     * Extras are copied onto an explicit intent; null opens the screen with no extras, which gives
     * the default create or verify mode.
     */
    private PasscodeActivity open(Intent extras) {
        Intent intent = new Intent(app, PasscodeActivity.class);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    private PasscodeLayout pad(Activity a) {
        return a.findViewById(R.id.passcode_layout);
    }

    private String title(Activity a) {
        return ((TextView) a.findViewById(R.id.passcode_lock_title)).getText().toString();
    }

    /**
     * Advances the paused main looper's clock by ms and runs the delayed posts that fall within
     * that time.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void createWhenNoCodeIsStored() {
        PasscodeActivity a = open(null);
        assertEquals(app.getString(R.string.passcode_title_create), a.getTitle().toString());
        type(pad(a), "1234");
        // 1000 ms lets the step change from create to confirm finish before the title is read.
        idleFor(1000);
        assertEquals(app.getString(R.string.passcode_title_confirm), title(a));
        type(pad(a), "1234");
        // Polled rather than asserted, since the stored code may only appear after the last digit
        // is typed.
        await(() -> "1234".equals(setting.getRecoveryPasscode(4)));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void mismatchedConfirmShowsItsMessageAfterTheSlide() {
        PasscodeActivity a = open(null);
        type(pad(a), "3579");
        idleFor(1000);
        type(pad(a), "3571");
        // The wrong-confirm title only appears after the slide, so the looper is advanced before
        // the title is read.
        idleFor(1000);
        assertEquals(app.getString(R.string.passcode_title_confirm_wrong), title(a));
    }

    /**
     * Sets the digit count before the code, both taken from the code's length, for example 4 for
     * 1234, then blocks until the no-argument getter returns the code.
     */
    private void store(String code) {
        setting.setRecoveryPasscodeDigit(code.length());
        setting.setRecoveryPasscode(code, code.length());
        await(() -> code.equals(setting.getRecoveryPasscode()));
    }

    @Test
    public void verifyRightAndWrong() {
        store("1234");
        PasscodeActivity a = open(null);
        assertEquals(app.getString(R.string.passcode_title_verify_), a.getTitle().toString());
        type(pad(a), "4321");
        // No idling is needed here: the wrong-verify title is already set when the fourth digit is
        // typed.
        assertEquals(app.getString(R.string.passcode_title_verify_wrong), title(a));
        assertFalse(a.isFinishing());
        // Waits out the error display before the second attempt.
        idleFor(1000);
        type(pad(a), "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void changeLengthCreatesACodeOfTheNewLength() {
        store("1234");
        // With 1234 stored, length 6 means the old code is verified first, and then the six new
        // digits are entered twice.
        Intent extras = new Intent().putExtra("length", 6);
        PasscodeActivity a = open(extras);
        type(pad(a), "1234");
        idleFor(1000);
        type(pad(a), "654321");
        idleFor(1000);
        type(pad(a), "654321");
        await(() -> "654321".equals(setting.getRecoveryPasscode(6)));
        // The result intent reports the new length back to the caller.
        assertEquals(6, shadowOf(a).getResultIntent().getIntExtra("length", -1));
    }

    @Test
    public void lengthWithNoCodeStoredCreatesAtThatLength() {
        // With nothing stored, the length extra skips verification and goes straight to creating a
        // six-digit code.
        Intent extras = new Intent().putExtra("length", 6);
        PasscodeActivity a = open(extras);
        type(pad(a), "654321");
        idleFor(1000);
        type(pad(a), "654321");
        await(() -> "654321".equals(setting.getRecoveryPasscode(6)));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void resetByDeviceCredentialGoesToCreate() {
        store("1234");
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure keyguard and device, with biometric authentication reported unavailable, set up
        // the path where reset starts an activity for result with code 241.
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
        PasscodeActivity a = open(null);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.reset_lock));
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(241, next.requestCode);
        // Returning RESULT_OK plays a successful credential check, after which the title must
        // switch to create.
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.passcode_title_create), a.getTitle().toString());
        type(pad(a), "5555");
        idleFor(1000);
        type(pad(a), "5555");
        await(() -> "5555".equals(setting.getRecoveryPasscode(4)));
    }

    @Test
    public void avatarSetThenRemoved() throws Exception {
        PasscodeActivity a = open(null);
        // With no avatar set, the click opens a chooser started for request code 1.
        a.onProfileClick(a.findViewById(R.id.image_avatar));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 600 by 400 PNG written to the cache dir serves as the picked image.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file URI comes back as the chooser's data, and the activity must hand it to
        // ProfileCropActivity next.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProfileCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is built from the recorded intent and is awaited until it finishes on its
        // own, leaving _avatar.png in filesDir.
        ProfileCropActivity cropper = Robolectric.buildActivity(ProfileCropActivity.class, crop.intent).setup().get();
        await(cropper::isFinishing);
        File avatar = new File(app.getFilesDir(), "_avatar.png");
        assertTrue(avatar.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // With an avatar present, a second click shows a popup instead of the chooser; its item
        // with id 3 is the one expected to delete the file.
        a.onProfileClick(a.findViewById(R.id.image_avatar));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem remove = popup.getMenu().findItem(3);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(remove);
        assertFalse(avatar.exists());
    }
}
