package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One ".teny-hands" archive and the checks shared by the hands classes. */
final class HandsPackage implements Closeable {
    static final String[] PLAY_MODES = {"learn", "watch", "hands_view", "rehearse", "live"};
    /** Relation id in a cue's notation → label, translated through UiTexts by the caller. */
    static final Map<String, String> NOTATION_RELATIONS = Map.of(
            "touch", "Фигуры касаются",
            "overlap", "Тени перекрываются",
            "apart", "Фигуры расходятся");

    private static final String SCHEMA = "teny-hands-1", STANDARD = "1.0.0";
    private static final int MAX_MEMBERS = 10000, IMAGE_BYTES = 16 * 1024 * 1024;
    private static final int IMAGE_PIXELS = 4096, COVER_PIXELS = 1920;
    private static final long MAX_UNPACKED = 1024L * 1024 * 1024;

    /** update may throw, and callers use that to cancel the check. */
    interface Progress {
        void update(long done, long total) throws IOException;
    }

    final Entry entry;
    final JSONObject manifest;
    final ZipFile zip;
    final JSONArray steps, scenes;
    final HandsTimeline performance;
    final JSONObject recording;
    final Map<String, HandsTimeline> demonstrations;
    final JSONObject instructions;

    private HandsPackage() {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static HandsPackage open(File file, Context context) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    JSONObject document(JSONObject owner, String key) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    JSONObject pose(String figureId, String poseId) {
        throw new UnsupportedOperationException("hands-data issue");
    }

    JSONObject pose(String figureId, String poseId, String language) {
        throw new UnsupportedOperationException("hands-data issue");
    }

    String path(JSONObject pose, String key, boolean required, String... extensions)
            throws IOException {
        throw new UnsupportedOperationException("hands-data issue");
    }

    Bitmap bitmap(String path, int size) throws IOException {
        throw new UnsupportedOperationException("hands-data issue");
    }

    ZipEntry member(String path) throws IOException {
        throw new UnsupportedOperationException("hands-data issue");
    }

    InputStream input(String path) throws IOException {
        throw new UnsupportedOperationException("hands-data issue");
    }

    Uri uri(String member) {
        throw new UnsupportedOperationException("hands-data issue");
    }

    String cueAt(String sceneId, String episodeId) {
        throw new UnsupportedOperationException("hands-data issue");
    }

    JSONObject instructions(String language) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    List<String> instructionLanguages() {
        throw new UnsupportedOperationException("hands-data issue");
    }

    void verify(Progress progress) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    @Override public void close() throws IOException {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static void require(boolean ok, String what) throws IOException {
        if (!ok) throw new IOException("Пакет не прошёл проверку: " + what);
    }

    static String string(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        require(value instanceof String && !((String) value).isEmpty(), key);
        return (String) value;
    }

    /** Same identifier rule as the voice packs, so ids are safe in file names and paths. */
    static String id(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        require(value.matches("[a-z0-9][a-z0-9._-]{0,95}"), key);
        return value;
    }

    static String version(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        require(value.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"), key);
        return value;
    }

    static String language(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        try {
            new Locale.Builder().setLanguageTag(value);
        } catch (IllformedLocaleException wrong) {
            require(false, key);
        }
        return value;
    }

    /** Only JSON integers count: 1.5 and "1" are rejected like a missing value. */
    static long number(JSONObject object, String key, long min, long max) throws IOException {
        Object value = object.opt(key);
        require(value instanceof Integer || value instanceof Long, key);
        long number = ((Number) value).longValue();
        require(number >= min && number <= max, key);
        return number;
    }

    static JSONArray array(JSONObject object, String key) throws IOException {
        if (!object.has(key)) return new JSONArray();
        Object value = object.opt(key);
        require(value instanceof JSONArray, key);
        return (JSONArray) value;
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    static int index(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return i;
        }
        return -1;
    }

    /** An unknown id gives an empty object, so callers can read optional fields directly. */
    static JSONObject named(JSONArray array, String id) {
        int position = index(array, id);
        return position < 0 ? new JSONObject() : array.optJSONObject(position);
    }

    /** The rule ScoreAudio.entry applies to member paths. */
    static boolean safePath(String path) {
        return !(path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")
                || Arrays.asList(path.split("/")).contains(".."));
    }

    static boolean supports(String schema, String standardVersion) {
        return SCHEMA.equals(schema) && STANDARD.equals(standardVersion);
    }

    static int compare(String a, String b) {
        return TheatreLibrary.compareVersion(a, b);
    }

    /** Runs before any member is read, so a hostile directory is refused as a whole. */
    static void inspectDirectory(ZipFile zip) throws IOException {
        require(zip.size() <= MAX_MEMBERS, "число файлов в архиве");
        Set<String> names = new HashSet<>();
        long unpacked = 0;
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            require(safePath(name) && names.add(name), "файл " + name);
            require(entry.getSize() >= 0, "размер " + name);
            unpacked += entry.getSize();
            require(unpacked <= MAX_UNPACKED, "распакованный размер архива");
        }
    }

    static Bitmap bitmap(ZipFile zip, ZipEntry entry, int size) throws IOException {
        return decode(zip, entry, IMAGE_PIXELS, size);
    }

    /** Shadows need alpha, because the scene uses it as coverage. */
    static void verifyImage(ZipFile zip, ZipEntry entry, boolean cover, boolean shadow)
            throws IOException {
        Bitmap image = decode(zip, entry, cover ? COVER_PIXELS : IMAGE_PIXELS, 256);
        try {
            require(!shadow || image.hasAlpha(), "прозрачность " + entry.getName());
        } finally {
            image.recycle();
        }
    }

    /**
     * Bounds are decoded first, so oversized images are refused without allocating pixels. The
     * sample size is the power of two that brings the longer side near size, as in HandsStore.cover.
     */
    private static Bitmap decode(ZipFile zip, ZipEntry entry, int limit, int size)
            throws IOException {
        byte[] bytes;
        try (InputStream input = zip.getInputStream(entry)) {
            bytes = HandsStore.read(input, IMAGE_BYTES);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        require(options.outWidth > 0 && options.outHeight > 0
                && options.outWidth <= limit && options.outHeight <= limit,
                "изображение " + entry.getName());
        options.inSampleSize = Math.max(1,
                Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / size));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        require(bitmap != null, "изображение " + entry.getName());
        return bitmap;
    }

    /** A catalogue offer or an installed package, as the library lists it. */
    static final class Entry {
        final String kind, id, title, version, language, author, cover, url, required;
        final String next, scriptRevision;
        final long duration, size;
        final File file;
        final Set<String> modes;
        final JSONArray bank, collections, voiceOffers;
        private final JSONObject titles;

        /** required is "" for a supported format, otherwise the text naming the missing support. */
        Entry(JSONObject item, String author, String cover, long duration, JSONArray bank,
                Set<String> modes, File file, long size, String url, String required)
                throws IOException {
            kind = string(item, "kind");
            id = id(item, "id");
            version = version(item, "version");
            language = language(item, "language");
            titles = item.optJSONObject("titles");
            title = TheatreLibrary.Entry.translated(titles, language, item.optString("title"));
            this.author = author;
            this.cover = cover;
            this.duration = duration;
            this.bank = bank;
            this.modes = modes;
            this.file = file;
            this.size = size;
            this.url = url;
            this.required = required;
            next = item.optString("next");
            scriptRevision = item.optString("script_revision");
            // Optional lists: a broken one leaves the offer usable without it.
            JSONArray found = item.optJSONArray("collections");
            collections = found == null ? new JSONArray() : found;
            found = item.optJSONArray("voice_packs");
            voiceOffers = found == null ? new JSONArray() : found;
        }

        String title(String language) {
            return TheatreLibrary.Entry.translated(titles, language, title);
        }

        String key() {
            return kind + ":" + id;
        }

        JSONObject collection(String id) {
            int position = index(collections, id);
            return position < 0 ? null : collections.optJSONObject(position);
        }
    }
}
