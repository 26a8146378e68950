/*
 * Looks up a drawable in the app's own package by the weather tag at run time, shows it, and uses
 * the tag as the view's accessibility description.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The desktop weather icon: shows the drawable named by a weather tag (weather_icon_*). */
public class WeatherImageView extends ImageView {
    public WeatherImageView(Context context) {
        super(context);
    }

    public WeatherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the drawable of that name, or nothing when there is none. */
    public void loadData(String tag) {
        // getIdentifier returns 0 when no drawable carries that name, and setImageResource(0) then
        // leaves the view without an image.
        int id = getResources().getIdentifier(tag, "drawable", getContext().getPackageName());
        setImageResource(id);
        setContentDescription(tag);
    }
}
