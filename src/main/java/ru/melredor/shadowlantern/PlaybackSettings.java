/*
 * Resolves playback settings from SharedPreferences, where an empty prefix means the global
 * defaults and a non-empty prefix selects an override stored under a namespaced key. Each reader
 * uses the override only when the prefix is non-empty and its namespaced key actually exists;
 * otherwise it reads the global key. For sound, radio and music, the global key differs between
 * film and theatre.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

/** Optional film/theatre override layered on top of the global playback defaults. */
final class PlaybackSettings {
    /**
     * Builds the namespaced override key; for example, prefix "x" and name "autoSeconds" give
     * "play:x:autoSeconds".
     */
    static String key(String prefix, String name) {
        return "play:" + prefix + ":" + name;
    }

    /**
     * Gives the key a value lives under for a prefix: the bare global name when the prefix is
     * empty, otherwise the namespaced key.
     */
    static String setting(String prefix, String name) {
        return prefix.isEmpty() ? name : key(prefix, name);
    }

    /**
     * The contains check is needed because getBoolean on a missing override would return the
     * fallback instead of falling through to the global value.
     */
    static boolean flag(SharedPreferences preferences, String prefix, String name, boolean fallback) {
        String namespaced = key(prefix, name);
        return !prefix.isEmpty() && preferences.contains(namespaced)
                ? preferences.getBoolean(namespaced, fallback) : preferences.getBoolean(name, fallback);
    }

    static int number(SharedPreferences preferences, String prefix, String name, int fallback) {
        String namespaced = key(prefix, name);
        return !prefix.isEmpty() && preferences.contains(namespaced)
                ? preferences.getInt(namespaced, fallback) : preferences.getInt(name, fallback);
    }

    /**
     * When allowed, only slideTransition is read (default 1), and 0 stays 0 while any other value
     * becomes 2. Otherwise transition is clamped to 0..2, so 5 gives 2 and -1 gives 0.
     */
    static int transition(SharedPreferences preferences, String prefix, boolean allowed) {
        if (allowed) return number(preferences, prefix, "slideTransition", 1) == 0 ? 0 : 2;
        return Math.max(0, Math.min(2, number(preferences, prefix, "transition", 0)));
    }

    /**
     * The override key is the same "sound" for both kinds, but the global fallback is filmSound or
     * theatreSound, defaulting to 0.
     */
    static int mode(SharedPreferences preferences, String prefix, boolean film) {
        String namespaced = key(prefix, "sound");
        return !prefix.isEmpty() && preferences.contains(namespaced)
                ? preferences.getInt(namespaced, 0) : preferences.getInt(film ? "filmSound" : "theatreSound", 0);
    }

    /**
     * Picks the override, film or theatre URL key, and falls back to the global radioUrl value and
     * then the empty string when that key is absent.
     */
    static String radio(SharedPreferences preferences, String prefix, boolean film) {
        String namespaced = key(prefix, "radioUrl");
        return preferences.getString(!prefix.isEmpty() && preferences.contains(namespaced)
                ? namespaced : film ? "filmRadioUrl" : "theatreRadioUrl", preferences.getString("radioUrl", ""));
    }

    static String music(SharedPreferences preferences, String prefix, boolean film) {
        String namespaced = key(prefix, "musicUri");
        return preferences.getString(!prefix.isEmpty() && preferences.contains(namespaced)
                ? namespaced : film ? "filmMusicUri" : "theatreMusicUri", "");
    }

    /**
     * Without any stored title, the fixed default title string is returned.
     */
    static String musicTitle(SharedPreferences preferences, String prefix, boolean film) {
        String namespaced = key(prefix, "musicTitle");
        return preferences.getString(!prefix.isEmpty() && preferences.contains(namespaced)
                ? namespaced : film ? "filmMusicTitle" : "theatreMusicTitle", "Своя музыка");
    }

    /**
     * Whether the override applies is decided by the presence of its musicUri, not musicFolder. An
     * overridden URI therefore reads the override's folder flag (default false) even if the global
     * folder flag is true.
     */
    static boolean musicFolder(SharedPreferences preferences, String prefix, boolean film) {
        return !prefix.isEmpty() && preferences.contains(key(prefix, "musicUri"))
                ? preferences.getBoolean(key(prefix, "musicFolder"), false)
                : preferences.getBoolean(film ? "filmMusicFolder" : "theatreMusicFolder", false);
    }

    static boolean musicShuffle(SharedPreferences preferences, String prefix, boolean film) {
        return !prefix.isEmpty() && preferences.contains(key(prefix, "musicShuffle"))
                ? preferences.getBoolean(key(prefix, "musicShuffle"), false)
                : preferences.getBoolean(film ? "filmMusicShuffle" : "theatreMusicShuffle", false);
    }

    /**
     * Clamps the auto-advance seconds to 3..120 with a default of 8; for example, a stored 200
     * gives 120 and 1 gives 3.
     */
    static int interval(SharedPreferences preferences, String prefix) {
        return Math.max(3, Math.min(120, number(preferences, prefix, "autoSeconds", 8)));
    }
}
