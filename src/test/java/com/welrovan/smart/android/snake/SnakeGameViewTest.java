/*
 * Plays SnakeGameView by feeding it touch events directly and advancing Robolectric's main looper
 * in steps of STEP_MS. A tap starts play, and back pauses it and reports the press as handled. A
 * second tap resumes, and letting the snake run unattended ends the game when it leaves the grid;
 * after that, back is no longer consumed.
 */
package com.welrovan.smart.android.snake;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The left page's game: a tap starts it, back pauses it, and the snake running on hits the wall. */
@RunWith(RobolectricTestRunner.class)
public class SnakeGameViewTest {

    private static void tap(SnakeGameView v) {
        // A down and an up at the same point 50 ms apart, sharing one downTime, make a single tap
        // gesture.
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void tapPlaysBackPausesAndTheWallEndsTheGame() {
        Activity ac = Robolectric.buildActivity(Activity.class).setup().get();
        SnakeGameView game = new SnakeGameView(ac);
        game.initView(ac);
        assertFalse(game.isGamePlaying());

        tap(game);
        assertTrue(game.isGamePlaying());
        // While playing, back is consumed and pauses the game instead of leaving the page.
        assertTrue(game.onBackPressed());
        assertFalse(game.isGamePlaying());

        tap(game);
        // heading right from column 4 of 16, the head leaves the grid on the 12th step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnakeGameView.STEP_MS * 11));
        assertTrue(game.isGamePlaying());
        // Idling two more steps passes the twelfth with one step of margin, so a single step of
        // timing drift does not change the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SnakeGameView.STEP_MS * 2));
        assertFalse(game.isGamePlaying());
        assertFalse("a finished game leaves back to the page", game.onBackPressed());
    }
}
