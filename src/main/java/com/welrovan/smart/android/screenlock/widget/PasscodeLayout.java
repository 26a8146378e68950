/*
 * Builds twelve TextView keys itself in a 3x4 grid and routes every tap through onKey, which keeps
 * the typed digits in mCurrent and reports the whole string to the listener after each change. A
 * key's role is its tag, a digit string or the CANCEL or DELETE marker, so labels can be shuffled
 * without changing how taps are read. Taps are ignored with no listener, while paused, while
 * disabled, or when the listener says buttons are off. Setting a listener, pausing, reset and
 * cancel all drop the typed digits.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The number pad of the passcode lock: three columns of digits, then cancel, 0 and delete. It
 * collects up to the listener's limit of digits and reports each change.
 */
public class PasscodeLayout extends ViewGroup {

    /**
     * getMaxInputLimit and isButtonEnable are read on every tap, so their answers may change
     * between taps.
     */
    public interface IOnPadButtonClickListener {
        void onPadInput(String currentNumber);

        void onCancel();

        int getMaxInputLimit();

        boolean isButtonEnable();
    }

    /**
     * Tag values for the two non-digit keys; they cannot clash with the one-character digit tags.
     */
    private static final String CANCEL = "cancel", DELETE = "delete";
    private IOnPadButtonClickListener mListener;
    private String mCurrent = "";
    private boolean mPaused = false;
    private final List<TextView> mDigits = new ArrayList<>();

    public PasscodeLayout(Context context) {
        this(context, null);
    }

    public PasscodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children 0 to 11 are made in grid order, and setDigits, onMeasure and onLayout all rely
        // on exactly these twelve children by index.
        for (int i = 0; i < 12; i++) {
            TextView key = new TextView(context);
            key.setGravity(Gravity.CENTER);
            key.setTextColor(Color.WHITE);
            key.setTextSize(26);
            addView(key);
            key.setOnClickListener(this::onKey);
        }
        setDigits(false);
    }

    /** Puts the digits on the keys, in a new random order when randomKeyboard is on. */
    private void setDigits(boolean randomKeyboard) {
        List<String> digits = new ArrayList<>();
        for (int i = 1; i <= 9; i++) digits.add(String.valueOf(i));
        digits.add("0");
        if (randomKeyboard) Collections.shuffle(digits);
        for (int i = 0; i < 12; i++) {
            TextView key = (TextView) getChildAt(i);
            // Positions 0-8 take the first nine digits, 9 is cancel, 10 the tenth digit and 11
            // delete; unshuffled this gives 1-9, then cancel, 0, delete.
            String tag = i < 9 ? digits.get(i) : i == 9 ? CANCEL : i == 10 ? digits.get(9) : DELETE;
            key.setTag(tag);
            // Only the visible label is localised or a symbol; onKey reads the tag.
            key.setText(tag.equals(CANCEL) ? getResources().getString(R.string.btn_cancel) : tag.equals(DELETE) ? "\u232b" : tag);
        }
    }

    private void onKey(View v) {
        if (mListener == null || mPaused || !isEnabled() || !mListener.isButtonEnable()) return;
        String tag = (String) v.getTag();
        if (CANCEL.equals(tag)) {
            mCurrent = "";
            mListener.onCancel();
            return;
        }
        if (DELETE.equals(tag)) {
            // Delete on an empty entry returns before the listener hears anything.
            if (mCurrent.isEmpty()) return;
            mCurrent = mCurrent.substring(0, mCurrent.length() - 1);
        } else {
            // A digit typed with the entry already at the limit starts a new one: limit 4 with
            // "1234" held and "5" gives "5". Since the entry is cleared below on reaching the
            // limit, this only fires if the limit shrank between taps.
            if (mCurrent.length() >= mListener.getMaxInputLimit()) mCurrent = "";
            mCurrent += tag;
        }
        String now = mCurrent;
        // On reaching the limit the entry is cleared but the full code is still reported: with
        // limit 4, the fourth digit reports "1234" and the next digit starts afresh.
        if (now.length() >= mListener.getMaxInputLimit()) mCurrent = "";
        mListener.onPadInput(now);
    }

    public void setPadButtonListener(IOnPadButtonClickListener listener) {
        mListener = listener;
        // A new listener never sees digits typed for the previous one.
        mCurrent = "";
    }

    /** Applies the lock theme's key colour; a random keyboard gets a new digit order. */
    public void reLoad(boolean randomKeyboard, LockInterface lp) {
        setDigits(randomKeyboard);
        int color = lp.getColor("passcode_button", Color.WHITE);
        for (int i = 0; i < getChildCount(); i++) ((TextView) getChildAt(i)).setTextColor(color);
    }

    /** Drops the digits typed so far. */
    public void reset(boolean animate) {
        mCurrent = "";
    }

    public void pause() {
        // While paused every tap is dropped until resume, and the digits typed so far are lost
        // rather than kept.
        mPaused = true;
        mCurrent = "";
    }

    public void resume() {
        mPaused = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keys are disabled too so their own look follows the pad; onKey also checks isEnabled.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever the spec mode, the pad takes the full size offered; each key gets a third of
        // the width and a quarter of the height, so 900x1200 gives 300x300 keys.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h / 4, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = (r - l) / 3, ch = (b - t) / 4;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i goes to column i % 3 and row i / 3, so child 10 sits in the middle of the
            // bottom row.
            int x = (i % 3) * cw, y = (i / 3) * ch;
            getChildAt(i).layout(x, y, x + cw, y + ch);
        }
    }
}
