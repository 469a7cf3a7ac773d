/*
 * Shows the hand-shadow library as a grid of cards and swaps in sub-pages for a work, a figure,
 * credits or voices. draw builds the shell, shelf tabs, header actions, status line and grid, then
 * calls show, which fills the cards from works and plays already loaded. load lists works on the
 * single-thread loader and hands them back through libraryUpdate; a generation counter drops
 * results that a newer load has overtaken. Covers then load on a second executor. Every
 * installation, download finish or refresh ends in load, so the grid or the open work page is
 * rebuilt from fresh data.
 */
package ru.melredor.shadowlantern;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The hand shadows library: shelves of shows (with the Markdown plays), figures and lessons, from
 * the device, the catalogue or USB. A work's page opens its modes, downloads, installs and voices.
 */
public final class HandsLibraryActivity extends TvActivity {
    /**
     * Request codes that onActivityResult uses to tell the three file pickers apart; search
     * results come back under LibrarySearchActivity.REQUEST instead.
     */
    private static final int PACKAGE = 61, VOICE = 62, PLAY = 63;
    /**
     * A progress callback that drops every step, for imports whose progress this screen does not
     * show.
     */
    private static final HandsStore.Progress QUIET = (step, done, total) -> {};

    /**
     * One grid cell: key looks up its cover and tags its view, and open runs when the cell is
     * tapped.
     */
    static final class Card {
        final String key, title, subtitle;
        final Runnable open;

