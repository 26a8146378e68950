// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.homepage.article_time;

import android.icu.text.DateFormatSymbols;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

/** android.icu formatting (API 24+); twelve given symbols replace the month names. */
public class IcuDateFormatStrategy implements DateFormatStrategy {
    private String[] months;

    @Override
    public void setDateFormatSymbols(String[] dateFormatSymbols) {
        months = dateFormatSymbols != null && dateFormatSymbols.length == 12 ? dateFormatSymbols : null;
    }

    @Override
    public String format(Long time, String dateFormat, Locale locale, String publisherTimeZone) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
        if (months != null) {
            DateFormatSymbols symbols = new DateFormatSymbols(ULocale.forLocale(locale));
            symbols.setMonths(months);
            format.setDateFormatSymbols(symbols);
        }
        if (publisherTimeZone != null) format.setTimeZone(TimeZone.getTimeZone(publisherTimeZone));
        return format.format(new Date(time));
    }
}
