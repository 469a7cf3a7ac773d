/*
 * Builds native settings screens for the shadow theatre, either shared by all productions (empty
 * item) or for the one production named by the "item" extra. show() rebuilds the main list from
 * scratch each time it is called. Each row opens a choice subpage that writes a string under
 * TheatreSettings.key(item, name) in the "lantern" preferences and then returns to the list. A
 * true "voice" extra replaces the whole screen with a separate voice page. The subpage flag links
 * choice() with onBackPressed, so Back leaves a subpage before it leaves the activity.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native option panels for the shadow theatre: display, presentation,
 * sound and voice settings, either shared or per production.
 */
public final class TheatreSettingsActivity extends ProtectedSettingsActivity {
    private SharedPreferences prefs;
    /**
     * An empty value selects the shared keys; any other value selects per-production keys and adds
     * the inherit and reset options.
     */
    private String item;
    private String title;
    /**
     * Set by choice() and cleared when an option is picked or Back is pressed; onBackPressed reads
     * it to decide whether to rebuild or finish.
     */
    private boolean subpage;
    private boolean voicePage;
    /**
     * Keeps insertion order so modelFields sees rows in display order; show() clears it before
     * refilling.
     */
    private final Map<String, View> modelRows = new LinkedHashMap<>();

    /**
     * Records the row under its preference name so modelFields can find it by key.
     */
    private TextView property(String key, String label, Runnable action) {
        TextView row = option(label, action);
        modelRows.put(key, row);
        return row;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        item = getIntent().getStringExtra("item");
        // A missing extra becomes an empty string, which means the shared settings page.
        if (item == null) item = "";
        title = getIntent().getStringExtra("title");
        if (title == null) title = "Театр теней";
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        voicePage = getIntent().getBooleanExtra("voice", false);
        show();
    }

    /**
     * All reads go through TheatreSettings with the current item; the fallback is used when
     * nothing applies.
     */
    private String value(String name, String fallback) {
        return TheatreSettings.value(this, item, name, fallback);
    }

    /**
     * values and names are parallel arrays, so names needs at least as many entries as values.
     * Picking any option saves it, clears subpage and redraws the main list.
     */
    private void choice(String name, String heading, String[] values, String[] names, String fallback) {
        subpage = true;
        page(heading, item.isEmpty() ? "Для всех постановок" : title);
        String storage = TheatreSettings.key(item, name);
        String current = value(name, fallback);
        // A production without its own value follows the shared settings.
        boolean inherited = !item.isEmpty() && !prefs.contains(storage);
        // Choosing inheritance removes the key instead of copying the shared value, so later
        // changes to the shared setting still reach this production.
        if (!item.isEmpty()) {
            selectedOption("Как в общих настройках", inherited, () -> {
                prefs.edit().remove(storage).apply();
                subpage = false; show();
            });
        }
        for (int index = 0; index < values.length; index++) {
            String selected = values[index];
            // While a production inherits, no explicit value is highlighted, even one equal to the
            // shared value: with the shared light "warm", only the inherit option is marked.
            selectedOption(names[index], !inherited && selected.equals(current), () -> {
                prefs.edit().putString(storage, selected).apply();
                subpage = false; show();
            });
        }
    }


    private void flag(String name, String heading, boolean fallback) {
        // Booleans are stored as the strings "true" and "false", the same format choice() writes.
        choice(name, heading, new String[]{"true", "false"}, new String[]{"Включено", "Выключено"}, String.valueOf(fallback));
    }

    private String on(String name, boolean fallback) {
        // Any stored text other than "true" reads as off.
        return "true".equals(value(name, String.valueOf(fallback))) ? "вкл." : "выкл.";
    }

    private String lightName() {
        // "authored" and any unknown stored value fall through to the last label.
        String current = value("light", "authored");
        if (current.equals("white")) return "белое поле";
        if (current.equals("warm")) return "тёплый экран";
        if (current.equals("theatrical")) return "театральный свет";
        if (current.equals("inverse")) return "белые силуэты на чёрном";
        return "как в постановке";
    }

