package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The UI languages: dictionaries built into the assets as ui/languages/<id>.json. Russian is the
 * source language of the code's texts.
 */
final class UiLanguages {
    private static final String[] BUILTIN = {"ru", "en"};
    private static final Map<String, JSONObject> loaded = new HashMap<>();

    static synchronized JSONObject builtin(Context context, String id) throws Exception {
        JSONObject dictionary = loaded.get(id);
        if (dictionary != null) return dictionary;
        try (InputStream input = context.getAssets().open("ui/languages/" + id + ".json")) {
            dictionary = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        loaded.put(id, dictionary);
        return dictionary;
    }

    /** The "lantern" preference uiLanguage; "system" takes the system language when built in, else en. */
    static String selected(Context context) {
        String choice = context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("uiLanguage", "system");
        if (!choice.equals("system")) return choice;
        String system = Locale.getDefault().getLanguage();
        for (String id : BUILTIN) if (id.equals(system)) return id;
        return "en";
    }

    static JSONObject resolved(Context context) throws Exception { return builtin(context, selected(context)); }

    private UiLanguages() {}
}
