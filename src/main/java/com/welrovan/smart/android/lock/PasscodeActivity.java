/*
 * Shows a passcode pad that verifies, creates or changes the app's lock code, plus a tappable
 * profile avatar. onCreate picks the pad's mode from the "length" and "verify_n_create" extras and
 * from whether a recovery passcode is stored. The pad reports back through mListener, which either
 * finishes with a result or, in change flows, switches the pad from verify to create. A reset menu
 * item asks for strong biometrics or the device credential and on success puts the pad straight
 * into create mode. Avatar changes run through a picker (request 1) and ProfileCropActivity
 * (request 3) before the image is reloaded.
 */
package com.welrovan.smart.android.lock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.blur.ProfileCropActivity;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.File;
import java.util.concurrent.Executor;

public class PasscodeActivity extends LocalizationFragmentActivity {

    /**
     * Request code for the device-credential screen; kept apart from 1 and 3, which
     * onActivityResult uses for the picker and the crop screen.
     */
    private static final int CODE_AUTHENTICATION_VERIFICATION = 241;
    private PasscodeLockLayout mPasscodeLayout;
    /**
     * When true, a successful verify switches the pad to create mode instead of finishing.
     */
    private boolean createNew = false;
    /**
     * Read by onPrepareOptionsMenu to show or hide the reset item.
     */
    private boolean showRestOption = false;
    /**
     * -1 means no length was asked for; a positive value is passed to create mode and returned as
     * the "length" extra, e.g. 6 gives switchToCreateMode(6) and a result with length=6.
     */
    int length = -1;
    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void onBackPressed(View v) {
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem resetLockItem = menu.findItem(R.id.reset_lock);
        if (resetLockItem != null) {
            resetLockItem.setTitle(R.string.menu_reset_passcode);
            resetLockItem.setVisible(showRestOption);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when strong biometrics are ready; for any other status it falls back to whether
     * the keyguard is secure, and any exception yields false. This matches the two ways
     * onOptionsItemSelected can confirm identity.
     */
    boolean isSecured() {
        try {
            BiometricManager biometricManager = BiometricManager.from(this);
            switch (biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return true;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                default:
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    return keyguardManager.isKeyguardSecure();
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reset_lock, menu);
        return true;
    }

    /**
     * Resetting the passcode first asks the user to confirm their identity,
     * by biometrics when available, otherwise by the device credential.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.reset_lock:
                // The callback runs on the main executor, so its calls into mPasscodeLayout and
                // setTitle happen on the UI thread.
                if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                    Executor executor = ContextCompat.getMainExecutor(this);
                    BiometricPrompt biometricPrompt = new BiometricPrompt(PasscodeActivity.this, executor, getAuthenticationCallback());
                    biometricPrompt.authenticate(buildBiometricPrompt());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager.isKeyguardSecure()) {
                        Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(
                                getString(R.string.reset_lock_title_passcode),
                                getString(R.string.reset_lock_msg_passcode));
                        startActivityForResult(authIntent, CODE_AUTHENTICATION_VERIFICATION);
                    }
                }
                break;
        }
        // Returns true for every item, so each one counts as handled.
        return true;
    }

    private BiometricPrompt.PromptInfo buildBiometricPrompt() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.reset_lock_title_passcode))
                .setDescription(getString(R.string.reset_lock_msg_passcode))
                .setNegativeButtonText(getString(R.string.btn_cancel))
                .build();
    }

    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            private static final String TAG = "Biometric";

            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                // Errors, including the user pressing cancel, are only logged, and the pad keeps
                // its current mode.
                Log.e(TAG, "Error code: " + errorCode + "error String: " + errString);
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Log.i(TAG, "onAuthenticationSucceeded");
                super.onAuthenticationSucceeded(result);
                // Passing the identity check lets the user create a new code without entering the
                // old one.
                mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
                setTitle(R.string.passcode_title_create);
            }

            @Override
            public void onAuthenticationFailed() {
                // No need to handle here
                super.onAuthenticationFailed();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero animations make the screen appear and leave without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * value is the duration in milliseconds (50 per digit, 100 on a wrong code). It does nothing
     * when vibration is off in LockSetting, and any exception is ignored so feedback never
     * interrupts entry.
     */
    public void doVibration(long value) {
        if (LockSetting.get().isVibrationEnabled()) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(value, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(value);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before setContentView so the layout inflates with the dark or light
        // style.
        super.onCreate(savedInstanceState, ThemeUtils.isDark ? com.welrovan.smart.android.core.R.style.LockApp_Dark
                : com.welrovan.smart.android.core.R.style.LockApp_Light);
        setContentView(R.layout.activity_passcode);
        mPasscodeLayout = findViewById(R.id.passlock_layout);
        mPasscodeLayout.setListener(mListener);
        initUserImeage();
        if (getIntent().hasExtra("length")) {
            // The default 4 applies only when the extra exists but is not an int.
            length = getIntent().getIntExtra("length", 4);
            createNew = true;
            // With no code stored, the new code is created at once with the asked length.
            mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY, LockSetting.get().getRecoveryPasscode().isEmpty() ? length : LockSetting.get().getRecoveryPasscodeDigit());
            setTitle(R.string.passcode_title_create);
            showRestOption = false;
            return;
        }
        // With no stored code there is nothing to verify or reset, so the pad starts in create
        // mode.
        if (LockSetting.get().getRecoveryPasscode().isEmpty()) {
            mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
            setTitle(R.string.passcode_title_create);
            showRestOption = false;
        } else {
            // verify_n_create turns a plain verify into a change: verify first, then create.
            if (getIntent().hasExtra("verify_n_create")) {
                createNew = getIntent().getBooleanExtra("verify_n_create", false);
            }
            mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY);
            setTitle(createNew ? R.string.passcode_title_change : R.string.passcode_title_verify_);
            // The reset item is offered only when the device can confirm identity.
            showRestOption = isSecured();
        }
        // Forces onPrepareOptionsMenu to run again with the new showRestOption.
        invalidateOptionsMenu();
    }

    private void initUserImeage() {
        ImageView imageView = findViewById(R.id.image_avatar);
        // The avatar file is written by the crop screen; Glide's disk and memory caches are off so
        // a replaced file shows at once under the same path.
        final File imageFile = new File(getFilesDir(), "_avatar.png");
        if (imageFile.exists()) {
            Glide.with(this).asBitmap()
                    .load(imageFile).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().into(imageView);
        } else {
            imageView.setImageResource(R.drawable.lock_profile_avatar);
        }
    }

    /**
     * With a saved avatar a popup offers change (id 2) or remove (id 3); without one the picker
     * opens directly.
     */
    public void onProfileClick(View v) {
        final File imageFile = new File(getFilesDir(), "_avatar.png");
        PopupMenu popup = new PopupMenu(PasscodeActivity.this, v);
        if (imageFile.exists()) {
            popup.getMenu().add(0, 2, 2, "Change Photo");
            popup.getMenu().add(0, 3, 3, "Remove Photo");
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == 2) {
                        pickImage();
                    } else if (item.getItemId() == 3) {
                        try {
                            if (imageFile.exists())
                                imageFile.delete();
                        } catch (Exception e) {
                        }
                        // Reloading after the delete shows the default avatar resource.
                        initUserImeage();
                    }
                    return false;
                }
            });
            popup.show();
        } else {
            pickImage();
        }
    }

    /**
     * Request code 1 sends the picked URI on to ProfileCropActivity in onActivityResult.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the credential screen moves the pad to create mode; a cancel leaves
        // it verifying.
        if (CODE_AUTHENTICATION_VERIFICATION == requestCode) {
            if (resultCode == RESULT_OK) {
                mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
                setTitle(R.string.passcode_title_create);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                startActivityForResult(new Intent(this, ProfileCropActivity.class).setData(data.getData()), 3);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            initUserImeage();
        }
    }

    private PasscodeLockLayout.IPasscodeListener mListener = new PasscodeLockLayout.IPasscodeListener() {
        @Override
        public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
            // In a change flow the verified pad is reused for the new code, with the asked length
            // when one was given and the layout's default otherwise.
            if (createNew && mode == PasscodeLockLayout.MODE.MODE_VERIFY) {
                setTitle(R.string.passcode_title_create);
                if (length > 0)
                    mPasscodeLayout.switchToCreateMode(length);
                else
                    mPasscodeLayout.switchToCreateMode();
            } else {
                // Otherwise the flow is complete; the length extra tells the caller which length
                // was set.
                if (length > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("length", length);
                    setResult(Activity.RESULT_OK, intent);
                } else
                    setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
            doVibration(50);
        }

        @Override
        public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
            doVibration(100);
        }

        // Cancelling from the pad reports RESULT_CANCELED to the caller.
        @Override
        public void onPasscodeCancel() {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        @Override
        public void onForgotMode() {

        }
    };
}
