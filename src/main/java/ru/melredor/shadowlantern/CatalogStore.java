package ru.melredor.shadowlantern;

import android.content.Context;

import java.util.List;

/** The film and slides catalogue: editions and their copies in the active catalogue file. */
final class CatalogStore implements AutoCloseable {
    /** One copy of an edition, with the edition's fields. */
    static final class Item {
        final String key, copyKey, source, id, title, url, year, rubric, kind, cover, thumb, playback;

        private Item(String key, String copyKey, String source, String id, String title, String url, String year,
                     String rubric, String kind, String cover, String thumb, String playback) {
            this.key = key;
            this.copyKey = copyKey;
            this.source = source;
            this.id = id;
            this.title = title;
            this.url = url;
            this.year = year;
            this.rubric = rubric;
            this.kind = kind;
            this.cover = cover;
            this.thumb = thumb;
            this.playback = playback;
        }

        String playbackKey() { return EditionState.playback(source, id); }

        String thumbnailKey() { throw new UnsupportedOperationException("catalogue-data issue"); }
    }

    CatalogStore(Context context) { this(context, false); }

    CatalogStore(Context context, boolean slides) { throw new UnsupportedOperationException("catalogue-data issue"); }

    Item get(String editionKey) { throw new UnsupportedOperationException("catalogue-data issue"); }

    List<Item> copies(String editionKey) { throw new UnsupportedOperationException("catalogue-data issue"); }

    Item copy(String copyKey) { throw new UnsupportedOperationException("catalogue-data issue"); }

    boolean visible(String key) { throw new UnsupportedOperationException("catalogue-data issue"); }

    boolean visible(FilmLibrary.Film film) { throw new UnsupportedOperationException("catalogue-data issue"); }

    @Override public void close() { throw new UnsupportedOperationException("catalogue-data issue"); }
}
