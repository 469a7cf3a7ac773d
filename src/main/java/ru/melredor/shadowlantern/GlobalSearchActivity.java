/*
 * Searches every section by title: on a worker thread find gathers catalogue editions and saved
 * films for each film kind, then theatre productions and hands works, each wrapped as a Result
 * with its kind, title and an action that opens it in its own screen. show redraws the page and
 * starts a search. A generation counter lets a newer show discard the results of an older search
 * still running. results groups matches under one heading per kind, in the order of KINDS. Voice
 * input returns through onActivityResult and searches the first recognised phrase.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Search across all sections: films and slides in the catalogue and saved ones, theatre
 * productions and hands works by title; each result opens in its own screen.
 */
public final class GlobalSearchActivity extends TvActivity {
    /**
     * Request code for VoiceSearchActivity, matched again in onActivityResult.
     */
    private static final int VOICE = 51;
    /**
     * The order in which result groups appear on the page.
     */
    private static final String[] KINDS = {"film", "slides", "theatre", "hands"};

    private static final class Result {
        final String kind, title;
        final Runnable open;

        Result(String kind, String title, Runnable open) {
            this.kind = kind;
            this.title = title;
            this.open = open;
        }
    }

    private String query = "";
    private FilmOpener opener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Raised by every show; a search may fill the page only while the value it captured still
     * equals this.
     */
    private long generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Saved state takes precedence over the intent, so a recreated screen keeps the query
        // typed here rather than the one it was launched with.
        String given = state != null ? state.getString("query") : getIntent().getStringExtra("query");
        query = given == null ? "" : given.trim();
        opener = new FilmOpener(this, message -> {});
        show();
        // Voice input opens only on a fresh start with no query, posted so it begins after
        // onCreate has returned.
        if (state == null && query.isEmpty() && SearchEntry.voiceAtStart(this)) rows.post(this::voice);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("query", query);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        super.onResume();
        opener.resume();
    }

    @Override protected void onDestroy() {
        opener.close();
        worker.shutdownNow();
        super.onDestroy();
    }

    private void search(String value) {
        query = value;
        show();
    }

    private void voice() { startActivityForResult(new Intent(this, VoiceSearchActivity.class), VOICE); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other requests, cancelled recognition and missing data leave the page as it is.
        if (request != VOICE || result != RESULT_OK || data == null) return;
        ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first of the recogniser's alternatives is searched.
        if (values != null && !values.isEmpty()) search(values.get(0).trim());
    }

    private void show() {
        // Example: two quick searches take generations 1 and 2; when the first finishes, 1 differs
        // from 2 and its results are dropped.
        long current = ++generation;
        page("Поиск во всех разделах", "");
        SearchEntry.add(this, rows, query, () -> SearchEntry.edit(this, query, this::search), this::voice, null);
        TextView note = text(query.isEmpty() ? "Введите название." : "Ищем…", 15);
        note.setTag("search:note");
        rows.addView(note);
        // With an empty query the page shows only the prompt and no worker task starts.
        if (query.isEmpty()) return;
        // The query is captured so a later search cannot change the text this task looks for.
        String asked = query;
        worker.execute(() -> {
            List<Result> found = find(asked);
            runOnUiThread(() -> {
                // Results are also dropped once the activity is destroyed, so no rows are added to
                // a finished screen.
                if (current == generation && !isDestroyed()) results(note, found);
            });
        });
    }

    private void results(TextView note, List<Result> found) {
        note.setText(UiTexts.text(this, found.isEmpty() ? "Ничего не найдено." : "Найдено: " + found.size()));
        // Counts across all groups, tagging rows search:result:0, 1, 2 and so on.
        int index = 0;
        for (String kind : KINDS) {
            boolean heading = false;
            for (Result result : found) {
                if (!result.kind.equals(kind)) continue;
                // A heading is added only before a kind's first match, so kinds without matches
                // get none.
                if (!heading) rows.addView(text(MediaNavigation.title(kind), 20));
                heading = true;
                TextView row = option(result.title, result.open);
                row.setText(result.title);
                row.setTag("search:result:" + index++);
            }
        }
    }

    /** Runs on the worker; a section that cannot be read adds nothing. */
    private List<Result> find(String text) {
        List<Result> found = new ArrayList<>();
        List<FilmLibrary.Film> local = new ArrayList<>();
        // Device films and USB films share one list; if either read fails, the films read before
        // it stay in the list.
        try {
            local.addAll(FilmLibrary.open(getFilesDir()).list());
            local.addAll(MediaShelf.usbFilms(this));
        } catch (Exception unavailable) {
            // The catalogue's editions are still found.
        }
        // The same local list serves both kinds; films keeps only those of the kind it is given.
        for (String kind : new String[]{"film", "slides"}) films(kind, text, local, found);
        try {
            for (JSONObject row : new TheatreShelf(this).rows("all")) {
                String title = row.optString("title");
                if (!FilmShelfActivity.matches(title, text)) continue;
                // A production opens in the theatre library of the place its shown copy is in
                // (MediaNavigation takes a saved or built-in one to the device).
                String source = row.optString("location");
                found.add(new Result("theatre", title, () -> RecentPlayback.chooseStart(this,
                        RecentPlayback.resumeTheatre(this, new TheatreLibrary.Entry(row), row),
                        again -> startActivity(MediaNavigation.intent(this, "theatre", source)
                                .putExtra("theatreOpen", row.toString()).putExtra(RecentPlayback.EXTRA_RESUME, again)),
                        () -> {})));
            }
        } catch (Exception unavailable) {
            // No theatre library on this device yet.
        }
        try {
            // The interface language picks which title of a work is matched and shown.
            String language = UiTexts.language(this);
            for (HandsStore.Work work : new HandsStore(this).library(MediaNavigation.online(this))) {
                HandsPackage.Entry entry = work.entry();
                String title = entry.title(language);
                if (FilmShelfActivity.matches(title, text))
                    found.add(new Result("hands", title, () -> startActivity(new Intent(this, HandsLibraryActivity.class)
                            .putExtra("contentKind", "hands").putExtra("librarySource", MediaNavigation.initial(this, "hands"))
                            .putExtra("handsShelf", entry.kind).putExtra("handsCollection", "")
                            .putExtra("handsOpen", entry.key()))));
            }
        } catch (Exception unavailable) {
            // No hands works on this device yet.
        }
        return found;
    }

    /**
     * The catalogue's editions (while it is enabled) and the saved films of editions it did not
     * list, under the kind's rubric filters and kids selection.
     */
    private void films(String kind, String text, List<FilmLibrary.Film> films, List<Result> found) {
        SharedPreferences preferences = CatalogScope.forKind(this, kind);
        // The search follows the kids selection: the kids section searches kids works, any other
        // section all works.
        String section = LibrarySections.current(preferences, kind).equals("kids") ? "kids" : "all_works";
        CatalogStore store = null;
        try {
            store = new CatalogStore(this, kind.equals("slides"));
        } catch (Exception unavailable) {
            // Saved films are still found without a catalogue.
        }
        try {
            Set<String> listed = new HashSet<>();
            // The catalogue is asked only while online and only when its store opened.
            if (store != null && MediaNavigation.online(this))
                for (CatalogStore.Item edition : store.list(section, "", text)) {
                    // Listed edition keys keep saved copies of those editions from appearing a
                    // second time.
                    listed.add(edition.key);
                    found.add(new Result(kind, edition.title, () -> opener.open(edition)));
                }
            List<FilmLibrary.Film> matching = new ArrayList<>();
            for (FilmLibrary.Film film : films)
                if (film.kind.equals(kind) && !listed.contains(film.edition) && FilmShelfActivity.matches(film.title, text)
                        && (store == null || store.visible(film))) matching.add(film);
            // Matching films are merged by MediaShelf.group, and each group yields one result
            // built from its group film.
            for (MediaShelf.Group group : MediaShelf.group(matching)) {
                FilmLibrary.Film film = group.film();
                found.add(new Result(kind, film.title, () -> RecentPlayback.chooseStart(this,
                        RecentPlayback.resumeFilm(this, film, FilmLibrary.favoriteKey(film.sourceKey, film.id)),
                        again -> startActivity(MediaShelf.open(this, film).putExtra(RecentPlayback.EXTRA_RESUME, again)),
                        () -> {})));
            }
        } catch (Exception unavailable) {
            // This kind adds nothing.
        } finally {
            // The store is closed even when listing fails partway.
            if (store != null) store.close();
        }
    }
}
