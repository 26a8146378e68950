// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.homepage.article_time;

import java.util.Locale;

public interface DateFormatStrategy {
    void setDateFormatSymbols(String[] dateFormatSymbols);

    String format(Long time, String dateFormat, Locale locale, String publisherTimeZone);
}
