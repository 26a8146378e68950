/*
 * Holds shared search constants: a touch delay value and the ordered list of search provider
 * names.
 */
package com.welrovan.smart.android.search.utils;

import java.util.Arrays;
import java.util.List;

public class DataHandler {

    public static final int TOUCH_DELAY = 120;
    public static final List<String> PROVIDER_NAMES = Arrays.asList("contacts", "settings", "toggles", "search", "phone");
}
