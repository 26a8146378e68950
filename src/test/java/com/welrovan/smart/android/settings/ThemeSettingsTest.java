/*
 * Verifies that colours supplied by a ThemePack given to ThemeSettings.init are applied to a newly
 * built ClockWidget. The pack is an anonymous subclass whose getColor answers from a map, so the
 * test controls each named colour. The clock's first two children are read as the time and date
 * text views.
 */
package com.welrovan.smart.android.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.welrovan.smart.android.ClockWidget;
import com.welrovan.smart.android.diy.themepack.ThemePack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A theme pack's colours reach launcher views through ThemeSettings. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {

    /** A theme pack holding its colours in a map. */
    private static ThemePack pack(Application app, Map<String, Integer> colors) {
        return new ThemePack(app, "com.example.theme", app.getResources()) {
            @Override
            public int getColor(String name, int defaultColor) {
                Integer c = colors.get(name);
                // Names missing from the map return the caller's default, so every other colour
                // lookup keeps its usual value.
                return c != null ? c : defaultColor;
            }
        };
    }

    @Test
    public void packColoursReachTheClockWidget() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Integer> colors = new HashMap<>();
        colors.put("clock_time", 0xFF112233);
        colors.put("clock_date", 0xFF445566);
        // init runs before the widget is constructed because the widget's colours are checked
        // straight after creation, with no refresh in between.
        ThemeSettings.init(app, pack(app, colors));
        ClockWidget clock = new ClockWidget(app);
        assertEquals(0xFF112233, ((TextView) clock.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFF445566, ((TextView) clock.getChildAt(1)).getCurrentTextColor());
    }
}
