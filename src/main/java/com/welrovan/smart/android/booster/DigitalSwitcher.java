/*
 * A text switcher that builds its own digit views and keeps the look they share. That look is text
 * color, shadow color, size, shadow geometry and typeface. Attributes are read before setFactory,
 * because makeView uses them to style each child, pulling theme colors when the view is a widget.
 * The setLockPack variants store a new look in the fields and apply it. toAmoledUI forces white
 * without a shadow and leaves the fields alone, so reset can later reapply them. The overloads
 * that take a separator style it to match.
 */
package com.welrovan.smart.android.booster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.utils.TypefaceHelper;

public class DigitalSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {

	/**
	 * Last view built by makeView. toAmoledUI and reset do nothing while it is null, that is,
	 * before the factory has built a view.
	 */
	private TextView myTextView;
	private int mShadowColor = Color.BLACK;
	private int mTextColor = Color.WHITE;
	float mTextSize = 57.0f;
	private float mShadowRadius, mShadowDx, mShadowDy;
	public Typeface mTypeface = null;

	private boolean isWidget = false;

	public DigitalSwitcher(Context context) {
		this(context, null);
	}

	public DigitalSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalSwitcher);
		// is_widget defaults to true, so without the attribute makeView reads colors and typeface
		// from the theme. Dimensions are read as whole pixels, with a default size of 57 px.
		isWidget = a.getBoolean(R.styleable.DigitalSwitcher_is_widget, true);
		mTextSize = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_size, 57);
		mShadowDx = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dx, 0);
		mShadowDy = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dy, 0);
		mShadowRadius = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_radius, 0);
		a.recycle();

		// setFactory makes the switcher call makeView for its child views, so the fields above
		// must already be set.
		setFactory(this);
	}

	@Override
	public View makeView() {
		TextView textView = new TextView(getContext());

		// In the layout editor a placeholder digit is shown and theme settings are skipped.
		if (isInEditMode()) {
			 textView.setText("0");
		} else {
			if (isWidget) {
				ThemePack themePack = ThemeFactory.get(getContext()).getTheme();
				mTextColor = ThemeSettings.get(getContext()).getClockTimeColor();
				mShadowColor = ThemeSettings.get().getClockTimeShadowColor();
				mTypeface = themePack.getWidgetTypeface();
			}
		}

		// A bundled font is used when neither the widget theme nor an earlier call supplied a
		// typeface.
		if (mTypeface == null) {
			mTypeface = TypefaceHelper.get(getContext(), "font/helveticanue.ttf");
		}
		
		textView.setTypeface(mTypeface);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		textView.setTextColor(mTextColor);
		// A shadow color of 0 means no shadow layer is set.
		if (mShadowColor != 0) {
			textView.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
		}
		myTextView = textView;
		return textView;
	}
	
	/**
	 * Storing the lock pack's values in the fields lets reset restore them after toAmoledUI.
	 */
	public void setLockPack(LockInterface lp) {
		mTextColor =  lp.getColor("clock_time", Color.WHITE);
        this.mShadowColor= lp.getColor("clock_time_shadow", 0x1F000000);
		mTypeface =   lp.getTimeTypeface();
		applyToAllChildren(mTextColor, mTypeface, mShadowColor);
	}

	public void setLockPack(LockInterface lp, TextView txt) {
		this.mTextColor =  lp.getColor("clock_time", Color.WHITE);
        this.mShadowColor= lp.getColor("clock_time_shadow", 0x1F000000);
        this.mTypeface = lp.getTimeTypeface();
		applyToAllChildren(mTextColor, mTypeface, mShadowColor);

			// The separator gets the same size, color, typeface and shadow as the digits. A shadow
			// color of 0 clears its shadow.
			txt.setTextColor(mTextColor);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			if (mTypeface != null) {
				txt.setTypeface(mTypeface);
			}
			if (mShadowColor != 0) {
				txt.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
			} else {
				Paint paint = txt.getPaint();
				paint.clearShadowLayer();
			}
	}

	/**
	 * Both digit views (the shown one and the next) take the typeface at once.
	 */
	public void updateTypeface(Typeface tff) {
		mTypeface = tff;
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTypeface(tff);
		}
	}
	
	public void toAmoledUI() {
		if (myTextView != null) {
			// A shadow of 0 clears the shadow layer.
			applyToAllChildren(Color.WHITE, mTypeface, 0);
		}
	}
	
	/**
	 * The stored color and shadow fields stay unchanged, so a later reset brings the lock or theme
	 * look back.
	 */
	public void toAmoledUI(TextView dot) {
		if (myTextView != null) {
			applyToAllChildren(Color.WHITE, mTypeface, 0);
			dot.setTextColor(Color.WHITE);
			if (mTypeface != null) {
				dot.setTypeface(mTypeface);
			}
			Paint paint = dot.getPaint();
			paint.clearShadowLayer();
		}
	}
	
	public void reset() {
		if (myTextView != null) {
			applyToAllChildren(mTextColor, mTypeface, mShadowColor);
		}
	}
	
	/**
	 * Unlike reset, this works before any view is built, because it only reads the fields.
	 */
	public void copyReset(TextView dot) {

			dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			dot.setTextColor(mTextColor);
			if (mTypeface != null) {
				dot.setTypeface(mTypeface);
			}
			if (mShadowColor != 0) {
				dot.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
			} else {
				Paint paint = dot.getPaint();
				paint.clearShadowLayer();
			}
	}

	/**
	 * hexTimeShadow only chooses between drawing and clearing the shadow. A drawn shadow always
	 * uses mShadowColor and the stored radius and offsets. A null typeface leaves each child's
	 * current one in place.
	 */
	private void applyToAllChildren(final int hexColor, final Typeface tff, final int hexTimeShadow) {
		for (int i = 0; i < getChildCount(); i++) {
			final View childView = getChildAt(i);
			if (childView instanceof TextView) {
				final TextView txv = (TextView) childView;
				txv.setTextColor(hexColor);
				if (tff != null) {
					txv.setTypeface(tff);
				}
				if (hexTimeShadow != 0) {
					txv.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
				} else {
					Paint paint = txv.getPaint();
					paint.clearShadowLayer();
				}
			}
		}
	}
}
