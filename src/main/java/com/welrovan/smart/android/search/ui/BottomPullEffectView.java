/*
 * setPull clamps the value to 0..1 and redraws; onDraw fills a translucent white bar from the top
 * whose height is that fraction of the view, so 0.25 on a 400-pixel view draws 100 pixels.
 */
package com.welrovan.smart.android.search.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows how far the results list is pulled: a bar growing from the top edge, 0 to 1. */
public class BottomPullEffectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pull = 0f;

    public BottomPullEffectView(Context context) {
        this(context, null);
    }

    public BottomPullEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x66FFFFFF);
    }

    public void setPull(float fraction) {
        // A pull past the threshold stays at 1, so getPull never exceeds it.
        pull = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    public float getPull() {
        return pull;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pull > 0f) canvas.drawRect(0, 0, getWidth(), getHeight() * pull, paint);
    }
}
