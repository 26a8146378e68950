/*
 * Shows the current time as four animated digit switchers plus a separator, an AM/PM label and a
 * date line, all inflated from a layout picked by XML attributes. setCurrentTime reads the
 * 12/24-hour setting and the clock, then passes hour and minute to setTime. setTime splits them
 * into tens and units and sends only the digits that changed, so only those switchers animate. The
 * cached digit fields are shared by setTime, toAmoledUI and toColorUI. Those two restyling methods
 * zero the cache before redrawing the time.
 */
package com.welrovan.smart.android.booster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DigitalClockView extends RelativeLayout {

	/**
	 * Used when setCurrentTime gets false. The lock pattern below is rebuilt by updateLockPack
	 * with the locale saved in lock settings, and uses the device default locale until then.
	 */
	private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
	private DateFormat mDateTimeStampFormatLock = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
	private final TextView dot, tvAm, tvDate;
	private final int mAnimIn, mAnimOut, layoutId;
	private final DigitalSwitcher mHour1, mHour2, mMin1, mMin2;
	/**
	 * Digits of the time now on screen. setTime compares against them, so an unchanged digit is
	 * never re-sent and does not animate.
	 */
	private int mCurrHourNum1, mCurrHourNum2, mCurrMinNum1, mCurrMinNum2;
	
	public DigitalClockView(Context context) {
		this(context, null);
	}

	public DigitalClockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DigitalClockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The layout falls back to a default widget layout. An animation id of 0 means no
		// animation.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalClockView);
		layoutId = a.getResourceId(R.styleable.DigitalClockView_digital_layout, R.layout.digital_clock_widget_);
		mAnimIn = a.getResourceId(R.styleable.DigitalClockView_anim_in, 0);
		mAnimOut = a.getResourceId(R.styleable.DigitalClockView_anim_out, 0);
		a.recycle();

		View.inflate(getContext(), layoutId, this);

		mHour1 = findViewById(R.id.digital_hour1);
		mHour2 = findViewById(R.id.digital_hour2);
		mMin1 = findViewById(R.id.digital_min1);
		mMin2 = findViewById(R.id.digital_min2);
		dot = findViewById(R.id.digital_dot);
		dot.setText(":");
		// The separator takes the pixel size the last minute switcher read from its attributes, so
		// it matches the digits.
		dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMin2.mTextSize);
		// On this one device model no animations are set, so digits swap without animating.
		if (Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
		}
		else{
			// Each animation is loaded once, and the same instance is given to all four switchers.
			Animation animIn = mAnimIn != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimIn) : null;
			Animation animOut = mAnimOut != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimOut) : null;
			mHour1.setInAnimation(animIn);
			mHour2.setInAnimation(animIn);
			mMin1.setInAnimation(animIn);
			mMin2.setInAnimation(animIn);
			mHour1.setOutAnimation(animOut);
			mHour2.setOutAnimation(animOut);
			mMin1.setOutAnimation(animOut);
			mMin2.setOutAnimation(animOut);

		}
		
		// The cache and the shown text both start at 0, so setTime's first comparison matches what
		// is on screen.
		mCurrHourNum1 = 0;
		mCurrHourNum2 = 0;
		mCurrMinNum1 = 0;
		mCurrMinNum2 = 0;

		mHour1.setText(String.valueOf(0));
		mHour2.setText(String.valueOf(mCurrHourNum2));
		mMin1.setText(String.valueOf(mCurrMinNum1));
		mMin2.setText(String.valueOf(mCurrMinNum2));

		tvAm = findViewById(R.id.am_view);
		tvDate = findViewById(R.id.date_view);
	}

	public DigitalClockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalClockView);
		layoutId = a.getResourceId(R.styleable.DigitalClockView_digital_layout, R.layout.digital_clock_widget_);
		mAnimIn = a.getResourceId(R.styleable.DigitalClockView_anim_in, 0);
		mAnimOut = a.getResourceId(R.styleable.DigitalClockView_anim_out, 0);
		a.recycle();

		View.inflate(getContext(), layoutId, this);

		mHour1 = findViewById(R.id.digital_hour1);
		mHour2 = findViewById(R.id.digital_hour2);
		mMin1 = findViewById(R.id.digital_min1);
		mMin2 = findViewById(R.id.digital_min2);
		dot = findViewById(R.id.digital_dot);
		dot.setText(":");
		if (Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
		}
		else{
			Animation animIn = mAnimIn != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimIn) : null;
			Animation animOut = mAnimOut != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimOut) : null;
			mHour1.setInAnimation(animIn);
			mHour2.setInAnimation(animIn);
			mMin1.setInAnimation(animIn);
			mMin2.setInAnimation(animIn);
			mHour1.setOutAnimation(animOut);
			mHour2.setOutAnimation(animOut);
			mMin1.setOutAnimation(animOut);
			mMin2.setOutAnimation(animOut);

		}
		
		mCurrHourNum1 = 0;
		mCurrHourNum2 = 0;
		mCurrMinNum1 = 0;
		mCurrMinNum2 = 0;

		mHour1.setText(String.valueOf(0));
		mHour2.setText(String.valueOf(mCurrHourNum2));
		mMin1.setText(String.valueOf(mCurrMinNum1));
		mMin2.setText(String.valueOf(mCurrMinNum2));

		tvAm = findViewById(R.id.am_view);
		tvDate = findViewById(R.id.date_view);
	}

	/**
	 * The last minute switcher is also handed the separator, so the separator takes the same
	 * color, typeface and shadow as the digits.
	 */
	public void updateLockPack(LockInterface lp) {
		mDateTimeStampFormatLock = new SimpleDateFormat("EEEE, MMMM dd", LockSetting.getLock().getLocaleSaved());

		mHour1.setLockPack(lp);
		mHour2.setLockPack(lp);
		mMin1.setLockPack(lp);
		mMin2.setLockPack(lp, dot);

	}
	
	public void updateTypeface(Typeface tff){
		mHour1.updateTypeface(tff);
		mHour2.updateTypeface(tff);
		dot.setTypeface(tff);
		mMin1.updateTypeface(tff);
		mMin2.updateTypeface(tff);
	}

	/**
	 * Zeroing the cache before setCurrentTime makes setTime re-send every digit that isn't 0. For
	 * example, at 10:05 the digits 1 and 5 are re-sent and the two 0 digits are not.
	 */
	public void toAmoledUI() {
		mCurrHourNum1 = 0;
		mCurrHourNum2 = 0;
		mCurrMinNum1 = 0;
		mCurrMinNum2 = 0;
		mHour1.toAmoledUI();
		mHour2.toAmoledUI();
		mMin1.toAmoledUI();
		mMin2.toAmoledUI(dot);
		setCurrentTime( true);
	}
    
	public void toColorUI(){
		mCurrHourNum1 = 0;
		mCurrHourNum2 = 0;
		mCurrMinNum1 = 0;
		mCurrMinNum2 = 0;
		mHour1.reset();
		mHour2.reset();
		mMin1.reset();
		mMin2.reset();
		// After each switcher restores its stored look, the separator copies the look of the last
		// minute switcher.
		mMin2.copyReset(dot);
		setCurrentTime(true);
    }
	
    public void reset(){
        
    }
    
	public void copyResetTo(){
		mMin2.copyReset(dot);
    }
    
	public void setCurrentTime(boolean lock)
    {
		final boolean b24 = AppSettings.get().is24Time(getContext());
		final Calendar calendar = Calendar.getInstance();
		
		// In 12-hour mode Calendar.HOUR gives 0 at midnight and noon, which is shown as 12. For
		// example, 12:30 reads as hour 0 and becomes 12.
		int hour = calendar.get(b24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
		if (hour == 0 && !b24) {
			hour = 12;
		}
		setTime(hour, calendar.get(Calendar.MINUTE));
		
		// INVISIBLE keeps the label's space in the layout, so the digits do not shift when the
		// mode changes.
		tvAm.setVisibility(b24 ? View.INVISIBLE : View.VISIBLE);
		if (!b24) {
			tvAm.setText(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");		
		}

		String dateStamp = null;
		 // A true argument picks the long lock-screen pattern with the saved locale.
		 if(lock){
			dateStamp = mDateTimeStampFormatLock.format(new Date().getTime());
		} else {
			dateStamp = mDateTimeStampFormat.format(new Date().getTime());
		}
		tvDate.setText(dateStamp);
    }

	/**
	 * Each part is split into tens and units and compared with the cache. For example, hour 9 with
	 * cached digits 1 and 2 gives 0 and 9; both differ, so both are set. If the whole value equals
	 * the cached one, nothing is touched.
	 */
	public void setTime(int hour, int min) {
		if (hour != mCurrHourNum1 * 10 + mCurrHourNum2) {
			final int hour1 = hour / 10;
			final int hour2 = hour % 10;
			if (hour1 != mCurrHourNum1) {
				mCurrHourNum1 = hour1;
				mHour1.setText(String.valueOf(mCurrHourNum1));
			}
			if (hour2 != mCurrHourNum2) {
				mCurrHourNum2 = hour2;
				mHour2.setText(String.valueOf(mCurrHourNum2));
			}
		}
		
		if (min != mCurrMinNum1 * 10 + mCurrMinNum2) {
			final int min1 = min / 10;
			final int min2 = min % 10;
			if (min1 != mCurrMinNum1) {
				mCurrMinNum1 = min1;
				mMin1.setText(String.valueOf(mCurrMinNum1));
			}
			if (min2 != mCurrMinNum2) {
				mCurrMinNum2 = min2;
				// The new units minute is stored even when the switcher has no next view, and in
				// that case its text is left as it is.
				if (mMin2.getNextView() != null) {
					mMin2.setText(String.valueOf(mCurrMinNum2));
				}
			}
		}
	}
}
