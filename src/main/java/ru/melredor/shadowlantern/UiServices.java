/*
 * Answers the settings pages as JSON. request parses a message and waits for the settings PIN. run
 * then carries out the row's command: store or drop preferences, pick a film voice, or open the
 * music picker. It records the request in last and hands it to answer, which builds the page on a
 * single worker thread and sends the reply through events. activityResult stores picked music,
 * then answers last again. Each row's command and args come back unchanged in a later request, so
 * page and run must agree on that shape. close stops the worker, and any answer after it is
 * dropped.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves NativeOptionsActivity's settings pages: JSON requests in, JSON events out. Rows carry the
 * Russian source texts, which NativeOptionsActivity passes through UiTexts; a "label · value" row
 * is put together from texts already translated here. A row that changes a setting writes it and
 * the same page is answered again.
 */
final class UiServices {
    /**
     * Request code of the music picker; activityResult ignores results with any other code.
     */
    private static final int MUSIC = 63;
    private final Activity activity;
    private final Consumer<String> events;
    private final SharedPreferences prefs;
    /** Pages are built off the main thread: the voice pages read the packages on disk. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The request answered last (main thread), answered again when the music picker returns. */
    private JSONObject last;

    UiServices(Activity activity, Consumer<String> events, TheatreUpdates updates) {
        this.activity = activity;
        this.events = events;
        // The same "lantern" file that UiLanguages.selected reads uiLanguage from, so a language
        // stored here is the one it resolves.
        prefs = activity.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // None of these pages shows theatre package updates, so updates is not followed.
    }

    /**
     * Malformed JSON is dropped without any event. A cancelled PIN prompt sends service_cancelled
     * instead of a page.
     */
    void request(String json) {
        JSONObject message;
        try { message = new JSONObject(json); } catch (JSONException error) { return; }
        // The pages change settings, so they ask for the settings PIN as the protected screens do.
        // The session then stays open until NativeOptionsActivity closes and locks it again.
        SettingsAccess.require(activity, () -> {
            SettingsAccess.keepSession();
            run(message);
        }, () -> events.accept("{\"event\":\"service_cancelled\"}"));
    }

    /**
     * Missing args or work become empty objects, so later lookups never meet null. The command
     * acts before the page is answered, so the reply already shows the change.
     */
    private void run(JSONObject message) {
        JSONObject args = message.optJSONObject("args");
        if (args == null) args = new JSONObject();
        JSONObject work = message.optJSONObject("work");
        if (work == null) work = new JSONObject();
        String page = message.optString("page");
        switch (message.optString("command")) {
            // Only a page command moves to another page, for example
            // {"page":"sound","command":"page","args":{"page":"audio"}} answers audio. Without
            // args.page it stays on the message's page.
            case "page": page = args.optString("page", page); break;
            case "set": set(args); break;
            case "film_voice":
                FilmVoices.get(activity).select(base(work), args.optString("value"));
                break;
            case "music":
                // Without a picker app nothing is stored, and the current page is simply answered
                // again below.
                try { activity.startActivityForResult(UserAudio.picker(activity), MUSIC); }
                catch (ActivityNotFoundException ignored) { }
                break;
            default: break;
        }
        try {
            // last keeps the request id, the page (possibly the new one) and the work, which is
            // all answer and activityResult need.
            last = new JSONObject().put("request_id", message.optInt("request_id"))
                    .put("page", page).put("work", work);
        } catch (JSONException error) { throw new IllegalStateException(error); }
        answer(last);
    }

    private void answer(JSONObject request) {
        // The values are read here on the calling thread. The single-thread worker then builds the
        // replies one by one, in the order the requests came.
        int id = request.optInt("request_id");
        String page = request.optString("page");
        JSONObject work = request.optJSONObject("work");
        try {
            worker.execute(() -> {
                try {
                    // request_id is copied into the reply so the activity can match it to its
                    // request.
                    JSONObject reply = page(page, work);
                    // A page this service does not know closes the screen.
                    events.accept(reply == null ? "{\"event\":\"service_cancelled\"}"
                            : reply.put("request_id", id).toString());
                } catch (JSONException error) { throw new IllegalStateException(error); }
            });
        } catch (RejectedExecutionException closed) { }
    }

