/*
 * An immutable set of four colour ints (ARGB values, as android.graphics.Color makes them).
 * SnakeGameView.applyColor copies them into its paints.
 */
package com.welrovan.smart.android.snake;

/** The colours a theme gives the left page's game (and the news cards made from it). */
public class GameColor {
    public final int background;
    public final int snake;
    public final int food;
    public final int text;

    public GameColor(int background, int snake, int food, int text) {
        this.background = background;
        this.snake = snake;
        this.food = food;
        this.text = text;
    }
}
