package com.welrovan.smart.android.lock;

import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.List;

/**
 * Verifies the stored unlock pattern, or records a new one (extra "create_only", or no pattern
 * stored); "verify_n_create" verifies first, then records. A recorded pattern is stored as its
 * SHA-1 (LockPatternUtils.patternToSha1). Ends with RESULT_OK on success.
 */
public class PatternActivity extends LocalizationFragmentActivity {
    private PatternLockLayout mPatternLayout;
    private boolean mCreateAfterVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ThemeUtils.isDark ? com.welrovan.smart.android.core.R.style.LockApp_Dark
                : com.welrovan.smart.android.core.R.style.LockApp_Light);
        LockSetting.init(getApplicationContext());
        mPatternLayout = new PatternLockLayout(this);
        setContentView(mPatternLayout);
        mCreateAfterVerify = getIntent().getBooleanExtra("verify_n_create", false);
        boolean create = getIntent().getBooleanExtra("create_only", false)
                || LockSetting.get().getRecoveryPattern().isEmpty();
        mPatternLayout.setIOnPatternListener(null, new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> pattern) {
                if (stage == PatternLockLayout.Stage.ConfirmCorrect) {
                    LockSetting.get().setRecoveryPattern(LockPatternUtils.patternToSha1(pattern));
                    setResult(RESULT_OK);
                    finish();
                } else if (mCreateAfterVerify) {
                    mCreateAfterVerify = false;
                    mPatternLayout.initView(PatternLockLayout.Stage.Draw);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onPatternWrong(PatternLockLayout.Stage stage) {
            }

            @Override
            public void onForgotPattern() {
            }
        });
        mPatternLayout.initView(create ? PatternLockLayout.Stage.Draw : PatternLockLayout.Stage.Unlock);
        mPatternLayout.loadTheme(null);
    }
}
