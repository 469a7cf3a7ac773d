package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The film and slides library page that the catalogue and the local libraries share:
 * MediaNavigation's shell with LibraryChrome's sources, sections and search, the rubric grid, the
 * active rubric and query as conditions under the choices, and a MediaCards grid whose covers come
 * through CoverGateway. Subclasses list the cards of a section and say what a card opens.
 */
abstract class FilmShelfActivity extends TvActivity {
    /** One card: its texts, the item CoverGateway draws its cover from, and its two actions. */
    static final class Card {
        final String id, title, subtitle;
        final JSONObject cover;
        final Runnable open, details;
        /** Playback keys whose offline saving the card follows. */
        final List<String> keys = new ArrayList<>();
        Bitmap image;

        Card(String id, String title, String subtitle, JSONObject cover, Runnable open, Runnable details) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.cover = cover;
            this.open = open;
            this.details = details;
        }
    }

    protected String kind, source, query = "", topic = "";
    protected SharedPreferences preferences;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final ExecutorService covers = Executors.newSingleThreadExecutor();
    private CoverGateway gateway;
    private List<Card> cards = new ArrayList<>();
    private GridView grid;
    private TextView status, empty;
    private BaseAdapter adapter;
    private long generation;
    private String shownStamp = "";
    private boolean subpage, paused;

    /** The cards of a section, on the loader thread; topic and query narrow them. */
    protected abstract List<Card> cards(String section) throws Exception;

    /** How many works of the section have the topic, for the rubric grid. */
    protected abstract int count(String section, String topic);

    /** Shown instead of the grid when a section has no cards. */
    protected abstract String emptyText();

    protected abstract String defaultSource();

    /** Runs before the first page; initialEntry is set only when the portal opened the screen. */
    protected void prepare(boolean initialEntry) {}

    /** Notes between the choices and the grid: the status line, a hint. */
    protected String statusText() { return ""; }

    protected void notes(LinearLayout content) {}

    /** Live marks after the card's subtitle, such as a running offline save. */
    protected String marks(Card card) { return ""; }

    /** Rows that only the catalogue's filters page has. */
    protected void sourceFilters() {}

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        kind = "slides".equals(getIntent().getStringExtra("contentKind")) ? "slides" : "film";
        source = getIntent().hasExtra("librarySource")
                ? getIntent().getStringExtra("librarySource") : defaultSource();
        preferences = CatalogScope.forKind(this, kind);
        gateway = new CoverGateway(getApplicationContext());
        if (state != null) {
            query = state.getString("query", "");
            topic = state.getString("topic", "");
        }
        // The next entry into this kind reopens the source shown now.
        MediaNavigation.remember(this, kind, source);
        prepare(state == null && getIntent().getBooleanExtra("initialEntry", false));
        draw();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("query", query);
        state.putString("topic", topic);
        super.onSaveInstanceState(state);
    }

    @Override protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (!paused || subpage) return;
        paused = false;
        // Settings may have changed the rubric filters: the page is drawn again. Otherwise the
        // cards are listed again for the favourites, saves and history changed meanwhile.
        if (!shownStamp.equals(stamp())) {
            if (!deferLibraryDraw(this::draw)) draw();
        } else load();
    }

    @Override protected void onDestroy() {
        loader.shutdownNow();
        covers.shutdownNow();
        gateway.advance();
        super.onDestroy();
    }

    protected String stamp() { return CatalogPreferences.stamp(preferences); }

    protected String section() { return LibrarySections.current(preferences, kind); }

    protected void draw() {
        subpage = false;
        shownStamp = stamp();
        LinearLayout content = MediaNavigation.shell(this, kind, source, this::change);
        LinearLayout conditions = MediaNavigation.conditions(this, content);
        if (!topic.isEmpty()) MediaNavigation.tab(this, conditions, CatalogResources.get(this).rubricTitle(kind,
                CatalogScope.rubrics(preferences).id(topic), topic) + "  ✕", true, () -> {
            topic = "";
            draw();
        }).setTag("library:condition:topic");
        if (!query.isEmpty()) MediaNavigation.tab(this, conditions,
                UiTexts.text(this, "Поиск") + ": «" + query + "»  ✕", true, () -> {
                    query = "";
                    draw();
                }).setTag("library:condition:query");
        status = text(statusText(), 15);
        status.setTag("library:status");
        status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
        content.addView(status);
        notes(content);
        empty = text(emptyText(), 17);
        empty.setVisibility(View.GONE);
        empty.setTag("library:empty");
        content.addView(empty);
        grid = MediaCards.grid(this);
        cards = new ArrayList<>();
        adapter = new BaseAdapter() {
            @Override public int getCount() { return cards.size(); }
            @Override public Object getItem(int position) { return cards.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                Card card = cards.get(position);
                String marks = marks(card);
                LinearLayout cell = MediaCards.card(FilmShelfActivity.this, card.title,
                        card.subtitle + (marks.isEmpty() ? "" : (card.subtitle.isEmpty() ? "" : " · ") + marks),
                        card.image, grid.hasFocus() && grid.getSelectedItemPosition() == position);
                cell.setTag("library:work:" + card.id);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> cards.get(position).open.run());
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            cards.get(position).details.run();
            return true;
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MediaCards.highlight(grid);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { MediaCards.highlight(grid); }
        });
        grid.setOnFocusChangeListener((view, focused) -> MediaCards.highlight(grid));
        content.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        load();
    }

    /** Lists the cards again on the loader; a newer load or page drops an older result. */
    protected void load() {
        long current = ++generation;
        String section = section();
        loader.execute(() -> {
            List<Card> found;
            String failure = "";
            try {
                found = cards(section);
            } catch (Exception error) {
                found = new ArrayList<>();
                failure = UiMessages.failure(error, "Не удалось открыть библиотеку.");
            }
            List<Card> result = found;
            String note = failure;
            libraryUpdate(() -> {
                if (current == generation) show(result, note);
            });
        });
    }

    private void show(List<Card> result, String failure) {
        cards = result;
        adapter.notifyDataSetChanged();
        empty.setText(failure.isEmpty() ? UiTexts.text(this, emptyText()) : failure);
        empty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
        long covering = gateway.advance();
        for (Card card : result) covers.execute(() -> {
            Bitmap image = cover(gateway, card.cover, covering);
            if (image != null) libraryUpdate(() -> {
                card.image = image;
                if (cards == result) adapter.notifyDataSetChanged();
            });
        });
    }

    /** Redraws the cards' live marks. */
    protected void refreshCards() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    protected void setStatus(String text) {
        if (status == null) return;
        status.setText(UiTexts.text(this, text));
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void change(String id) {
        switch (id) {
            case "catalog":
            case "device":
            case "usb":
            case "favorites":
                MediaNavigation.switchTo(this, kind, id);
                return;
            case "search":
                LibrarySearchActivity.open(this, query, kind);
                return;
            case "filters":
                filters();
                return;
            case "topics":
                topics();
                return;
            default:
                if (!LibrarySections.destination(id)) return;
                LibrarySections.select(preferences, kind, id);
                topic = "";
                draw();
        }
    }

    /** The rubric grid: the rubrics this section may show that hold works, with their counts. */
    private void topics() {
        Rubrics.Index rubrics = CatalogScope.rubrics(preferences);
        String section = section().equals("kids") ? "kids" : "all_works";
        List<CatalogChoices.Item> items = new ArrayList<>();
        for (String label : rubrics.names()) {
            if (rubrics.index(label) <= 0 || !CatalogPreferences.allowedTopic(preferences, label, true)) continue;
            int works = count(section, label);
            if (works > 0) items.add(new CatalogChoices.Item(rubrics.id(label),
                    CatalogResources.get(this).rubricTitle(kind, rubrics.id(label), label), String.valueOf(works)));
        }
        CatalogChoices.show(this, kind, false, UiTexts.text(this, "Рубрики"),
                topic.isEmpty() ? "" : rubrics.id(topic), items, chosen -> {
                    topic = chosen.isEmpty() ? "" : rubrics.label(chosen);
                    // A rubric chosen in the kids section stays within the kids selection.
                    if (!section.equals("kids")) LibrarySections.select(preferences, kind, "topics");
                    draw();
                });
    }

    /** The filters page: the catalogue's source, then for films the kinds of narration. */
    protected void filters() {
        subpage(UiTexts.text(this, "Фильтры"));
        sourceFilters();
        if (kind.equals("film")) {
            rows.addView(text("Озвучка", 17));
            Set<String> selected = NarrationTypes.selected(preferences);
            for (String id : NarrationTypes.IDS)
                selectedOption(NarrationTypes.label(id), id.isEmpty() ? selected.isEmpty() : selected.contains(id), () -> {
                    // Choosing a kind of narration also turns the with-sound section on.
                    NarrationTypes.choose(preferences, id);
                    filters();
                });
        }
        option("Готово", this::draw);
    }

    /** A page of this screen over the library; Back returns to the library. */
    protected void subpage(String title) {
        subpage = true;
        contentPage(title, UiTexts.text(this, MediaNavigation.title(kind)), false);
    }

    @Override public void onBackPressed() {
        if (subpage) draw();
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == LibrarySearchActivity.REQUEST && result == RESULT_OK && data != null) {
            query = data.getStringExtra("query") == null ? "" : data.getStringExtra("query");
            draw();
        }
    }

    /** Whether the title holds the query, in any case and with ё read as е. */
    static boolean matches(String title, String query) {
        return fold(title).contains(fold(query.trim()));
    }

    private static String fold(String text) {
        return text.toLowerCase(new Locale("ru")).replace('ё', 'е');
    }

    /** The texts of a card's second line that are not empty, joined. */
    static String line(Collection<String> parts) {
        List<String> shown = new ArrayList<>();
        for (String part : parts) if (part != null && !part.isEmpty()) shown.add(part);
        return String.join(" · ", shown);
    }

    /**
     * The item CoverGateway takes: an edition (or a saved film) of a kind, its PNG under
     * cacheDir/library-covers, and the local copy it may draw the cover from instead.
     */
    static JSONObject coverItem(android.content.Context context, String id, String kind, String name, File local) {
        try {
            JSONObject item = new JSONObject().put("id", id).put("kind", kind)
                    .put("cover", new File(new File(context.getCacheDir(), "library-covers"),
                            name.replaceAll("[^a-zA-Z0-9_.-]", "_") + ".png").getPath());
            if (local != null) item.put("copies", new JSONArray().put(new JSONObject().put("path", local.getPath())));
            return item;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Runs on a worker; null when the gateway found no cover or a newer load took over. */
    static Bitmap cover(CoverGateway gateway, JSONObject item, long generation) {
        try {
            if (gateway.load(item, generation) == null) return null;
            return FilmLibrary.decode(new File(item.getString("cover")), 400);
        } catch (Exception unavailable) {
            return null;
        }
    }
}
