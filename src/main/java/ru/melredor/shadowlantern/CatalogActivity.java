/*
 * Lists the active catalogue's editions as cards and opens the chosen one. cards() reads editions
 * from CatalogStore for the section, topic and search, keeps only copies from copySource, and
 * builds each card's line from year, credits, narration kinds, resume position and favourite or
 * watched marks. prepare() creates the FilmOpener and OfflineDownloads, applies a staged catalogue
 * and registers two observers, which onDestroy() removes again. The status line shows the opener's
 * latest message, or else CatalogUpdates' status. read() is a shared GET helper that
 * CoverDownloads also calls.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The film and slides catalogue screen: the editions of the active catalogue by section, rubric,
 * search and source, each opened on its preferred copy through FilmOpener.
 */
public final class CatalogActivity extends FilmShelfActivity {
    /** A GET through the app's network route: status 200 and at most limit bytes. */
    static byte[] read(String url, int limit) throws IOException {
        HttpURLConnection connection = NetworkAccess.open(url);
        // Connecting may take 8 seconds and each read may wait 12 seconds; a stalled server then
        // fails with an IOException.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        try {
            // Any status other than 200, including redirects the connection did not follow, fails
            // with the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Сервер ответил " + connection.getResponseCode() + ".");
            try (InputStream input = connection.getInputStream()) {
                // HandsStore.read caps the body at limit bytes, so a caller such as CoverDownloads
                // passes 4 << 20 for a 4 MiB ceiling.
                return HandsStore.read(input, limit);
            }
        } finally {
            // Runs on success and on failure, so a refused or oversized response still releases
            // the connection.
            connection.disconnect();
        }
    }

    private FilmOpener opener;
    private OfflineDownloads downloads;
    /** The copies' source the filters page narrows to, "" for every source. */
    private String copySource = "";
    /**
     * FilmOpener's latest message; while it is empty, statusText() falls back to the catalogue
     * update status.
     */
    private String opening = "";
    /**
     * cards() swaps in a whole new set rather than changing this one, and volatile makes that new
     * set visible to marks() on another thread.
     */
    private volatile Set<String> saved = new HashSet<>();
    /**
     * Both callbacks are fields so that onDestroy() can pass the very same instances to forget().
     */
    private final Runnable statusChanged = () -> setStatus(statusText());
    private final Runnable downloadsChanged = this::refreshCards;

    @Override protected String defaultSource() { return "catalog"; }

    @Override protected void prepare(boolean initialEntry) {
        opener = new FilmOpener(this, message -> {
            opening = message;
            setStatus(statusText());
        });
        downloads = OfflineDownloads.open(this);
        // A catalogue staged by CatalogUpdates applies on entering the section.
        try {
            CatalogFiles.enter(this);
        } catch (IOException error) {
            Toast.makeText(this, UiTexts.text(this, error.getMessage()), Toast.LENGTH_LONG).show();
        }
        // Only on the first entry, and only when an entry preference exists, does the saved
        // starting topic apply.
        if (initialEntry && CatalogPreferences.hasEntry(preferences)) {
            topic = CatalogPreferences.startingTopic(preferences, "");
            // A starting topic moves to the topics section, except in the kids section, which
            // keeps its own listing.
            if (!topic.isEmpty() && !section().equals("kids")) LibrarySections.select(preferences, kind, "topics");
        }
        CatalogUpdates.get(this).observe(statusChanged);
        downloads.observe(downloadsChanged);
    }

    @Override protected void onResume() {
        super.onResume();
        opener.resume();
    }

    @Override protected void onDestroy() {
        opener.close();
        CatalogUpdates.get(this).forget(statusChanged);
        downloads.forget(downloadsChanged);
        super.onDestroy();
    }

    @Override protected String statusText() {
        return opening.isEmpty() ? CatalogUpdates.get(this).status() : opening;
    }

    @Override protected String emptyText() { return "Ничего не найдено."; }

    @Override protected List<Card> cards(String section) throws Exception {
        boolean withSound = section.equals("with_sound");
        FilmVoices voices = FilmVoices.get(this);
        // Only the with_sound section refreshes voices, and a failed refresh still lists with the
        // voices already known.
        if (withSound) try {
            voices.refresh(false);
        } catch (Exception unavailable) {
            // The voices known before still count.
        }
        Set<String> stored = new HashSet<>();
        for (FilmLibrary.Film film : FilmLibrary.open(getFilesDir()).list())
            if (film.sourceKey != null) stored.add(film.sourceKey);
        // Saved films' source keys, gathered once per load so that marks() needs no library scan.
        saved = stored;
        List<Card> result = new ArrayList<>();
        try (CatalogStore store = new CatalogStore(this, kind.equals("slides"))) {
            Map<String, FilmVoices.ArchiveMatch> voiced = withSound ? voices.archiveMatches(store, copySource) : Map.of();
            Set<String> types = NarrationTypes.selected(preferences);
            for (CatalogStore.Item edition : store.list(section, topic, query)) {
                List<CatalogStore.Item> copies = store.copies(edition.key);
                // An edition with no copy from the chosen source is left out by the next line.
                if (!copySource.isEmpty()) copies.removeIf(copy -> !copySource.equals(copy.source));
                if (copies.isEmpty()) continue;
                FilmVoices.ArchiveMatch match = null;
                if (withSound) {
                    // Voice packages and the archive's own narration, narrowed to the chosen kinds.
                    match = voiced.get(edition.key);
                    // Each copy with archive narration is merged into the match, so one edition
                    // can offer package voices and archive sound together.
                    for (CatalogStore.Item copy : copies) if (ArchiveFilmSound.recording(copy) != null) {
                        FilmVoices.ArchiveMatch archive = new FilmVoices.ArchiveMatch(copy, ArchiveFilmSound.LABEL);
                        match = match == null ? archive : match.merge(archive);
                    }
                    if (match != null) match = match.typesOnly(types);
                    // With no narration kind selected, an edition without a match still shows;
                    // with kinds selected, it is dropped.
                    if (match == null && !types.isEmpty()) continue;
                }
                CatalogStore.About about = store.about(edition.key);
                List<String> parts = new ArrayList<>(List.of(edition.year, about.author, about.artist));
                if (match != null) parts.add(NarrationTypes.labels(this, match.variants.keySet()));
                RecentPlayback.Resume resume = null;
                // Copies come default first (rank, then copy key), so the first copy with a saved
                // position supplies the resume label.
                for (CatalogStore.Item copy : copies) if (resume == null) resume = RecentPlayback.resumeFilm(this, copy, null);
                if (resume != null) parts.add(resume.positionLabel(this));
                if (EditionState.favorite(this, edition.key, edition.playbackKey())) parts.add(UiTexts.text(this, "Избранное"));
                if (EditionState.watched(this, edition.key, edition.playbackKey())) parts.add(UiTexts.text(this, "Просмотрено"));
                // match is reassigned above, so the lambda needs this effectively final copy.
                FilmVoices.ArchiveMatch sound = match;
                Card card = new Card(edition.key, edition.title, line(parts),
                        coverItem(this, edition.key, kind, edition.thumbnailKey(), null),
                        () -> open(edition, sound), () -> startActivity(new Intent(this, EditionInfoActivity.class)
                                .putExtra("edition", edition.key).putExtra("contentKind", kind)));
                // Every listed copy's playback key goes on the card, so a download of any one of
                // them shows in marks().
                for (CatalogStore.Item copy : copies) card.keys.add(copy.playbackKey());
                result.add(card);
            }
        }
        return result;
    }

    /** With sound, the copy whose narration was found opens with it; otherwise the preferred copy. */
    private void open(CatalogStore.Item edition, FilmVoices.ArchiveMatch sound) {
        // Without narration, FilmOpener picks the preferred copy, still within copySource.
        if (sound == null) {
            opener.open(edition, copySource);
            return;
        }
        for (Map.Entry<String, CatalogStore.Item> variant : sound.variants.entrySet()) {
            // Compared by identity: only the variant holding the matched copy decides between
            // archive sound and a voice package.
            if (variant.getValue() != sound.copy) continue;
            if (variant.getKey().equals(NarrationTypes.ARCHIVE)) opener.openArchiveCopy(sound.copy);
            else opener.openVoicedCopy(sound.copy);
            return;
        }
    }

    @Override protected int count(String section, String topic) {
        try (CatalogStore store = new CatalogStore(this, kind.equals("slides"))) {
            // Counts with the same section, topic and search as cards(); a missing or unreadable
            // catalogue counts as zero.
            return store.list(section, topic, query).size();
        } catch (Exception unavailable) {
            return 0;
        }
    }

    /** A copy that is saved or being saved shows OfflineDownloads' label. */
    @Override protected String marks(Card card) {
        for (String key : card.keys) {
            // A running or queued job's label wins over the saved mark, and the first copy key
            // with either one decides.
            if (downloads.job(key) != null) return UiTexts.text(this, downloads.label(key));
            // The load has just listed the saved copies: no library scan for each redraw.
            if (saved.contains(key)) return UiTexts.text(this, "Сохранено офлайн");
        }
        return "";
    }

    @Override protected void sourceFilters() {
        rows.addView(text("Источник", 17));
        // The empty id stands for every source; choosing one stores it and redraws the filters
        // page.
        for (String id : new String[]{"", "gff", "rgdb", "su"})
            selectedOption(id.isEmpty() ? "Все источники" : EditionInfoActivity.sourceName(id), copySource.equals(id), () -> {
                copySource = id;
                filters();
            });
    }
}
