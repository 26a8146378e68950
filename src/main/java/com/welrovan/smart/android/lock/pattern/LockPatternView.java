package com.welrovan.smart.android.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.diy.theme.LockInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user joins with one stroke. Reports the stroke to an OnPatternListener;
 * while drawing, the lock's pager is kept from taking the gesture.
 */
public class LockPatternView extends View {

    /** One dot of the grid; there is one instance per dot, so lists of cells compare by equals. */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) CELLS[r][c] = new Cell(r, c);
        }

        private final int row, column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public enum DisplayMode {
        Correct,
        Animate,
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Cell> mPattern = new ArrayList<>();
    private final boolean[][] mDrawn = new boolean[3][3];
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mStealth = false;
    private boolean mTactile = true;
    private boolean mInProgress = false;
    private float mX, mY;
    private ViewPager mViewPager;
    private int mColorNormal = Color.WHITE, mColorCorrect = Color.WHITE, mColorWrong = 0xffff5252;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(12f);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setInStealthMode(boolean stealth) {
        mStealth = stealth;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactile = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        mInputEnabled = enabled;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    /** Theme colours: "pattern_dot", "pattern_correct", "pattern_wrong". */
    public void loadTheme(LockInterface lp) {
        mColorNormal = lp.getColor("pattern_dot", mColorNormal);
        mColorCorrect = lp.getColor("pattern_correct", mColorCorrect);
        mColorWrong = lp.getColor("pattern_wrong", mColorWrong);
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mDrawn) java.util.Arrays.fill(row, false);
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellCenterX(int column) {
        return getPaddingLeft() + (column + 0.5f) * (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    /** The dot under (x, y), within a third of a cell from its centre, or null. */
    private Cell hit(float x, float y) {
        float w = (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
        float h = (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (Math.abs(x - cellCenterX(c)) < w / 3f && Math.abs(y - cellCenterY(r)) < h / 3f) return Cell.of(r, c);
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (cell == null || mDrawn[cell.getRow()][cell.getColumn()]) return;
        if (!mPattern.isEmpty()) {
            // A dot passed over between the last and this one joins too (as in 0,0 to 0,2).
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.getRow() - last.getRow(), dc = cell.getColumn() - last.getColumn();
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1 && (dr % 2 == 0) && (dc % 2 == 0)) {
                Cell mid = Cell.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                if (!mDrawn[mid.getRow()][mid.getColumn()]) {
                    mDrawn[mid.getRow()][mid.getColumn()] = true;
                    mPattern.add(mid);
                }
            }
        }
        mDrawn[cell.getRow()][cell.getColumn()] = true;
        mPattern.add(cell);
        if (mTactile) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (mListener != null) mListener.onPatternCellAdded(new ArrayList<>(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) return false;
        mX = event.getX();
        mY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                Cell first = hit(mX, mY);
                if (first != null) {
                    mInProgress = true;
                    if (mListener != null) mListener.onPatternStart();
                    addCell(first);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                Cell cell = hit(mX, mY);
                if (cell != null && !mInProgress) {
                    mInProgress = true;
                    if (mListener != null) mListener.onPatternStart();
                }
                addCell(cell);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(false);
                if (mInProgress && !mPattern.isEmpty()) {
                    mInProgress = false;
                    if (mListener != null) mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(false);
                mInProgress = false;
                clearPattern();
                if (mListener != null) mListener.onPatternCleared();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean showPath = !mStealth || mDisplayMode == DisplayMode.Wrong;
        int pathColor = mDisplayMode == DisplayMode.Wrong ? mColorWrong : mColorCorrect;
        mPathPaint.setColor(pathColor);
        if (showPath) {
            for (int i = 1; i < mPattern.size(); i++) {
                Cell a = mPattern.get(i - 1), b = mPattern.get(i);
                canvas.drawLine(cellCenterX(a.getColumn()), cellCenterY(a.getRow()), cellCenterX(b.getColumn()), cellCenterY(b.getRow()), mPathPaint);
            }
            if (mInProgress && !mPattern.isEmpty()) {
                Cell last = mPattern.get(mPattern.size() - 1);
                canvas.drawLine(cellCenterX(last.getColumn()), cellCenterY(last.getRow()), mX, mY, mPathPaint);
            }
        }
        float radius = Math.min(getWidth(), getHeight()) / 24f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                mDotPaint.setColor(showPath && mDrawn[r][c] ? pathColor : mColorNormal);
                canvas.drawCircle(cellCenterX(c), cellCenterY(r), radius, mDotPaint);
            }
        }
    }
}
