package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-edition state kept in the "lantern" preferences. Copies are known by their playback keys
 * (neb:, archive:su-, archive:), which the history, downloads and FilmLibrary already use; a
 * favourite edition also stands in the "favorites" set under its edition key, and expand() adds
 * the playback keys of all its copies whenever a new catalogue is installed.
 */
final class EditionState {
    static String playback(String source, String id) {
        switch (source) {
            case "rgdb": return "neb:" + id;
            case "su": return "archive:su-" + id;
            case "gff": return "archive:" + id;
            default: return source + ":" + id;
        }
    }

    /** The copy key of a playback key, or "" when the key has no catalogue form. */
    static String legacy(String playbackKey) {
        if (playbackKey.startsWith("neb:")) return "rgdb:" + playbackKey.substring(4);
        if (playbackKey.startsWith("archive:su-")) return "su:" + playbackKey.substring(11);
        if (playbackKey.startsWith("archive:")) return "gff:" + playbackKey.substring(8);
        return "";
    }

    /** The edition of the copy with this playback key in the active catalogue, or "". */
    static String resolve(Context context, String playbackKey) {
        File catalog = CatalogFiles.active(context);
        if (!catalog.isFile()) return "";
        try (SQLiteDatabase database = open(catalog);
             Cursor row = database.rawQuery("SELECT key FROM copies WHERE copy_key=?", new String[]{legacy(playbackKey)})) {
            return row.moveToFirst() ? row.getString(0) : "";
        } catch (RuntimeException unreadable) {
            return "";
        }
    }

    static boolean favorite(Context context, String edition, String playbackKey) {
        Set<String> favorites = set(context, "favorites");
        return favorites.contains(playbackKey) || (!edition.isEmpty() && favorites.contains(edition));
    }

    static void favorite(Context context, String edition, String playbackKey, boolean on) {
        Set<String> favorites = new HashSet<>(set(context, "favorites"));
        if (on) {
            favorites.add(playbackKey);
            if (!edition.isEmpty()) favorites.add(edition);
        } else {
            favorites.remove(playbackKey);
            if (favorites.remove(edition)) {
                // Other copies of the edition were added by expand(); they go with it.
                File catalog = CatalogFiles.active(context);
                if (catalog.isFile()) try (SQLiteDatabase database = open(catalog)) {
                    favorites.removeAll(copies(database, edition));
                } catch (RuntimeException unreadable) {
                    // Without a readable catalogue only the keys named here are dropped.
                }
            }
        }
        prefs(context).edit().putStringSet("favorites", favorites).apply();
    }

    static void watched(Context context, String edition, String playbackKey, boolean watched) {
        Set<String> values = new HashSet<>(set(context, "watched"));
        String key = edition.isEmpty() ? playbackKey : edition;
        if (watched) values.add(key); else values.remove(key);
        prefs(context).edit().putStringSet("watched", values).apply();
    }

    /** Whether watched() marked the edition, or the copy when there is no edition. */
    static boolean watched(Context context, String edition, String playbackKey) {
        return set(context, "watched").contains(edition.isEmpty() ? playbackKey : edition);
    }

    /** Adds the playback keys of every copy of each favourite edition found in this catalogue. */
    static void expand(Context context, File catalog) throws IOException {
        Set<String> favorites = new HashSet<>(set(context, "favorites"));
        boolean changed = false;
        try (SQLiteDatabase database = open(catalog)) {
            for (String edition : set(context, "favorites"))
                if (edition.startsWith("edition-")) changed |= favorites.addAll(copies(database, edition));
        } catch (RuntimeException unreadable) {
            throw new IOException("Не удалось открыть каталог.", unreadable);
        }
        if (changed) prefs(context).edit().putStringSet("favorites", favorites).apply();
    }

    private static SQLiteDatabase open(File catalog) {
        return SQLiteDatabase.openDatabase(catalog.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** The playback keys of the edition's copies. */
    private static Set<String> copies(SQLiteDatabase database, String edition) {
        Set<String> keys = new HashSet<>();
        try (Cursor copies = database.rawQuery("SELECT source, id FROM copies WHERE key=?", new String[]{edition})) {
            while (copies.moveToNext()) keys.add(playback(copies.getString(0), copies.getString(1)));
        }
        return keys;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    private static Set<String> set(Context context, String name) {
        return prefs(context).getStringSet(name, Collections.emptySet());
    }

    private EditionState() {}
}
