/*
 * Draws unlock patterns on PatternActivity's LockPatternView with synthetic touch events, then
 * compares what LockSetting stores with the SHA-1 of the same cells. The first test records a
 * pattern, sees a different second drawing rejected, then draws the same pattern twice to confirm
 * it. The second test stores a pattern first and checks that only the matching drawing is
 * accepted.
 */
package com.welrovan.smart.android.lock;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Pattern: record a new unlock pattern (drawn twice), verify it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatternActivityTest {
    private Application app;
    private LockSetting setting;
    /**
     * Row and column pairs: the top row left to right, then the centre, then bottom left, five
     * cells in all.
     */
    private static final int[][] Z = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setting = LockTestSupport.freshSettings(app);
    }

    private static void draw(LockPatternView view, int[][] cells) {
        // A 300 by 300 layout gives a 3 by 3 grid of 100 px cells, so the cell centres fall at 50,
        // 150 and 250.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // x comes from the column and y from the row; for example, cell {2, 0} is touched at x
            // 50, y 250.
            view.onTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    50 + cells[i][1] * 100, 50 + cells[i][0] * 100, 0));
        }
        int[] last = cells[cells.length - 1];
        // The UP at the last cell ends the gesture, so the view reports a finished pattern.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50 + last[1] * 100, 50 + last[0] * 100, 0));
    }

    private static String sha(int[][] cells) {
        LockPatternView.Cell[] list = new LockPatternView.Cell[cells.length];
        for (int i = 0; i < cells.length; i++) list[i] = LockPatternView.Cell.of(cells[i][0], cells[i][1]);
        // Hashes with the app's own LockPatternUtils, so the comparison is made on the stored
        // form.
        return LockPatternUtils.patternToSha1(Arrays.asList(list));
    }

    @Test
    public void patternRecordedAfterConfirm_mismatchSaysTryAgain() {
        Activity a = Robolectric.buildActivity(PatternActivity.class).setup().get();
        LockPatternView view = a.findViewById(R.id.pattern_view);
        draw(view, Z);
        // This four-cell drawing differs from Z, so the confirmation must fail and show the
        // try-again title.
        draw(view, new int[][]{{2, 0}, {2, 1}, {2, 2}, {1, 2}});
        assertEquals(app.getString(R.string.msg_try_again), ((TextView) a.findViewById(R.id.pattern_lock_title)).getText().toString());
        assertFalse(a.isFinishing());
        draw(view, Z);
        draw(view, Z);
        // The stored value is awaited, since saving may finish after the last draw.
        await(() -> sha(Z).equals(setting.getRecoveryPattern()));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void storedPatternIsVerified() {
        setting.setRecoveryPattern(sha(Z));
        // Waits until the stored pattern is non-empty before the activity opens, so that it starts
        // in verify mode.
        await(() -> !setting.getRecoveryPattern().isEmpty());
        Activity a = Robolectric.buildActivity(PatternActivity.class).setup().get();
        LockPatternView view = a.findViewById(R.id.pattern_view);
        draw(view, new int[][]{{2, 0}, {2, 1}, {2, 2}, {1, 2}});
        assertFalse(a.isFinishing());
        draw(view, Z);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