    void activityResult(int code, int result, Intent data) {
        // last is null until a page has been answered once, so an early picker result is ignored.
        if (code != MUSIC || last == null) return;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri selected = data.getData();
            JSONObject work = last.optJSONObject("work");
            // The work of the page that opened the picker decides whether the music goes under the
            // work's prefix or the general film or theatre keys.
            String prefix = prefix(work);
            boolean film = film(work.optString("kind"));
            try {
                // The persistable read permission keeps the file readable after a restart. If it
                // or the query throws, the toast shows and no preference is written.
                activity.getContentResolver().takePersistableUriPermission(selected,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Used when the provider gives no display name; it is stored as is, untranslated.
                String label = "Своя музыка";
                try (Cursor cursor = activity.getContentResolver().query(selected,
                        new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) label = cursor.getString(0);
                }
                // Own music is mode 3 of the background sound, as PlaybackSettingsActivity stores it.
                prefs.edit().putInt(target(prefix, film, "sound"), 3)
                        .putString(target(prefix, film, "musicUri"), selected.toString())
                        .putString(target(prefix, film, "musicTitle"), label)
                        .putBoolean(target(prefix, film, "musicFolder"), false).apply();
            } catch (RuntimeException error) {
                Toast.makeText(activity, UiTexts.text(activity, "Не удалось сохранить доступ к музыке. "
                        + "Выберите папку или файл через Android."), Toast.LENGTH_LONG).show();
            }
        }
        // Answered whether the picker returned a file or was cancelled, so the audio page shows
        // the mode actually stored.
        answer(last);
    }

    void close() {
        // After shutdownNow, execute rejects new work, which answer catches and drops.
        worker.shutdownNow();
    }

