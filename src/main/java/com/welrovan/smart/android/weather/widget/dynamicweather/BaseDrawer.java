/*
 * Draws the animated sky for one Type: a vertical two-colour gradient, then 40 particles whose
 * positions depend only on their seeds and the frame time. The constructor derives kind and seeds
 * the particle arrays. draw() takes colours and particle style from kind and uses the night flag
 * only for colours and stars. Nothing advances between frames, so the caller only passes a growing
 * time.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Random;

/**
 * Draws one frame of the animated weather background: a sky gradient for the weather type and
 * its day/night half, with falling rain or snow, drifting clouds, fog bands, wind streaks or stars.
 */
public class BaseDrawer {

    public enum Type {
        UNKNOWN_D, UNKNOWN_N, CLEAR_D, CLEAR_N, OVERCAST_D, OVERCAST_N, CLOUDY_D, CLOUDY_N,
        RAIN_D, RAIN_N, SNOW_D, SNOW_N, RAIN_SNOW_D, RAIN_SNOW_N, HAZE_D, HAZE_N, FOG_D, FOG_N,
        SAND_D, SAND_N, WIND_D, WIND_N;

        public boolean isNight() {
            return name().endsWith("_N");
        }
    }

    private static final int PARTICLES = 40;

    private final Type type;
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] seedX = new float[PARTICLES];
    private final float[] seedY = new float[PARTICLES];
    private final float[] speed = new float[PARTICLES];
    private LinearGradient sky;
    private int skyHeight;

    public BaseDrawer(Type type) {
        this.type = type;
        // Cuts the two-character suffix: RAIN_SNOW_D gives RAIN_SNOW, which is what the switches
        // below match.
        this.kind = type.name().substring(0, type.name().length() - 2);
        // Seeding with the ordinal gives every drawer of the same type the same particle layout.
        Random random = new Random(type.ordinal());
        for (int i = 0; i < PARTICLES; i++) {
            seedX[i] = random.nextFloat();
            seedY[i] = random.nextFloat();
            // Speed factors lie in 0.5..1.5, so the fastest particle moves three times as fast as
            // the slowest.
            speed[i] = 0.5f + random.nextFloat();
        }
    }

    public Type getType() {
        return type;
    }

    private int[] skyColors() {
        boolean night = type.isNight();
        switch (kind) {
            case "CLEAR":
                return night ? new int[]{0xff0b1a3a, 0xff27406e} : new int[]{0xff2f80d1, 0xff7fc0f0};
            case "RAIN":
            case "RAIN_SNOW":
                return night ? new int[]{0xff12202e, 0xff2e4052} : new int[]{0xff4a6478, 0xff8aa0b2};
            case "SNOW":
                return night ? new int[]{0xff1d2a3e, 0xff4b5d75} : new int[]{0xff8fa8c4, 0xffd6e2ee};
            case "HAZE":
            case "FOG":
                return night ? new int[]{0xff2a2e36, 0xff50565e} : new int[]{0xff8d939b, 0xffc4c8cc};
            case "SAND":
                return night ? new int[]{0xff3a2a18, 0xff6b5030} : new int[]{0xffb08a50, 0xffe0c48c};
            case "WIND":
                return night ? new int[]{0xff1a2638, 0xff3c506a} : new int[]{0xff4f7fa8, 0xff9cc0dc};
            default: // OVERCAST, CLOUDY, UNKNOWN
                return night ? new int[]{0xff1c2432, 0xff3e4a5c} : new int[]{0xff5d7a98, 0xffa6bacf};
        }
    }

    /** Draws the frame for the given time (ms); the particles move with time. */
    public void draw(Canvas canvas, int width, int height, long timeMs) {
        if (width <= 0 || height <= 0) return;
        // The gradient depends only on the height, so it is rebuilt when the height changes and
        // reused otherwise.
        if (sky == null || skyHeight != height) {
            int[] colors = skyColors();
            sky = new LinearGradient(0, 0, 0, height, colors[0], colors[1], Shader.TileMode.CLAMP);
            skyHeight = height;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(sky);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        float t = timeMs / 1000f;
        for (int i = 0; i < PARTICLES; i++) {
            float x = seedX[i] * width;
            // The modulo wraps each particle back to the top: at 0.6 per second, a speed-1 drop
            // crosses the view every 1.67 s.
            float fall = (seedY[i] + t * speed[i] * 0.6f) % 1f;
            switch (kind) {
                case "RAIN":
                case "RAIN_SNOW":
                    paint.setColor(0x99ffffff);
                    paint.setStrokeWidth(2f);
                    float y = fall * height;
                    // Each drop is a 30 px streak slanting 6 px to the left.
                    canvas.drawLine(x, y, x - 6, y + 30, paint);
                    if (kind.equals("RAIN") || i % 2 == 0) break;
                    // fall through: every other particle of sleet is a flake
                case "SNOW":
                    paint.setColor(0xccffffff);
                    // Flakes sway up to 20 px to each side and fall at a quarter of the rain rate.
                    canvas.drawCircle((x + 20 * (float) Math.sin(t + i)) % width,
                            ((seedY[i] + t * speed[i] * 0.15f) % 1f) * height, 4f, paint);
                    break;
                case "WIND":
                case "SAND":
                    paint.setColor(kind.equals("SAND") ? 0x66f0d8a0 : 0x55ffffff);
                    paint.setStrokeWidth(3f);
                    // Streaks 60 px long move rightward and wrap at the right edge; each keeps its
                    // own height.
                    float sx = ((seedX[i] + t * speed[i] * 0.5f) % 1f) * width;
                    float sy = seedY[i] * height;
                    canvas.drawLine(sx, sy, sx + 60, sy, paint);
                    break;
                case "HAZE":
                case "FOG":
                    // Only the first six particles become fog bands. Each band is 8% of the
                    // height, 20% wider than the view, and sways by up to a tenth of the width.
                    if (i >= 6) break;
                    paint.setColor(0x22ffffff);
                    float by = seedY[i] * height;
                    float shift = (float) Math.sin(t * 0.3f + i) * width * 0.1f;
                    canvas.drawRect(shift - width * 0.1f, by, width * 1.1f + shift, by + height * 0.08f, paint);
                    break;
                case "CLEAR":
                    if (type.isNight()) {
                        // Star alpha pulses between 120 and 220, and the stars stay in the top 60%
                        // of the sky.
                        paint.setColor((int) (120 + 100 * Math.abs(Math.sin(t + i))) << 24 | 0xffffff);
                        canvas.drawCircle(x, seedY[i] * height * 0.6f, 2f, paint);
                    } else if (i == 0) {
                        paint.setColor(0x40fff4c0);
                        canvas.drawCircle(width * 0.8f, height * 0.15f, width * (0.18f + 0.01f * (float) Math.sin(t)), paint);
                    }
                    break;
                default: // clouds
                    if (i >= 5) break;
                    paint.setColor(type.isNight() ? 0x30c0c8d8 : 0x50ffffff);
                    // There are five clouds. Taking % 1.3 and subtracting 0.15 runs x from -0.15
                    // to 1.15 widths, so a cloud of radius 0.15 widths enters and leaves fully
                    // off-screen.
                    float cx = ((seedX[i] + t * 0.01f * speed[i]) % 1.3f) * width - width * 0.15f;
                    canvas.drawCircle(cx, seedY[i] * height * 0.5f, width * 0.15f, paint);
                    break;
            }
        }
    }
}
