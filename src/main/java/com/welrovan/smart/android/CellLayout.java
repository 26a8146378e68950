/*
 * Divides its own size evenly into mCountX by mCountY cells. onMeasure sizes each child exactly to
 * its span of cells, and onLayout places the child at its cell's top-left corner. Children must
 * carry CellLayout.LayoutParams, which checkLayoutParams enforces and both passes cast to.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** One page of a fixed grid: each child sits on its cells (cellX, cellY, spanX, spanY). */
public class CellLayout extends ViewGroup {
    public static class LayoutParams extends ViewGroup.LayoutParams {
        final int cellX;
        final int cellY;
        final int spanX;
        final int spanY;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            // Spans below 1 become 1, so no child is measured at zero size.
            this.spanX = Math.max(1, spanX);
            this.spanY = Math.max(1, spanY);
        }
    }

    private final int mCountX;
    private final int mCountY;

    public CellLayout(Context context, int countX, int countY) {
        super(context);
        // Counts are clamped to at least 1, so the cell divisions never divide by zero.
        mCountX = Math.max(1, countX);
        mCountY = Math.max(1, countY);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division drops the remainder. 1080 wide over 4 columns gives 270-pixel cells;
        // 1000 over 3 gives 333 and leaves 1 pixel unused.
        int cellW = width / mCountX;
        int cellH = height / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Exactly spanX by spanY cells. A 2x1 span over 270x300 cells measures 540x300.
            child.measure(MeasureSpec.makeMeasureSpec(cellW * lp.spanX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellH * lp.spanY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellW = (r - l) / mCountX;
        int cellH = (b - t) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * cellW;
            int top = lp.cellY * cellH;
            // Uses the measured size, so it depends on onMeasure having run with the same cell
            // size.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
