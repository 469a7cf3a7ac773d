/*
 * Reads the cache size limits, converted to bytes, and the prefetch mode from preferences, falling
 * back to older keys when the newer ones were never written.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;

/**
 * Limits for the temporary cache and saved downloads, and the prefetch mode.
 */
final class StoragePolicy {
    static long temporary(SharedPreferences preferences) {
        // Megabytes here are decimal, so the default 50 gives 50,000,000 bytes; multiplying by a
        // long literal keeps large settings from overflowing int.
        return preferences.getInt("tempCacheMb", 50) * 1_000_000L;
    }

    static long saved(SharedPreferences preferences) {
        // Without "savedCacheMb" the older "cacheMb" value is used, and without either the limit
        // is 100 MB.
        return preferences.getInt("savedCacheMb", preferences.getInt("cacheMb", 100)) * 1_000_000L;
    }

    static int prefetch(SharedPreferences preferences) {
        // The older boolean setting maps true to mode 1 and false to mode 0.
        return preferences.getInt("prefetchMode", preferences.getBoolean("prefetch", true) ? 1 : 0);
    }

    static String prefetchName(SharedPreferences preferences) {
        String[] items = {"Выключена", "После пяти кадров", "Сразу при открытии"};
        // The mode is clamped to 0..2 before indexing, so a stored 5 shows the last label and a
        // negative value shows the first.
        return items[Math.max(0, Math.min(2, prefetch(preferences)))];
    }
}
