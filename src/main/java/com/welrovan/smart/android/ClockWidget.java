/*
 * Stacks two centred, full-width TextClocks vertically. The large time line has 12- and 24-hour
 * patterns, and the clock picks between them. The smaller weekday-and-date line uses the same
 * pattern in both modes. Colours and the time's shadow are read from ThemeSettings once, at
 * construction.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextClock;

import com.welrovan.smart.android.settings.ThemeSettings;

/** The launcher's own clock widget: time and date, full width on the workspace. */
public class ClockWidget extends LinearLayout {
    public ClockWidget(Context context) {
        this(context, null);
    }

    public ClockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ThemeSettings theme = ThemeSettings.get(context);
        TextClock time = new TextClock(context);
        time.setFormat12Hour("h:mm");
        time.setFormat24Hour("HH:mm");
        // setTextSize with one argument takes scaled pixels (sp).
        time.setTextSize(48);
        time.setTextColor(theme.getClockTimeColor());
        // Shadow radius 4, drawn 2 pixels down; the date gets no shadow.
        time.setShadowLayer(4, 0, 2, theme.getClockTimeShadowColor());
        TextClock date = new TextClock(context);
        date.setFormat12Hour("EEEE, d MMMM");
        date.setFormat24Hour("EEEE, d MMMM");
        date.setTextSize(16);
        date.setTextColor(theme.getClockDateColor());
        time.setGravity(Gravity.CENTER);
        date.setGravity(Gravity.CENTER);
        addView(time, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(date, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
