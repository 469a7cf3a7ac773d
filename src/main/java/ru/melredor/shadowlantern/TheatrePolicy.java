/*
 * Decides whether a theatre work is shown in the catalog, based on its topics and the theatre
 * catalog settings. Topics come from the entry itself plus optional annotations in the bundled
 * theatre/metadata.json, which is loaded once into a shared static object. allowed combines those
 * topics with the adults switch and the rubric selection, while visibility and resume expose the
 * same settings to callers as JSON.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Правила видимости театральных постановок в каталоге. */
final class TheatrePolicy {
    static final String ADULTS = "adults";
    static final String ADULTS_ENABLED = "theatreAdultsEnabled";
    /**
     * Parsed works object from the assets, shared by all callers; it is null until first use.
     */
    private static JSONObject annotations;

    private static synchronized JSONObject annotations(Context context) {
        // A missing or unreadable file caches an empty object, so loading is tried only once per
        // process.
        if (annotations == null) {
            try (InputStream input = context.getAssets().open("theatre/metadata.json")) {
                annotations = new JSONObject(TheatrePackage.text(input)).getJSONObject("works");
            } catch (Exception error) { annotations = new JSONObject(); }
        }
        return annotations;
    }

    /**
     * for-adults maps to the adults topic; other values go through Rubrics.id.
     */
    static String topicId(String value) { return value.equals("for-adults") ? ADULTS : Rubrics.id(value); }

    /**
     * Returns topics in insertion order without duplicates: the entry's own first, then annotation
     * topics, each given either as a string or as an object with an id.
     */
    static Set<String> topics(Context context, TheatreLibrary.Entry entry) {
        Set<String> result = new LinkedHashSet<>();
        for (String topic : entry.topics) result.add(topicId(topic));
        // An error in the annotations stops further additions but keeps the topics already
        // gathered.
        try {
            JSONObject item = annotations(context).optJSONObject(entry.id);
            JSONArray values = item == null ? null : item.optJSONArray("topics");
            for (int i = 0; values != null && i < values.length(); i++) {
                Object value = values.get(i);
                result.add(topicId(value instanceof JSONObject ? ((JSONObject) value).getString("id") : String.valueOf(value)));
            }
        } catch (Exception ignored) {}
        return result;
    }

    static boolean allowed(Context context, TheatreLibrary.Entry entry) {
        SharedPreferences settings = CatalogScope.forKind(context, "theatre");
        Set<String> values = topics(context, entry);
        // A work with the adults topic stays hidden until the adults switch is on, whatever the
        // selection.
        if (values.contains(ADULTS) && !settings.getBoolean(ADULTS_ENABLED, false)) return false;
        Set<String> selected = CatalogPreferences.selectionIds(settings);
        boolean matched = false;
        for (String value : values) if (selected.contains(Rubrics.id(value))) matched = true;
        // With only-selected on, a work needs at least one selected topic to be shown; otherwise
        // any selected topic hides it, so an empty selection shows nothing in the first mode and
        // hides nothing in the second.
        return CatalogPreferences.onlySelected(settings) ? matched : !matched;
    }

    static JSONObject visibility(Context context) {
        SharedPreferences settings = CatalogScope.forKind(context, "theatre"); try {
            List<String> selected = new ArrayList<>(CatalogPreferences.selection(settings));
            // Sorting gives the selection a stable order in the returned JSON.
            Collections.sort(selected);
            return new JSONObject().put("adults_enabled", settings.getBoolean(ADULTS_ENABLED, false))
                .put("only_selected", CatalogPreferences.onlySelected(settings)).put("selection", new JSONArray(selected));
        } catch (JSONException ignored) { return new JSONObject(); }
    }

    static JSONObject resume(Context context) { try {
        JSONObject result = new JSONObject(context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("shell:resume", "{}"));
        // Saved non-theatre state is returned unchanged; theatre state is dropped when its work is
        // no longer allowed, and any parsing or lookup failure yields an empty object.
        return !"theatre".equals(result.optString("kind")) || allowed(context, new TheatreLibrary.Entry(result)) ? result : new JSONObject();
    } catch (Exception ignored) { return new JSONObject(); } }
}
