/*
 * Snake drawn directly on a canvas. The game state is the snake deque (head first), the food cell,
 * two direction fields and a four-value state. While the state is PLAYING, a main-thread Handler
 * runs tick every STEP_MS; each tick moves one cell, checks for collisions and redraws. Touch
 * events start or resume play and queue the next direction. The IGameLayout methods let the host
 * page pause, recolour and stop the game. initView reads the best score, and a game that ends
 * above it writes the new best.
 */
package com.welrovan.smart.android.snake;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrovan.smart.android.R;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Random;

/**
 * The left page's game: Snake on a 16 x 20 grid. A tap starts (or resumes) it, swipes steer, food
 * makes the snake longer and scores a point; the wall or the snake's own body ends the game. The
 * best score is kept in the "snake_game" preferences.
 */
public class SnakeGameView extends View implements IGameLayout {
    /**
     * onDraw uses the largest square cell that lets both dimensions fit. For example, a 320 x 480
     * view gives min(20, 24) = 20 px cells, with the board centred vertically.
     */
    static final int COLS = 16;
    static final int ROWS = 20;
    /**
     * One move every 180 ms, about five and a half moves a second.
     */
    static final long STEP_MS = 180;
    /**
     * IDLE means before the first tap or after reset. PLAYING means ticks are running. PAUSED
     * follows back, hide or destroy, and OVER follows a collision. Only PLAYING keeps the tick
     * loop going.
     */
    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, OVER = 3;
    // right, down, left, up
    private static final int[] DX = {1, 0, -1, 0};
    /**
     * Both tables are indexed by a direction 0..3. The opposite of direction d is (d + 2) % 4,
     * which onTouchEvent uses to refuse reversals.
     */
    private static final int[] DY = {0, 1, 0, -1};

