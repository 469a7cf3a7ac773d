/*
 * Handles the archive narration of a film: it checks ids, writes and reads the JSON list that maps
 * each frame to a local per-frame mp3 name, and downloads single clips from the archive host with
 * checks on type, size and length. recording turns a catalog item's playback JSON into an
 * ArchiveCatalog.Film and rejects the whole item when any frame or clip address fails the host and
 * path checks. Per-film keys in the "lantern" preferences decide whether archive narration is on
 * and whether it wins over a voice. Transfer lets another thread stop a running download by
 * flagging it and disconnecting the attached connection.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveFilmSound {
    static final String LABEL = "Оригинал";

    /**
     * String.matches must match the whole id, so only three forms pass: "su-" plus digits,
     * "saved-" plus lowercase hex, or "copy:" followed by 1 to 400 characters.
     */
    static boolean validId(String id) {
        return id != null && id.matches("su-[0-9]+|saved-[0-9a-f]+|copy:.{1,400}");
    }

    /**
     * True only when the film has archive audio and either no voice base is given or FilmVoices
     * coverage has no entry for that base.
     */
    static boolean preferSaved(Context context, FilmLibrary.Film film, FilmVoicePackage.Base base) {
        return film != null && film.hasArchiveAudio() && (base == null
                || !FilmVoices.get(context).coverage(false).containsKey(base));
    }

    /**
     * Indexes are zero-based and file numbers one-based and three digits wide: index 0 gives
     * "audio-001.mp3" and index 11 gives "audio-012.mp3".
     */
    static String name(int index) {
        return String.format(Locale.ROOT, "audio-%03d.mp3", index + 1);
    }

    /**
     * JSONException is wrapped so that callers handle one exception type; an empty name is stored
     * as is and marks a frame without a clip.
     */
    static JSONObject local(String[] names) throws IOException {
        try {
            return new JSONObject().put("source", "diafilmy.su").put("frames", new JSONArray(Arrays.asList(names)));
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Reads the list that the writer above produces: a null object or a different source throws,
     * the entry count must equal frames, and each entry must be empty or exactly name(index). With
     * 3 frames, ["audio-001.mp3","","audio-003.mp3"] passes, but "audio-002.mp3" at index 0
     * throws.
     */
    static String[] local(JSONObject object, int frames) throws IOException {
        try {
            if (object == null || !"diafilmy.su".equals(object.getString("source"))) {
                throw new IOException("Неизвестный источник архивного звука.");
            }
            JSONArray array = object.getJSONArray("frames");
            if (array.length() != frames) throw new IOException("Звук не совпадает с порядком кадров.");
            String[] names = new String[frames];
            boolean any = false;
            for (int index = 0; index < frames; index++) {
                names[index] = array.getString(index);
                if (names[index].isEmpty()) continue;
                if (!names[index].equals(name(index))) {
                    throw new IOException("Неверный локальный файл архивного звука.");
                }
                any = true;
            }
            // A list whose entries are all empty counts as a film with no archive recording.
            if (!any) throw new IOException("В ленте нет архивной записи.");
            return names;
        } catch (JSONException exception) {
            throw new IOException("Не удалось прочитать архивный звук.", exception);
        }
    }

    /**
     * Without a Transfer, only interrupting the thread can stop the copy.
     */
    static long download(URL url, String referer, OutputStream output, long maximumBytes) throws IOException {
        return download(url, referer, output, maximumBytes, null);
    }

    static long download(
        URL url,
        String referer,
        OutputStream output,
        long maximumBytes,
        Transfer controller
    ) throws IOException {
        // The address is checked before any connection opens, so only archive mp3 paths reach the
        // network.
        if (!isClip(url)) throw new IOException("Недопустимый адрес архивного звука.");
        HttpURLConnection connection = NetworkAccess.open(url.toString());
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(15_000);
        // With redirects off, a redirect status fails the HTTP_OK check below, so the bytes always
        // come from the checked address.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Referer", referer);
        try {
            // Attaching before getResponseCode lets cancel disconnect a connection that is still
            // connecting; attach itself throws if the transfer is already cancelled.
            if (controller != null) controller.attach(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Архив не отдал запись кадра. Повторите скачивание.");
            }
            String type = connection.getContentType();
            if (type == null || !type.startsWith("audio/") && !type.startsWith("application/octet-stream")) {
                throw new IOException("Вместо звука получен другой файл.");
            }
            byte[] buffer = new byte[32 * 1024];
            long copied = 0;
            try (InputStream input = connection.getInputStream()) {
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // Cancellation is polled once per chunk of up to 32 KiB, so a stop takes
                    // effect at the next read.
                    if (Thread.currentThread().isInterrupted() || controller != null && controller.cancelled()) {
                        throw new InterruptedIOException("Скачивание остановлено.");
                    }
                    copied += read;
                    // A fixed 16 MiB cap applies on top of maximumBytes; the check runs before
                    // write, so the chunk that crosses the limit never reaches output.
                    if (copied > maximumBytes || copied > 16 * 1024 * 1024L) {
                        throw new IOException("Лента со звуком не помещается в сохранённые ленты. Увеличьте лимит памяти.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // The length is -1 when the server sends none, and then only the empty check below
            // applies.
            long expected = connection.getContentLengthLong();
            if (expected >= 0 && copied != expected) {
                throw new EOFException("Запись кадра загружена не полностью.");
            }
            if (copied == 0) throw new IOException("Архив отдал пустую запись кадра.");
            return copied;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null for items whose source is not "su" or whose kind is not "film", for items with
     * no usable clips, for any frame image outside "/uploads/posts/", and for any parse or URL
     * error, which the broad catch swallows.
     */
    static ArchiveCatalog.Film recording(CatalogStore.Item item) {
        if (!"su".equals(item.source) || !"film".equals(item.kind)) return null;
        try {
            JSONObject playback = new JSONObject(item.playback);
            JSONArray frames = playback.getJSONArray("frames");
            URL[] audio = audio(playback.optJSONArray("archive_audio"), frames.length());
            if (audio.length == 0) return null;
            URL[] addresses = new URL[frames.length()];
            for (int index = 0; index < addresses.length; index++) {
                addresses[index] = new URL(frames.getString(index));
                if (!archiveUrl(addresses[index], "/uploads/posts/")) return null;
            }
            // A year that is not exactly four digits becomes 0.
            int year = item.year.matches("[0-9]{4}") ? Integer.parseInt(item.year) : 0;
            return new ArchiveCatalog.Film("su-" + item.id, item.title, item.url, year, item.rubric, addresses, "", item.kind, audio);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An empty result means "no audio": a null array, zero frames, a count mismatch, a single bad
     * clip address, or entries that are all empty. Empty strings leave null slots for frames
     * without narration.
     */
    static URL[] audio(JSONArray array, int frames) throws Exception {
        if (array == null || frames == 0 || array.length() != frames) return new URL[0];
        URL[] audio = new URL[frames];
        boolean any = false;
        for (int index = 0; index < frames; index++) {
            String value = array.getString(index);
            if (value.isEmpty()) continue;
            audio[index] = new URL(value);
            if (!isClip(audio[index])) return new URL[0];
            any = true;
        }
        return any ? audio : new URL[0];
    }

    static boolean isClip(URL url) {
        return archiveUrl(url, "/uploads/files/") && url.getPath().toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /**
     * Requires https, the archive host in any letter case, no user info, the default or 443 port,
     * and the given path prefix.
     */
    private static boolean archiveUrl(URL url, String path) {
        return "https".equals(url.getProtocol()) && "diafilmy.su".equalsIgnoreCase(url.getHost())
            && url.getUserInfo() == null
            && (url.getPort() == -1 || url.getPort() == 443)
            && url.getPath().startsWith(path);
    }

    /**
     * The per-film "archiveNarration" flag wins when it is set; otherwise it follows the global
     * filmVoiceMode, which is on unless that mode is "off".
     */
    static boolean enabled(Context context, String id) {
        SharedPreferences preferences =
            context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        boolean voices = !"off".equals(preferences.getString("filmVoiceMode", "auto"));
        return preferences.getBoolean(PlaybackSettings.key(id, "archiveNarration"), voices);
    }

    /**
     * A stored narrationSource decides the case: "archive" counts only while narration is enabled,
     * and any other stored value means a voice. With nothing stored, archive is chosen when it is
     * enabled, hearing is false, and the base is null or its voice selection has no "@".
     */
    static boolean preferred(
        Context context,
        String id,
        boolean hearing,
        FilmVoicePackage.Base base
    ) {
        SharedPreferences preferences =
            context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        String recorded = preferences.getString(PlaybackSettings.key(id, "narrationSource"), "");
        if (!recorded.isEmpty()) return recorded.equals("archive") && enabled(context, id);
        return enabled(context, id)
            && !hearing
            && (base == null || !FilmVoices.get(context).selection(base).contains("@"));
    }

    static void source(Context context, String id, String source) {
        context.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
            .putString(PlaybackSettings.key(id, "narrationSource"), source).apply();
    }

    /**
     * Both keys are written together, so a later preferred call finds an explicit source that
     * matches the toggle.
     */
    static void enable(Context context, String id, boolean enabled) {
        context.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
            .putBoolean(PlaybackSettings.key(id, "archiveNarration"), enabled)
            .putString(PlaybackSettings.key(id, "narrationSource"), enabled ? "archive" : "voice")
            .apply();
    }

    /**
     * needed is polled on every cancelled() check, so the download also stops once the supplier
     * turns false; the fields are volatile because cancel runs on a different thread from the
     * download.
     */
    static final class Transfer {
        private final BooleanSupplier needed;
        private volatile boolean cancelled;
        private volatile HttpURLConnection request;

        Transfer(BooleanSupplier needed) {
            this.needed = needed;
        }

        boolean cancelled() { return cancelled || !needed.getAsBoolean(); }

        /**
         * The connection is stored before the check, so a cancel that lands just after the store
         * can still disconnect it.
         */
        void attach(HttpURLConnection current) throws InterruptedIOException {
            request = current;
            if (cancelled()) {
                current.disconnect();
                throw new InterruptedIOException();
            }
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection current = request;
            if (current != null) {
                // Disconnecting may block, so it runs off the calling thread.
                new Thread(current::disconnect, "original-audio-yield").start();
            }
        }
    }
}
