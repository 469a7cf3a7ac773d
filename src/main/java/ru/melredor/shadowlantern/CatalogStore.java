package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The film and slides catalogue: editions and their copies in the active catalogue file, which
 * CatalogFiles.ensure installs on first use. Lookups by key cover every kind; the slides flag only
 * picks the preference scope that visible() and the listings filter with.
 */
final class CatalogStore implements AutoCloseable {
    /** One copy of an edition, with the edition's fields where the copy has none. */
    static final class Item {
        final String key, copyKey, source, id, title, url, year, rubric, kind, cover, thumb, playback;
        private final int coverRevision;

        private Item(Cursor row) {
            key = row.getString(0);
            copyKey = row.getString(1);
            source = row.getString(2);
            id = row.getString(3);
            title = row.getString(4);
            url = row.getString(5);
            year = row.getString(6);
            rubric = row.getString(7);
            kind = row.getString(8);
            cover = row.getString(9);
            thumb = row.getString(10);
            playback = row.getString(11);
            coverRevision = row.getInt(12);
        }

        String playbackKey() { return EditionState.playback(source, id); }

        /** A new cover revision gives a new key, so an older cached thumbnail is not shown. */
        String thumbnailKey() { return coverRevision > 0 ? key + ":" + coverRevision : key; }
    }

    private static final String ITEMS = "SELECT e.id, c.copy_key, c.source, c.id,"
            + " COALESCE(NULLIF(c.title, ''), e.title, ''), COALESCE(c.url, ''),"
            + " COALESCE(NULLIF(c.year, ''), e.year, ''), COALESCE(NULLIF(c.rubric, ''), e.rubric, ''),"
            + " e.kind, COALESCE(e.cover, ''), COALESCE(c.thumb, ''), COALESCE(c.playback, ''),"
            + " COALESCE(e.cover_revision, 0) FROM editions e JOIN copies c ON c.key = e.id";
    private static final String ORDER = " ORDER BY c.rank, c.copy_key";

    private final SQLiteDatabase database;
    private final SharedPreferences preferences;
    private final String kind;

    CatalogStore(Context context) throws IOException { this(context, false); }

    CatalogStore(Context context, boolean slides) throws IOException {
        database = SQLiteDatabase.openDatabase(CatalogFiles.ensure(context).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        kind = slides ? "slides" : "film";
        preferences = CatalogScope.forKind(context, kind);
    }

    /** The edition with its default copy, or null. */
    Item get(String editionKey) {
        List<Item> found = items(" WHERE e.id = ?" + ORDER + " LIMIT 1", editionKey);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every copy of the edition, the default first. */
    List<Item> copies(String editionKey) { return items(" WHERE e.id = ?" + ORDER, editionKey); }

    Item copy(String copyKey) {
        List<Item> found = items(" WHERE c.copy_key = ?", copyKey);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the current filters show the edition, given its key or a copy's playback key. */
    boolean visible(String key) {
        String edition = key;
        if (get(key) == null) {
            Item copy = copy(EditionState.legacy(key));
            if (copy == null) return false;
            edition = copy.key;
        }
        StringBuilder where = new StringBuilder("key = ?");
        List<String> args = new ArrayList<>(List.of(edition));
        CatalogPreferences.append(preferences, where, args);
        CatalogPreferences.appendKids(preferences, where, args);
        return !keys(where, args).isEmpty();
    }

    /** A saved film passes the same filters, by its own topics or else its edition's. */
    boolean visible(FilmLibrary.Film film) {
        if (!kind.equals(film.kind)) return false;
        Collection<String> rubrics = film.topics.isEmpty() ? topics(film.edition) : film.topics;
        return CatalogPreferences.visible(preferences, rubrics)
                && CatalogPreferences.kidsVisible(preferences, film.edition, rubrics);
    }

    /**
     * The editions of this kind for a catalogue section (all_works, kids, topics, with_sound),
     * each with its default copy: optionally in one topic and matching a search on title, author,
     * artist or year.
     */
    List<Item> list(String section, String topic, String search) {
        StringBuilder where = new StringBuilder("kind = ?");
        List<String> args = new ArrayList<>(List.of(kind));
        if (section.equals("kids")) CatalogPreferences.appendKids(preferences, where, args, true);
        else CatalogPreferences.append(preferences, where, args);
        if (!topic.isEmpty()) {
            where.append(" AND key IN (SELECT key FROM topics WHERE topic = ?)");
            args.add(topic);
        }
        if (!search.isEmpty()) {
            // SQLite folds case for ASCII only, so the lower-case sort title (ё as е) takes the
            // Cyrillic text in any case.
            where.append(" AND (title LIKE ? OR author LIKE ? OR artist LIKE ? OR year = ? OR sort_title LIKE ?)");
            String pattern = "%" + search.replace("%", "").replace("_", "") + "%";
            args.addAll(List.of(pattern, pattern, pattern, search, pattern.toLowerCase(Locale.ROOT).replace('ё', 'е')));
        }
        List<Item> result = new ArrayList<>();
        for (String edition : keys(where.append(" ORDER BY COALESCE(NULLIF(sort_title, ''), title)"), args)) {
            List<Item> copies = copies(edition);
            if (copies.isEmpty()) continue;
            if (section.equals("with_sound") && copies.stream().noneMatch(CatalogStore::sounds)) continue;
            result.add(copies.get(0));
        }
        return result;
    }

    /** The edition's credits and description, which the cards and the details show. */
    static final class About {
        final String author, artist, description;

        private About(String author, String artist, String description) {
            this.author = author;
            this.artist = artist;
            this.description = description;
        }
    }

    About about(String editionKey) {
        try (Cursor row = database.rawQuery("SELECT COALESCE(author, ''), COALESCE(artist, ''),"
                + " COALESCE(description, '') FROM editions WHERE id = ?", new String[]{editionKey})) {
            return row.moveToFirst() ? new About(row.getString(0), row.getString(1), row.getString(2))
                    : new About("", "", "");
        }
    }

    /** The topics (rubric labels) of an edition. */
    Set<String> topics(String editionKey) {
        Set<String> topics = new LinkedHashSet<>();
        try (Cursor rows = database.rawQuery("SELECT topic FROM topics WHERE key = ?", new String[]{editionKey})) {
            while (rows.moveToNext()) topics.add(rows.getString(0));
        }
        return topics;
    }

    /** A copy with its own narration: a film voice, a home package or archive sound. */
    private static boolean sounds(Item copy) {
        return FilmVoices.catalogBase(copy) != null || ArchiveFilmSound.recording(copy) != null;
    }

    private List<String> keys(StringBuilder where, List<String> args) {
        List<String> keys = new ArrayList<>();
        try (Cursor rows = database.rawQuery("SELECT key FROM (SELECT e.*, e.id AS key FROM editions e) WHERE "
                + where, args.toArray(new String[0]))) {
            while (rows.moveToNext()) keys.add(rows.getString(0));
        }
        return keys;
    }

    private List<Item> items(String condition, String value) {
        List<Item> items = new ArrayList<>();
        try (Cursor rows = database.rawQuery(ITEMS + condition, new String[]{value})) {
            while (rows.moveToNext()) items.add(new Item(rows));
        }
        return items;
    }

    @Override public void close() { database.close(); }
}
