package com.welrovan.smart.android.news;

import com.welrovan.smart.android.snake.GameColor;

/** What a news layout asks of its host (the launcher's left page). */
public interface IOnNewsLayoutListener {
    void onSwithToGameClicked();

    boolean isProInstalled();

    void onSearchClicked();

    void onSearchSetting();

    String adUnitId();

    boolean isDark();

    GameColor getColor();
}