    /**
     * Cells are {x, y} pairs. The first entry is the head and the last is the tail.
     */
    private final ArrayDeque<int[]> snake = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Paint background = new Paint();
    private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint food = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] foodCell = new int[2];
    /**
     * The direction of the last move actually made. Swipes are checked against this, not against
     * nextDir.
     */
    private int dir;
    /**
     * The swipe that takes effect at the next tick. Example: moving right (0), a swipe up sets 3,
     * then a swipe left (2) is refused, because (2 + 2) % 4 = 0 is still dir. This stops two quick
     * swipes from reversing the snake within one step.
     */
    private int nextDir;
    private int state = IDLE;
    private int score;
    private int best;
    private float downX;
    private float downY;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after a pause or game over does nothing.
            if (state != PLAYING) return;
            step();
            invalidate();
            // Reposts only while still playing, so a step that ends the game also ends the loop.
            if (state == PLAYING) handler.postDelayed(this, STEP_MS);
        }
    };

    public SnakeGameView(Context context) {
        this(context, null);
    }

    public SnakeGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setTextAlign(Paint.Align.CENTER);
        // 18 sp turned into pixels, so the text follows the user's font scale.
        text.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        // Default colours until the page calls resetColor.
        applyColor(new GameColor(Color.rgb(38, 50, 56), Color.rgb(102, 187, 106), Color.rgb(239, 83, 80), Color.WHITE));
        reset();
    }

    @Override
    public void initView(Activity activity) {
        // best stays 0 until this reads it from preferences.
        best = prefs().getInt("best", 0);
        reset();
        invalidate();
    }

    @Override
    public boolean isGamePlaying() {
        return state == PLAYING;
    }

    @Override
    public boolean onBackPressed() {
        // Only a running game takes the back press. When idle, paused or over, the page handles
        // it.
        if (state != PLAYING) return false;
        pause();
        return true;
    }

    @Override
    public void onShow() {
        invalidate();
    }

    @Override
    public void onHide() {
        if (state == PLAYING) pause();
    }

    @Override
    public void onResume() {
        invalidate();
    }

    @Override
    public void resetColor(Activity activity, GameColor color) {
        // A null colour keeps the current paints but still redraws.
        if (color != null) applyColor(color);
        invalidate();
    }

    @Override
    public void destroy() {
        // Stops the loop. A running game is left PAUSED, so a later tap resumes the same board
        // instead of starting fresh.
        handler.removeCallbacks(tick);
        if (state == PLAYING) state = PAUSED;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Remembers where the finger went down. Returning true keeps the rest of the gesture
        // coming to this view.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            return true;
        }
        // MOVE and other actions are consumed but ignored, because the whole gesture is judged
        // when the finger lifts.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        float dx = e.getX() - downX;
        float dy = e.getY() - downY;
        // 24 dp, e.g. 72 px at density 3. Movement at or under this on both axes counts as a tap.
        float slop = 24 * getResources().getDisplayMetrics().density;
        // Any lift while not playing, whether a tap or a swipe, starts play. After a game over it
        // first resets the board. From PAUSED it resumes as it stood.
        if (state != PLAYING) {
            if (state == OVER) reset();
            start();
        } else if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
            // The larger axis wins: dx = -80, dy = 30 is a left swipe (2). When both magnitudes
            // are equal, the swipe counts as vertical.
            int d = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 2) : (dy > 0 ? 1 : 3);
            // no turning back onto the body
            if ((d + 2) % 4 != dir) nextDir = d;
        } else {
            // A short tap during play leaves the game alone and only reports a click for
            // accessibility.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void start() {
        state = PLAYING;
        // Removing any queued tick first keeps a single tick in the queue, even if start runs
        // twice.
        handler.removeCallbacks(tick);
        // The first move comes one step after the tap, not immediately.
        handler.postDelayed(tick, STEP_MS);
        invalidate();
    }

    private void pause() {
        state = PAUSED;
        handler.removeCallbacks(tick);
        invalidate();
    }

    private void reset() {
        snake.clear();
        // addFirst with x = 2, 3, 4 leaves the head at (4, 10) and the tail at (2, 10). The snake
        // faces right, which matches dir 0.
        for (int i = 0; i < 3; i++) snake.addFirst(new int[]{2 + i, ROWS / 2});
        dir = nextDir = 0;
        score = 0;
        state = IDLE;
        placeFood();
    }

    /**
     * Draws random cells until it finds one not under any part of the snake, tail included.
     */
    private void placeFood() {
        do {
            foodCell[0] = random.nextInt(COLS);
            foodCell[1] = random.nextInt(ROWS);
        } while (occupied(foodCell[0], foodCell[1], false));
    }

    /**
     * Scans from the head. skipTail leaves out the last cell, e.g. with 5 cells only the first 4
     * are checked.
     */
    private boolean occupied(int x, int y, boolean skipTail) {
        Iterator<int[]> it = snake.iterator();
        int left = snake.size() - (skipTail ? 1 : 0);
        while (it.hasNext() && left-- > 0) {
            int[] c = it.next();
            if (c[0] == x && c[1] == y) return true;
        }
        return false;
    }

    private void step() {
        // The pending swipe takes effect here, at most once per tick.
        dir = nextDir;
        int[] head = snake.peekFirst();
        int x = head[0] + DX[dir];
        int y = head[1] + DY[dir];
        boolean eats = x == foodCell[0] && y == foodCell[1];
        // When not eating, the tail leaves its cell this same step, so the head may move into the
        // current tail cell. When eating, the tail stays, so its cell counts as body.
        if (x < 0 || y < 0 || x >= COLS || y >= ROWS || occupied(x, y, !eats)) {
            state = OVER;
            if (score > best) {
                best = score;
                // Written only on a new record. apply stores it in the background.
                prefs().edit().putInt("best", best).apply();
            }
            return;
        }
        // Growth: the head is added in every case. The tail is dropped only when nothing was
        // eaten, so the length stays the same except after food.
        snake.addFirst(new int[]{x, y});
        if (eats) {
            score++;
            placeFood();
        } else {
            snake.removeLast();
        }
    }

    private void applyColor(GameColor color) {
        background.setColor(color.background);
        body.setColor(color.snake);
        food.setColor(color.food);
        text.setColor(color.text);
    }

    private android.content.SharedPreferences prefs() {
        return getContext().getSharedPreferences("snake_game", Context.MODE_PRIVATE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(getWidth() / (float) COLS, getHeight() / (float) ROWS);
        // Centres the board: the leftover width or height is split evenly between the two sides.
        float left = (getWidth() - cell * COLS) / 2;
        float top = (getHeight() - cell * ROWS) / 2;
        canvas.drawRect(left, top, left + cell * COLS, top + cell * ROWS, background);
        // Food radius is 0.45 of a cell, leaving a thin margin inside its square.
        float r = cell * 0.45f;
        canvas.drawCircle(left + (foodCell[0] + 0.5f) * cell, top + (foodCell[1] + 0.5f) * cell, r, food);
        for (int[] c : snake) {
            // Each segment is inset by 1 px on every side, so neighbouring segments show a gap.
            canvas.drawRect(left + c[0] * cell + 1, top + c[1] * cell + 1,
                    left + (c[0] + 1) * cell - 1, top + (c[1] + 1) * cell - 1, body);
        }
        float cx = getWidth() / 2f;
        // The score line sits 1.5 text sizes below the board's top. game_score takes the score and
        // best as its two format arguments.
        canvas.drawText(getContext().getString(R.string.game_score, score, best), cx, top + text.getTextSize() * 1.5f, text);
        // PLAYING maps to 0, which means no centre message is drawn.
        int message = state == IDLE ? R.string.game_tap_to_play : state == PAUSED ? R.string.game_paused
                : state == OVER ? R.string.game_over : 0;
        if (message != 0) canvas.drawText(getContext().getString(message), cx, getHeight() / 2f, text);
    }
}
