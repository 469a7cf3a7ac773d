/*
 * Builds a shelf of theatre productions by gathering entries from saved, USB, built-in and, when
 * online, catalogue sources, and grouping each allowed copy under its entry id. The constructor
 * fills `groups` and `catalogue` once. After that, `rows` and `select` read them together with the
 * "lantern" preferences (favorites, a per-id preferred copy, reading history). For each id they
 * pick one best copy and render it as a JSON row that lists every distinct copy and any newer
 * catalogue version. `Copy` pairs an entry with its location and derives the key used for
 * de-duplication and selection.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Полка постановок: группирует копии из разных хранилищ по id. */
final class TheatreShelf {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Insertion order keeps ids in the order they first appear, so `rows` lists saved ones first,
     * then USB, built-in and catalogue-only ones.
     */
    private final Map<String, List<Copy>> groups = new LinkedHashMap<>();
    /**
     * Filled only when online, so `catalogue.get(id)` in `select` is null offline or for ids the
     * catalogue lacks.
     */
    private final Map<String, TheatreLibrary.Entry> catalogue = new HashMap<>();

    TheatreShelf(Context context) throws Exception {
        this.context = context;
        prefs = context.getSharedPreferences("lantern", 0);
        // The catalogue is read even offline, because the adult marks below come from it.
        List<TheatreLibrary.Entry> catalog = TheatreLibrary.catalog(context);
        List<TheatreLibrary.Entry> saved = TheatreLibrary.saved(context);
        // Актуальный каталог источника решает взрослость раньше старой сохранённой копии.
        Set<String> adult = new HashSet<>();
        for (TheatreLibrary.Entry entry : catalog) {
            if (TheatrePolicy.topics(context, entry).contains("adults"))
                adult.add(entry.id);
        }
        // The order of these loops is also the order of copies within a group, which decides ties
        // in `select`: the earlier copy stays best.
        for (TheatreLibrary.Entry entry : saved) add(entry, "saved", adult);
        for (TheatreLibrary.Entry entry : TheatreLibrary.usb(context)) add(entry, "usb", adult);
        for (TheatreLibrary.Entry entry : TheatreLibrary.builtins(context)) add(entry, "builtin", adult);
        if (MediaNavigation.online(context)) for (TheatreLibrary.Entry entry : catalog) {
            catalogue.put(entry.id, entry);
            // Only network-only catalogue entries become catalogue copies; entries with a bundled
            // asset still go into `catalogue` for voice lookup.
            if (entry.asset.isEmpty() && !entry.url.isEmpty()) add(entry, "catalog", adult);
        }
    }

    /**
     * The entry's topics are changed before the policy check, so `TheatrePolicy.allowed` already
     * sees the inherited adult mark. A copy is skipped only if one with the same location and the
     * same key is already in the group.
     */
    private void add(TheatreLibrary.Entry entry, String location, Set<String> adult) {
        // Если каталог отметил постановку как взрослую, метка переносится и на эту копию.
        if (adult.contains(entry.id)) entry.topics.add("adults");
        if (!TheatrePolicy.allowed(context, entry)) return;
        List<Copy> copies = groups.computeIfAbsent(entry.id, value -> new ArrayList<>());
        for (Copy copy : copies) {
            if (copy.location.equals(location) && copy.key().equals(new Copy(entry, location).key())) return;
        }
        copies.add(new Copy(entry, location));
    }