    private void show() {
        if (voicePage) {
            showVoice();
            return;
        }
        // Without clearing, rows from the previous rebuild would stay in the map handed to
        // modelFields.
        modelRows.clear();
        page(item.isEmpty() ? "Общие настройки театра" : "Настройки произведения",
                item.isEmpty() ? "Для всех пакетов театра теней" : title);
        property("light", "Освещение · " + lightName(), () -> choice("light", "Освещение",
                new String[]{"authored", "white", "warm", "theatrical", "inverse"},
                new String[]{"Как задумано в постановке", "Белое поле", "Тёплый экран", "Театральный свет", "Белые силуэты на чёрном"},
                "authored"));
        String edge = value("edge", "authored");
        property("edge", "Край тени · " + (edge.equals("sharp") ? "все чёткие" : edge.equals("soft") ? "все с полутенью" : "как в постановке"),
                () -> choice("edge", "Чёткость тени", new String[]{"authored", "sharp", "soft"},
                        new String[]{"Как в постановке — допускаются оба вида", "Все тени чёткие", "Все тени с полутенью"}, "authored"));
        property("captions", "Подстрочник · " + on("captions", true), () -> flag("captions", "Текст под сценой", true));
        property("package_font", "Шрифт подстрочника", () -> choice("package_font", "Шрифт подстрочника",
                new String[]{"true", "false"}, new String[]{"Шрифт пакета", "Стандартный шрифт"}, "true"));
        property("initials_enabled", "Буквицы", () -> flag("initials_enabled", "Буквицы", true));
        // Any mode other than "continuous" is labelled manual, which matches the "steps" default.
        property("mode", UiTexts.text(this, "Режим показа") + " · " + UiTexts.text(this, value("mode", "steps").equals("continuous") ? "Автоматический" : "Ручной"),
                () -> choice("mode", "Режим показа", new String[]{"steps", "continuous"},
                        new String[]{"Ручной — действие и остановка", "Автоматический — вся постановка"}, "steps"));
        property("clean", "Чистый показ · " + on("clean", false), () -> flag("clean", "Чистый показ", false));
        // The replace chain turns raw ids into labels; an unrecognised id is shown as stored.
        property("projection", "Схема света · " + value("projection", "authored")
                .replace("authored", "как в постановке")
                .replace("screen-through", "со сцены через экран")
                .replace("surface", "из зала на поверхность"), () -> choice("projection", "Схема показа",
                new String[]{"authored", "screen-through", "surface"},
                new String[]{"Как в постановке", "Свет со сцены — через экран", "Свет из зала — на поверхность"}, "authored"));
        property("mirror", "Зеркало сцены · " + on("mirror", false), () -> flag("mirror", "Зеркальное изображение", false));
        // Ids and labels come from the enum in declaration order, so both arrays line up index by
        // index; BOTH is the default.
        property("music_source", "Музыка и фон", () -> choice("music_source", "Музыка и фон",
                Arrays.stream(TheatreSettings.Music.values()).map(music -> music.id).toArray(String[]::new),
                Arrays.stream(TheatreSettings.Music.values()).map(music -> music.label).toArray(String[]::new),
                TheatreSettings.Music.BOTH.id));
        // The shared page opens the generic sound options with kind "theatre". A production opens
        // audio-only playback settings with its item prefixed by "theatre:".
        property("sound_settings", "Звук", () -> startActivity(item.isEmpty()
                ? NativeOptionsActivity.intent(this, "sound", new JSONObject(Collections.singletonMap("kind", "theatre")))
                : new Intent(this, PlaybackSettingsActivity.class).putExtra("film", false).putExtra("item", "theatre:" + item)
                        .putExtra("title", title).putExtra("audioOnly", true)));
        property("text_language", "Язык подстрочника", () -> choice("text_language", "Язык подстрочника",
                new String[]{"auto", "ru", "en"}, new String[]{"Автоматически", "Русский", "English"}, "auto"));
        // Receives every row registered above through property().
        modelFields("playback_theatre", modelRows);
        // Offered only for a production. All listed keys are removed in one editor and applied
        // together, then the list is rebuilt so labels show the inherited values.
        if (!item.isEmpty()) option("Сбросить настройки произведения", () -> {
            SharedPreferences.Editor editor = prefs.edit();
            for (String name : new String[]{"light", "edge", "captions", "mode", "clean", "projection", "mirror", "package_font", "initials_enabled", "voice_choice", "voice_language", "voice_auto_download", "text_language", "music_source"})
                editor.remove(TheatreSettings.key(item, name));
            editor.apply();
            show();
        });
        rows.addView(text("Пакет хранит изображение для зрителя. Смена схемы света не означает инверсию. Для показа сзади экрана зеркало включают здесь, только если его ещё не включает проектор.", 14));
    }


    private void showVoice() {
        showVoice("");
    }

    /**
     * focus names the key that was just saved, so that row keeps focus after the rebuild.
     * Otherwise focus goes to the current voice choice.
     */
    private void showVoice(String focus) {
        page("Озвучка театра", "");
        rows.addView(text("Выбор голоса", 19));
        String choice = value("voice_choice", "auto");
        TextView automatic = selectedOption("Автоматически по языку", choice.equals("auto"),
                () -> saveVoice("voice_choice", "auto"));
        TextView disabled = selectedOption("Выключена", choice.equals("off"),
                () -> saveVoice("voice_choice", "off"));
        rows.addView(text("Загрузка", 19));
        // The toggle saves the negation of the value read when the page was built, and each save
        // rebuilds the page, so the captured value stays current.
        boolean auto = TheatreSettings.flag(this, item, "voice_auto_download", false);
        TextView download = selectedOption("Автоскачивание озвучки", auto,
                () -> saveVoice("voice_auto_download", String.valueOf(!auto)));
        if (focus.equals("voice_auto_download")) download.requestFocus();
        else if (choice.equals("off")) disabled.requestFocus();
        else automatic.requestFocus();
    }

    private void saveVoice(String name, String selected) {
        // On the shared page, auto-download is stored by VoiceDownloads rather than in these
        // preferences. Every other voice setting is written as a string key.
        if (name.equals("voice_auto_download") && item.isEmpty()) {
            VoiceDownloads.enabled(this, "theatre", Boolean.parseBoolean(selected));
        } else {
            prefs.edit().putString(TheatreSettings.key(item, name), selected).apply();
        }
        showVoice(name);
    }

    /**
     * subpage is only set by choice(), so Back on the voice page finishes the activity, and Back
     * on a choice subpage redraws the main list.
     */
    @Override
    public void onBackPressed() { if (subpage) { subpage = false; show(); } else super.onBackPressed(); }
}
