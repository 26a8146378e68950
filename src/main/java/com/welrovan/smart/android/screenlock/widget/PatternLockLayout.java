/*
 * A frame layout that inflates the pattern-lock view and runs it through a stage machine, either
 * recording a new pattern (draw, then confirm) or checking a drawn pattern to unlock.
 * LockPatternView reports each finished stroke to onPatternDetected, which picks the next Stage
 * from mStage. updateStage then sets the title, the input flag and the display mode, and it may
 * chain straight into another stage. Results leave through IOnPatternListener, which
 * setIOnPatternListener stores along with the expected pattern string. Wrong or short strokes are
 * shown in Wrong mode and wiped after a delay by a runnable posted on the pattern view.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.lock.pattern.LockPatternView.Cell;
import com.welrovan.smart.android.lock.pattern.LockPatternView.DisplayMode;
import com.welrovan.smart.android.lock.pattern.LockPatternView.OnPatternListener;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.settings.LockSetting;

import java.util.ArrayList;
import java.util.List;

public class PatternLockLayout extends FrameLayout implements OnPatternListener {

	/**
	 * Time in milliseconds that a wrong or too-short pattern stays on screen before
	 * clearPatternRunnable wipes it.
	 */
	private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;
	protected TextView mMessageText;
	protected LockPatternView mPatternView;
	/**
	 * A copy of the first drawing, kept from Draw until Confirm compares against it. It stays null
	 * until a stroke of at least mMinPatternSize cells is drawn.
	 */
	private List<Cell> mPattern;
	private Stage mStage = Stage.Draw;
	private int mMinPatternSize;

	/**
	 * Each stage carries a title string id and whether the pattern view accepts input; updateStage
	 * applies both.
	 */
	public enum Stage {
		Draw(R.string.lock_draw_an_unlock_pattern, true),
		DrawTooShort(R.string.apmsg_connect_4_dots, true),
		DrawValid(R.string.lock_pattern_recorded,false),
		Confirm(R.string.lock_redraw_pattern_to_confirm,true),
		ConfirmWrong(R.string.msg_try_again, true),
		ConfirmCorrect(R.string.lock_your_new_unlock_pattern, false),
		Unlock(R.string.lock_draw_pattern_to_unlock, true),
		UnlockWrong(R.string.msg_try_again, false),
		Wait(R.string.wait_sec, false),
		;

		public final int messageId;
		public final boolean patternEnabled;

		Stage(int messageId, boolean patternEnabled) {
			this.messageId = messageId;
			this.patternEnabled = patternEnabled;
		}
	}

	private ScreenLock screenLock;

	private Button btnForgot;

	/**
	 * Clears the drawn cells and resets the display to Correct; every delayed-clear path posts
	 * this same instance.
	 */
	private final Runnable clearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mPatternView.clearPattern();
			mPatternView.setDisplayMode(DisplayMode.Correct);
		}
	};
	private IOnPatternListener listener;
	private String unlockPattern;

	public PatternLockLayout(Context context) {
		super(context);
		init();
	}

	public PatternLockLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PatternLockLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates without attaching and then adds the content, so initView can find the title and
	 * pattern views among this frame's children.
	 */
	private void  init() {
		final View content = LayoutInflater.from(getContext()).inflate(R.layout.layout_patternlock, this, false);
		addView(content);
		initView(Stage.Draw);
	}

	public void setScreenLock(ScreenLock lock) {
		this.screenLock = lock;
	}

	/**
	 * Uses ScreenLock's localization when setScreenLock was called, and falls back to app
	 * resources otherwise.
	 */
	public String getLocalString(int messageId) {
		ScreenLock screenLock = this.screenLock;
		if(screenLock != null) {
			return screenLock.getLocalizedString(messageId);
		}
		return getResources().getString(messageId);
	}

	protected boolean isStealthModeEnabled() {
		return false;
	}

	/**
	 * The minimum size is fixed here at 4. The title set below is replaced by updateStage with the
	 * stage's own message. Stealth mode comes from settings only for Unlock.
	 */
	public void initView(Stage patternStage) {
		mMinPatternSize = 4;
		mMessageText = findViewById(R.id.pattern_lock_title);
		mPatternView = findViewById(R.id.pattern_view);
		mMessageText.setText(getLocalString(R.string.lock_draw_pattern_to_unlock));
		if (patternStage == Stage.Unlock) {
			mPatternView.setInStealthMode(LockSetting.get().isPatternHidden());
		} else mPatternView.setInStealthMode(false);//initially false
		if(!isInEditMode()) {
			mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled());
		}
		mPatternView.setOnPatternListener(this);
		updateStage(patternStage);
	}

	/**
	 * Applies the global theme from ThemeHelper; the title falls back to white when the theme has
	 * no "pattern_title" colour.
	 */
	public void loadTheme() {
		mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled());
		mPatternView.setInStealthMode(LockSetting.get().isPatternHidden());
		LockInterface lockPatternTheme = ThemeHelper.get().getLock();
		if (lockPatternTheme != null) {
			mPatternView.loadTheme(lockPatternTheme);
			int titleColor = lockPatternTheme.getColor("pattern_title", Color.WHITE);
			mMessageText.setTextColor(titleColor);
		}
	}

	/**
	 * Binds the forgot button once, on the first call. Until then btnForgot is null, so
	 * enableForgot does nothing.
	 */
	public void loadTheme(LockInterface lockPatternTheme) {
		if(btnForgot == null) {
			btnForgot = findViewById(R.id.btn_forgot_pattern);
			btnForgot.setOnClickListener(v -> {
				if(listener != null) {
					listener.onForgotPattern();
				}
			});
		}
        mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled());
        mPatternView.setInStealthMode(LockSetting.get().isPatternHidden());

		if(lockPatternTheme != null) {
			mPatternView.loadTheme(lockPatternTheme);
			int titleColor = lockPatternTheme.getColor("pattern_title", Color.WHITE);
			mMessageText.setTextColor(titleColor);
		}
	}

	protected void onForgotPassword() {

	}

	protected void removeClearPatternRunnable() {
		mPatternView.removeCallbacks(clearPatternRunnable);
	}

	/**
	 * Removing before posting keeps a single pending clear, so each new wrong stroke restarts the
	 * full 2000 ms wait.
	 */
	protected void postClearPatternRunnable() {
		removeClearPatternRunnable();
		mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
	}

	/**
	 * A new stroke cancels any pending clear, so the delayed wipe cannot erase the pattern now
	 * being drawn.
	 */
	public void onPatternStart() {
		removeClearPatternRunnable();
		mPatternView.setDisplayMode(DisplayMode.Correct);
	}

	public void onPatternCleared() {
		removeClearPatternRunnable();
	}

	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	/**
	 * When setIOnPatternListener gave a non-null pattern string, only that is matched; otherwise
	 * the recovery pattern from LockSetting is used.
	 */
	protected boolean isPatternCorrect(List<LockPatternView.Cell> pattern) {
		final String patternShal = LockPatternUtils.patternToSha1(pattern);
		String pat = unlockPattern;
		if(pat != null)
			return patternShal.equals(pat);
		return patternShal.equals(LockSetting.get().getRecoveryPattern());
	}

	protected void onCancel() {
	}

	protected void onSuccess(List<LockPatternView.Cell> pattern) {
		if(listener != null) {
			listener.onPatternSuccess(mStage, pattern);
		}
	}

	protected void onWrongPattern() {
		if(listener != null) {
			listener.onPatternWrong(mStage);
		}
	}

	public void setMessage(String message) {
		mMessageText.setText(message);
	}

	/**
	 * Some stages chain by recursion. For example, a valid first drawing enters DrawValid: its
	 * title is set and input is disabled, and then Confirm at once sets its own title, turns input
	 * on and clears the view.
	 */
	public void updateStage(Stage stage) {
		mStage = stage;
		if (mStage == Stage.DrawTooShort) {
			// The too-short message is formatted with mMinPatternSize (4) through the context's
			// resources, not getLocalString.
			mMessageText.setText(getContext().getString(mStage.messageId, mMinPatternSize));
		} else {
			String text = getLocalString(mStage.messageId);
			mMessageText.setText(text);
		}
		mPatternView.setInputEnabled(mStage.patternEnabled);
		switch (mStage) {
		case Draw:
			mPatternView.clearPattern();
			break;
		case DrawTooShort:
			mPatternView.setDisplayMode(DisplayMode.Wrong);
			postClearPatternRunnable();
			break;
		case DrawValid:
			updateStage(Stage.Confirm);
			break;
		case Confirm:
			mPatternView.clearPattern();
			break;
		case ConfirmWrong:
			mPatternView.setDisplayMode(DisplayMode.Wrong);
			postClearPatternRunnable();
			// Back to Draw, keeping the "try again" title; the listener is told of ConfirmWrong.
			updateStage(Stage.Draw);
			// updateStage(Draw) has just set the Draw title, so this line puts the try-again text
			// back afterwards.
			mMessageText.setText(getLocalString(Stage.ConfirmWrong.messageId));
			if(listener != null) {
				listener.onPatternWrong(Stage.ConfirmWrong);
			}
            break;
		case ConfirmCorrect:
			if(listener != null) {
				// Reports the stored first drawing; input stays off because ConfirmCorrect
				// disables the pattern view.
				listener.onPatternSuccess(mStage, mPattern);
			}
			break;
		case Unlock:
			break;
		case UnlockWrong:
			// Back to Unlock with input on; the "try again" title stays. The Wrong display mode
			// is set afterwards so the reset does not override it.
			mStage = Stage.Unlock;
			mPatternView.setInputEnabled(true);
			postClearPatternRunnable();
			mPatternView.setDisplayMode(DisplayMode.Wrong);
			break;
		}
	}

	/**
	 * Routes a finished stroke by the current stage; stages not listed here, such as Wait, ignore
	 * it.
	 */
	public void onPatternDetected(List<Cell> pattern) {
		switch (mStage) {
			case Draw:
			case DrawTooShort:
				if (pattern.size() < mMinPatternSize) {
					updateStage(Stage.DrawTooShort);
				} else {
					// Stores a copy so later changes to the list passed in cannot alter the
					// pattern to be confirmed.
					mPattern = new ArrayList<Cell>(pattern);
					updateStage(Stage.DrawValid);
				}
				break;
			case Confirm:
			case ConfirmWrong:
				// List equality compares cells in order, so the same cells drawn in a different
				// order count as wrong.
				if (pattern.equals(mPattern)) {
					updateStage(Stage.ConfirmCorrect);
				} else {
					updateStage(Stage.ConfirmWrong);
				}
				break;
			case Unlock:
				if (isPatternCorrect(pattern)) {
					onSuccess(pattern);
					break;
				}
				mMessageText.setText(getLocalString(R.string.msg_try_again));
				mPatternView.setDisplayMode(DisplayMode.Wrong);
				postClearPatternRunnable();
				// UnlockWrong sets mStage back to Unlock, so the next stroke is checked again.
				updateStage(Stage.UnlockWrong);
				// Strokes shorter than the minimum still show as wrong but are not reported; a
				// 3-cell stroke, for example, never calls onPatternWrong.
				if (pattern.size() >= mMinPatternSize) {
					if(listener != null) {
						listener.onPatternWrong(Stage.Unlock);
					}
				}
				break;
		}
	}

	/**
	 * The pattern string is compared with LockPatternUtils.patternToSha1 output; passing null
	 * makes unlock checks use the recovery pattern.
	 */
	public void setIOnPatternListener(String pattern, IOnPatternListener l) {
		this.listener = l;
		unlockPattern = pattern;
	}

	public void setViewPager(ViewPager viewPager) {
		mPatternView.setViewPager(viewPager);
	}

	/**
	 * Shows the button only on API 22 or later, and only after loadTheme(LockInterface) has bound
	 * it.
	 */
	public void enableForgot() {
		if(btnForgot != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				btnForgot.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Overrides the current stage's input flag until the next updateStage call sets it again.
	 */
	public void setEnable(boolean flag) {
		mPatternView.setInputEnabled(flag);
	}

	public void setForHidden(boolean isHidden) {

	}

	/**
	 * Callbacks for confirmed or unlocked patterns, wrong attempts tagged with their stage, and
	 * taps on the forgot button.
	 */
	public interface IOnPatternListener {
		public void onPatternSuccess(Stage stage, List<Cell> pattern);
		public void onPatternWrong(Stage stage);
		public void onForgotPattern();
	}
}
