/*
 * The page calls these methods in turn: initView first, then show, hide, resume and colour changes
 * as they come, and destroy last. SnakeGameView pauses a running game both on hide and on back.
 */
package com.welrovan.smart.android.snake;

import android.app.Activity;

/** The game on the left page, as the page drives it. */
public interface IGameLayout {
    void initView(Activity activity);

    boolean isGamePlaying();

    /** True when the game used the back press (a running game pauses). */
    boolean onBackPressed();

    void onShow();

    void onHide();

    void onResume();

    void resetColor(Activity activity, GameColor color);

    void destroy();
}
