/*
 * A passcode entry screen that inflates a pad layout pinned to the bottom, sizes the pad as a
 * square and runs a small state machine over create, confirm and verify modes. init(mode, number,
 * password) sets the mode, shows as many indicator dots as the digit count and installs a pad
 * listener. Each pad input updates the dots, and once the input reaches the digit count it either
 * stores the first entry and slides to confirm, saves the passcode on a match, or checks it
 * against the stored one. A shared enable flag, cleared during the slide and shake animations and
 * restored when they finish, gates the pad buttons. Results go out through IPasscodeListener,
 * which must be set before input counts.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.locker.AnimListenerAdapter;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.settings.LockSetting;

public class PasscodeLockLayout extends FrameLayout {
    /**
     * Each mode carries the title string resource that setNewMode shows; MODE_WAIT also makes
     * isButtonEnable return false.
     */
    public enum MODE {
        MODE_CREATE(R.string.passcode_title_create),
        MODE_CONFIRM(R.string.passcode_title_confirm),
        MODE_VERIFY(R.string.passcode_title_verify),
        MODE_WAIT(R.string.wait_sec);

        int textId;

        MODE(int textResId) {
            this.textId = textResId;
        }
    }

    /**
     * onPasscodeDot fires for every partial input and again just before onPasscodeSuccess in
     * verify mode.
     */
    public interface IPasscodeListener {

        void onPasscodeSuccess(MODE mode);

        void onPasscodeCancel();

        void onPasscodeWrong(MODE mode);

        void onPasscodeDot(MODE mode);

        void onForgotMode();
    }

    /**
     * Indicator dot views in input order; init hides those at an index at or beyond the digit
     * count, so the row shows at most six.
     */
    private static final int[] padDotIds = new int[]{
            R.id.passcode_dot1,
            R.id.passcode_dot2,
            R.id.passcode_dot3,
            R.id.passcode_dot4,
            R.id.passcode_dot5,
            R.id.passcode_dot6,
    };

    private IPasscodeListener mListener;
    private PasscodeLayout mPadLayout;

    public PasscodeLockLayout(Context context) {
        super(context);
        init();
    }

    public PasscodeLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasscodeLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The layout is inflated with attachToRoot false so its params can be given bottom gravity
     * before addView attaches it.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_passcodelock, this, false);
        ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.BOTTOM;
        addView(view);
        mPadLayout = findViewById(R.id.passcode_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPadLayout.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Pad side is the shorter screen edge minus a 30 dp margin on each side, never below 240
        // dp; e.g. if 30 dp is 90 px and 240 dp is 720 px, a 1080 px wide screen gives max(1080 -
        // 180, 720) = 900 px.
        int size = Math.max(Math.min(dm.widthPixels, dm.heightPixels) - Tool.dp2px(30.0F, dm) * 2, Tool.dp2px(240.0F, dm));
        params.width = params.height = size;
        mPadLayout.setLayoutParams(params);
        mPadLayout.requestLayout();
    }

    private ScreenLock screenLock;

    public void setScreenLock(ScreenLock lock) {
        screenLock = lock;
    }

    /**
     * Prefers the ScreenLock's localized text when one was set through setScreenLock, otherwise
     * the app resources.
     */
    public String getLocalString(int id) {
        if (screenLock != null) {
            return screenLock.getLocalizedString(id);
        }
        return getResources().getString(id);
    }

    public void loadTheme(LockInterface skin, boolean updateBg) {
        // The forgot button is looked up only in verify mode and only once, so enableForgot has no
        // effect until loadTheme has run in that mode.
        if (myMode == MODE.MODE_VERIFY && btnForgot == null) {
            btnForgot = findViewById(R.id.btn_forgot);
        }
        if (skin != null) {
            mPadLayout.reLoad(updateBg, skin);
            int titleColor = skin.getColor("passcode_title", Color.WHITE);
            ((TextView) findViewById(R.id.passcode_lock_title)).setTextColor(titleColor);
            Drawable normal = skin.loadDrawable("indicator_normal");
            Drawable selected = skin.loadDrawable("indicator_selected");
            // If either themed drawable is missing, both are replaced by oval circles in theme
            // colors; the normal one is inset 4 dp and the selected one 2 dp, so a selected dot
            // draws larger.
            if (normal == null || selected == null) {
                int colorNormal = skin.getColor("indicator_normal", 0xffdfdfdf);
                int colorSelected = skin.getColor("indicator_selected", Color.WHITE);
                ShapeDrawable circle1 = new ShapeDrawable(new OvalShape());
                circle1.getPaint().setColor(colorNormal);
                ShapeDrawable circle2 = new ShapeDrawable(new OvalShape());
                circle2.getPaint().setColor(colorSelected);
                normal = new LayerDrawable(new Drawable[]{circle1});
                int inset = Tool.dp2px(4, getContext());
                ((LayerDrawable) normal).setLayerInset(0, inset, inset, inset, inset);
                inset = Tool.dp2px(2, getContext());
                selected = new LayerDrawable(new Drawable[]{circle2});
                ((LayerDrawable) selected).setLayerInset(0, inset, inset, inset, inset);
            }
            // Each dot gets its own selector; the selected state is added first because a
            // StateListDrawable uses the first matching entry and the empty state set matches
            // every state.
            for (int i = 0; i < padDotIds.length; i++) {
                StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[]{android.R.attr.state_selected}, selected);
                selector.addState(new int[]{}, normal);
                ((ImageView) findViewById(padDotIds[i])).setImageDrawable(selector);
            }
        }
    }

    public MODE getMode() {
        return myMode;
    }

    private Button btnForgot;
    private String savedPassword = "";
    private MODE myMode = MODE.MODE_VERIFY;
    private boolean enable = true;

    /**
     * Unlike setEnabled, this also sets the enable flag that isButtonEnable reads.
     */
    public void setEnable(boolean val) {
        enable = val;
        mPadLayout.setEnabled(val);
    }

    public void init(final MODE mode) {
        // Fills in the digit count stored by LockSetting.
        init(mode, LockSetting.get().getRecoveryPasscodeDigit());
    }

    @Override
    public void setEnabled(boolean val) {
        mPadLayout.setEnabled(val);
    }

    public void init(final MODE mode, final int number) {
        // Fills in the passcode stored by LockSetting.
        init(mode, number, LockSetting.get().getRecoveryPasscode());
    }


    public void init(final MODE mode, final int number, String mypassword) {
        setNewMode(mode);
        // With no stored passcode there is nothing to verify or confirm, so create mode is forced.
        if (mypassword.isEmpty() && mode != MODE.MODE_CREATE) {
            setNewMode(MODE.MODE_CREATE);
        }

        for (int i = 0; i < padDotIds.length; i++) {
            if (i >= number)
                findViewById(padDotIds[i]).setVisibility(GONE);
            else {
                findViewById(padDotIds[i]).setVisibility(VISIBLE);
            }
        }
        // The listener captures number and mypassword, so calling init again (as
        // switchToCreateMode does) replaces it with fresh values.
        mPadLayout.setPadButtonListener(new PasscodeLayout.IOnPadButtonClickListener() {
            @Override
            public void onPadInput(String currentNumber) {
                if (mListener != null) {
                    // onDotInput selects at most one more dot per call, so the dots follow the
                    // input one digit per callback.
                    onDotInput(currentNumber.length());
                    if (number == currentNumber.length()) {
                        if (myMode == MODE.MODE_CREATE) {
                            // The first entry is kept for the confirm step; animateToLeft then
                            // shows the confirm title and blocks input until the slide back ends.
                            savedPassword = currentNumber;
                            setNewMode(MODE.MODE_CONFIRM);
                            animateToLeft();
                        } else if (myMode == MODE.MODE_CONFIRM) {
                            if (savedPassword.equals(currentNumber)) {
                                // The passcode is saved together with its digit count before
                                // success is reported.
                                LockSetting.get().setRecoveryPasscode(currentNumber, number);
                                mListener.onPasscodeSuccess(myMode);
                            } else {
                                // A mismatch restarts creation; the wrong-confirm text is set
                                // after switchToCreateMode, so it replaces the create title that
                                // animateToLeft just set.
                                switchToCreateMode(number);
                                ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(R.string.passcode_title_confirm_wrong));
                            }
                        } else if (myMode == MODE.MODE_VERIFY && !mypassword.isEmpty()) {
                            if (mypassword.equals(currentNumber)) {
                                // Reporting the final dot first lets the listener react to it
                                // before success.
                                mListener.onPasscodeDot(myMode);
                                mListener.onPasscodeSuccess(myMode);
                            } else {
                                ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(R.string.passcode_title_verify_wrong));
                                // The wrong-passcode text stays until the shake ends and restores
                                // the mode title.
                                mListener.onPasscodeWrong(myMode);
                                shake();
                            }
                        }
                    } else if (!currentNumber.isEmpty()) {
                        // A partial input reports a dot; an empty input, such as after clearing,
                        // reports nothing.
                        mListener.onPasscodeDot(myMode);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Dots are cleared even when no listener is set.
                onDotInput(0);
                if (mListener != null) {
                    mListener.onPasscodeCancel();
                }
            }

            @Override
            public int getMaxInputLimit() {
                // Caps pad input at the digit count used by init.
                return number;
            }

            @Override
            public boolean isButtonEnable() {
                // Input is blocked while an animation holds enable false or in wait mode.
                return enable && myMode != MODE.MODE_WAIT;
            }
        });
    }

    public void enableForgot() {
        if (btnForgot != null) {
            // Shown only on API 22 and up; the click assumes a listener has been set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                btnForgot.setVisibility(View.VISIBLE);
                btnForgot.setOnClickListener(view -> {
                    mListener.onForgotMode();
                });
            }
        }
    }

    public void setNewMode(MODE mode) {
        // The title changes only on an actual mode change, so setting the same mode keeps any
        // message already shown.
        if (myMode != mode) {
            myMode = mode;
            if (findViewById(R.id.passcode_lock_title) != null) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(mode.textId));
            }
        }
    }

    /**
     * The dot row slides back in from the right. The pad and enable flag are reset only when the
     * slide ends, so input stays blocked until then.
     */
    private void animateFromRight() {
        // Clears the dots before the row slides back in empty.
        onDotInput(0);
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(400);
        animation.setAnimationListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mPadLayout.reset(false);
                enable = true;
            }
        });
        // Clearing first makes a running slide give way to this one.
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(animation);
    }

    /**
     * Slides the dot row one parent width to the left over 400 ms and chains animateFromRight, so
     * a mode switch takes 800 ms in all.
     */
    private void animateToLeft() {
        ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(myMode.textId));
        // Blocks pad buttons until animateFromRight's end handler sets enable back.
        enable = false;
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(400);
        animation.setAnimationListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateFromRight();
            }
        });
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(animation);
    }

    private void shake() {
        enable = false;
        // Keyframes swing the dot row left and right with shrinking amplitude over 800 ms; the
        // third is -0.07 × 400 = -28 px.
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(findViewById(R.id.passcode_dot_parent), "translationX", 0, 30, -0.07f * 400, 25, -25, 15, -15, 6, -6, 0);
        mAnimator.setDuration(800);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // End and cancel both restore the title, pad, dots and enable flag, so a cancelled
            // shake does not leave input blocked.
            @Override
            public void onAnimationEnd(Animator animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(myMode.textId));
                mPadLayout.reset(false);
                onDotInput(0);
                enable = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(getLocalString(myMode.textId));
                mPadLayout.reset(false);
                onDotInput(0);
                enable = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAnimator.start();
    }


    // Selects at most one new dot per call; deselects every dot at or beyond count.
    private void onDotInput(int count) {
        // Example: with dots 0 and 1 selected, count 3 selects dot 2 and stops; with dots 0 to 2
        // selected, count 1 clears dots 1 and 2 and keeps dot 0.
        for (int i = 0; i < padDotIds.length; i++) {
            View v = findViewById(padDotIds[i]);
            if (!v.isSelected() && i < count) {
                v.setSelected(true);
                break;
            } else if (v.isSelected() && i >= count) {
                v.setSelected(false);
                // Any animation left on a deselected dot is dropped.
                v.clearAnimation();
            }
        }
    }

    public void setListener(IPasscodeListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Pauses the pad and clears the dots whenever this view is hidden.
     */
    private void close() {
        mPadLayout.pause();
        onDotInput(0);
    }

    public void switchToCreateMode() {
        // Re-inits in create mode with the stored digit count, clears the pad and runs the slide,
        // which keeps input blocked until it ends.
        init(PasscodeLockLayout.MODE.MODE_CREATE);
        mPadLayout.reset(false);
        animateToLeft();
    }


    public void switchToCreateMode(int digit) {
        // Same as above but with an explicit digit count, as used after a failed confirm.
        init(PasscodeLockLayout.MODE.MODE_CREATE, digit);
        mPadLayout.reset(false);
        animateToLeft();
    }

    public void reloadLock(boolean updateBg) {
        // Applies the current lock theme from ThemeHelper.
        loadTheme(ThemeHelper.get().getLock(), updateBg);
    }

    public void setMessage(String text) {
        ((TextView) findViewById(R.id.passcode_lock_title)).setText(text);
    }

    public void setForHidden(boolean val) {
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Resumes the pad when shown; any other visibility pauses it and clears the dots.
        if (visibility == VISIBLE) {
            mPadLayout.resume();
        } else {
            close();
        }
    }
}
