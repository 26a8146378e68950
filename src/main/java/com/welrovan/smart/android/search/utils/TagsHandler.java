package com.welrovan.smart.android.search.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagsHandler {

    Context context;
    private final Map<String, String> tagsCache;

    public TagsHandler(Context context) {
        this.context = context;
        this.tagsCache = new HashMap<>();
    }

    /**
     * Must run before getTags or getAllTagsAsArray can return anything; until then the cache is
     * empty and they give "" and an empty array. Calling it again changes nothing for entries
     * already present, because existing keys are kept.
     */
    public void load() {
        addDefaultAliases();
    }

    public String getTags(String name) {
        String tags = this.tagsCache.get(name);
        // An id with no tags gives an empty string, never null, so callers can concatenate or
        // search the result directly.
        return tags == null ? "" : tags;
    }

    /**
     * Splits each value on runs of whitespace and collects the words in a set, so a word shared by
     * two apps appears once; for example "call dial" and "dial" give call and dial. A HashSet has
     * no defined order, so the order of the array is not stable.
     */
    public String[] getAllTagsAsArray() {
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, String> entry : this.tagsCache.entrySet()) {
            set.addAll(Arrays.asList(entry.getValue().split("\\s+")));
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * The fixed order of these steps sets priority: if two roles resolve to the same app id, the
     * first role's tags stay, because addAliasesPojo keeps an existing key. A role is tagged only
     * when a matching app is found.
     */
    private void addDefaultAliases() {
        String alias;

        // Any exception stops the remaining lookups silently, and tags added before it stay in the
        // cache.
        try {
            PackageManager packageManager = context.getPackageManager();
            // The dialer is found by its action alone, while the lookups that follow use
            // ACTION_MAIN with a category.
            alias = getApp(packageManager, Intent.ACTION_DIAL);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_phone), alias);
            }
            alias = getAppByCategory(packageManager, Intent.CATEGORY_APP_CONTACTS);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_contacts), alias);
            }
            alias = getAppByCategory(packageManager, Intent.CATEGORY_APP_BROWSER);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_web), alias);
            }
            alias = getAppByCategory(packageManager, Intent.CATEGORY_APP_EMAIL);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_mail), alias);
            }
            alias = getAppByCategory(packageManager, Intent.CATEGORY_APP_MARKET);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_market), alias);
            }
            alias = getAppByCategory(packageManager, Intent.CATEGORY_APP_MESSAGING);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_messaging), alias);
            }
            // The clock app is found from the fixed package list in getClockApp rather than by
            // intent resolution.
            alias = getClockApp(packageManager);
            if (alias != null) {
                addAliasesPojo(context.getResources().getString(R.string.search_alias_clock), alias);
            }
        } catch (Exception ignored) { }
    }

    /**
     * The input is a resource string whose commas become spaces, so "a,b" is stored as "a b". The
     * tag text comes first in the parameters and the app id second.
     */
    private void addAliasesPojo(String input, String name) {
        // First writer wins: a later role that maps to the same id leaves the earlier tags in
        // place.
        if (!this.tagsCache.containsKey(name)) {
            this.tagsCache.put(name, input.replace(",", " "));
        }
    }

    private String getApp(PackageManager pm, String action) {
        // No data URI is set, so matching goes by the action alone.
        Intent intent = new Intent(action, null);
        return getApp(pm, intent);
    }

    private String getAppByCategory(PackageManager pm, String category) {
        // ACTION_MAIN plus a category asks for the main entry activity of an app in that role, the
        // form Android uses with its CATEGORY_APP_* constants.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(category);
        return getApp(pm, intent);
    }

    private String getApp(PackageManager pm, Intent intent) {
        // Flags of 0 add no extra filtering. When several activities match, the first one in the
        // list is taken, and an empty list gives null so the caller skips that role.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        if (resolveInfos.size() == 0) {
            return null;
        } else {
            return "app://" + resolveInfos.get(0).activityInfo.applicationInfo.packageName
                    + "/" + resolveInfos.get(0).activityInfo.name;
        }
    }

    /**
     * Tries each package and activity pair in list order and returns a launcher intent aimed at
     * the first one installed, or null if none is. List order is the preference order.
     */
    public static Intent getContactsIntent(Context c) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] pairs = new String[][]{
                {"cn.nubia.contacts", "cn.nubia.contacts.DialerActivity"},
                {"cn.nubia.contacts", "cn.nubia.contacts.DialerActivity"},
                {"com.sonymobile.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.contacts", "com.android.contacts.activities.PeopleActivityEx"},
                {"com.android.contacts", "com.oneplus.contacts.activities.OPDialtactsActivity"},
                {"com.android.contacts", "com.oneplus.contacts.activities.OPPeopleActivity"},
                {"com.samsung.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.contacts", "com.android.contacts.activities.WtDialerActivity"},
                {"com.sonyericsson.contacts", "com.sonyericsson.contacts.ContactTabActivity"},
                {"com.sonyericsson.android.socialphonebook", "com.sonyericsson.android.socialphonebook.SocialPhonebookActivity"},
                {"com.sonyericsson.android.socialphonebook", "com.sonyericsson.android.socialphonebook.LaunchActivity"},
                {"com.motorola.blur.contacts", "com.motorola.blur.contacts.ViewIdentitiesTabActivity"},
                {"com.motorola.blur.contacts", "com.motorola.blur.contacts.ViewIdentitiesFacetActivity"},
                {"com.htc.contacts", "com.htc.contacts.BrowseLayerCarouselActivity"},
                {"com.google.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.asus.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.ContactsTabActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.ContactSearchEntryActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.BrowseLayerCarouselActivity"},
                {"com.android.contacts", "com.sec.android.app.contacts.RecntcallEntryActivity"},
                {"com.android.contacts", "com.sec.android.app.contacts.PhoneBookTopMenuActivity"},
                {"com.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.contacts", "com.android.contacts.activities.ContactsFrontDoor"},
                {"com.android.contacts", "com.android.contacts.activities.ContactTabBrowserActivity"},
                {"com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity"},
                {"com.android.contacts", "com.android.contacts.CallLogLauncherActivity"},
                {"com.blackberry.contacts", "com.android.contacts.activities.PeopleDrawerActivity"},
                {"com.blackberry.contacts", "com.android.contacts.activities.PeopleDrawerActivity"},
                {"com.android.contacts", "com.android.contacts.activities.WtDialerActivity"},
                {"com.sonyericsson.contacts", "com.sonyericsson.contacts.ContactTabActivity"},
                {"com.sonyericsson.android.socialphonebook", "com.sonyericsson.android.socialphonebook.SocialPhonebookActivity"},
                {"com.sonyericsson.android.socialphonebook", "com.sonyericsson.android.socialphonebook.LaunchActivity"},
                {"com.lenovo.ideafriend", "com.lenovo.ideafriend.alias.PeopleActivity"},
                {"com.htc.contacts", "com.htc.contacts.BrowseLayerCarouselActivity"},
                {"com.google.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.asus.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.ContactsTabActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.ContactSearchEntryActivity"},
                {"com.android.htccontacts", "com.android.htccontacts.BrowseLayerCarouselActivity"},
                {"com.android.contacts", "com.sec.android.app.contacts.RecntcallEntryActivity"},
                {"com.android.contacts", "com.sec.android.app.contacts.PhoneBookTopMenuActivity"},
                {"com.android.contacts", "com.android.contacts.activities.PeopleActivity"},
                {"com.android.contacts", "com.android.contacts.activities.ContactsFrontDoor"},
                {"com.android.contacts", "com.android.contacts.activities.ContactTabBrowserActivity"},
                {"com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity"},
                {"com.android.contacts", "com.android.contacts.CallLogLauncherActivity"},
                {"cn.nubia.contacts", "cn.nubia.contacts.mainlist.PeopleActivity"}
        };

        // length is read once, and the loop returns from inside on the first hit.
        for (int i = 0, length = pairs.length; i < length; i++) {
            String[] pair = pairs[i];
            String name = pair[0];
            String val = pair[1];

            try {
                ComponentName module = new ComponentName(name, val);
                PackageManager manager = c.getPackageManager();
                // The returned info is not used; the call only checks that the activity exists. It
                // throws NameNotFoundException when the component is not installed, which moves
                // the loop on to the next pair, while any other exception leaves the method.
                manager.getActivityInfo(module, PackageManager.GET_META_DATA);
                // The intent already carries ACTION_MAIN and CATEGORY_LAUNCHER, so only the
                // component is added here.
                intent.setComponent(module);
                return intent;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Reached only when no pair resolves.
        return null;
    }

    /**
     * Runs the same search as getContactsIntent over a list of clock apps, but when no listed app
     * is installed it falls back to ThemeProvider.getIntentByTag with the "app_clock" tag instead
     * of returning null.
     */
    public static Intent getClockIntent(Context c) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] pairs = new String[][]{
                {"com.android.deskclock", "com.android.deskclock.DeskClock"},
                {"com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                {"com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                {"com.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                {"com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                {"com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"},
                {"com.asus.deskclock", "com.asus.deskclock.DeskClock"},
                {"com.oppo.alarmclock", "com.oppo.alarmclock.AlarmClock"},
                {"net.oneplus.deskclock", "net.oneplus.deskclock.DeskClock"},
                {"com.lge.clock", "com.lge.clock.AlarmClockActivity"},
                {"zte.com.cn.alarmclock", "zte.com.cn.alarmclock.AlarmClock"},
                {"com.android.alarmclock", "com.android.alarmclock.AlarmClock"},
                {"com.lenovo.deskclock", "com.lenovo.deskclock.DeskClock"}
        };

        for (int i = 0, length = pairs.length; i < length; i++) {
            String[] pair = pairs[i];
            String name = pair[0];
            String val = pair[1];

            try {
                ComponentName module = new ComponentName(name, val);
                PackageManager manager = c.getPackageManager();
                manager.getActivityInfo(module, PackageManager.GET_META_DATA);
                intent.setComponent(module);
                return intent;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Used only when none of the listed clock activities is installed.
        return ThemeProvider.getIntentByTag(c, "app_clock");
    }

    /**
     * Walks the same clock list as getClockIntent with the given PackageManager, but returns an
     * app id string for the first installed pair instead of an intent. It returns null when none
     * is installed, which makes addDefaultAliases skip the clock tags.
     */
    private String getClockApp(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] pairs = new String[][]{
                {"com.android.deskclock", "com.android.deskclock.DeskClock"},
                {"com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                {"com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                {"com.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                {"com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                {"com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"},
                {"com.asus.deskclock", "com.asus.deskclock.DeskClock"},
                {"com.oppo.alarmclock", "com.oppo.alarmclock.AlarmClock"},
                {"net.oneplus.deskclock", "net.oneplus.deskclock.DeskClock"},
                {"com.lge.clock", "com.lge.clock.AlarmClockActivity"},
                {"zte.com.cn.alarmclock", "zte.com.cn.alarmclock.AlarmClock"},
                {"com.android.alarmclock", "com.android.alarmclock.AlarmClock"},
                {"com.lenovo.deskclock", "com.lenovo.deskclock.DeskClock"}
        };

        for (int i = 0, length = pairs.length; i < length; i++) {
            String[] pair = pairs[i];
            String name = pair[0];
            String val = pair[1];

            try {
                ComponentName module = new ComponentName(name, val);
                pm.getActivityInfo(module, PackageManager.GET_META_DATA);
                intent.setComponent(module);
                return "app://" + name + "/" + val;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Same first-installed-wins search over a list of browsers; it returns null when no listed
     * browser is installed and has no fallback to intent resolution.
     */
    public static Intent getBrowserIntent(Context c) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] pairs = new String[][]{
                {"com.android.browser", "com.opera.Opera"},
                {"com.android.browser", "com.tencent.mtt.SplashActivity"},
                {"com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity"},
                {"com.htc.sense.browser", "com.htc.sense.browser.BrowserActivity"},
                {"com.google.android.browser", "com.android.browser.BrowserActivity"},
                {"com.asus.browser", "com.android.browser.BrowserActivity"},
                {"com.android.browser", "com.android.browser.BrowserActivity"},
                {"com.android.browser", "com.android.browser.BrowserActivityWithLauncher"},
                {"com.android.chrome", "com.google.android.apps.chrome.Main"},
                {"com.android.chrome", "com.android.chrome.Main"},
        };

        for (int i = 0, length = pairs.length; i < length; i++) {
            String[] pair = pairs[i];
            String name = pair[0];
            String val = pair[1];

            try {
                ComponentName module = new ComponentName(name, val);
                PackageManager manager = c.getPackageManager();
                // A missing component throws NameNotFoundException and the next pair is tried, so
                // list order decides which browser is used when several are installed.
                manager.getActivityInfo(module, PackageManager.GET_META_DATA);
                intent.setComponent(module);
                return intent;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return null;
    }
}
