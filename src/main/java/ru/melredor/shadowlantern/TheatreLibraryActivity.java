/*
 * Lists theatre productions from TheatreShelf on a single worker thread, filters them by search
 * query, rubric and collection, and shows them in one window as a grid, a production card, or a
 * playing stage. Loads are numbered by a generation counter, so only the newest result reaches the
 * screen, and covers are fetched on a second executor. A production plays only after unpacking and
 * preparation finish on the worker; stage() then owns the package, captions and score until
 * release() writes the history and tears them down. The fields card and view record which page is
 * up, and show() and onBackPressed() both branch on them.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shadow theatre library: productions built in, saved, on USB and in the catalogue, grouped
 * by TheatreShelf, each with a card of its actions. A production plays on this screen's stage.
 */
public final class TheatreLibraryActivity extends TvActivity {
    /**
     * Key under which navigation, the catalogue scope and the recent-playback record file this
     * screen.
     */
    private static final String KIND = "theatre";
    /**
     * A single-thread executor runs its tasks one at a time in submission order, so loads, voice
     * lookups, removals and unpacking never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from the worker so slow cover fetches do not delay list loads.
     */
    private final ExecutorService covers = Executors.newSingleThreadExecutor();
    /**
     * Covers keyed by production id; they survive reloads, so a redrawn grid shows covers already
     * fetched.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Held as a field so the same reference given to observe() in onCreate can be given to
     * forget() in onDestroy.
     */
    private final Consumer<String> updated = event -> libraryUpdate(() -> changed(event));
    /**
     * prefs holds per-production choices such as the preferred copy, voice, mode and captions;
     * scope holds the settings of the theatre catalogue.
     */
    private SharedPreferences prefs, scope;
    private CoverGateway gateway;
    private TheatreAdmissionFiles admission;
    /**
     * Each filter is off while empty; source is the navigation source the screen was opened on.
     */
    private String source, topic = "", collection = "", query = "";
    /**
     * all keeps every row of the last load, and shown keeps the filtered rows that back the grid
     * adapter.
     */
    private List<JSONObject> all = new ArrayList<>(), shown = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView status;
    /** The production whose card is open, null on the library page. */
    private JSONObject card;
    /**
     * Incremented by each load; a result whose captured value no longer equals it is discarded.
     */
    private long generation;
    // The stage: set while a production plays.
    private JSONObject playing;
    /**
     * While view is non-null the stage is up, and every other page reacts to that.
     */
    private TheatrePackage pack;
    private TheatreView view;
    private TheatreCaptions captions;
    private TheatreTypography typography;
    private TheatreScore score;
    private TextView caption;
    /**
     * Last episode and running state written to the history; present() compares against them to
     * decide whether to write again.
     */
    private boolean showCaptions, music, initials, rememberedRunning;
    /**
     * -1 matches no episode, so the first tick of a new stage always writes the history.
     */
    private int rememberedEpisode = -1;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("lantern", 0);
        scope = CatalogScope.forKind(this, KIND);
        // The requested source is passed through MediaNavigation.valid, then remembered as this
        // kind's last source.
        source = MediaNavigation.valid(this, getIntent().getStringExtra("librarySource"));
        MediaNavigation.remember(this, KIND, source);
        gateway = new CoverGateway(getApplicationContext());
        admission = new TheatreAdmissionFiles(getApplicationContext(), event -> {});
        TheatreUpdates.get(this).observe(updated);
        // The catalogue is fetched again when its time for this network has come.
        TheatreUpdates.get(this).catalogue();
        // A fresh entry starts on the default rubric of the theatre settings.
        if (state == null && getIntent().getBooleanExtra("initialEntry", false))
            topic = CatalogPreferences.theatreDefaultTopic(scope);
        // The library is drawn before any production is opened, so it stays on screen if opening
        // fails.
        draw();
        String resumed = getIntent().getStringExtra("theatreOpen");
        // Only on a fresh start, so a recreated activity does not unpack and open the production
        // again.
        if (state == null && resumed != null) try {
            open(new JSONObject(resumed), getIntent().getBooleanExtra(RecentPlayback.EXTRA_RESUME, false));
        } catch (JSONException unreadable) {
            // The library stays shown.
        }
    }

    @Override protected void onPause() {
        // The stage stays built and only pauses; it resumes through the menu or playback controls.
        if (view != null) view.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        TheatreUpdates.get(this).forget(updated);
        // Runs before the executors shut down, writing the final history entry and erasing the
        // unpacked package.
        release();
        // shutdownNow drops queued tasks and interrupts running ones.
        worker.shutdownNow();
        covers.shutdownNow();
        // The same call show() makes when it starts a new round of cover fetches.
        gateway.advance();
        admission.close();
        super.onDestroy();
    }

    /**
     * Maps the navigation source to a TheatreShelf mode: "favorites" becomes "favorite", "catalog"
     * becomes "all", and other sources such as "usb" pass through unchanged.
     */
    private String mode() {
        return source.equals("favorites") ? "favorite" : source.equals("catalog") ? "all" : source;
    }

    /**
     * Rebuilds the library page from nothing and reloads. The adapter reads the shown field on
     * every call, so replacing that list in show() takes effect on the next notifyDataSetChanged.
     */
    private void draw() {
        card = null;
        LinearLayout content = MediaNavigation.shell(this, KIND, source, this::change);
        LinearLayout conditions = MediaNavigation.conditions(this, content);
        // Each active filter gets a chip; pressing it clears that filter.
        if (!topic.isEmpty()) condition(conditions, topicLabel(topic), "topic");
        if (!collection.isEmpty()) condition(conditions, collectionTitle(collection), "collection");
        if (!query.isEmpty()) condition(conditions, UiTexts.text(this, "Поиск") + ": «" + query + "»", "query");
        status = text("", 17);
        status.setTag("library:status");
        content.addView(status);
        GridView grid = MediaCards.grid(this);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int position) { return shown.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                JSONObject row = shown.get(position);
                String id = row.optString("id");
                LinearLayout cell = MediaCards.card(TheatreLibraryActivity.this, row.optString("title"), marks(row),
                        images.get(id), grid.hasFocus() && grid.getSelectedItemPosition() == position);
                cell.setTag("library:work:" + id);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, item, position, id) -> card(shown.get(position)));
        // Zero height with weight 1 lets the grid fill the space left under the status line.
        content.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        load();
    }

    /**
     * Clears the filter named by the chip and redraws; any name other than topic or collection
     * clears the query.
     */
    private void condition(LinearLayout conditions, String label, String name) {
        MediaNavigation.tab(this, conditions, label + "  ✕", true, () -> {
            if (name.equals("topic")) topic = "";
            else if (name.equals("collection")) collection = "";
            else query = "";
            draw();
        }).setTag("library:condition:" + name);
    }

    /** The card's second line: where the shown copy lies, its novelty, an update or a transfer. */
    private String marks(JSONObject row) {
        List<String> parts = new ArrayList<>();
        parts.add(UiTexts.text(this, row.optString("base_status")));
        parts.add(UiTexts.text(this, row.optString("novelty_label")));
        JSONObject update = row.optJSONObject("available_update");
        if (update != null) parts.add(UiTexts.text(this, "Обновление") + " " + update.optString("version"));
        if (TheatreUpdates.get(this).transferring(row.optString("id"))) parts.add(UiTexts.text(this, "Загрузка"));
        return FilmShelfActivity.line(parts);
    }

    /** Lists the rows again on the worker; a newer load drops an older result. */
    private void load() {
        // Example: if loads 5 and 6 are both queued, load 5's result arrives while generation is
        // already 6 and is dropped.
        long current = ++generation;
        // The mode is read here, on the caller's thread, before the task is queued.
        String mode = mode();
        worker.execute(() -> {
            List<JSONObject> found = new ArrayList<>();
            String failure = "";
            try {
                found = new TheatreShelf(this).rows(mode);
            } catch (Exception error) {
                failure = UiMessages.failure(error, "Не удалось открыть библиотеку.");
            }
            // Effectively final copies for the lambda, since found and failure are reassigned
            // above.
            List<JSONObject> result = found;
            String note = failure;
            libraryUpdate(() -> {
                if (current == generation) show(result, note);
            });
        });
    }

    private void show(List<JSONObject> result, String failure) {
        all = result;
        shown = new ArrayList<>();
        for (JSONObject row : result) {
            // Because && binds tighter than ||, a row is skipped when a query is set and its title
            // does not match, or when a topic is set and the row lacks it.
            if (!query.isEmpty() && !FilmShelfActivity.matches(row.optString("title"), query)
                    || !topic.isEmpty() && !TheatrePolicy.topics(this, new TheatreLibrary.Entry(row)).contains(topic)) continue;
            if (!collection.isEmpty()) try {
                if (TheatreCollections.membership(row, collection) == null) continue;
                // Stamps the collection on the row so remember() later stores which collection the
                // production was played from.
                row.put("collection_id", collection);
            } catch (JSONException impossible) {
                continue;
            }
            shown.add(row);
        }
        // Orders by part number within the collection; every row left in shown has a membership,
        // because rows without one were skipped.
        if (!collection.isEmpty()) shown.sort(Comparator.comparingInt(
                row -> TheatreCollections.membership(row, collection).optInt("part_number")));
        // While the stage is up only the lists update; the visible page is left alone.
        if (view != null) return;
        // If a card is open, it is rebuilt from the fresh row with the same id, or the grid
        // returns when that production is gone.
        if (card != null) {
            JSONObject fresh = find(card.optString("id"));
            if (fresh != null) card(fresh);
            else draw();
            return;
        }
        status.setText(!failure.isEmpty() ? failure : UiTexts.text(this, shown.isEmpty() ? "Ничего не найдено." : ""));
        // The status line is hidden whenever it has no text.
        status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Each display starts a new round of cover fetches, and every fetch of that round is given
        // its value.
        long covering = gateway.advance();
        // One task per shown row; a cover that arrives is stored, and the grid is refreshed to
        // draw it.
        for (JSONObject row : shown) covers.execute(() -> {
            Bitmap image = FilmShelfActivity.cover(gateway, row, covering);
            if (image != null) libraryUpdate(() -> {
                images.put(row.optString("id"), image);
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Searches all rather than shown, so an open card or a next part is found even when the
     * filters hide it.
     */
    private JSONObject find(String id) {
        for (JSONObject row : all) if (row.optString("id").equals(id)) return row;
        return null;
    }

    /** Transfers and package changes redraw the page; a failed download the user started is told. */
    private void changed(String event) {
        try {
            JSONObject message = new JSONObject(event);
            if (message.optString("event").equals("theatre_update_error") && message.optBoolean("manual"))
                Toast.makeText(this, UiTexts.text(this, message.optString("message")), Toast.LENGTH_LONG).show();
        } catch (JSONException ignored) {
            // Only the redraw is left.
        }
        load();
    }

    /**
     * Handles the navigation tabs: sources switch screens, search opens the search activity,
     * rubrics and collections open choosers, and unknown ids are ignored.
     */
    private void change(String id) {
        switch (id) {
            case "catalog":
            case "device":
            case "usb":
            case "favorites":
                MediaNavigation.switchTo(this, KIND, id);
                return;
            case "search":
                LibrarySearchActivity.open(this, query, KIND);
                return;
            case "topics":
                topics();
                return;
            case "collections":
                collections();
                return;
            case "all_works":
                // The section is remembered before the filters are cleared and the page is
                // redrawn.
                section(id);
                topic = "";
                collection = "";
                draw();
                return;
            default:
        }
    }

    private void section(String id) {
        scope.edit().putString("theatreSection", id).apply();
    }

    /**
     * The first listed row with a non-empty label for the id wins; otherwise the catalogue's
     * rubric table supplies it.
     */
    private String topicLabel(String id) {
        for (JSONObject row : all) {
            String label = row.optJSONObject("topic_labels").optString(id);
            if (!label.isEmpty()) return label;
        }
        return CatalogScope.rubrics(scope).label(id);
    }

    /** The rubric grid: the topics of the listed productions, with their counts. */
    private void topics() {
        // A LinkedHashMap keeps topics in first-seen order. Example: rows with topics [a, b] and
        // [a] give a→2, b→1.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject row : all) {
            JSONArray values = row.optJSONArray("topics");
            for (int i = 0; i < values.length(); i++) counts.merge(values.optString(i), 1, Integer::sum);
        }
        List<CatalogChoices.Item> items = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet())
            items.add(new CatalogChoices.Item(entry.getKey(), topicLabel(entry.getKey()), String.valueOf(entry.getValue())));
        CatalogChoices.show(this, KIND, false, UiTexts.text(this, "Рубрики"), topic, items, chosen -> {
            section("topics");
            topic = chosen;
            collection = "";
            draw();
        });
    }

    private String collectionTitle(String id) {
        // An id absent from the index is shown as the id itself.
        TheatreCollections.Group group = TheatreCollections.index(all).get(id);
        return group == null ? id : TheatreCollections.title(group.data, UiTexts.language(this));
    }

    private void collections() {
        List<CatalogChoices.Item> items = new ArrayList<>();
        for (Map.Entry<String, TheatreCollections.Group> entry : TheatreCollections.index(all).entrySet())
            items.add(new CatalogChoices.Item(entry.getKey(), collectionTitle(entry.getKey()),
                    String.valueOf(entry.getValue().available), entry.getValue().data));
        CatalogChoices.show(this, KIND, true, UiTexts.text(this, "Коллекции"), collection, items, chosen -> {
            section("collections");
            collection = chosen;
            topic = "";
            draw();
        });
    }

    /** A production's card: play, favourite, copy, download or update, removal, voices, settings, next part. */
    private void card(JSONObject row) {
        // Setting card marks the card page as open, so a later show() rebuilds this page with
        // fresh data.
        card = row;
        String id = row.optString("id");
        contentPage(row.optString("title"), UiTexts.text(this, MediaNavigation.title(KIND)), false);
        rows.addView(contentText(FilmShelfActivity.line(List.of(marks(row), row.optString("version"))), 16));
        if (!row.optString("description").isEmpty()) rows.addView(contentText(row.optString("description"), 17));
        // Play is offered only for productions marked compatible.
        if (row.optBoolean("compatible")) option("Смотреть", () -> play(row)).setTag("theatre:action:play");
        boolean favourite = row.optBoolean("favorite");
        option(favourite ? "Убрать из избранного" : "В избранное", () -> {
            // Toggles the favourite mark and reloads; show() then rebuilds the card with the new
            // label.
            EditionState.favorite(this, "", "theatre:" + id, !favourite);
            load();
        }).setTag("theatre:action:favourite");
        TheatreUpdates updates = TheatreUpdates.get(this);
        JSONObject update = row.optJSONObject("available_update");
        // While a transfer runs, a disabled entry replaces the download; otherwise a download is
        // offered for catalogue rows and for rows with an available update.
        if (updates.transferring(id)) option("Загрузка", () -> {}).setEnabled(false);
        else if (row.optString("location").equals("catalog") || update != null) {
            // Downloads the update's version when one exists, and otherwise the row's own version.
            JSONObject wanted = update == null ? row : update;
            option(update == null ? "Скачать офлайн" : "Обновить до версии " + update.optString("version"), () -> {
                try {
                    updates.manual(new JSONObject().put("id", id).put("version", wanted.optString("version")));
                } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
                load();
            }).setTag("theatre:action:download");
        }
        JSONArray options = row.optJSONArray("copy_options");
        // Copy choices appear only when there is more than one; the loop condition tests the
        // length on every pass.
        for (int i = 0; options.length() > 1 && i < options.length(); i++) {
            JSONObject copy = options.optJSONObject(i);
            selectedOption(UiTexts.text(this, copy.optString("status")) + " · " + copy.optString("version"), copy.optBoolean("selected"), () -> {
                // The chosen copy id is stored per production, and the reload rebuilds the card
                // with that copy selected.
                prefs.edit().putString("theatre:preferred:" + id, copy.optString("copy_id")).apply();
                load();
            }).setTag("theatre:copy:" + i);
        }
        JSONArray copies = row.optJSONArray("physical_copies");
        for (int i = 0; i < copies.length(); i++) {
            JSONObject copy = copies.optJSONObject(i);
            // One removal entry appears for each physical copy saved on the device.
            if (copy.optBoolean("saved"))
                option("Удалить с устройства", () -> remove(id, copy.optString("path"))).setTag("theatre:action:remove");
        }
        option("Настройки произведения", () -> startActivity(new Intent(this, TheatreSettingsActivity.class)
                .putExtra("item", id).putExtra("title", row.optString("title")))).setTag("theatre:action:settings");
        try {
            JSONObject next = TheatreCollections.next(row, all);
            if (next != null) option(UiTexts.text(this, "Следующая часть") + ": " + next.optString("title"),
                    () -> card(next)).setTag("theatre:action:next");
        } catch (JSONException unreadable) {
            // No next part is offered.
        }
        // Voices are looked up only for rows with a physical copy or an asset, since the package
        // must be unpacked to read them.
        if (copies.length() > 0 || !row.optString("asset").isEmpty()) voices(row);
    }

    /**
     * The voices of a local production, the chosen one marked, and the catalogue's add-ons for it
     * not yet downloaded; a downloaded add-on becomes the production's voice.
     */
    private void voices(JSONObject row) {
        String id = row.optString("id");
        // The page is captured so a result arriving after the card was redrawn or left can be
        // recognised and dropped.
        LinearLayout page = rows;
        worker.execute(() -> {
            Map<String, TheatreVoices.Track> tracks = new LinkedHashMap<>();
            List<TheatreVoices.Offer> offers = new ArrayList<>();
            // A one-element array so the worker lambda can write the selected id.
            String[] selected = {""};
            try {
                TheatrePackage opened = unpack(row);
                // The score is closed by try-with-resources, and the unpacked package is released
                // in finally, even when reading fails.
                try (TheatreScore voices = TheatrePreparation.score(this, opened)) {
                    tracks.putAll(voices.voices());
                    if (voices.selected() != null) selected[0] = voices.selected().id;
                    for (TheatreVoices.Offer offer : TheatreVoices.offers(this, opened))
                        if (!tracks.containsKey(offer.id)) offers.add(offer);
                } finally {
                    release(opened);
                }
            } catch (Exception unreadable) {
                // On any failure the card simply has no voice section.
                return;
            }
            libraryUpdate(() -> {
                // rows is replaced whenever a page is rebuilt, so a mismatch means this card is no
                // longer shown.
                if (rows != page) return;
                if (!tracks.isEmpty() || !offers.isEmpty()) rows.addView(text("Озвучка", 19));
                for (TheatreVoices.Track track : tracks.values())
                    selectedOption(track.label(this), track.id.equals(selected[0]), () -> voice(id, track.id))
                            .setTag("theatre:voice:" + track.id);
                for (TheatreVoices.Offer offer : offers)
                    option(UiTexts.text(this, "Скачать озвучку") + " · " + offer.label(this), () -> worker.execute(() -> {
                        try {
                            TheatrePackage opened = unpack(row);
                            try {
                                TheatreVoices.download(this, opened, offer);
                            } finally {
                                release(opened);
                            }
                            // A finished download becomes the production's voice right away.
                            libraryUpdate(() -> voice(id, offer.id));
                        } catch (Exception error) {
                            libraryUpdate(() -> Toast.makeText(this, UiMessages.failure(error,
                                    "Не удалось скачать озвучку. Повторите загрузку."), Toast.LENGTH_LONG).show());
                        }
                    })).setTag("theatre:voice:" + offer.id);
            });
        });
    }

    private void voice(String id, String track) {
        // Stored in the per-production settings; the reload rebuilds the card with the new voice
        // marked.
        prefs.edit().putString(TheatreSettings.key(id, "voice_choice"), track).apply();
        load();
    }

    /** Removes a saved copy with its admission files; a pending update of it goes too. */
    private void remove(String id, String path) {
        worker.execute(() -> {
            SharedPreferences managed = getSharedPreferences("theatre-managed", 0);
            // The managed entry is dropped only when it points at this very path; commit writes
            // synchronously, which is acceptable on the worker.
            if (path.equals(managed.getString(id, ""))) managed.edit().remove(id).commit();
            // The delete result is kept so the user hears of a failed removal after the reload is
            // queued.
            boolean removed = MediaShelf.resolve(this, path).delete();
            TheatreUpdates.get(this).removeFor(id, path);
            try {
                admission.remove(new JSONObject().put("id", id).toString());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            libraryUpdate(() -> {
                if (!removed) Toast.makeText(this, UiTexts.text(this, "Не удалось удалить постановку."), Toast.LENGTH_LONG).show();
                load();
            });
        });
    }

    /** The production's package, unpacked from the copy PlaybackGateway hands over. */
    private TheatrePackage unpack(JSONObject row) throws Exception {
        // Opens the row's copy through PlaybackGateway, first cancelling any earlier request under
        // the same number, then unpacks it into a directory. If building the package fails, that
        // directory is erased before rethrowing. The caller owns the returned package and must
        // hand it to release().
        File file;
        try (PlaybackGateway opener = new PlaybackGateway(this)) {
            opener.cancel(1);
            file = new File(opener.open(row, 1).getString("path"));
        }
        File directory = TheatrePackage.unpack(this, new FileInputStream(file));
        try {
            return new TheatrePackage(directory);
        } catch (Exception error) {
            TheatrePackage.erase(directory);
            throw error;
        }
    }

    /**
     * Closes the package, then erases its unpacked directory; both steps are needed so no files
     * stay behind.
     */
    private static void release(TheatrePackage opened) {
        opened.close();
        TheatrePackage.erase(opened.directory);
    }

    /** Asks to continue or start over when the history holds this version. */
    private void play(JSONObject row) {
        RecentPlayback.Resume resume = RecentPlayback.resumeTheatre(this, new TheatreLibrary.Entry(row), row);
        // The user's choice arrives as the resume flag for open(); cancelling does nothing.
        RecentPlayback.chooseStart(this, resume, again -> open(row, again), () -> {});
    }

    /**
     * Unpacking and preparing captions and sound run on the worker. On success, ownership passes
     * to stage(); on failure, the package is released and a toast is shown.
     */
    private void open(JSONObject row, boolean resume) {
        worker.execute(() -> {
            TheatrePackage opened = null;
            try {
                opened = unpack(row);
                TheatreCaptions text = TheatrePreparation.text(this, opened);
                TheatreScore sound = TheatrePreparation.score(this, opened);
                TheatrePackage ready = opened;
                libraryUpdate(() -> stage(row, ready, text, sound, resume));
            } catch (Exception error) {
                if (opened != null) release(opened);
                libraryUpdate(() -> Toast.makeText(this, UiMessages.failure(error,
                        "Не удалось открыть постановку. Пакет недоступен или не читается."), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** TheatreView over the reserved caption band, with the production's settings and sound. */
    private void stage(JSONObject row, TheatrePackage opened, TheatreCaptions text, TheatreScore sound, boolean resume) {
        // Any production already on stage is torn down first, writing its history.
        release();
        playing = row;
        pack = opened;
        captions = text;
        score = sound;
        String id = pack.id;
        typography = new TheatreTypography(pack, captions.language);
        view = new TheatreView(this, pack, this::present);
        view.lighting = TheatreSettings.light(this, pack);
        view.edge = TheatreSettings.value(this, id, "edge", "authored");
        String projection = TheatreSettings.value(this, id, "projection", "authored");
        // "authored" means the package's own default projection.
        view.projection = projection.equals("authored") ? pack.defaultProjection : projection;
        view.mirror = TheatreSettings.flag(this, id, "mirror", false);
        view.continuous = TheatreSettings.value(this, id, "mode", "steps").equals("continuous");
        // The view asks the score when the voice of a given episode ends.
        view.speechEnd = episode -> score.voiceEnd(pack.episodes[episode].id);
        showCaptions = TheatreSettings.flag(this, id, "captions", true);
        initials = TheatreSettings.flag(this, id, "initials_enabled", true);
        music = TheatreSettings.music(this, id).fromPackage;
        caption = new TextView(this);
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(21);
        caption.setGravity(Gravity.CENTER);
        caption.setTypeface(typography.role("caption", TheatreSettings.flag(this, id, "package_font", true)));
        caption.setPadding(dp(32), dp(8), dp(32), dp(8));
        caption.setTag("theatre:caption");
        caption.setVisibility(showCaptions ? View.VISIBLE : View.GONE);
        List<String> texts = new ArrayList<>();
        // Every readable cue of every episode is gathered and handed to the layout along with the
        // caption view.
        for (TheatrePackage.Episode episode : pack.episodes)
            for (TheatreCaptions.Cue cue : captions.readable(episode)) texts.add(cue.text);
        StableTheatreLayout layout = new StableTheatreLayout(this, texts.toArray(new String[0]), caption);
        layout.setBackgroundColor(Color.BLACK);
        layout.setTag("theatre:stage");
        // The view takes all the height the caption band leaves.
        layout.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        layout.addView(caption, new LinearLayout.LayoutParams(-1, 0));
        layout.setOnClickListener(ignored -> menu());
        setContentView(layout);
        HandheldUi.window(this, layout, true);
        HandheldUi.viewer(layout, this::menu, this::step);
        score.connect(this);
        new TheatreUpdateState(this).opened(id, pack.manifest.optString("version"));
        // History positions are 1-based. Example: position 3 seeks episode index 2; a missing
        // position defaults to 1 and seeks index 0.
        if (resume) {
            JSONObject history = TheatreShelf.history(this, id);
            view.seek(history.optInt("position", 1) - 1, history.optLong("elapsed_ms"));
        }
        view.play();
    }

    /** Each tick: the score's voice and music, the caption page, and the history on every change of state. */
    private void present() {
        // Sound counts as paused while the view is stopped or an actions panel is open.
        boolean paused = !view.running || MediaActions.hasPanel(this);
        score.tick(view.episode, view.time, paused, false, !music);
        score.background(paused, finished());
        // No cue is shown while captions are off or the poster is up.
        TheatreCaptions.Cue cue = showCaptions && !view.poster ? captions.cue(pack.episodes[view.episode], view.time) : null;
        List<CharSequence> pages = typography.pages(cue, caption, initials, true);
        // Set only on a change: each tick would otherwise lay the caption out again.
        CharSequence text = pages.isEmpty() ? "" : pages.get(TheatreTypography.pageAt(cue, view.time, pages.size()));
        if (!TextUtils.equals(text, caption.getText())) caption.setText(text);
        // History is written only when the episode or the running state changes, not on every
        // tick.
        if (view.episode != rememberedEpisode || view.running != rememberedRunning) remember();
    }

    private boolean finished() {
        // True only when stopped on the last episode at or past its end.
        return !view.running && view.episode == pack.episodes.length - 1 && view.time >= view.end();
    }

    private void remember() {
        rememberedEpisode = view.episode;
        rememberedRunning = view.running;
        try {
            // Stores position as a 1-based episode number, which stage() converts back with -1 on
            // resume.
            RecentPlayback.remember(this, new JSONObject().put("kind", KIND).put("id", pack.id)
                    .put("title", playing.optString("title")).put("version", pack.manifest.optString("version"))
                    .put("position", view.episode + 1).put("total", pack.episodes.length)
                    .put("elapsed_ms", view.time).put("collection_id", playing.optString("collection_id"))
                    .put("finished", finished()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void step(int direction) {
        if (direction > 0) view.next();
        else view.previous();
    }

    /** Moves to the start of the episode's previous or next caption. */
    private void turn(int direction) {
        // Finds the last cue starting at or before the current time. Example: cues start at 0,
        // 4000 and 9000 ms and the time is 5000, so current is 1; +1 seeks 9000 and -1 seeks 0.
        // Before the first cue, current is -1, and +1 seeks cue 0.
        List<TheatreCaptions.Cue> cues = captions.readable(pack.episodes[view.episode]);
        int current = -1;
        while (current + 1 < cues.size() && cues.get(current + 1).start <= view.time) current++;
        int target = current + direction;
        // At either end of the episode's cues nothing happens.
        if (target < 0 || target >= cues.size()) return;
        // Captured before the seek, so playback restarts only if it was running before.
        boolean running = view.running;
        view.seek(view.episode, cues.get(target).start);
        if (running) view.play();
    }

    private void menu() {
        // Does nothing without a stage or while a panel is already open.
        if (view == null || MediaActions.hasPanel(this)) return;
        // The running state is recorded before pausing, and restorePriorPlayback receives it.
        boolean resume = view.running;
        view.pause();
        Map<TvInterfaceEngine.Transport, MediaActions.Action> actions = new EnumMap<>(TvInterfaceEngine.Transport.class);
        // After the last episode ends, Continue becomes a restart from the beginning.
        actions.put(TvInterfaceEngine.Transport.CONTINUE, finished()
                ? MediaActions.action("С начала", view::restart) : MediaActions.action("Продолжить", view::play));
        actions.put(TvInterfaceEngine.Transport.MODE, MediaActions.mode(view.continuous, automatic -> {
            view.continuous = automatic;
            prefs.edit().putString(TheatreSettings.key(pack.id, "mode"), automatic ? "continuous" : "steps").apply();
        }));
        actions.put(TvInterfaceEngine.Transport.TEXT, MediaActions.state("Подстрочник", showCaptions, () -> {
            showCaptions = !showCaptions;
            // Stored as the string "true" or "false".
            prefs.edit().putString(TheatreSettings.key(pack.id, "captions"), String.valueOf(showCaptions)).apply();
            caption.setVisibility(showCaptions ? View.VISIBLE : View.GONE);
            // Refreshes the caption at once, since the view is paused while the panel is open.
            present();
        }));
        actions.put(TvInterfaceEngine.Transport.PARAMETERS, MediaActions.action("Параметры", () -> {
            List<MediaActions.Action> steps = new ArrayList<>();
            MediaActions.steps(this, steps, "Предыдущая сцена", "Следующая сцена", this::step);
            steps.add(MediaActions.action("С начала", view::restart));
            steps.add(MediaActions.action("Настройки произведения", () -> startActivity(new Intent(this,
                    TheatreSettingsActivity.class).putExtra("item", pack.id).putExtra("title", playing.optString("title")))));
            MediaActions.bindTransport(MediaActions.show(this, "Параметры показа", steps, null), null, view::play, null);
        }));
        // The title is put on the activity's intent before the panel is built.
        getIntent().putExtra("viewerTitle", playing.optString("title"));
        Dialog panel = MediaActions.transport(this, actions, this::leave);
        MediaActions.bindTransport(panel, null, view::play, null);
        MediaActions.restorePriorPlayback(panel, resume);
    }

    /** Back from the stage to the production's card. */
    private void leave() {
        // The row is looked up by id in the latest list; if the production is gone, the grid
        // returns.
        JSONObject row = find(playing.optString("id"));
        release();
        if (row != null) card(row);
        else draw();
        // show() rebuilds the card from the reload, since view is null by then.
        load();
    }

    /**
     * view == null is the only flag that no stage is up; rememberedEpisode is reset so the next
     * stage writes its history on the first tick.
     */
    private void release() {
        if (view == null) return;
        remember();
        view.pause();
        score.close();
        release(pack);
        view = null;
        rememberedEpisode = -1;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are taken over only while the stage is up, and only on key down.
        if (view == null || event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        // The key code maps to a scene step or a caption turn; the centre, Enter and Menu keys
        // open the panel.
        Runnable step = MediaActions.theatreStep(code, this::step, this::turn);
        if (step != null) step.run();
        else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_MENU) menu();
        else return super.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Back leaves the stage for the card, then the card for the grid, and only then leaves the
     * screen.
     */
    @Override public void onBackPressed() {
        if (view != null) leave();
        else if (card != null) draw();
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful search result is applied; a missing query clears the filter.
        if (request == LibrarySearchActivity.REQUEST && result == RESULT_OK && data != null) {
            query = data.getStringExtra("query") == null ? "" : data.getStringExtra("query");
            draw();
        }
    }
}
