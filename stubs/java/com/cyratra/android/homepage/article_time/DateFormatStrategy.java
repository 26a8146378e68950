// Stand-in for an internal of the com.cyratra.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.cyratra.android.homepage.article_time;

import java.util.Locale;

public interface DateFormatStrategy {
    void setDateFormatSymbols(String[] dateFormatSymbols);

    String format(Long time, String dateFormat, Locale locale, String publisherTimeZone);
}