    /**
     * Mode "favorite" keeps only ids stored as "theatre:" plus the id in the favorites set; any
     * other mode is passed on to `select`. Ids for which `select` finds no eligible copy are left
     * out.
     */
    List<JSONObject> rows(String mode) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        Set<String> favorites = prefs.getStringSet("favorites", Collections.emptySet());
        for (Map.Entry<String, List<Copy>> group : groups.entrySet()) {
            if (mode.equals("favorite") && !favorites.contains("theatre:" + group.getKey()))
                continue;
            JSONObject row = select(group.getKey(), mode);
            if (row != null) result.add(row);
        }
        return result;
    }

    JSONObject select(String id, String mode) throws Exception {
        List<Copy> copies = groups.get(id);
        // Returns null for an id with no group, and also below when no copy fits the mode.
        if (copies == null) return null;
        String preferred = prefs.getString("theatre:preferred:" + id, "");
        Copy best = null;
        Copy latest = null;
        for (Copy copy : copies) {
            // `latest` is the newest compatible catalogue copy, chosen regardless of mode; it
            // feeds only the update offer.
            if (!copy.local() && copy.entry.compatible() && (latest == null || newer(copy, latest)))
                latest = copy;
        }
        for (Copy copy : copies) {
            if (!eligible(copy, mode)) continue;
            if (best == null || better(copy, best, preferred)) best = copy;
        }
        if (best == null) return null;
        JSONObject row = work(best);
        // Происхождение озвучки определяется по записи каталога и выбранной копии.
        VoiceOrigin classifiedVoice = TheatreVoices.caption(catalogue.get(id), best.entry);
        if (classifiedVoice != VoiceOrigin.UNSPECIFIED)
            row.put("voice_origin", classifiedVoice.label);
        JSONArray options = new JSONArray(), copyRows = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (Copy copy : copies) {
            // Copies that share a key, such as one file path reached from two locations, appear
            // once in the options.
            if (!seen.add(copy.key())) continue;
            JSONObject item = work(copy).put("selected", copy.key().equals(best.key()));
            options.put(item);
            // Only copies backed by a file get a physical entry; `work` puts exactly one element
            // in their "copies" array.
            if (copy.entry.file != null) copyRows.put(item.getJSONArray("copies").get(0));
        }
        row.put("copy_options", options).put("physical_copies", copyRows)
            .put("favorite", prefs.getStringSet("favorites", Collections.emptySet())
                .contains("theatre:" + id));
        String displayedVersion = best.entry.version;
        // An update is offered only when the chosen copy is local and the catalogue holds a
        // strictly newer version, and never in "usb" mode; the shown novelty version then follows
        // the catalogue one.
        if (!mode.equals("usb") && best.local() && latest != null && newer(latest, best)) {
            row.put("available_update", work(latest));
            displayedVersion = latest.entry.version;
        }
        return new TheatreUpdateState(context).decorate(row
                .put("novelty_version", displayedVersion),
            best.local() ? best.entry.version : "");
    }

    /**
     * Traced by mode: "device" admits saved and built-in copies; "saved" admits only saved; "usb"
     * admits only USB; any other mode, including "favorite", admits every location.
     */
    private static boolean eligible(Copy copy, String mode) {
        if (mode.equals("device"))
            return copy.location.equals("saved") || copy.location.equals("builtin");
        return (!mode.equals("saved") && !mode.equals("usb"))
            || mode.equals(copy.location);
    }

    private static boolean newer(Copy copy, Copy selected) {
        return TheatreLibrary.compareVersion(copy.entry.version, selected.entry.version) > 0;
    }

    /**
     * Criteria apply in order: compatible first, then local over catalogue, then higher version,
     * then the stored preferred key. For example, a compatible saved 1.0 beats a compatible
     * catalogue 2.0, because locality is checked before version.
     */
    private static boolean better(Copy copy, Copy selected, String preferred) {
        if (copy.entry.compatible() != selected.entry.compatible()) return copy.entry.compatible();
        if (copy.local() != selected.local()) return copy.local();
        int version = TheatreLibrary.compareVersion(copy.entry.version, selected.entry.version);
        if (version != 0) return version > 0;
        if (copy.key().equals(preferred) && !selected.key().equals(preferred)) return true;
        return false;
    }

    private JSONObject work(Copy copy) throws Exception {
        TheatreLibrary.Entry entry = copy.entry;
        String location = copy.location;
        JSONObject object = TheatreLibrary.copyMetadata(entry.metadata, new JSONObject());
        String language = UiTexts.language(context);
        String title = entry.localized("titles", language, entry.title);
        String description = entry.localized("descriptions", language, entry.description);
        Set<String> topics = TheatrePolicy.topics(context, entry);
        JSONObject labels = new JSONObject();
        for (String topic : topics) {
            String label = entry.topicLabel(topic, language);
            if (!label.isEmpty()) labels.put(topic, label);
        }
        JSONArray copies = new JSONArray();
        // The "copies" array stays empty for entries without a file.
        if (entry.file != null) copies.put(new JSONObject().put("id", copy.key()).put("path", copy.path())
            .put("version", entry.version).put("location", location)
            .put("usb", location.equals("usb")).put("saved", location.equals("saved")));
        // One of four fixed status texts chosen by location, with the last as the default for
        // "catalog". For an incompatible entry it is replaced by a separate fixed text below.
        String state = location.equals("builtin") ? "\u0412\u0441\u0442\u0440\u043e\u0435\u043d\u043e" :
            location.equals("saved") ? "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u043e\u0444\u043b\u0430\u0439\u043d" :
                location.equals("usb") ? "\u041d\u0430 \u0444\u043b\u0435\u0448\u043a\u0435" :
                    "\u0412 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0435";
        // Позиция из истории действует только для той же версии;
        // для другой версии чтение начинается с первого эпизода.
        JSONObject history = history(context, entry.id);
        // A history without a "version" key yields an empty string, so any non-empty entry version
        // resets the position to 1.
        int position = entry.version.equals(history.optString("version"))
            ? history.optInt("position", 1) : 1;
        object.put("id", entry.id).put("kind", "theatre")
            .put("title", title)
            .put("description", description)
            .put("year", "").put("artist", "").put("author", "")
            .put("cover", TheatreLibrary.coverFile(context, entry).getAbsolutePath())
            .put("cover_url", entry.cover)
            .put("sources", new JSONArray().put("teny"))
            .put("topics", new JSONArray(topics)).put("topic_labels", labels)
            .put("position", position).put("total", entry.episodes)
            .put("version", entry.version)
            .put("copies", copies).put("asset", entry.asset).put("download_url", entry.url)
            .put("size_bytes", entry.bytes).put("episode_count", entry.episodes)
            .put("duration_ms", entry.duration).put("copy_id", copy.key())
            .put("location", location).put("compatible", entry.compatible())
            .put("metadata", description)
            .put("subtitle", entry.version).put("saved", location.equals("saved"))
            .put("usb", location.equals("usb"))
            .put("builtin", location.equals("builtin"))
            .put("status", entry.compatible() ? state
                : "\u041d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u0439 \u0432\u044b\u043f\u0443\u0441\u043a");
        return object;
    }

    static JSONObject history(Context context, String id) {
        try {
            // Invalid stored JSON falls back to an empty object, which gives position 1.
            return new JSONObject(context.getSharedPreferences("lantern", 0)
                .getString("shell:history:" + id, "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }

    }

    private static final class Copy {
        final TheatreLibrary.Entry entry;
        final String location;
        Copy(TheatreLibrary.Entry entry, String location) {
            this.entry = entry;
            this.location = location;
        }
        String path() {
            return entry.file == null ? "" : entry.file.getPath();
        }
        String key() {
            // The file path when there is one, otherwise location and version, for example
            // "catalog:1.2".
            return path().isEmpty() ? location + ":" + entry.version : path();
        }
        boolean local() {
            // Every location other than "catalog" counts as local.
            return !location.equals("catalog");
        }
    }
}