        Card(String key, String title, String subtitle, Runnable open) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            this.open = open;
        }
    }

    /**
     * One thread, so refreshes, listings, installations and page loads run in the order they were
     * queued; a task's load therefore always comes after its installation.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /** Covers load apart, so that opening a package for its cover holds up no listing or task. */
    private final ExecutorService coverLoader = Executors.newSingleThreadExecutor();
    /**
     * Covers by entry key, filled as the cover loader finds them and read by the adapter when it
     * builds a cell.
     */
    private final Map<String, Bitmap> covers = new HashMap<>();
    /**
     * Registered with HandsUpdates for the activity's lifetime: a finished download shows its
     * error, if any, and then lists the works again.
     */
    private final Consumer<Exception> finished = error -> {
        if (error != null) toast(UiMessages.failure(error, "Не удалось скачать пакет."));
        load();
    };
    private HandsStore store;
    /**
     * opening is the key of a work to open once the first listing arrives; note holds the last
     * load failure, which the status line shows in place of the empty-shelf text.
     */
    private String source, shelf, collection, opening, query = "", note = "";
    private List<HandsStore.Work> works = new ArrayList<>();
    private List<HandPlay> plays = new ArrayList<>();
    private List<Card> cards = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView status;
    private HandsStore.Work shown;
    /**
     * Volatile because the loader and cover threads compare it with the value their load captured.
     */
    private volatile long generation;
    /**
     * True while a sub-page replaces the grid; Back redraws the grid, and load leaves the sub-page
     * alone instead of calling show.
     */
    private boolean subpage;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new HandsStore(this);
        Intent intent = getIntent();
        source = intent.hasExtra("librarySource") ? MediaNavigation.valid(this,
                intent.getStringExtra("librarySource")) : MediaNavigation.initial(this, "hands");
        // Without an extra, the shelf is the first hands view.
        shelf = intent.hasExtra("handsShelf") ? intent.getStringExtra("handsShelf")
                : TvInterfaceEngine.handsViews(this).get(0).id;
        collection = intent.hasExtra("handsCollection") ? intent.getStringExtra("handsCollection") : "";
        opening = intent.getStringExtra("handsOpen");
        MediaNavigation.remember(this, "hands", source);
        // Observing before the first load means a download that finishes during startup still
        // triggers a reload.
        HandsUpdates.observe(finished);
        draw();
        // Queued on the loader before load, so the listing sees the refreshed catalogue; false
        // lets the refresh be skipped when not needed.
        if (source.equals("catalog")) refresh(false);
        load();
    }

    /**
     * Forgetting the listener stops finished from reloading a destroyed screen; shutdownNow drops
     * the queued jobs.
     */
    @Override protected void onDestroy() {
        HandsUpdates.forget(finished);
        loader.shutdownNow();
        coverLoader.shutdownNow();
        super.onDestroy();
    }

    /**
     * Rebuilds the whole page, so it also leaves any sub-page: shown and subpage are reset before
     * the shell is drawn.
     */
    private void draw() {
        shown = null;
        subpage = false;
        LinearLayout content = MediaNavigation.shell(this, "hands", source, this::change);
        // The hands library has no filters.
        View filters = getWindow().getDecorView().findViewWithTag("library:filters");
        if (filters != null) filters.setVisibility(View.GONE);
        LinearLayout toolbar = content.findViewWithTag("library:choices");
        for (TvInterfaceEngine.LibraryView view : TvInterfaceEngine.handsViews(this))
            MediaNavigation.collectionTab(this, toolbar, view.label, view.id.equals(shelf), () -> {
                shelf = view.id;
                draw();
            }).setTag("library:choice:" + view.id);
        if (!query.isEmpty()) MediaNavigation.tab(this, MediaNavigation.conditions(this, content),
                UiTexts.text(this, "Поиск") + ": «" + query + "»  ✕", true, () -> {
                    query = "";
                    draw();
                }).setTag("library:condition:query");
        if (source.equals("catalog"))
            headerAction("Обновить каталог", () -> { refresh(true); load(); }).setTag("library:refresh");
        headerAction("Открыть пакет из файла", () -> pick(PACKAGE, "application/zip")).setTag("library:import");
        headerAction("Добавить сценарий Markdown", () -> pick(PLAY, "text/*")).setTag("library:add-play");
        status = text("", 15);
        status.setTag("library:status");
        content.addView(status);
        GridView grid = MediaCards.grid(this);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return cards.size(); }
            @Override public Object getItem(int position) { return cards.get(position); }
            @Override public long getItemId(int position) { return position; }
            // A new cell every time, highlighted only when the grid has focus and this position is
            // selected; the recycled view is not reused.
            @Override public View getView(int position, View reused, ViewGroup parent) {
                Card card = cards.get(position);
                View cell = MediaCards.card(HandsLibraryActivity.this, card.title, card.subtitle,
                        covers.get(card.key), grid.hasFocus() && grid.getSelectedItemPosition() == position);
                cell.setTag("library:work:" + card.key);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> cards.get(position).open.run());
        // Zero height with weight 1 makes the grid fill the height left under the toolbar and
        // status.
        content.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        show();
    }

    /**
     * Figures come first on the bank shelf, then the works of this shelf, then the Markdown plays
     * on the show shelf; the search filter is applied last, to all of them.
     */
    private void show() {
        cards = new ArrayList<>();
        if (shelf.equals("bank")) {
            for (int i = 0; i < Stories.HANDS.length; i++) {
                int figure = i;
                cards.add(new Card("figure:" + i, UiTexts.text(this, Stories.HANDS[i]), Stories.HAND_TIPS[i],
                        () -> figure(figure)));
            }
        }
        for (HandsStore.Work work : works) {
            HandsPackage.Entry entry = work.entry();
            if (!entry.kind.equals(shelf)) continue;
            List<String> parts = new ArrayList<>(Collections.singletonList(entry.author));
            if (work.update()) parts.add(UiTexts.text(this, "Новая версия"));
            // A work still downloading shows its current step in place of a plain subtitle.
            if (HandsUpdates.transferring(entry.key())) parts.add(progress(entry));
            cards.add(new Card(entry.key(), entry.title(UiTexts.language(this)),
                    FilmShelfActivity.line(parts), () -> work(work)));
        }
        if (shelf.equals(HandsStore.SHOW)) for (HandPlay play : plays)
            cards.add(new Card("play:" + play.id, play.title, UiTexts.text(this, "Сценарий Markdown"),
                    () -> startActivity(HandsPlaybackActivity.markdown(this, play.id))));
        if (!query.isEmpty()) cards.removeIf(card -> !FilmShelfActivity.matches(card.title, query));
        adapter.notifyDataSetChanged();
        String empty = source.equals("favorites") ? "В избранном пока ничего нет." : "На этой полке пока ничего нет.";
        // With no failure and no cards the empty text is shown; with cards and no failure the text
        // comes out empty and the line is hidden.
        status.setText(UiTexts.text(this, note.isEmpty() && cards.isEmpty() ? empty : note));
        status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A failure only toasts, since the saved catalogue stays usable; reloading the list is left to
     * the caller.
     */
    private void refresh(boolean required) {
        loader.execute(() -> {
            try {
                store.refresh(required);
            } catch (Exception error) {
                String failure = UiMessages.failure(error, "Не удалось обновить каталог. Сохранённый каталог доступен.");
                libraryUpdate(() -> toast(failure));
            }
        });
    }

    /** Lists the works again on the loader, then their covers; a newer load drops an older result. */
    private void load() {
        // Each load takes a new number; any result carrying an older number is thrown away.
        long current = ++generation;
        loader.execute(() -> {
            List<HandsStore.Work> found = new ArrayList<>();
            String failure = "";
            try {
                // USB works carry only their local entry; favourites leave the list empty, and the
                // catalogue is asked for online data only when online.
                if (source.equals("usb")) for (HandsPackage.Entry entry : HandsPortable.entries(this)) {
                    HandsStore.Work work = new HandsStore.Work();
                    work.local = entry;
                    found.add(work);
                }
                // The hands library keeps no favourites.
                else if (!source.equals("favorites"))
                    found = store.library(source.equals("catalog") && MediaNavigation.online(this));
            } catch (Exception error) {
                failure = UiMessages.failure(error, "Не удалось открыть библиотеку.");
            }
            // Markdown plays live on the device, so USB and favourites list none.
            List<HandPlay> scripts = source.equals("usb") || source.equals("favorites")
                    ? new ArrayList<>() : HandPlay.list(this);
            List<HandsStore.Work> result = found;
            String problem = failure;
            libraryUpdate(() -> {
                // A newer load has been queued since this one started, so this result is dropped.
                if (current != generation) return;
                works = result;
                plays = scripts;
                note = problem;
                HandsStore.Work reopen = null;
                for (HandsStore.Work work : works)
                    if (work.entry().key().equals(shown != null ? shown.entry().key() : opening)) reopen = work;
                // Cleared so the start-up work opens only once.
                opening = null;
                // Reopening redraws the work page with the fresh Work, so its update and download
                // state is current.
                if (reopen != null) work(reopen);
                else if (!subpage) show();
            });
            // Covers go to their own executor so that opening packages for them delays no listing;
            // a newer load stops this loop.
            coverLoader.execute(() -> {
                for (HandsStore.Work work : result) {
                    if (current != generation) return;
                    Bitmap cover;
                    try {
                        cover = store.cover(work.entry());
                    } catch (Exception unavailable) {
                        continue;
                    }
                    libraryUpdate(() -> {
                        covers.put(work.entry().key(), cover);
                        // While a sub-page is shown, the cover is only stored; the grid picks it
                        // up when it is drawn again.
                        if (!subpage && current == generation) adapter.notifyDataSetChanged();
                    });
                }
            });
        });
    }

    /** A work's page: its modes, its download or update, its installation from USB, its credits and voices. */
    private void work(HandsStore.Work work) {
        shown = work;
        subpage = true;
        HandsPackage.Entry entry = work.entry();
        contentPage(entry.title(UiTexts.language(this)), entry.author + " · " + entry.version, false);
        // A package on USB can only be installed from here: it gets no play modes, credits or
        // voices.
        boolean usb = HandsPortable.contains(this, entry.file);
        if (work.local != null && !usb) for (String mode : HandsPackage.PLAY_MODES)
            if (entry.modes.contains(mode))
                option(HandsPlaybackActivity.title(mode), () -> play(work.local, mode)).setTag("hands:mode:" + mode);
        if (usb) option("Установить", () -> task(() -> store.importFile(entry.file, MediaShelf.usb(this), QUIET)));
        // While downloading, a line shows progress every 500 ms and stops once another page
        // replaces this one or the transfer ends; otherwise a download is offered when the work is
        // missing or has an update.
        if (HandsUpdates.transferring(entry.key())) {
            TextView line = text(progress(entry), 17);
            rows.addView(line);
            // The line follows the download until the finish reloads the works.
            rows.postDelayed(new Runnable() {
                @Override public void run() {
                    if (shown != work || !HandsUpdates.transferring(entry.key())) return;
                    line.setText(progress(entry));
                    rows.postDelayed(this, 500);
                }
            }, 500);
        } else if (work.offer != null && (work.local == null || work.update()))
            option("Скачать " + work.offer.version, () -> {
                HandsUpdates.start(this, work.offer);
                // The page is redrawn so that the progress line replaces the download button.
                work(work);
            }).setTag("hands:download");
        if (work.local == null || usb) return;
        option("Авторы и лицензии", () -> attribution(work.local));
        // Voices need a script revision, as HandsAudio.compatible refuses every voice without one.
        if (!work.local.scriptRevision.isEmpty()) option("Озвучка", () -> voices(work.local));
    }

    /**
     * Until the download reports a step, a generic text stands in.
     */
    private String progress(HandsPackage.Entry entry) {
        String step = HandsUpdates.progress(entry.key());
        return step.isEmpty() ? UiTexts.text(this, "Получение пакета") : step;
    }

    /** Watching a show may resume where it stopped; the other modes keep their own step. */
    private void play(HandsPackage.Entry entry, String mode) {
        // The last flag tells the player whether the collection has a work after this one.
        Intent intent = HandsPlaybackActivity.open(this, entry, mode, collection, "", "",
                HandsStore.next(works, entry, collection) != null);
        // Only the watching modes ask whether to resume; the chosen answer travels as the resume
        // extra, and dismissing the choice starts nothing.
        if (!mode.equals("watch") && !mode.equals("hands_view")) startActivity(intent);
        else RecentPlayback.chooseStart(this, RecentPlayback.resumeHands(this, entry),
                again -> startActivity(intent.putExtra(RecentPlayback.EXTRA_RESUME, again)), () -> {});
    }

    /** A figure of Stories: how to fold it, a tip, and the lessons that teach it. */
    private void figure(int index) {
        // A lesson appears when any entry of its bank names the figure's id; tapping it plays
        // learn mode if installed, or else opens its work page.
        subpage = true;
        contentPage(UiTexts.text(this, Stories.HANDS[index]), UiTexts.text(this, "Фигуры"), false);
        rows.addView(text(Stories.HAND_TEXT[index], 19));
        rows.addView(text(Stories.HAND_TIPS[index], 17));
        for (HandsStore.Work work : works) {
            HandsPackage.Entry entry = work.entry();
            boolean teaches = false;
            for (int i = 0; i < entry.bank.length(); i++)
                teaches |= HandProjection.FIGURES[index].equals(entry.bank.optJSONObject(i).optString("figure_id"));
            if (entry.kind.equals(HandsStore.LESSON) && teaches)
                option(UiTexts.text(this, "Учиться") + " · " + entry.title(UiTexts.language(this)),
                        () -> { if (work.local != null) play(work.local, "learn"); else work(work); });
        }
    }

    /**
     * The package is read on the loader; a failure message becomes the page text instead of a
     * toast.
     */
    private void attribution(HandsPackage.Entry entry) {
        loader.execute(() -> {
            String text;
            try {
                text = store.attribution(entry);
            } catch (Exception error) {
                text = UiMessages.failure(error, "Не удалось прочитать сведения пакета.");
            }
            String credits = text;
            libraryUpdate(() -> {
                // Cleared so that a reload does not replace this page with the work page.
                shown = null;
                contentPage(UiTexts.text(this, "Авторы и лицензии"), entry.title(UiTexts.language(this)), false);
                rows.addView(contentText(credits, 17));
            });
        });
    }

    /** The catalogue's voices for the show, each queued as a download, and a voice from a file. */
    private void voices(HandsPackage.Entry show) {
        // Opening the package can fail; then no offers are listed, but the page still offers a
        // voice from a file.
        loader.execute(() -> {
            List<JSONObject> offers = new ArrayList<>();
            try (HandsPackage pack = HandsPackage.open(show.file, this)) {
                offers = store.voiceOffers(pack);
            } catch (Exception unavailable) {
                // Without the package no offer is known; a voice from a file can still be added.
            }
            List<JSONObject> found = offers;
            libraryUpdate(() -> {
                shown = null;
                contentPage(UiTexts.text(this, "Озвучка"), show.title(UiTexts.language(this)), false);
                VoiceTransfer transfer = store.voiceTransfer(show);
                // While a voice transfer is running only its note is shown; otherwise each offer
                // whose command comes out non-empty becomes an option labelled by its first track.
                if (transfer.busy()) rows.addView(contentText(transfer.note(this), 17));
                else for (JSONObject offer : found) {
                    String command = VoiceTransfer.command(offer.optString("version"), store.voiceVersion(offer));
                    JSONObject track = offer.optJSONArray("tracks") == null ? null : offer.optJSONArray("tracks").optJSONObject(0);
                    String label = track == null ? offer.optString("id") : track.optString("label", offer.optString("id"));
                    if (!command.isEmpty()) option(label + " · " + UiTexts.text(this, command), () -> {
                        store.queueVoice(show, offer, label);
                        // Redrawn so the busy note replaces the offers.
                        voices(show);
                    });
                }
                option("Добавить озвучку из файла", () -> pick(VOICE, "application/zip"));
            });
        });
    }

    /**
     * A missing document picker is reported instead of crashing.
     */
    private void pick(int request, String type) {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type)
                    .addCategory(Intent.CATEGORY_OPENABLE), request);
        } catch (ActivityNotFoundException none) {
            toast("Нет приложения для выбора файла.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        // A search result redraws the grid with the new query; every other request needs a
        // document URI.
        if (request == LibrarySearchActivity.REQUEST) {
            query = data.getStringExtra("query") == null ? "" : data.getStringExtra("query");
            draw();
            return;
        }
        Uri uri = data.getData();
        if (uri == null) return;
        if (request == PLAY) task(() -> HandPlay.add(this, uri, HandPlay.list(this)));
        else if (request == VOICE) task(() -> { store.importVoice(uri, QUIET); return null; });
        else if (request == PACKAGE) task(() -> store.importFile(uri, QUIET));
    }

    /** Runs an installation on the loader, says how it went and lists the works again. */
    private void task(Callable<?> work) {
        loader.execute(() -> {
            String message;
            try {
                work.call();
                message = "Готово";
            } catch (Exception error) {
                message = UiMessages.failure(error, "Не удалось добавить файл.");
            }
            String said = message;
            libraryUpdate(() -> {
                toast(said);
                load();
            });
        });
    }

    /**
     * Any id other than search and the four sources is ignored.
     */
    private void change(String id) {
        if (id.equals("search")) LibrarySearchActivity.open(this, query, "hands");
        else if (id.equals("catalog") || id.equals("device") || id.equals("usb") || id.equals("favorites")) {
            MediaNavigation.switchTo(this, "hands", id);
        }
    }

    private void toast(String text) {
        Toast.makeText(this, UiTexts.text(this, text), Toast.LENGTH_LONG).show();
    }

    /**
     * Back from any sub-page returns to the grid instead of leaving the activity.
     */
    @Override public void onBackPressed() {
        if (subpage) draw();
        else super.onBackPressed();
    }
}
