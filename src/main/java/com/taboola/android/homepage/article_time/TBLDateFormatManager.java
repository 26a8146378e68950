/*
 * Chooses a date-formatting strategy once, at construction, and forwards every symbol-setting and
 * formatting call to it unchanged.
 */
package com.taboola.android.homepage.article_time;

import android.os.Build;

import java.util.Locale;

public class TBLDateFormatManager {
    private final DateFormatStrategy mDateFormatStrategy;

    public TBLDateFormatManager(String localeDateSource) {
        // The ICU strategy is used only when the source is exactly "icu.util" and the device runs
        // API 24 or later. For example, "icu.util" on API 23, or null on any API level, falls back
        // to the java.text strategy.
        if ("icu.util".equals(localeDateSource) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.mDateFormatStrategy = new IcuDateFormatStrategy();
        } else {
            this.mDateFormatStrategy = new JavaTextDateFormatStrategy();
        }
    }

    public void setDateFormatSymbols(String[] dateFormatSymbols) {
        mDateFormatStrategy.setDateFormatSymbols(dateFormatSymbols);
    }

    public String format(Long time, String dateFormat, Locale locale, String publisherTimeZone) {
        return mDateFormatStrategy.format(time, dateFormat, locale, publisherTimeZone);
    }
}
