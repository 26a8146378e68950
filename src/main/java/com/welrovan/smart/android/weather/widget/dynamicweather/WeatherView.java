/*
 * Hosts one BaseDrawer and redraws it in a self-scheduling loop. Each onDraw passes the uptime
 * clock to the drawer and, while running, posts the next frame about 33 ms later, roughly 30
 * frames a second.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** The weather screen's animated background; it animates between onResume and onPause. */
public class WeatherView extends View {
    private static final long FRAME_MS = 33;
    private BaseDrawer drawer;
    private boolean running;

    public WeatherView(Context context) {
        super(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerType(BaseDrawer.Type type) {
        // Asking for the current type keeps the existing drawer and its cached gradient.
        if (drawer != null && drawer.getType() == type) return;
        drawer = new BaseDrawer(type);
        invalidate();
    }

    public void onResume() {
        running = true;
        invalidate();
    }

    public void onPause() {
        // A frame already posted still draws, but it schedules no further frame.
        running = false;
    }

    public void onDestroy() {
        running = false;
        drawer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer == null) return;
        drawer.draw(canvas, getWidth(), getHeight(), SystemClock.uptimeMillis());
        if (running) postInvalidateDelayed(FRAME_MS);
    }
}