    /** args.values holds the settings to store (by their JSON type), args.remove those to drop. */
    private void set(JSONObject args) {
        // One editor for all changes, applied once, so the values and removals land together.
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject values = args.optJSONObject("values");
        if (values == null) values = new JSONObject();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.opt(key);
            // Only Boolean and Integer keep their type. Any other value, such as a Long or a
            // Double like 0.5, is stored as its string "0.5".
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, String.valueOf(value));
        }
        // SharedPreferences applies removals before puts whatever the call order, so a key both
        // listed here and in values keeps the new value.
        JSONArray remove = args.optJSONArray("remove");
        for (int index = 0; remove != null && index < remove.length(); index++)
            editor.remove(remove.optString(index));
        editor.apply();
        // The language and the orientation take effect at once; the rebuilt page applies the theme,
        // and the screens below rebuild on resume when the language or tone differs.
        if (values.has("uiLanguage")) UiTexts.invalidate();
        if (values.has(HandheldOrientation.KEY)) HandheldOrientation.apply(activity);
    }

    /** The reply for a page, or null for a page this service does not serve. */
    private JSONObject page(String page, JSONObject work) throws JSONException {
        // An empty prefix means the general defaults; the note tells which of the two a page
        // changes.
        String kind = work.optString("kind");
        String prefix = prefix(work);
        boolean film = film(kind);
        String note = prefix.isEmpty() ? "Для всех произведений" : "Только для этого произведения";
        JSONObject reply = new JSONObject().put("event", "service_result").put("page", page);
        JSONArray rows = new JSONArray();
        reply.put("rows", rows);
        // A page missing from this switch returns null, and answer turns that into
        // service_cancelled.
        switch (page) {
            case "language": {
                reply.put("title", "Язык");
                // Defaults to "system", the same default UiLanguages.selected uses, so the
                // matching row is marked.
                String language = prefs.getString("uiLanguage", "system");
                String[][] choices = {{"system", "Как в системе"}, {"ru", "Русский"}, {"en", "English"}};
                for (String[] choice : choices)
                    rows.put(choice(choice[0], choice[1], language.equals(choice[0]),
                            "set", values("uiLanguage", choice[0])));
                return reply;
            }
            case "appearance": {
                reply.put("title", "Оформление")
                        .put("note", "Фон вокруг кадра выбирается отдельно в настройках показа.");
                // Without a stored value themeMode is 2, which marks the third entry, the dark
                // theme.
                int theme = prefs.getInt("themeMode", 2);
                String[] themes = {"Автоматически · светлая с 07:00 до 21:00", "Светлая", "Тёмная"};
                for (int mode = 0; mode < themes.length; mode++)
                    rows.put(choice("theme" + mode, themes[mode], theme == mode,
                            "set", values("themeMode", mode)));
                // Variants are the keys of the plan's backgrounds; the next one is chosen in turn.
                List<String> variants = new ArrayList<>();
                // The row stores the variant after the current one. With keys a, b, c: "b" gives
                // "c", "c" wraps to "a", and "standard" (index -1) gives index 0, "a". With no
                // keys it stays "standard".
                for (Iterator<String> keys = UiModel.object(UiModel.plan(activity), "backgrounds").keys();
                        keys.hasNext(); ) variants.add(keys.next());
                String background = prefs.getString("shellBackground", "standard");
                String next = variants.isEmpty() ? "standard"
                        : variants.get((variants.indexOf(background) + 1) % variants.size());
                rows.put(row("background", pair("Фон экрана",
                        background.equals("standard") ? "Стандартный" : background),
                        "set", values("shellBackground", next)));
                // Any stored value other than "beveled" reads as rounded, and the row stores the
                // other edge style.
                boolean beveled = prefs.getString("sectionCardEdges", "rounded").equals("beveled");
                rows.put(row("edges", pair("Карточки разделов", beveled ? "Скошенные" : "Скруглённые"),
                        "set", values("sectionCardEdges", beveled ? "rounded" : "beveled")));
                // The source list hides itself only on TV, and the orientation is a handheld one.
                if (!HandheldUi.enabled(activity)) {
                    // The auto-hide flag is offered only when HandheldUi is off; handheld screens
                    // get the orientation row instead.
                    boolean hide = prefs.getBoolean(LibraryChrome.AUTO_HIDE, false);
                    rows.put(row("auto_hide", pair("Прятать список источников", hide ? "Вкл." : "Выкл."),
                            "set", values(LibraryChrome.AUTO_HIDE, !hide)));
                } else {
                    String orientation = HandheldOrientation.mode(activity);
                    String[] modes = {"auto", "portrait", "landscape"};
                    String[] names = {"Автоматически", "Книжная", "Альбомная"};
                    // The row stores the next mode in turn: auto to portrait, portrait to
                    // landscape, landscape back to auto.
                    int current = Arrays.asList(modes).indexOf(orientation);
                    rows.put(row("orientation", pair("Ориентация экрана", names[current]),
                            "set", values(HandheldOrientation.KEY, modes[(current + 1) % modes.length])));
                }
                return reply;
            }
            case "hands_defaults": {
                // The speech volume opened from here is the hands' one.
                reply.put("title", "Тени руками").put("note", "Действуют для всех спектаклей и уроков.")
                        .put("work", new JSONObject().put("kind", "hands"));
                rows.put(row("voice", pair("Озвучка", prefs.getString("handsVoice", "auto").equals("off")
                        ? "Выключена" : "Автоматически по языку"), "page", open("hands_voice_defaults")));
                String language = prefs.getString("handsTextLanguage", "auto");
                String[] languages = {"auto", "ru", "en"};
                String[] names = {"Автоматически", "Русский", "English"};
                // An unknown stored value counts as index 0, "auto". The row cycles auto, ru, en,
                // for example "en" (2) goes back to "auto".
                int current = Math.max(0, Arrays.asList(languages).indexOf(language));
                rows.put(row("text_language", pair(textLanguageLabel(), names[current]),
                        "set", values("handsTextLanguage", languages[(current + 1) % languages.length])));
                boolean hands = prefs.getString("handsViewDefault", "show").equals("hands");
                rows.put(row("view", pair("Вид при просмотре", hands ? "Как работают руки" : "Спектакль"),
                        "set", values("handsViewDefault", hands ? "show" : "hands")));
                toggle(rows, "handsShowText", "Текст под сценой", true);
                boolean continuous = prefs.getBoolean("handsContinuous", true);
                rows.put(row("continuous", pair("Режим показа", continuous ? "Автоматический" : "Ручной"),
                        "set", values("handsContinuous", !continuous)));
                toggle(rows, "handsMusic", "Фоновая музыка", true);
                // The clean view drops the key help line, which only TV shows.
                if (!HandheldUi.enabled(activity)) toggle(rows, "handsClean", "Чистый показ", false);
                rows.put(row("speech_volume", "Громкость речи · "
                        + prefs.getInt("handsVoiceVolume", 100) + "%", "page", open("speech_volume")));
                return reply;
            }
            case "sound": {
                reply.put("title", "Звук").put("note", note);
                // The rows depend on kind: hands gets neither background sound nor background
                // volume, and slides get no speech volume. film(kind) is true for slides and for
                // an empty kind too, so those also get the projector row.
                if (!kind.equals("hands")) rows.put(row("audio", background(prefix, film), "page", open("audio")));
                // The film voice row is shown for the film defaults, or for a film work whose
                // voice base is available.
                if (kind.equals("film") && (prefix.isEmpty() || base(work) != null))
                    rows.put(row("film_voice", pair("Озвучка", voiceName(work)), "page", open("film_voice")));
                if (!kind.equals("slides")) rows.put(row("speech_volume", "Громкость речи · "
                        + PlaybackSettings.number(prefs, prefix, speech(kind), 100) + "%",
                        "page", open("speech_volume")));
                if (!kind.equals("hands")) rows.put(row("background_volume", "Громкость фона · "
                        + PlaybackSettings.number(prefs, prefix, "backgroundVolume", 25) + "%",
                        "page", open("background_volume")));
                if (film) rows.put(row("projector_volume", "Громкость проектора · "
                        + PlaybackSettings.number(prefs, prefix, "projectorVolume", 20) + "%",
                        "page", open("projector_volume")));
                return reply;
            }
            case "speech_volume":
                // range passes the prefix, the setting name and its fallback to the activity's
                // slider. The fallbacks 100, 25 and 20 match the sound page's values.
                return reply.put("title", "Громкость речи").put("note", note)
                        .put("range", range(prefix, speech(kind), 100));
            case "background_volume":
                return reply.put("title", "Громкость фона").put("note", note)
                        .put("range", range(prefix, "backgroundVolume", 25));
            case "projector_volume":
                return reply.put("title", "Громкость проектора").put("note", note)
                        .put("range", range(prefix, "projectorVolume", 20));
            case "audio": {
                reply.put("title", "Фоновый звук").put("note", note);
                String sound = target(prefix, film, "sound");
                // Only a work can inherit: it does so while it has no own sound key.
                boolean inherited = !prefix.isEmpty() && !prefs.contains(sound);
                int mode = PlaybackSettings.mode(prefs, prefix, film);
                // Inheriting also drops the work's station and music, as PlaybackSettingsActivity does.
                if (!prefix.isEmpty()) rows.put(choice("inherit", "Как в общих настройках", inherited, "set",
                        new JSONObject().put("remove", new JSONArray().put(sound)
                                .put(target(prefix, film, "radioUrl")).put(target(prefix, film, "musicUri"))
                                .put(target(prefix, film, "musicTitle")).put(target(prefix, film, "musicFolder"))
                                .put(target(prefix, film, "musicShuffle")))));
                rows.put(choice("off", "Выключен", !inherited && mode == 0, "set", values(sound, 0)));
                rows.put(choice("rain", "Дождь · настоящая запись, офлайн", !inherited && mode == 1,
                        "set", values(sound, 1)));
                String radio = PlaybackSettings.radio(prefs, prefix, film);
                // NAMES and URLS are indexed together. A station is marked when the mode is 2 and
                // the stored URL equals its URL.
                for (int station = 0; station < RadioStations.NAMES.length; station++)
                    rows.put(choice("radio" + station, RadioStations.NAMES[station] + " · радио",
                            !inherited && mode == 2 && RadioStations.URLS[station].equals(radio), "set",
                            new JSONObject().put("values", new JSONObject().put(sound, 2)
                                    .put(target(prefix, film, "radioUrl"), RadioStations.URLS[station]))));
                // The music command opens the picker, and the choice arrives in activityResult.
                rows.put(choice("music", "Своя музыка…", !inherited && mode == 3, "music", new JSONObject()));
                return reply;
            }
            case "film_voice": case "film_voice_defaults": {
                // film_voice_defaults always uses the general selection. film_voice uses the
                // work's base, and when that is unavailable it shows the same rows and title as
                // the defaults.
                FilmVoicePackage.Base base = page.equals("film_voice") ? base(work) : null;
                FilmVoices voices = FilmVoices.get(activity);
                String selection = voices.selection(base);
                reply.put("title", base == null ? "Голос диафильмов" : "Озвучка");
                if (base != null) {
                    reply.put("note", note);
                    rows.put(choice("inherit", "Как в общих настройках", selection.equals(FilmVoices.INHERIT),
                            "film_voice", new JSONObject().put("value", FilmVoices.INHERIT)));
                }
                rows.put(choice("auto", "Автоматически по языку", selection.equals(FilmVoices.AUTO),
                        "film_voice", new JSONObject().put("value", FilmVoices.AUTO)));
                rows.put(choice("off", "Выключена", selection.equals(FilmVoices.OFF),
                        "film_voice", new JSONObject().put("value", FilmVoices.OFF)));
                if (base != null) {
                    // Each recording's reference is both its row id and the value sent back; the
                    // title joins the track label and the translated option label.
                    for (FilmVoices.Choice option : voices.options(base))
                        rows.put(choice(option.reference(), option.track.label + " · "
                                + UiTexts.text(activity, option.label()), selection.equals(option.reference()),
                                "film_voice", new JSONObject().put("value", option.reference())));
                } else download(rows, "film");
                return reply;
            }
            case "hands_voice_defaults": {
                reply.put("title", "Голос «Теней руками»");
                String voice = prefs.getString("handsVoice", "auto");
                // Any value other than "off" marks the automatic row.
                rows.put(choice("auto", "Автоматически по языку", !voice.equals("off"),
                        "set", values("handsVoice", "auto")));
                rows.put(choice("off", "Выключена", voice.equals("off"), "set", values("handsVoice", "off")));
                download(rows, "hands");
                return reply;
            }
            default:
                return null;
        }
    }

    /** The automatic voice download of a kind, marked when on (not one of the choices above it). */
    private void download(JSONArray rows, String kind) throws JSONException {
        // Stored under "autoVoice:film" or "autoVoice:hands", and each press stores the opposite
        // state.
        boolean enabled = VoiceDownloads.enabled(activity, kind);
        rows.put(row("download", "Автоскачивание озвучки", "set", values("autoVoice:" + kind, !enabled))
                .put("selected", enabled));
    }

    private void toggle(JSONArray rows, String key, String label, boolean fallback) throws JSONException {
        // The preference key doubles as the row id, and the row stores the opposite of the current
        // value.
        boolean enabled = prefs.getBoolean(key, fallback);
        rows.put(row(key, pair(label, enabled ? "Вкл." : "Выкл."), "set", values(key, !enabled)));
    }

    /** The hands' text language label as the plan names it, the same one the hands player shows. */
    private String textLanguageLabel() {
        // Walks config.playback_hands.fields of the plan for the field whose native_key is
        // handsTextLanguage. If there is none, or it has no label, the Russian source label is
        // used.
        for (JSONObject item : UiModel.objects(UiModel.array(UiModel.object(UiModel.object(
                UiModel.plan(activity), "config"), "playback_hands"), "fields")))
            if (item.optString("native_key").equals("handsTextLanguage"))
                return item.optString("label", "Язык текста");
        return "Язык текста";
    }

    private String background(String prefix, boolean film) {
        // Modes other than 0, 1 and 3 are shown as the radio station's name.
        int mode = PlaybackSettings.mode(prefs, prefix, film);
        String source = mode == 0 ? "Выключен" : mode == 1 ? "Дождь · запись"
                : mode == 3 ? PlaybackSettings.musicTitle(prefs, prefix, film)
                : RadioStations.name(PlaybackSettings.radio(prefs, prefix, film));
        // A work without its own sound key gets the suffix, for example "Фоновый звук · Выключен ·
        // как в настройках".
        return pair("Фоновый звук", source) + (prefix.isEmpty() || prefs.contains(target(prefix, film, "sound"))
                ? "" : " · " + UiTexts.text(activity, "как в настройках"));
    }

    private String voiceName(JSONObject work) {
        // Any selection other than the three fixed values is a specific recording.
        String selection = FilmVoices.get(activity).selection(base(work));
        return selection.equals(FilmVoices.INHERIT) ? "Как в общих настройках"
                : selection.equals(FilmVoices.AUTO) ? "Автоматически по языку"
                : selection.equals(FilmVoices.OFF) ? "Выключена" : "Выбранная запись";
    }

    private String pair(String label, String value) {
        // Label and value are translated separately and joined with " · ", so callers pass Russian
        // source texts for both.
        return UiTexts.text(activity, label) + " · " + UiTexts.text(activity, value);
    }

    /** The players' settings prefix of a work; the defaults have none. */
    private static String prefix(JSONObject work) {
        // A work without an id gives "". Theatre and hands ids get their kind in front: theatre id
        // 7 gives "theatre:7", while film id 7 gives "7".
        String id = work.optString("id");
        if (id.isEmpty()) return "";
        String kind = work.optString("kind");
        return kind.equals("theatre") || kind.equals("hands") ? kind + ":" + id : id;
    }

    /** Slides play with the film's sound; theatre and hands have no projector. */
    private static boolean film(String kind) {
        // Every kind other than theatre and hands counts as film, the empty kind of the defaults
        // included.
        return !kind.equals("theatre") && !kind.equals("hands");
    }

    private static String speech(String kind) {
        // Slides, film and any unknown or empty kind all use filmVoiceVolume.
        return kind.equals("hands") ? "handsVoiceVolume"
                : kind.equals("theatre") ? "theatreVoiceVolume" : "filmVoiceVolume";
    }

    private static FilmVoicePackage.Base base(JSONObject work) {
        // Reads the work's voice_base. The film_voice command passes this value to
        // FilmVoices.select.
        return FilmVoicePackage.Base.available(work.optJSONObject("voice_base"));
    }

    /**
     * The general keys of the background sound are split by film and theatre (filmSound,
     * theatreRadioUrl, filmMusicUri…); a work stores them under its prefix.
     */
    private static String target(String prefix, boolean film, String name) {
        // A work delegates to PlaybackSettings.key. Without a prefix: "sound" for film gives
        // "filmSound", and "radioUrl" for theatre gives "theatreRadioUrl".
        if (!prefix.isEmpty()) return PlaybackSettings.key(prefix, name);
        if (name.equals("sound")) return film ? "filmSound" : "theatreSound";
        return (film ? "film" : "theatre") + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static JSONObject range(String prefix, String name, int fallback) throws JSONException {
        // item is the prefix, empty for the general settings.
        return new JSONObject().put("item", prefix).put("name", name).put("fallback", fallback);
    }

    private static JSONObject open(String page) throws JSONException {
        // Args of a page command: run reads args.page to move there.
        return new JSONObject().put("page", page);
    }

    private static JSONObject values(String key, Object value) throws JSONException {
        // Args of a set command with a single value, read by set from args.values.
        return new JSONObject().put("values", new JSONObject().put(key, value));
    }

    private static JSONObject row(String id, String title, String command, JSONObject args)
            throws JSONException {
        // id, title, command and args are the shape every row shares. The activity sends command
        // and args back as a new request.
        return new JSONObject().put("id", id).put("title", title).put("command", command).put("args", args);
    }

    private static JSONObject choice(String id, String title, boolean selected, String command,
            JSONObject args) throws JSONException {
        // A choice is a row marked with selected and the single_selection semantic, so it is shown
        // as one of a group.
        return row(id, title, command, args).put("selected", selected).put("semantic", "single_selection");
    }
}
