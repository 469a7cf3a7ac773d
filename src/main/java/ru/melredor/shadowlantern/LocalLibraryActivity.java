/*
 * Lists films of the page's kind from the device library, the USB drive or both, then keeps those
 * that pass the visibility, rubric, search and, for the "with_sound" section, narration filters.
 * Surviving films are grouped by MediaShelf.group, and each group becomes one card. Each listing
 * or count opens a Shelf, which holds a CatalogStore when one opens and closes it at the end. A
 * card shows the edition's year and author, the copy count, the resume position and the favourite
 * mark. Clicking a card starts playback; its actions open a subpage to toggle the favourite, show
 * details or remove saved copies.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Films and slides on the device, on USB and among the favourites, with the catalogue's sections,
 * rubrics and search; copies of one edition make one card.
 */
public final class LocalLibraryActivity extends FilmShelfActivity {
    @Override protected String defaultSource() { return "device"; }

    /** The chosen USB folder is part of what the page shows. */
    @Override protected String stamp() {
        SharedPreferences lantern = getSharedPreferences("lantern", 0);
        return super.stamp() + "|" + lantern.getString("mediaUsbPath", "") + "|" + lantern.getString("mediaUsbTree", "");
    }

    @Override protected String emptyText() {
        // Any source other than "usb" and "favorites" gets the device text.
        return source.equals("usb") ? "На флешке нет лент этого раздела."
                : source.equals("favorites") ? "В избранном пока ничего нет."
                : "На устройстве пока нет сохранённых лент.";
    }

    /** Without a readable USB folder the page says so, and the sources lead to its setting. */
    @Override protected void notes(LinearLayout content) {
        // Only the usb source with no readable drive gets a note; configured() tells a
        // chosen-but-absent drive from no choice at all.
        if (!source.equals("usb") || MediaShelf.usb(this) != null) return;
        content.addView(text(MediaShelf.configured(this) ? "Подключите выбранную флешку" : "Папка на флешке ещё не выбрана.", 17));
    }

    @Override void bindLibrary(LibraryChrome chrome) {
        super.bindLibrary(chrome);
        // Same condition as the note, so the settings command appears exactly when the note does.
        if (source.equals("usb") && MediaShelf.usb(this) == null) chrome.sourceCommand("Выбрать флешку и папку",
                () -> startActivity(new Intent(this, UsbLibrarySettingsActivity.class)));
    }

    @Override protected List<Card> cards(String section) {
        List<Card> cards = new ArrayList<>();
        FilmLibrary library = library();
        // try-with-resources closes the catalogue the Shelf may have opened, even when a lookup
        // throws.
        try (Shelf shelf = new Shelf()) {
            for (MediaShelf.Group group : MediaShelf.group(shelf.films(section, topic))) {
                FilmLibrary.Film film = group.film();
                List<String> parts = new ArrayList<>();
                // Without an open catalogue, or for a film with no edition, there is no year or
                // author in the line.
                CatalogStore.Item edition = shelf.store == null || film.edition.isEmpty() ? null : shelf.store.get(film.edition);
                if (edition != null) {
                    parts.add(edition.year);
                    parts.add(shelf.store.about(edition.key).author);
                }
                // Shown only for groups of two or more, e.g. three copies add "Копий: 3".
                if (group.copies.size() > 1) parts.add(UiTexts.text(this, "Копий: " + group.copies.size()));
                // The resume is read once while the cards are built and captured by the click
                // action below.
                RecentPlayback.Resume resume = RecentPlayback.resumeFilm(this, film, FilmLibrary.favoriteKey(film.sourceKey, film.id));
                if (resume != null) parts.add(resume.positionLabel(this));
                if (library.favorite(film)) parts.add(UiTexts.text(this, "Избранное"));
                // The cover's cache key is "local-" plus the hex hash of the folder path, so films
                // in different folders get different cache entries; the click passes the user's
                // resume choice to the player as EXTRA_RESUME, and cancelling does nothing.
                cards.add(new Card(MediaShelf.identity(film), film.title, line(parts),
                        coverItem(this, film.edition.isEmpty() ? film.id : film.edition, kind,
                                "local-" + Integer.toHexString(film.directory.getPath().hashCode()), film.directory),
                        () -> RecentPlayback.chooseStart(this, resume, again -> startActivity(
                                MediaShelf.open(this, film).putExtra(RecentPlayback.EXTRA_RESUME, again)), () -> {}),
                        () -> actions(group)));
            }
        }
        return cards;
    }

    /**
     * Uses the same films() and grouping as cards(), so the count equals the number of cards for
     * that section and topic.
     */
    @Override protected int count(String section, String topic) {
        try (Shelf shelf = new Shelf()) {
            return MediaShelf.group(shelf.films(section, topic)).size();
        }
    }

