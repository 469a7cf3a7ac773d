/*
 * Builds a playback settings screen that edits SharedPreferences named "lantern", either globally
 * when the "item" extra is empty or as overrides for one item. Every preference key passes through
 * target(), which maps a base name to a per-item key or to a film/theatre-specific global key.
 * Each choice writes or removes its key and then calls show(), which redraws the main page;
 * sub-pages set subpage so onBackPressed can return to it. With the audioOnly extra the screen
 * shows only sound options, and a BackgroundAudio preview can play the chosen sound while a
 * handler polls its status every 500 ms.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackSettingsActivity extends ProtectedSettingsActivity {
    private SharedPreferences prefs;
    private String item, title;
    /**
     * subpage is true while a sub-page is drawn, so Back redraws the main page instead of closing
     * the activity.
     */
    private boolean subpage, audioOnly, film, video, slides;
    /**
     * animationDepth is 0 on the main page, 1 on the global animation list and 2 on one animation
     * choice; onBackPressed checks only depth 2.
     */
    private int animationDepth;
    /**
     * musicDirectory is non-null only while the storage music browser is shown, and Back then
     * walks up to its parent.
     */
    private File musicDirectory;
    /**
     * preview is non-null exactly while a preview is playing, and several methods use that as
     * their playing flag.
     */
    private BackgroundAudio preview;
    private TextView previewButton, previewStatus;
    /**
     * Maps each field name to its row on the main page; it is cleared in show() and handed to
     * modelFields, and LinkedHashMap keeps the rows in the order they were added.
     */
    private final Map<String, View> modelRows = new LinkedHashMap<>();
    private final Handler previewClock = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 500 ms. It stops by itself once preview is nulled, and stopPreview
     * also removes any pending run.
     */
    private final Runnable previewTick = new Runnable() {
        @Override public void run() {
            if (preview == null) return;
            if (previewStatus != null) previewStatus.setText(UiTexts.text(PlaybackSettingsActivity.this, preview.status()));
            previewClock.postDelayed(this, 500L);
        }
    };
    /**
     * The preview stops on every pause, including when a picker is launched with
     * startActivityForResult.
     */
    @Override protected void onPause() { stopPreview(); super.onPause(); }
    private void stopPreview() {
        // Pending ticks are removed first so that none runs against a preview that has been
        // stopped.
        previewClock.removeCallbacks(previewTick);
        if (preview != null) { preview.stop(); preview = null; }
        if (previewButton != null) previewButton.setText(UiTexts.text(this, "Прослушать выбранный звук"));
        if (previewStatus != null) previewStatus.setText(UiTexts.text(this, "Прослушивание остановлено."));
    }
    /**
     * Acts as a toggle: a second press stops the preview, and pressing again starts a fresh
     * BackgroundAudio with the current prefs.
     */
    private void preview() {
        if (preview != null) { stopPreview(); return; }
        preview = new BackgroundAudio(this, prefs, () -> {
            // The error callback checks preview for null because stopPreview may already have
            // cleared the field when it runs.
            if (previewStatus != null && preview != null) previewStatus.setText(UiTexts.text(this, preview.errorText()));
        });
        preview.play(true, film, item);
        if (previewButton != null) previewButton.setText(UiTexts.text(this, "Остановить прослушивание"));
        // A post with no delay shows the first status at once; after that the tick repeats itself.
        previewClock.post(previewTick);
    }
    @Override public void onCreate(Bundle saved) {
        // Missing extras become an empty item (global mode), a default title and film=true, and
        // slides is set only when contentKind is exactly "slides".
        super.onCreate(saved); prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        item = getIntent().getStringExtra("item"); if (item == null) item = "";
        title = getIntent().getStringExtra("title"); if (title == null) title = "Общие настройки показа";
        audioOnly = getIntent().getBooleanExtra("audioOnly", false);
        film = getIntent().getBooleanExtra("film", true);
        video = getIntent().getBooleanExtra("isVideo", false);
        slides = "slides".equals(getIntent().getStringExtra("contentKind"));
        show();
    }
    /**
     * Example: with an empty item and film=false, "musicUri" becomes "theatreMusicUri", while
     * "clean" stays "clean". A non-empty item routes every key through PlaybackSettings.key.
     */
    private String target(String key) { if (!item.isEmpty()) return PlaybackSettings.key(item, key);
        if (key.equals("radioUrl")) return film ? "filmRadioUrl" : "theatreRadioUrl";
        if (key.equals("musicUri")) return film ? "filmMusicUri" : "theatreMusicUri";
        if (key.equals("musicTitle")) return film ? "filmMusicTitle" : "theatreMusicTitle";
        if (key.equals("musicFolder")) return film ? "filmMusicFolder" : "theatreMusicFolder";
        if (key.equals("musicShuffle")) return film ? "filmMusicShuffle" : "theatreMusicShuffle";
        return key; }
    /**
     * The label names the effective value and, for an item with no stored key of its own, marks it
     * as taken from the general settings.
     */
    private String state(String key, boolean fallback) {
        boolean value = PlaybackSettings.flag(prefs, item, key, fallback);
        return !item.isEmpty() && !prefs.contains(target(key))
                ? "Как в настройках · " + (value ? "вкл." : "выкл.") : value ? "Вкл." : "Выкл.";
    }
    /**
     * Per-item pages offer three options (inherit, on, off) and global pages offer two. When
     * inherited, neither on nor off is marked even though the effective value is shown elsewhere.
     */
    private void flag(String heading, String key, boolean fallback) {
        subpage = true; page(heading, item.isEmpty() ? "Для всех лент" : title);
        boolean inherited = !item.isEmpty() && !prefs.contains(target(key));
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited, () -> {
            // Removing the key rather than storing the current value is what makes the item follow
            // later changes to the general setting.
            prefs.edit().remove(target(key)).apply(); show();
        });
        selectedOption("Включено", !inherited && PlaybackSettings.flag(prefs, item, key, fallback), () -> {
            prefs.edit().putBoolean(target(key), true).apply(); show();
        });
        selectedOption("Выключено", !inherited && !PlaybackSettings.flag(prefs, item, key, fallback), () -> {
            prefs.edit().putBoolean(target(key), false).apply(); show();
        });
    }
    private void show() {
        // The audio-only instance skips the main page entirely, and Back from it closes the
        // activity because subpage is false.
        if (audioOnly) { subpage = false; page("Звук", title); audioOptions(); return; }
        // Resets the row map and navigation state, because every option callback ends by calling
        // show().
        modelRows.clear(); animationDepth = 0; subpage = false;
        page(item.isEmpty() ? "Общие настройки показа" : "Настройки произведения",
                item.isEmpty() ? "Действуют для всех лент. В отдельной ленте можно изменить любой параметр." :
                        "Выбор сохраняется для этой ленты. Остальные параметры берутся из общих настроек.");
        property("clean", "Чистый показ · " + state("clean", false), () -> flag("Чистый показ", "clean", false));
        // The stored backdrop number, with 0 as the default, indexes the three labels, and the
        // same array is passed to choice() so that labels and stored indices agree.
        if (!video) property("backdrop", "Фон вокруг кадра · " + new String[]{"Чёрный", "Белый",
                "Приглушённые края кадра"}[PlaybackSettings.number(prefs, item, "backdrop", 0)], () ->
                choice("Фон вокруг кадра", "backdrop", new String[]{"Чёрный", "Белый",
                        "Приглушённые края кадра"}));
        // Theatre content that is not video gets a simple two-way choice; film content uses the
        // animation pages below instead.
        if (!video && !film) property("transition", "Смена кадра · " +
                (PlaybackSettings.number(prefs, item, "transition", 0) == 0 ? "Сразу" : "Прокрутка плёнки"), () ->
                choice("Перелистывание", "transition", new String[]{"Сразу", "Прокрутка как плёнка"}));
        if (film && !video) {
            // The per-item label checks slideTransition for slides and transition for films,
            // because each content kind keeps its own key.
            if (item.isEmpty()) property("transition", "Смена кадра", () -> animation(slides));
            else property("transition", "Смена кадра · " + transitionName(slides) +
                    (prefs.contains(target(slides ? "slideTransition" : "transition")) ? "" : " · как в настройках"),
                    () -> animation(slides));
        }
        if (film && !video && !slides)
            property("perforation", "Перфорация плёнки · " + state("perforation", false),
                    () -> flag("Перфорация", "perforation", false));
        if (!video) {
            property("auto", UiTexts.text(this, "Режим показа") + " · " +
                    UiTexts.text(this, PlaybackSettings.flag(prefs, item, "auto", false) ? "Автоматический" :
                            "Ручной") + (!item.isEmpty() && !prefs.contains(target("auto")) ? " · " +
                            UiTexts.text(this, "как в настройках") : ""), this::mode);
            // The interval comes from PlaybackSettings.interval; " · как в настройках" is appended
            // only for an item without its own autoSeconds.
            property("autoSeconds", "Время показа кадра · " + PlaybackSettings.interval(prefs, item) + " сек." +
                    (item.isEmpty() || prefs.contains(target("autoSeconds")) ? "" : " · как в настройках"), this::interval);
        }
        if (video) rows.addView(text("Видеолента имеет собственную временную шкалу. Интервал статичных кадров к ней не применяется.", 16));
        // Global sound settings open NativeOptionsActivity with the content kind; per-item sound
        // opens a second instance of this activity in audioOnly mode with the same item, title and
        // kind.
        property("sound_settings", "Звук", () -> { if (item.isEmpty()) { JSONObject extra = new JSONObject();
            try { extra.put("kind", slides ? "slides" : film ? "film" : "theatre"); }
            catch (JSONException error) { throw new IllegalStateException(error); }
            startActivity(NativeOptionsActivity.intent(this, "sound", extra)); return; }
            startActivity(new Intent(this, PlaybackSettingsActivity.class).putExtra("film", film)
                    .putExtra("contentKind", slides ? "slides" : "film").putExtra("item", item).putExtra("title", title)
                    .putExtra("audioOnly", true).putExtra("isVideo", video)); });
        if (film && !video) {
            property("projectorHum", "Гул проектора · " + state("projectorHum", false),
                    () -> flag("Гул проектора", "projectorHum", false));
            property("frameClick", "Щелчок смены кадра · " + state("frameClick", false),
                    () -> flag("Щелчок смены кадра", "frameClick", false));
        }
        if (!video) modelFields(slides ? "playback_slides" : "playback_film", modelRows);
        // Removes every per-item key this screen can write, mapped through target, so that the
        // item falls back to the general settings.
        if (!item.isEmpty()) option("Сбросить настройки этой ленты", () -> {
            SharedPreferences.Editor editor = prefs.edit();
            for (String base : new String[]{"backdrop", "transition", "slideTransition", "clean", "perforation",
                    "auto", "autoSeconds", "sound", "radioUrl", "musicUri", "musicTitle", "musicFolder",
                    "musicShuffle", "backgroundVolume", "projectorHum", "frameClick", "projectorVolume"})
                editor.remove(target(base));
            editor.apply(); show();
        });
    }
    /**
     * Records the row under its field name so that modelFields can find rows by field.
     */
    private TextView property(String field, String label, Runnable action) {
        TextView value = option(label, action);
        modelRows.put(field, value);
        return value;
    }
    private void audioOptions() {
        // Sound mode values as used here: 0 off, 1 recorded rain, 2 radio stream, 3 the user's own
        // music.
        int radio = PlaybackSettings.mode(prefs, item, film);
        String source = radio == 0 ? "Выключен" : radio == 1 ? "Дождь · запись" :
                radio == 3 ? PlaybackSettings.musicTitle(prefs, item, film) :
                        RadioStations.name(PlaybackSettings.radio(prefs, item, film));
        option("Фоновый звук · " + source + (item.isEmpty() || prefs.contains(target("sound")) ? "" : " · как в настройках"), this::sound);
        // The label reflects a preview already playing, because show() redraws this page while the
        // preview keeps running.
        previewButton = option(preview == null ? "Прослушать выбранный звук" : "Остановить прослушивание", this::preview);
        previewStatus = text("При выходе из настроек звук продолжится в просмотре. Здесь можно прослушать выбранный фон и гул.", 14);
        // A fixed height of three lines keeps the rows below from moving as status texts of
        // different lengths appear.
        previewStatus.setMinLines(3); previewStatus.setMaxLines(3); previewStatus.setEllipsize(TextUtils.TruncateAt.END);
        rows.addView(previewStatus);
        // A running preview is told to play again after each redraw so that a changed setting is
        // heard at once.
        if (preview != null) preview.play(true, film, item);
        // Order and next-track controls appear only for own music chosen as a whole folder.
        if (radio == 3 && PlaybackSettings.musicFolder(prefs, item, film)) {
            boolean shuffle = PlaybackSettings.musicShuffle(prefs, item, film);
            option(UiTexts.text(this, "Порядок музыки") + " · " +
                    UiTexts.text(this, shuffle ? "Перемешивать" : "По именам файлов"), () -> {
                // The flag is flipped from the value read when the page was drawn, then the page
                // is redrawn to show the new state.
                prefs.edit().putBoolean(target("musicShuffle"), !shuffle).apply(); show(); });
            option("Следующий трек", () -> {
                // Starts a preview first if none is playing; the second check covers the case
                // where preview() left the field null.
                if (preview == null) preview(); if (preview != null) preview.nextTrack(); });
            rows.addView(text("Папка повторяется. При возврате к просмотру сохраняются текущий трек и место.", 14));
        }
        // The default volumes 25 and 20 match those passed to VolumeControl in volume().
        option("Громкость фона · " + PlaybackSettings.number(prefs, item, "backgroundVolume", 25) + "%",
                () -> volume("backgroundVolume", "Громкость фона"));
        if (film) option("Гул проектора · " + state("projectorHum", false),
                () -> flag("Гул проектора", "projectorHum", false));
        if (film && !video) option("Щелчок смены кадра · " + state("frameClick", false),
                () -> flag("Щелчок смены кадра", "frameClick", false));
        if (film) option("Громкость проектора · " + PlaybackSettings.number(prefs, item, "projectorVolume", 20) + "%",
                () -> volume("projectorVolume", "Громкость проектора"));
    }
    /**
     * Same inherit/on/off pattern as flag(), with Manual and Automatic labels for the "auto" key.
     */
    private void mode() {
        subpage = true; page("Режим показа", item.isEmpty() ? "Для всех лент" : title);
        boolean inherited = !item.isEmpty() && !prefs.contains(target("auto"));
        boolean automatic = PlaybackSettings.flag(prefs, item, "auto", false);
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited,
                () -> { prefs.edit().remove(target("auto")).apply(); show(); });
        selectedOption("Ручной", !inherited && !automatic, () -> { prefs.edit().putBoolean(target("auto"), false).apply(); show(); });
        selectedOption("Автоматический", !inherited && automatic, () -> { prefs.edit().putBoolean(target("auto"), true).apply(); show(); });
    }
    /**
     * PlaybackSettings.transition gives the index into the three names; the raw stored number is
     * not read here.
     */
    private String transitionName(boolean slides) {
        return new String[]{"Сразу", "Протяжка плёнки", "Заслонка проектора"}[
                PlaybackSettings.transition(prefs, item, slides)];
    }

    /**
     * Reached only from a global animation choice, so both content kinds can be set in turn from
     * one list.
     */
    private void animations() { animationDepth = 1; subpage = true; page("Анимация смены кадра",
            "Отдельный выбор для диафильмов и слайдов. В конкретной ленте можно выбрать свой вариант.");
        option("Диафильмы · " + transitionName(false), () -> animation(false));
        option("Слайды · " + transitionName(true), () -> animation(true)); }
    /**
     * Slides offer two options and default to 1, films offer three and default to 0. A global pick
     * returns to the animations list, while a per-item pick returns to the main page.
     */
    private void animation(boolean slides) {
        animationDepth = 2; subpage = true;
        page("Анимация смены кадра · " + (slides ? "Слайды" : "Диафильмы"), title);
        String base = slides ? "slideTransition" : "transition";
        String[] options = slides ? new String[]{"Сразу", "Заслонка проектора"} : new String[]{"Сразу",
                "Протяжка плёнки", "Заслонка проектора"};
        boolean inherited = !item.isEmpty() && !prefs.contains(target(base));
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited,
                () -> { prefs.edit().remove(target(base)).apply(); show(); });
        for (int value = 0; value < options.length; value++) {
            final int option = value;
            selectedOption(options[option], !inherited &&
                    PlaybackSettings.number(prefs, item, base, slides ? 1 : 0) == option, () -> {
                prefs.edit().putInt(target(base), option).apply();
                // Writes the chosen index under slideTransition or transition, mapped through
                // target.
                if (item.isEmpty()) animations(); else show();
            });
        }
    }
    /**
     * Uses 0 as the fallback, which selects the first option when nothing is stored.
     */
    private void choice(String heading, String base, String[] options) { choice(heading, base, options, 0); }
    /**
     * fallback is the value taken as selected when nothing is stored.
     */
    private void choice(String heading, String base, String[] options, int fallback) { subpage = true;
        // Marks as selected the option whose index equals the stored number, or the fallback,
        // unless the item inherits.
        page(heading, title); boolean inherited = !item.isEmpty() && !prefs.contains(target(base));
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited,
                () -> { prefs.edit().remove(target(base)).apply(); show(); });
        for (int value = 0; value < options.length; value++) {
            final int option = value;
            selectedOption(options[value], !inherited &&
                    PlaybackSettings.number(prefs, item, base, fallback) == option, () -> {
                prefs.edit().putInt(target(base), option).apply(); show(); });
        }
    }
    /**
     * Offers only the listed seconds; a stored value outside the list shows nothing selected apart
     * from the inherit option.
     */
    private void interval() { subpage = true; page("Время показа кадра", title);
        boolean inherited = !item.isEmpty() && !prefs.contains(target("autoSeconds"));
        int current = PlaybackSettings.interval(prefs, item);
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited,
                () -> { prefs.edit().remove(target("autoSeconds")).apply(); show(); });
        // Each lambda captures its own seconds value from the enhanced for loop.
        for (int seconds : new int[]{5, 8, 10, 15, 20, 30, 45, 60, 90, 120}) selectedOption(seconds + " сек.", !inherited && current == seconds, () -> {
            prefs.edit().putInt(target("autoSeconds"), seconds).apply(); show(); }); }
    private void volume(String key, String heading) { subpage = true; page(heading, title);
        // VolumeControl.preference receives the prefs, item, key and the same default as the row
        // label, and the input gets focus at once.
        VolumeControl control = VolumeControl.preference(this, prefs, item, key,
                key.equals("backgroundVolume") ? 25 : 20); rows.addView(control); control.input().requestFocus(); }
    /**
     * Example: globally with film=true this is "filmSound"; for an item it is target("sound"), the
     * same key that the reset on the main page removes.
     */
    private String soundKey() { return item.isEmpty() ? (film ? "filmSound" : "theatreSound") : target("sound"); }
    /**
     * The radio URL is written only for mode 2, so choosing off or rain keeps the last stream URL.
     */
    private void selectSound(int mode, String radio) { SharedPreferences.Editor editor = prefs.edit().putInt(soundKey(), mode);
        if (radio != null) editor.putString(target("radioUrl"), radio); editor.apply(); show(); }
    /**
     * The inherit choice here removes the mode and all radio and music keys together, so no stale
     * source stays with the item.
     */
    private void sound() { subpage = true; page("Фоновый звук", title + " · гул и щелчки включаются отдельно");
        boolean inherited = !item.isEmpty() && !prefs.contains(soundKey()); int mode = PlaybackSettings.mode(prefs, item, film);
        if (!item.isEmpty()) selectedOption("Как в общих настройках", inherited, () -> {
            prefs.edit().remove(soundKey()).remove(target("radioUrl")).remove(target("musicUri"))
                    .remove(target("musicTitle")).remove(target("musicFolder")).remove(target("musicShuffle")).apply();
            show(); });
        selectedOption("Выключен", !inherited && mode == 0, () -> selectSound(0, null));
        selectedOption("Дождь · настоящая запись, офлайн", !inherited && mode == 1, () -> selectSound(1, null));
        // A station counts as selected only in mode 2 when its URL equals the effective radio URL.
        for (int i = 0; i < RadioStations.NAMES.length; i++) { final int station = i;
            selectedOption(RadioStations.NAMES[i] + " · радио", !inherited && mode == 2 &&
                            RadioStations.URLS[i].equals(PlaybackSettings.radio(prefs, item, film)),
                    () -> selectSound(2, RadioStations.URLS[station])); }
        selectedOption("Своя музыка…", !inherited && mode == 3, this::music);
        // Own radio is marked when mode 2 holds a URL that matches none of the built-in stations.
        selectedOption("Своя радиостанция…", !inherited && mode == 2 &&
                !java.util.Arrays.asList(RadioStations.URLS).contains(PlaybackSettings.radio(prefs, item, film)),
                this::customRadio);
    }
    private void selectMusic(Uri uri, String label) { selectMusic(uri, label, false); }
    /**
     * Stores mode 3 with the URI, a title prefixed for folders and the folder flag in one edit;
     * clearing musicDirectory makes Back leave the browser.
     */
    private void selectMusic(Uri uri, String label, boolean folder) {
        prefs.edit().putInt(soundKey(), 3).putString(target("musicUri"), uri.toString())
                .putString(target("musicTitle"), (folder ? "Папка · " : "") + label)
                .putBoolean(target("musicFolder"), folder).apply(); musicDirectory = null; show();
    }
    /**
     * When StorageTargets.external() returns a directory, browsing starts there; otherwise the
     * three picker options are shown.
     */
    private void music() {
        File external = StorageTargets.external();
        if (external != null) { musicFolder(external); return; }
        musicDirectory = null; subpage = true; page("Своя музыка", "Выберите папку с музыкой или отдельный аудиофайл. " +
                "Музыка играет с носителя без интернета."); option("Выбрать другую папку на накопителе", this::nativeMusic);
        option("Выбрать папку через Android", this::pickMusicFolder); option("Выбрать файл через Android", this::pickMusic);
    }
    private void musicFolder(File directory) { musicDirectory = directory; subpage = true;
        page("Музыка · " + directory.getName(), "Выберите аудиофайл или всю папку. Треки из этой папки " +
                "играют по очереди с повтором; вложенные папки выбираются отдельно.");
        // "Play this whole folder" is marked only in folder mode and when this directory's URI
        // equals the stored music URI.
        selectedOption("Играть всю эту папку", PlaybackSettings.musicFolder(prefs, item, film) && musicMatches(directory), () -> {
            try { selectMusic(StorageTargets.uri(directory), directory.getName(), true); }
            catch (java.io.IOException error) { Toast.makeText(this, "Папка флешки недоступна.", Toast.LENGTH_LONG).show(); } });
        option("Выбрать другую папку на накопителе", this::nativeMusic);
        option("Выбрать папку через Android", this::pickMusicFolder);
        option("Выбрать файл через Android", this::pickMusic);
        // Skips names starting with a dot and any file that UserAudio does not accept; listFiles
        // gives null if the directory cannot be read.
        java.io.File[] children = directory.listFiles(file -> !file.getName().startsWith(".") &&
                (file.isDirectory() || UserAudio.accepts(this, file.getName())));
        if (children == null || children.length == 0) { rows.addView(text("Здесь нет папок или поддерживаемых аудиофайлов. Проверьте накопитель.", 16)); return; }
        // Folders first, then files, each by name ignoring case
        java.util.Arrays.sort(children, java.util.Comparator.comparing((java.io.File child) ->
                !child.isDirectory()).thenComparing(java.io.File::getName, String.CASE_INSENSITIVE_ORDER));
        for (java.io.File child : children) selectedOption((child.isDirectory() ? "Папка · " : "") + child.getName(),
                !child.isDirectory() && !PlaybackSettings.musicFolder(prefs, item, film) && musicMatches(child), () -> {
            // Directories open as a nested browser page; files are stored as single-track music.
            if (child.isDirectory()) musicFolder(child);
            else try { selectMusic(StorageTargets.uri(child), child.getName()); }
            catch (java.io.IOException error) { Toast.makeText(this, "Флешка недоступна.", Toast.LENGTH_LONG).show(); }
        });
    }
    /**
     * Compares string forms of the URIs, and a failure to build the URI counts as no match.
     */
    private boolean musicMatches(java.io.File candidate) {
        try { return StorageTargets.uri(candidate).toString().equals(PlaybackSettings.music(prefs, item, film)); }
        catch (java.io.IOException error) { return false; }
    }
    /**
     * Request codes used with onActivityResult: 72 for the app's own folder picker, 64 for the
     * system tree picker and 63 for a single file.
     */
    private void nativeMusic() { startActivityForResult(new Intent(this, FolderPickerActivity.class)
            .putExtra("purpose", "music"), 72); }
    /**
     * Asks for a persistable read grant on the chosen tree, and falls back to the app's own picker
     * when no app handles the intent.
     */
    private void pickMusicFolder() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION); try { startActivityForResult(intent, 64); }
        catch (ActivityNotFoundException error) { nativeMusic(); } }
    private void pickMusic() { Intent intent = UserAudio.picker(this);
        try { startActivityForResult(intent, 63); }
        catch (ActivityNotFoundException error) { nativeMusic(); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The own picker returns a path and a "folder" flag that defaults to true; the result is
        // stored as a file URI.
        super.onActivityResult(request, result, data); if (request == 72 && result == RESULT_OK
                && data != null && data.getStringExtra("path") != null) {
            File selected = new File(data.getStringExtra("path")); selectMusic(Uri.fromFile(selected),
                    selected.getName(), data.getBooleanExtra("folder", true)); return; }
        if ((request == 63 || request == 64) && result == RESULT_OK && data != null && data.getData() != null) {
            Uri selected = data.getData();
            // The grant is persisted so the URI stays readable later, and any RuntimeException
            // here, including from the query, aborts the save with a toast.
            try { getContentResolver().takePersistableUriPermission(selected,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); String label = "Своя музыка";
                // A tree URI is turned into its root document URI so that a display name can be
                // queried and that document URI stored.
                if (request == 64) selected = DocumentsContract.buildDocumentUriUsingTree(selected,
                        DocumentsContract.getTreeDocumentId(selected));
                try (Cursor cursor = getContentResolver().query(selected,
                        new String[]{"_display_name"}, null, null, null)) {
                    // The label stays "Своя музыка" when the provider returns no row.
                    if (cursor != null && cursor.moveToFirst()) label = cursor.getString(0);
                }
                selectMusic(selected, label, request == 64); }
            catch (RuntimeException error) { Toast.makeText(this, "Не удалось сохранить доступ к музыке. Выберите папку или файл " +
                    "через Android.", Toast.LENGTH_LONG).show(); }
        }
    }
    /**
     * The save listener is set in onShow on the button itself, which keeps the dialog open when
     * the input is rejected.
     */
    private void customRadio() { EditText input = new EditText(this); input.setSingleLine(); input.setHint("https://…");
        input.setText(PlaybackSettings.radio(prefs, item, film)); AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Ссылка на аудиопоток").setView(input).setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null).create(); dialog.setOnShowListener(shown ->
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String url = input.getText().toString().trim(); Uri parsed = Uri.parse(url);
            if ("https".equals(parsed.getScheme()) && parsed.getHost() != null && parsed.getUserInfo() == null) {
                dialog.dismiss(); selectSound(2, url); } else input.setError("Нужна HTTPS-ссылка на поток");
        })); dialog.show(); }
    /**
     * Back first leaves a global animation choice, then moves up the music browser and returns to
     * the sound page at its top, and otherwise returns to the main page or closes.
     */
    @Override public void onBackPressed() { if (animationDepth == 2 && item.isEmpty()) { show(); return; }
        if (musicDirectory != null) { java.io.File parent = musicDirectory.getParentFile();
            if (parent != null && !musicDirectory.equals(StorageTargets.external())) musicFolder(parent);
            else { musicDirectory = null; sound(); } return; }
        if (subpage) show(); else super.onBackPressed();
    }
}
