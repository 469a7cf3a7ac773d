/*
 * Reads and writes the app-update and home-screen preferences in the shared "lantern" file. when
 * resolves the check interval, and interval turns it into a duration through UpdateCheckPolicy.
 * The at-launch flag defaults from the stored interval, so its setters store it explicitly.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/** Client-only update preferences. */
final class AppUpdateSettings {
    /**
     * INTERVALS and TITLES are parallel arrays: the title at an index labels the interval at the
     * same index.
     */
    static final String[] INTERVALS = {
            "manual", "hour", "sixHours", "daily"};
    static final String[] TITLES = {
            "Не проверять", "Раз в час", "Раз в 6 часов", "Раз в сутки"};

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("lantern", Context.MODE_PRIVATE); }
    static String when(Context context) {
        String value = prefs(context).getString("appUpdateWhen", "daily");
        // A stored "launch" value reads as "manual". Any other value not in INTERVALS reads as
        // "daily".
        if (value.equals("launch")) return "manual";
        return Arrays.asList(INTERVALS).contains(value) ? value : "daily";
    }

    static void when(Context context, String value) {
        // The launch flag is stored explicitly before the interval changes, because its default
        // depends on the interval. Example: with no stored flag and "daily", the flag reads true;
        // saving "manual" first writes true, so checking at launch stays on. The value is stored
        // as given.
        boolean launch = onLaunch(context);
        prefs(context).edit().putBoolean("appUpdateAtLaunch", launch)
                .putString("appUpdateWhen", value).apply();
    }
    /**
     * The default is on unless the raw stored interval is "manual". A raw "launch" therefore
     * defaults to on.
     */
    static boolean onLaunch(Context context) { return prefs(context).getBoolean("appUpdateAtLaunch",
            !prefs(context).getString("appUpdateWhen", "daily").equals("manual")); }
    static void onLaunch(Context context, boolean value) { prefs(context).edit().putBoolean("appUpdateAtLaunch", value).apply(); }
    static long interval(Context context) { return UpdateCheckPolicy.interval(when(context)); }
    static boolean download(Context context) { return prefs(context).getBoolean("appUpdateDownload", false); }
    static void download(Context context, boolean value) { prefs(context).edit().putBoolean("appUpdateDownload", value).apply(); }
    static boolean visible(Context context) { return prefs(context).getBoolean("appUpdateOnHome", true); }
    static void visible(Context context, boolean value) { prefs(context).edit().putBoolean("appUpdateOnHome", value).apply(); }
    static boolean newsVisible(Context context) { return prefs(context).getBoolean("newsOnHome", true); }
    static void newsVisible(Context context, boolean value) { prefs(context).edit().putBoolean("newsOnHome", value).apply(); }
    private AppUpdateSettings() {}
}
