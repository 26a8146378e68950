/*
 * Draws a half-oval sun path with the sun placed by the time of day, plus a wind line along the
 * top. setData copies what it needs from OneCallResults into fields, formats both times at the
 * place's fixed UTC offset and asks for a redraw. onDraw only reads those fields, and it draws
 * nothing until setData has accepted data once.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * The sun's path from sunrise to sunset with its current place (the place's local times at both
 * ends), and the wind: direction arrow, compass point and speed in the preferred units.
 */
public class SunWindView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private long sunrise, sunset, now;
    private String riseText = "", setText = "", windText = "", windArrow = "";
    private boolean night;
    private boolean hasData;

    public SunWindView(Context context) {
        this(context, null);
    }

    public SunWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and multiplied by density, so strokes and text keep their physical
        // size across screens.
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(2 * density);
        arcPaint.setColor(0x99ffffff);
        arcPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
        sunPaint.setColor(0xffffd54f);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(13 * density);
        iconPaint.setColor(0xffffffff);
        iconPaint.setTextSize(20 * density);
        try {
            // If the font asset cannot be loaded, the icon paint keeps the default typeface.
            iconPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/weathericons-regular-webfont.ttf"));
        } catch (Exception ignored) {
        }
    }

    public void setData(OneCallResults data, boolean night) {
        // Without a Sys block the call is ignored and the previous drawing stays.
        if (data == null || data.getSys() == null) return;
        this.night = night;
        sunrise = data.getSys().getSunrise();
        sunset = data.getSys().getSunset();
        // The current time is taken here rather than in onDraw, so the sun stays where it was
        // until setData is called again.
        now = System.currentTimeMillis() / 1000;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The zone has the API's offset and no daylight rule: with an offset of 19800 s, a sunrise
        // at 00:30 UTC prints as 06:00.
        format.setTimeZone(new SimpleTimeZone(data.getTimezone() * 1000, "place"));
        riseText = format.format(new Date(sunrise * 1000L));
        setText = format.format(new Date(sunset * 1000L));
        if (data.getWind() != null) {
            double mph = data.getWind().getSpeed();
            String speed = UnitsUtils.INSTANCE.getPreferredUnits(getContext()) == Units.METRIC
                    ? Math.round(mph * 1.609344) + " km/h" : Math.round(mph) + " mph";
            windArrow = WeatherIconMap.getDirection(data.getWind().getDeg());
            windText = WeatherIconMap.getFromByDegrees(data.getWind().getDeg(), getContext()) + " " + speed;
        } else {
            windArrow = "";
            windText = "";
        }
        hasData = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData) return;
        float w = getWidth(), h = getHeight();
        float pad = textPaint.getTextSize() * 2;
        float bottom = h - pad;
        // The oval's box runs vertically from pad to 2*bottom - pad, so its centre sits on the
        // baseline at bottom. The 180° sweep starting at 180° therefore draws only the upper half.
        arc.set(pad, pad, w - pad, bottom * 2 - pad);
        canvas.drawArc(arc, 180, 180, false, arcPaint);
        canvas.drawLine(pad / 2, bottom, w - pad / 2, bottom, arcPaint);
        if (!night && sunset > sunrise) {
            // The share of daylight passed is clamped to 0..1, so before sunrise the sun sits at
            // the left end and after sunset at the right. Halfway through the day gives an angle
            // of π/2, the top of the arc.
            double fraction = Math.min(1, Math.max(0, (now - sunrise) / (double) (sunset - sunrise)));
            double angle = Math.PI * (1 - fraction);
            float cx = arc.centerX() + (float) (Math.cos(angle) * arc.width() / 2);
            float cy = arc.centerY() - (float) (Math.sin(angle) * arc.height() / 2);
            canvas.drawCircle(cx, cy, textPaint.getTextSize() * 0.6f, sunPaint);
        }
        float textY = bottom + WeatherIconMap.getTextPaintOffset(textPaint) + pad / 2;
        canvas.drawText(riseText, pad / 2, textY, textPaint);
        canvas.drawText(setText, w - pad / 2 - textPaint.measureText(setText), textY, textPaint);
        float windY = pad / 2 + WeatherIconMap.getTextPaintOffset(iconPaint);
        canvas.drawText(windArrow, pad / 2, windY, iconPaint);
        canvas.drawText(windText, pad / 2 + iconPaint.measureText(windArrow) + pad / 4,
                pad / 2 + WeatherIconMap.getTextPaintOffset(textPaint), textPaint);
    }
}
