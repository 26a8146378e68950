/*
 * Maps numeric weather condition ids and wind angles to display strings, drawer types and tag
 * names for a weather UI. A static initializer fills one id-to-string table in three blocks (plain
 * ids, night ids offset by 1000 and day ids offset by 2000) and an eight-entry direction list;
 * getIconOpen and getDirection read them. convertWeatherType and getOpenWatherTag instead classify
 * the same ids by numeric range, each split by a night flag that isNight can supply from sunrise
 * and sunset times in epoch seconds. getTextPaintOffset is a standalone helper for centering drawn
 * text vertically.
 */
package com.welrovan.smart.android.weather.util;

import android.content.Context;
import android.graphics.Paint;

import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherIconMap {

    /**
     * Shared lookup table filled once in the static block and only read afterwards. A key is a raw
     * weather id, or the id plus 1000 for the night variant, or the id plus 2000 for the day
     * variant, so the three blocks never collide as long as ids stay below 1000.
     */
    static HashMap<Integer, String> maps = new HashMap<>();
    /**
     * Holds exactly eight strings, one per 45-degree sector; getDirection indexes it with a value
     * from 0 to 7, so the list order is the sector order.
     */
    static List<String> directions = new ArrayList<>();

    static {
        directions.clear();
        directions.add("\uf05c");
        directions.add("\uf05a");
        directions.add("\uf059");
        directions.add("\uf05d");
        directions.add("\uf060");
        directions.add("\uf05e");
        directions.add("\uf061");
        directions.add("\uf05b");

        // Plain block, keyed by the bare id; getIconOpen reads it when its night flag is null.
        maps.put(200, "\uf01e");
        maps.put(201, "\uf01e");
        maps.put(202, "\uf01e");
        maps.put(210, "\uf016");
        maps.put(211, "\uf016");
        maps.put(212, "\uf016");
        maps.put(221, "\uf016");
        maps.put(230, "\uf01e");
        maps.put(231, "\uf01e");
        maps.put(232, "\uf01e");
        maps.put(300, "\uf01c");
        maps.put(301, "\uf01c");
        maps.put(302, "\uf019");
        maps.put(310, "\uf017");
        maps.put(311, "\uf019");
        maps.put(312, "\uf019");
        maps.put(313, "\uf01a");
        maps.put(314, "\uf019");
        maps.put(321, "\uf01c");
        maps.put(500, "\uf01c");
        maps.put(501, "\uf019");
        maps.put(502, "\uf019");
        maps.put(503, "\uf019");
        maps.put(504, "\uf019");
        maps.put(511, "\uf017");
        maps.put(520, "\uf01a");
        maps.put(521, "\uf01a");
        maps.put(522, "\uf01a");
        maps.put(531, "\uf01d");
        maps.put(600, "\uf01b");
        maps.put(601, "\uf00a");
        maps.put(602, "\uf0b5");
        maps.put(611, "\uf017");
        maps.put(612, "\uf017");
        maps.put(615, "\uf017");
        maps.put(616, "\uf017");
        maps.put(620, "\uf017");
        maps.put(621, "\uf01b");
        maps.put(622, "\uf01b");
        maps.put(701, "\uf01a");
        maps.put(711, "\uf062");
        maps.put(721, "\uf0b6");
        maps.put(731, "\uf063");
        maps.put(741, "\uf014");
        maps.put(761, "\uf063");
        maps.put(762, "\uf063");
        maps.put(771, "\uf011");
        maps.put(781, "\uf056");
        maps.put(800, "\uf00d");
        maps.put(801, "\uf011");
        maps.put(802, "\uf011");
        maps.put(803, "\uf011");
        maps.put(804, "\uf013");
        maps.put(900, "\uf056");
        maps.put(901, "\uf01d");
        maps.put(902, "\uf073");
        maps.put(903, "\uf076");
        maps.put(904, "\uf072");
        maps.put(905, "\uf021");
        maps.put(906, "\uf015");
        maps.put(957, "\uf050");

        // Night block: each key is the bare id plus 1000, matching the offset getIconOpen adds
        // when iconNight is true.
        maps.put(1200, "\uf02d");
        maps.put(1201, "\uf02d");
        maps.put(1202, "\uf02d");
        maps.put(1210, "\uf025");
        maps.put(1211, "\uf025");
        maps.put(1212, "\uf025");
        maps.put(1221, "\uf025");
        maps.put(1230, "\uf02d");
        maps.put(1231, "\uf02d");
        maps.put(1232, "\uf02d");
        maps.put(1300, "\uf02b");
        maps.put(1301, "\uf02b");
        maps.put(1302, "\uf028");
        maps.put(1310, "\uf026");
        maps.put(1311, "\uf028");
        maps.put(1312, "\uf028");
        maps.put(1313, "\uf029");
        maps.put(1314, "\uf028");
        maps.put(1321, "\uf02b");
        maps.put(1500, "\uf02b");
        maps.put(1501, "\uf028");
        maps.put(1502, "\uf028");
        maps.put(1503, "\uf028");
        maps.put(1504, "\uf028");
        maps.put(1511, "\uf026");
        maps.put(1520, "\uf029");
        maps.put(1521, "\uf029");
        maps.put(1522, "\uf029");
        maps.put(1531, "\uf02c");
        maps.put(1600, "\uf02a");
        maps.put(1601, "\uf02a");
        maps.put(1602, "\uf0b4");
        maps.put(1611, "\uf026");
        maps.put(1612, "\uf026");
        maps.put(1615, "\uf026");
        maps.put(1616, "\uf026");
        maps.put(1620, "\uf026");
        maps.put(1621, "\uf02a");
        maps.put(1622, "\uf02a");
        maps.put(1701, "\uf063");
        maps.put(1711, "\uf062");
        maps.put(1721, "\uf0b6");
        maps.put(1731, "\uf063");
        maps.put(1741, "\uf04a");
        maps.put(1761, "\uf063");
        maps.put(1762, "\uf063");
        maps.put(1771, "\uf02f");
        maps.put(1781, "\uf056");
        maps.put(1800, "\uf02e");
        maps.put(1801, "\uf02f");
        maps.put(1802, "\uf02f");
        maps.put(1803, "\uf02f");
        maps.put(1804, "\uf031");
        maps.put(1900, "\uf056");
        maps.put(1901, "\uf02c");
        maps.put(1902, "\uf073");
        maps.put(1903, "\uf076");
        maps.put(1904, "\uf072");
        maps.put(1905, "\uf023");
        maps.put(1906, "\uf024");
        maps.put(1957, "\uf050");

        // Day block: each key is the bare id plus 2000, matching the offset getIconOpen adds when
        // iconNight is false.
        maps.put(2200, "\uf010");
        maps.put(2201, "\uf010");
        maps.put(2202, "\uf010");
        maps.put(2210, "\uf005");
        maps.put(2211, "\uf005");
        maps.put(2212, "\uf005");
        maps.put(2221, "\uf005");
        maps.put(2230, "\uf010");
        maps.put(2231, "\uf010");
        maps.put(2232, "\uf010");
        maps.put(2300, "\uf00b");
        maps.put(2301, "\uf00b");
        maps.put(2302, "\uf008");
        maps.put(2310, "\uf006");
        maps.put(2311, "\uf008");
        maps.put(2312, "\uf008");
        maps.put(2313, "\uf009");
        maps.put(2314, "\uf008");
        maps.put(2321, "\uf00b");
        maps.put(2500, "\uf00b");
        maps.put(2501, "\uf008");
        maps.put(2502, "\uf008");
        maps.put(2503, "\uf008");
        maps.put(2504, "\uf008");
        maps.put(2511, "\uf006");
        maps.put(2520, "\uf009");
        maps.put(2521, "\uf009");
        maps.put(2522, "\uf009");
        maps.put(2531, "\uf00e");
        maps.put(2600, "\uf00a");
        maps.put(2601, "\uf00a");
        maps.put(2602, "\uf0b2");
        maps.put(2611, "\uf006");
        maps.put(2612, "\uf006");
        maps.put(2615, "\uf006");
        maps.put(2616, "\uf006");
        maps.put(2620, "\uf006");
        maps.put(2621, "\uf00a");
        maps.put(2622, "\uf00a");
        maps.put(2701, "\uf063");
        maps.put(2711, "\uf062");
        maps.put(2721, "\uf0b6");
        maps.put(2731, "\uf063");
        maps.put(2741, "\uf003");
        maps.put(2761, "\uf063");
        maps.put(2762, "\uf063");
        maps.put(2771, "\uf000");
        maps.put(2781, "\uf056");
        maps.put(2800, "\uf00d");
        maps.put(2801, "\uf000");
        maps.put(2802, "\uf000");
        maps.put(2803, "\uf000");
        maps.put(2804, "\uf002");
        maps.put(2900, "\uf056");
        maps.put(2901, "\uf00e");
        maps.put(2902, "\uf073");
        maps.put(2903, "\uf076");
        maps.put(2904, "\uf072");
        maps.put(2905, "\uf085");
        maps.put(2906, "\uf004");
        maps.put(2957, "\uf050");

    }

    /**
     * The context argument is not used; the result comes entirely from
     * UnitsUtils.INSTANCE.getAngle.
     */
    public static String getFromByDegrees(double degress, Context context) {
        return UnitsUtils.INSTANCE.getAngle(degress);
    }

    /**
     * Compares against the current time converted from milliseconds to seconds, so sunrise and
     * sunset must be epoch seconds for the result to make sense.
     */
    public static boolean isNight(long sunrise, long sunset) {
        return isNight(sunrise, sunset, System.currentTimeMillis() / 1000);
    }

    /**
     * Offset to add to a vertical center to get a baseline that centers the text's font box.
     * Example: top -30 and bottom 10 give -(40)/2 + 30 = 10, so the box spans center-20 to
     * center+20.
     */
    public static float getTextPaintOffset(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return -(fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.top;
    }

    /**
     * Range checks run in order, so the specific ids 721, 741, 761 and 751 are caught before the
     * general 700 to 799 haze range. Ids below 200, or between 700 and 800 where no branch matches
     * first, end up at the final fallback; for example 751 at night gives SAND_N and 720 gives
     * HAZE.
     */
    public static BaseDrawer.Type convertWeatherType(int weatherId, boolean isNight) {
        try {
            if (weatherId >= 200 && weatherId < 300) {
                if (isNight) {
                    return BaseDrawer.Type.WIND_N;
                } else {
                    return BaseDrawer.Type.WIND_D;
                }

            } else if (weatherId >= 300 && weatherId < 600) {
                if (isNight) {
                    return BaseDrawer.Type.RAIN_N;
                } else {
                    return BaseDrawer.Type.RAIN_D;
                }

            } else if (weatherId >= 600 && weatherId < 611) {
                if (isNight) {
                    return BaseDrawer.Type.SNOW_N;
                } else {
                    return BaseDrawer.Type.SNOW_D;
                }

            } else if (weatherId >= 611 && weatherId < 700) {
                if (isNight) {
                    return BaseDrawer.Type.RAIN_SNOW_N;
                } else {
                    return BaseDrawer.Type.RAIN_SNOW_D;
                }
            } else if (weatherId == 721) {
                if (isNight) {
                    return BaseDrawer.Type.HAZE_N;
                } else {
                    return BaseDrawer.Type.HAZE_D;
                }

            } else if (weatherId == 741 || weatherId == 761) {
                if (isNight) {
                    return BaseDrawer.Type.FOG_N;
                } else {
                    return BaseDrawer.Type.FOG_D;
                }
            } else if (weatherId == 751) {
                if (isNight) {
                    return BaseDrawer.Type.SAND_N;
                } else {
                    return BaseDrawer.Type.SAND_D;
                }

            } else if (weatherId >= 700 && weatherId < 800) {
                if (isNight) {
                    return BaseDrawer.Type.HAZE_N;
                } else {
                    return BaseDrawer.Type.HAZE_D;
                }

            } else if (weatherId == 800) {
                if (isNight) {
                    return BaseDrawer.Type.CLEAR_N;
                } else {
                    return BaseDrawer.Type.CLEAR_D;
                }

            } else if (weatherId == 801) {
                if (isNight) {
                    return BaseDrawer.Type.OVERCAST_N;
                } else {
                    return BaseDrawer.Type.OVERCAST_D;
                }
            } else if (weatherId > 801) {
                if (isNight) {
                    return BaseDrawer.Type.CLOUDY_N;
                } else {
                    return BaseDrawer.Type.CLOUDY_D;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for ids below 200 and for any id no branch matched, choosing the unknown type
        // for the current day or night.
        if (isNight) {
            return BaseDrawer.Type.UNKNOWN_N;
        } else {
            return BaseDrawer.Type.UNKNOWN_D;
        }
    }

    /**
     * Night is inclusive at sunrise and exclusive at sunset: now equal to sunrise counts as night,
     * now equal to sunset as day. With sunrise 100 and sunset 200, now 50 and now 250 are night
     * and now 150 is day.
     */
    public static boolean isNight(long sunrise, long sunset, long now) {
        return now <= sunrise || now > sunset;
    }

    public static String getDirection(double degree) {
        // The arrow points where the wind blows to, hence the 180 degree shift.
        int index = (int) (Math.round((degree + 180) % 360 / 45) % 8);
        // Example: 90 degrees gives (270 % 360) / 45 = 6.0, which rounds to index 6; 160 degrees
        // gives 340 / 45 = 7.56, which rounds to 8, and the final % 8 wraps it to 0. The index
        // stays between 0 and 7 for inputs from -180 upward.
        return directions.get(index);
    }

    /**
     * A null iconNight looks up the plain block, true the night block (+1000) and false the day
     * block (+2000). For example, id 500 with iconNight true gives key 1500. Only when the key is
     * absent does the switch below choose a value from the bare weather_id.
     */
    public static String getIconOpen(int weather_id, Boolean iconNight) {
        int key = weather_id;
        if (iconNight != null) {
            if (iconNight) {
                key += 1000;
            } else {
                key += 2000;
            }
        }
        if (maps.containsKey(key)) {
            return maps.get(key);
        } else {
            // Fallback when no table entry exists for the offset key. Each case is grouped by the
            // value it returns, and several cases (531, 711, 731, 781, 900, 902 to 905, 957)
            // return the same string regardless of the night flag.
            switch (weather_id) {
                case 200:
                case 201:
                case 202:
                case 230:
                case 231:
                case 232:
                    if (iconNight) return "\uf02d";
                    else return "\uf010";
                case 210:
                case 211:
                case 212:
                case 221:
                    if (iconNight) return "\uf025";
                    else return "\uf005";
                case 300:
                case 301:
                case 321:
                case 500:
                    if (iconNight) return "\uf02b";
                    else return "\uf00b";
                case 302:
                case 311:
                case 312:
                case 314:
                case 501:
                case 502:
                case 503:
                case 504:
                    if (iconNight) return "\uf028";
                    else return "\uf008";
                case 310:
                case 511:
                case 611:
                case 612:
                case 615:
                case 616:
                case 620:
                    if (iconNight) return "\uf026";
                    else return "\uf006";
                case 313:
                case 520:
                case 521:
                case 522:
                case 701:
                    if (iconNight) return "\uf029";
                    else return "\uf009";
                case 531:
                    return "\uf00e";
                case 600:
                case 601:
                case 621:
                case 622:
                    if (iconNight) return "\uf02a";
                    else return "\uf00a";
                case 711:
                    return "\uf062";
                case 731:
                case 761:
                case 762:
                    return "\uf063";
                case 741:
                    if (iconNight) return "\uf04a";
                    else return "\uf003";
                case 771:
                case 801:
                case 802:
                case 803:
                    if (iconNight) return "\uf022";
                    else return "\uf000";
                case 781:
                case 900:
                    return "\uf056";
                case 800:
                    if (iconNight) return "\uf02e";
                    else return "\uf00d";
                case 804:
                    if (iconNight) return "\uf086";
                    else return "\uf002";
                case 902:
                    return "\uf073";
                case 903:
                    return "\uf076";
                case 904:
                    return "\uf072";
                case 905:
                    return "\uf021";
                case 906:
                    if (iconNight) return "\uf024";
                    else return "\uf004";
                case 957:
                    return "\uf050";
                // Any id not listed falls back to the same string the table stores for 800 and
                // 2800.
                default:
                    return "\uf00d";
            }
        }
    }

    /**
     * Classifies by range in order and returns a tag name instead of an icon string; the night
     * flag changes the result only for 700 and above. For example, 801 gives
     * "weather_icon_overcast" by day but "weather_icon_cloudless" at night.
     */
    public static String getOpenWatherTag(long id_weather, boolean is_night) {
        if (id_weather >= 200 && id_weather < 300) {
            return "weather_icon_thundershower";
        } else if (id_weather >= 300 && id_weather < 600) {
            return "weather_icon_rain";
        } else if (id_weather >= 600 && id_weather < 611) {
            return "weather_icon_snow";
        } else if (id_weather >= 611 && id_weather < 700) {
            return "weather_icon_sleet";
        } else if (id_weather >= 700 && id_weather < 800) {
            if(is_night) return "weather_icon_foggy_night";
            return "weather_icon_fog";
        } else if (id_weather == 800) {
            if(is_night) return "weather_icon_cloudless";
            return "weather_icon_sunny";
        } else if (id_weather == 801) {
            if(is_night) return "weather_icon_cloudless";
            return "weather_icon_overcast";
        } else if (id_weather > 801 && id_weather < 900) {
            if(is_night) return "weather_icon_cloudy_night";
            return "weather_icon_cloudy";
        } else if (902 == id_weather) {
            return "weather_icon_hurricane";
        } else if (id_weather >= 900) {
            if(is_night) return "weather_icon_cloudy_night";
            return "weather_icon_cloudy";
        }
        // Reached only for ids below 200, which get the same tags as id 800.
        if(is_night) return "weather_icon_cloudless";
        return "weather_icon_sunny";
    }

}
