/*
 * Names the two unit systems; UnitsUtils.getPreferredUnits picks one from the saved setting.
 */
package com.welrovan.smart.android.weather.util;

/** Unit systems of the weather screen: METRIC (°C, km) and IMPERIAL (°F, mi). */
public enum Units {
    METRIC,
    IMPERIAL
}