    /** The card's actions: the favourite, the edition's details, removing a saved copy. */
    private void actions(MediaShelf.Group group) {
        FilmLibrary.Film film = group.film();
        FilmLibrary library = library();
        Set<String> saved = new HashSet<>();
        // Paths of copies held by the device library; only these are offered for removal below.
        for (FilmLibrary.Film copy : library.list()) saved.add(copy.directory.getPath());
        subpage(film.title);
        // Read once when the subpage is drawn; the option writes the opposite value, then redraws.
        boolean favourite = library.favorite(film);
        option(favourite ? "Убрать из избранного" : "В избранное", () -> {
            EditionState.favorite(this, film.edition, FilmLibrary.favoriteKey(film.sourceKey, film.id), !favourite);
            draw();
        }).setTag("library:action:favourite");
        // Details need both an edition key and a network connection.
        if (!film.edition.isEmpty() && MediaNavigation.online(this))
            option("Сведения и копии", () -> startActivity(new Intent(this, EditionInfoActivity.class)
                    .putExtra("edition", film.edition).putExtra("contentKind", kind))).setTag("library:action:details");
        // Saved copies go as FilmLibrary.remove allows; a folder on the USB drive stays the user's.
        for (FilmLibrary.Film copy : group.copies) {
            // USB copies are not in the saved set, and packaged copies are skipped unless
            // SiteFilmPackages owns their origin.
            if (!saved.contains(copy.directory.getPath()) || copy.packaged && !SiteFilmPackages.owned(copy.origin)) continue;
            // Each copy gets its own option, tagged with its id, so a group of two saved copies
            // shows two remove rows.
            option("Удалить с устройства", () -> {
                // The page redraws whether or not removal succeeded; a failure also shows a toast.
                if (!library.remove(copy))
                    Toast.makeText(this, UiTexts.text(this, "Не удалось удалить ленту."), Toast.LENGTH_LONG).show();
                draw();
            }).setTag("library:action:remove:" + copy.id);
        }
    }

    /** The film library, knowing the current favourites. */
    private FilmLibrary library() {
        // A fresh library each call; with no stored favourites the set is empty.
        FilmLibrary library = FilmLibrary.open(getFilesDir());
        library.setFavorites(getSharedPreferences("lantern", 0).getStringSet("favorites", Collections.emptySet()));
        return library;
    }

    /** This source's films of the kind, with the catalogue for their rubrics while it opens. */
    private final class Shelf implements AutoCloseable {
        /**
         * Null when the catalogue failed to open; callers check before use.
         */
        final CatalogStore store;

        Shelf() {
            CatalogStore opened = null;
            try {
                // The boolean picks the slides catalogue when the kind is "slides".
                opened = new CatalogStore(LocalLibraryActivity.this, kind.equals("slides"));
            } catch (Exception unavailable) {
                // Without a catalogue (a home server's not yet loaded) the films' own rubrics count.
            }
            store = opened;
        }

        List<FilmLibrary.Film> films(String section, String topic) {
            FilmLibrary library = library();
            List<FilmLibrary.Film> films = new ArrayList<>();
            // "device" reads the library only, "usb" the drive only, and "favorites" both, later
            // narrowed to favourites.
            if (!source.equals("usb")) films.addAll(library.list());
            if (!source.equals("device")) films.addAll(MediaShelf.usbFilms(LocalLibraryActivity.this));
            Set<String> types = NarrationTypes.selected(preferences);
            // Voice coverage is computed only for the sound section; elsewhere the empty map is
            // never read.
            Map<FilmVoicePackage.Base, Set<String>> voiced = section.equals("with_sound")
                    ? FilmVoices.get(LocalLibraryActivity.this).coverageTypes(true) : Collections.emptyMap();
            List<FilmLibrary.Film> shown = new ArrayList<>();
            for (FilmLibrary.Film film : films) {
                if (!film.kind.equals(kind) || source.equals("favorites") && !library.favorite(film)) continue;
                // The film's own rubrics win; catalogue rubrics are used only when the film has
                // none, the catalogue is open and the film has an edition.
                Collection<String> topics = !film.topics.isEmpty() || store == null || film.edition.isEmpty()
                        ? film.topics : store.topics(film.edition);
                boolean visible = CatalogPreferences.visible(preferences, topics)
                        && CatalogPreferences.kidsVisible(preferences, film.edition, topics);
                // An empty topic or query applies no rubric or search filter.
                if (!visible || !topic.isEmpty() && !CatalogPreferences.inTopic(preferences, topic, topics)
                        || !query.isEmpty() && !matches(film.title, query)) continue;
                if (section.equals("with_sound") && !sounds(film, voiced, types)) continue;
                shown.add(film);
            }
            return shown;
        }

        /** The archive's narration or a voice base, of the kinds the filters chose. */
        private boolean sounds(FilmLibrary.Film film, Map<FilmVoicePackage.Base, Set<String>> voiced, Set<String> types) {
            FilmVoicePackage.Base base = FilmVoices.localBase(film);
            // No archive audio and no local voice base means no sound at all.
            if (!film.hasArchiveAudio() && base == null) return false;
            Set<String> kinds = new HashSet<>();
            if (film.hasArchiveAudio()) kinds.add(NarrationTypes.ARCHIVE);
            if (base != null && voiced.containsKey(base)) kinds.addAll(voiced.get(base));
            // An empty filter accepts any sound; otherwise one shared kind is needed, e.g. archive
            // audio alone fails when the chosen types lack ARCHIVE, and a base absent from the
            // coverage map adds nothing.
            return types.isEmpty() || !Collections.disjoint(kinds, types);
        }

        @Override public void close() {
            if (store != null) store.close();
        }
    }
}
