/*
 * Checks and applies per-language text overrides kept in a manifest's optional locales object, for
 * one section such as poses, steps or cues. validate limits what each translation may hold.
 * languages and choose pick a tag from the primary language plus the locale keys, and view returns
 * a manifest copy with the chosen texts merged in and locales removed. HandsFigure calls validate
 * while loading and view when building a pose.
 */
package ru.melredor.shadowlantern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HandsInstructionText {
    /**
     * poses may translate grip and orientation, steps four text fields, and any other section,
     * such as cues, six fields including line and operator_note.
     */
    private static Set<String> fields(String section) {
        if (section.equals("poses")) return new HashSet<>(Arrays.asList("grip", "orientation"));
        return new HashSet<>(Arrays.asList(section.equals("steps")
                ? new String[]{"title", "instruction", "success", "correction"}
                : new String[]{"title", "instruction", "line", "operator_note", "success", "correction"}));
    }

    /**
     * A manifest without locales passes. Each tag must be non-empty, well-formed for
     * Locale.Builder (which throws otherwise) and unique when case is ignored.
     */
    static void validate(JSONObject manifest, String section) throws Exception {
        if (!manifest.has("locales")) return;
        JSONObject locales = manifest.getJSONObject("locales");
        Set<String> tags = new HashSet<>(), ids = new HashSet<>();
        for (JSONObject item : HandsPackage.objects(manifest.getJSONArray(section))) ids.add(item.getString("id"));
        for (Iterator<String> keys = locales.keys(); keys.hasNext(); ) {
            String tag = keys.next();
            if (tag.isEmpty()) throw new JSONException("Не указан язык учебного текста.");
            new Locale.Builder().setLanguageTag(tag).build();
            if (!tags.add(tag.toLowerCase(Locale.ROOT))) throw new JSONException("Повтор языка учебного текста.");
            JSONObject translation = locales.getJSONObject(tag);
            for (Iterator<String> values = translation.keys(); values.hasNext(); ) {
                String key = values.next();
                Object value = translation.get(key);
                // Keys must be known item ids, and each field must be allowed for the section and
                // be a string.
                if (key.equals(section)) {
                    JSONObject texts = translation.getJSONObject(key);
                    for (Iterator<String> textIds = texts.keys(); textIds.hasNext(); ) {
                        String id = textIds.next();
                        if (!ids.contains(id)) throw new JSONException("Неизвестный шаг перевода: " + id);
                        JSONObject item = texts.getJSONObject(id);
                        for (Iterator<String> names = item.keys(); names.hasNext(); ) {
                            String name = names.next();
                            if (!fields(section).contains(name) || !(item.get(name) instanceof String))
                                throw new JSONException("Некорректное поле перевода: " + name);
                        }
                    }
                } else if (section.equals("steps") && key.equals("equipment")) {
                    JSONArray equipment = translation.getJSONArray(key);
                    for (int i = 0; i < equipment.length(); i++) if (!(equipment.get(i) instanceof String))
                        throw new JSONException("Некорректный перевод списка оборудования.");
                } else if ((!section.equals("steps") || !key.equals("objective")) && (!section.equals("cues") || !key.equals("setup")) || !(value instanceof String))
                    throw new JSONException("Технические поля не переводятся: " + key);
            }
        }
    }

    /**
     * The primary language stays at index 0; locale tags not already present (ignoring case)
     * follow, sorted case-insensitively.
     */
    static List<String> languages(JSONObject manifest, String primary) {
        List<String> result = new ArrayList<>();
        result.add(primary);
        JSONObject locales = manifest.optJSONObject("locales");
        if (locales != null) for (Iterator<String> keys = locales.keys(); keys.hasNext(); ) {
            String tag = keys.next();
            if (result.stream().noneMatch(known -> known.equalsIgnoreCase(tag))) result.add(tag);
        }
        if (result.size() > 1) result.subList(1, result.size()).sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * null or "auto" means the primary language. For example, "en-GB" against [ru, en-US, en-AU]
     * finds no exact match and no bare "en", so the same-major list [en-AU, en-US] gives en-AU.
     * With no match at all, the primary language is returned.
     */
    static String choose(String requested, String primary, Collection<String> variants) {
        if (requested == null || requested.equals("auto")) requested = primary;
        for (String variant : variants) if (variant.equalsIgnoreCase(requested)) return variant;
        String major = requested.toLowerCase(Locale.ROOT).split("-", 2)[0];
        if (!major.isEmpty()) {
            for (String variant : variants) if (variant.equalsIgnoreCase(major)) return variant;
            List<String> same = new ArrayList<>();
            for (String variant : variants) if (variant.split("-", 2)[0].equalsIgnoreCase(major)) same.add(variant);
            same.sort(String.CASE_INSENSITIVE_ORDER);
            if (!same.isEmpty()) return same.get(0);
        }
        return primary;
    }

    static JSONObject view(JSONObject manifest, String section, String requested, String primary)
            throws Exception {
        String selected = choose(requested, primary, languages(manifest, primary));
        JSONObject translation = null;
        JSONObject locales = manifest.optJSONObject("locales");
        if (locales != null) for (Iterator<String> keys = locales.keys(); keys.hasNext(); ) {
            String tag = keys.next();
            // Finds the locale entry for the chosen tag, ignoring case.
            if (tag.equalsIgnoreCase(selected)) { translation = locales.getJSONObject(tag); break; }
        }
        // Works on a copy made through toString, so edits to items do not touch the caller's
        // manifest.
        JSONObject result = new JSONObject(manifest.toString());
        result.remove("locales");
        // If no locale entry exists for the chosen tag, as with a primary language that has none,
        // the copy is returned untranslated.
        if (translation == null) return result;
        int start = 0;
        // These section-level keys are replaced as a whole: objective and equipment for steps,
        // setup for cues, and none for poses.
        String[] mappings = section.equals("steps") ? new String[]{"objective", "equipment"}
                : section.equals("cues") ? new String[]{"setup"} : new String[0];
        for (int i = start; i < mappings.length; i++) {
            String mapping = mappings[i];
            if (translation.has(mapping)) result.put(mapping, translation.get(mapping));
        }
        JSONObject texts = translation.optJSONObject(section);
        if (texts == null) return result;
        for (JSONObject item : HandsPackage.objects(result.getJSONArray(section))) {
            JSONObject text = texts.optJSONObject(item.getString("id"));
            if (text == null) continue;
            // Only allowed fields are copied, and items without a text entry keep their original
            // values.
            for (String name : fields(section)) if (text.has(name)) item.put(name, text.getString(name));
        }
        return result;
    }

    private HandsInstructionText() {}
}
