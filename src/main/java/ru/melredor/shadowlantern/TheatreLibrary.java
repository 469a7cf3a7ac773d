package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The theatre library: the catalogue, copies on the device, versions and network requests. */
final class TheatreLibrary {
    /** Beside the hands catalogue (HandsStore.INDEX), on the same host. */
    private static final String INDEX = "https://hands-catalog.example/theatre/catalog.json";
    private static final String CATALOG_SCHEMA = "teny-theatre-catalog-1", BUILT_IN = "theatre";
    private static final int MANIFEST_BYTES = 1024 * 1024, COVER_BYTES = 2 * 1024 * 1024;
    private static final String[] METADATA = {"titles", "descriptions", "script_revision", "embedded_voice",
            "voice_packs", "collections", "next_package_id", "schema", "package_schema", "standard_version"};

    private TheatreLibrary() {}

    interface Progress { void bytes(long done, long total); }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0, so "1.0"
     * equals "1.0.0". Only the leading digits of a part count and a part without them is 0, so
     * odd input never throws and the order stays consistent for sorting.
     */
    static int compareVersion(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = digits(i < left.length ? left[i] : ""), y = digits(i < right.length ? right[i] : "");
            // Digit strings without leading zeros: the longer one is the larger number, so no
            // part can overflow.
            int order = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
            if (order != 0) return order;
        }
        return 0;
    }

    private static String digits(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') end++;
        int start = 0;
        while (start < end && part.charAt(start) == '0') start++;
        return part.substring(start, end);
    }

    static boolean compatibleSchema(String schema) {
        return TheatrePackage.SCHEMA.equals(schema) || TheatrePackage.CURRENT_SCHEMA.equals(schema);
    }

    /** Characters outside letters, digits, "_", "." and "-" become "_". */
    static String name(String value) {
        return value.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /** Goes through the current network route, so proxy and home-server settings apply. */
    static HttpURLConnection connection(String url) throws IOException {
        return NetworkAccess.open(url);
    }

    static List<Entry> catalog(Context context) throws Exception {
        // Only the copy kept for the current network scope counts; none yet means no items.
        try (InputStream input = index(context, NetworkAccess.scope()).openRead()) {
            return entries(HandsStore.read(input, HandsStore.INDEX_BYTES));
        } catch (FileNotFoundException missing) {
            return new ArrayList<>();
        }
    }

    static void refresh(Context context, NetworkAccess.Route route) throws Exception {
        HttpURLConnection connection = route.open(INDEX);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(status == HttpURLConnection.HTTP_NOT_FOUND ? "Каталог театра теней ещё не опубликован."
                        : "Сайт не отдал каталог театра теней (HTTP " + status + ").");
            byte[] catalogue;
            try (InputStream input = connection.getInputStream()) { catalogue = HandsStore.read(input, HandsStore.INDEX_BYTES); }
            // Parsing first means a malformed catalogue never replaces the kept one.
            entries(catalogue);
            AtomicFile storage = index(context, route.profile.scope());
            synchronized (TheatreLibrary.class) {
                FileOutputStream output = storage.startWrite();
                try { output.write(catalogue); storage.finishWrite(output); }
                catch (IOException cannot) { storage.failWrite(output); throw cannot; }
            }
        } finally { connection.disconnect(); }
    }

    /** Each network scope keeps its own catalogue, as the route it came through saw it. */
    private static AtomicFile index(Context context, String scope) {
        return new AtomicFile(new File(context.getFilesDir(), NetworkAccess.scoped(scope, "theatre-catalog.json")));
    }

    /** Items stay listed whatever their package format: the shelf marks incompatible ones. */
    private static List<Entry> entries(byte[] bytes) throws Exception {
        JSONObject catalogue = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!CATALOG_SCHEMA.equals(catalogue.optString("schema")))
            throw new IOException("Формат каталога театра теней не поддерживается.");
        JSONArray items = catalogue.getJSONArray("items");
        List<Entry> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) result.add(new Entry(items.getJSONObject(i)));
        return result;
    }

    /** Downloaded copies: those the downloads recorded, then the download folders. */
    static List<Entry> saved(Context context) {
        // Keyed by path, because a recorded copy usually lies in one of the folders too.
        Map<String, File> files = new LinkedHashMap<>();
        for (Object path : context.getSharedPreferences("theatre-managed", 0).getAll().values()) {
            File file = MediaShelf.resolve(context, String.valueOf(path));
            files.put(file.getPath(), file);
        }
        for (File folder : new File[] {packs(context), StorageTargets.folder("theatre", false)})
            for (File file : packages(folder)) files.put(file.getPath(), file);
        return copies(files.values());
    }

    static List<Entry> usb(Context context) {
        List<File> files = new ArrayList<>();
        for (File folder : MediaShelf.folders(MediaShelf.usb(context))) files.addAll(packages(folder));
        return copies(files);
    }

    private static List<File> packages(File folder) {
        List<File> result = new ArrayList<>();
        // listFiles gives null for a missing or unreadable folder.
        File[] files = folder == null ? null
                : folder.listFiles(file -> file.isFile() && file.getName().endsWith(".teny"));
        if (files != null) Collections.addAll(result, files);
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /** Files that are no readable package are left out. */
    private static List<Entry> copies(Collection<File> files) {
        List<Entry> result = new ArrayList<>();
        for (File file : files) {
            Entry entry = read(file);
            if (entry != null) result.add(entry);
        }
        return result;
    }

    /** Bundled packages keep file null: they are opened from their asset. */
    static List<Entry> builtins(Context context) throws Exception {
        List<Entry> result = new ArrayList<>();
        String[] names = context.getAssets().list(BUILT_IN);
        if (names == null) return result;
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".teny")) continue;
            String asset = BUILT_IN + "/" + name;
            byte[] manifest = member(context.getAssets().open(asset), "manifest.json", MANIFEST_BYTES);
            if (manifest == null) throw new IOException("В пакете нет manifest.json.");
            result.add(new Entry(new JSONObject(new String(manifest, StandardCharsets.UTF_8)).put("asset", asset)));
        }
        return result;
    }

    /** Returns null when the file is not a readable package. */
    static Entry read(File file) {
        try {
            Entry entry = new Entry(TheatreAdmissionFiles.header(file));
            entry.file = file;
            return entry;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The active copy: the one the downloads recorded, else the newest in the download folders. */
    static File downloaded(Context context, Entry entry) {
        String path = context.getSharedPreferences("theatre-managed", 0).getString(entry.id, "");
        if (!path.isEmpty()) {
            File recorded = MediaShelf.resolve(context, path);
            if (recorded.isFile()) return recorded;
        }
        Entry newest = null;
        for (Entry copy : saved(context))
            if (copy.id.equals(entry.id) && (newest == null || compareVersion(copy.version, newest.version) > 0))
                newest = copy;
        return newest == null ? null : newest.file;
    }

    static File packs(Context context) {
        File folder = new File(context.getFilesDir(), "theatre");
        // Made here, because staging writes its copy straight into it.
        folder.mkdirs();
        return folder;
    }

    /** Stages, opens once to check, then activates; a copy that does not open is dropped. */
    static File download(Context context, Entry entry, Progress progress) throws Exception {
        File pending = TheatreTransfers.stage(context, entry, progress);
        try {
            TheatrePreparation.prepare(context, pending);
        } catch (Exception failure) {
            pending.delete();
            throw failure;
        }
        return TheatreTransfers.activate(context, entry, pending);
    }

    static File coverFile(Context context, Entry entry) {
        return new File(context.getCacheDir(), "theatre-covers/" + TheatreTransfers.versionName(entry) + ".png");
    }

    static Bitmap cachedCover(Context context, Entry entry) {
        File file = coverFile(context, entry);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * A package carries its cover under the manifest's "cover"; a catalogue item names it by
     * address. Null when there is none.
     */
    static Bitmap fetchCover(Context context, Entry entry) throws Exception {
        byte[] bytes;
        if (entry.file != null || !entry.asset.isEmpty()) {
            byte[] manifest = member(open(context, entry), "manifest.json", MANIFEST_BYTES);
            String cover = manifest == null ? "" : new JSONObject(new String(manifest, StandardCharsets.UTF_8)).optString("cover");
            bytes = cover.isEmpty() ? null : member(open(context, entry), cover, COVER_BYTES);
        } else if (!entry.cover.isEmpty()) {
            HttpURLConnection connection = connection(entry.cover);
            try (InputStream input = connection.getInputStream()) { bytes = HandsStore.read(input, COVER_BYTES); }
            finally { connection.disconnect(); }
        } else bytes = null;
        return bytes == null ? null : CoverImages.decode(bytes);
    }

    private static InputStream open(Context context, Entry entry) throws IOException {
        return entry.file != null ? StorageTargets.input(entry.file) : context.getAssets().open(entry.asset);
    }

    /** Walks the archive as a stream, so assets and document paths read alike; null when absent. */
    private static byte[] member(InputStream input, String name, int limit) throws IOException {
        try (ZipInputStream archive = new ZipInputStream(new BufferedInputStream(input))) {
            for (ZipEntry item; (item = archive.getNextEntry()) != null; )
                if (item.getName().equals(name)) return HandsStore.read(archive, limit);
        }
        return null;
    }

    /** The entry of a library row, with its first physical copy as the file. */
    static Entry selected(Context context, JSONObject production) throws JSONException {
        Entry entry = new Entry(production);
        JSONArray copies = production.optJSONArray("copies");
        if (copies != null && copies.length() > 0)
            entry.file = MediaShelf.resolve(context, copies.getJSONObject(0).getString("path"));
        return entry;
    }

    /**
     * Copies the keys a row carries on from its package or catalogue item: those its readers look
     * up, and the schema keys, so an Entry made from the row is still compatible.
     */
    static JSONObject copyMetadata(JSONObject source, JSONObject target) throws JSONException {
        for (String key : METADATA) if (source.has(key)) target.put(key, source.get(key));
        return target;
    }

    /**
     * One copy or catalogue item. It is built from a manifest, a catalogue item, a library row, an
     * update receipt or just an id, so every key is optional; the keys are those of the row
     * TheatreShelf builds.
     */
    static final class Entry {
        final String id, version, title, description, asset, url, cover;
        final Set<String> topics = new LinkedHashSet<>();
        final long bytes, duration;
        final int episodes;
        final JSONObject metadata;
        File file;

        Entry(JSONObject source) {
            metadata = source;
            id = source.optString("id");
            version = source.optString("version");
            title = source.optString("title");
            description = source.optString("description");
            asset = source.optString("asset");
            url = source.optString("download_url");
            // A row's "cover" is a local file, so the remote image is read from cover_url.
            cover = source.optString("cover_url");
            bytes = source.optLong("size_bytes");
            episodes = source.optInt("episode_count");
            duration = source.optLong("duration_ms");
            JSONArray values = source.optJSONArray("topics");
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                String topic = item != null ? item.optString("id") : values.optString(i);
                if (!topic.isEmpty()) topics.add(topic);
            }
        }

        /** A manifest names its schema in "schema", a catalogue item in "package_schema". */
        boolean compatible() {
            String schema = metadata.optString("schema", metadata.optString("package_schema"));
            // The standard version is TheatrePackage's own later check, with its own message.
            return compatibleSchema(schema);
        }

        String localized(String field, String language, String fallback) {
            return translated(metadata.optJSONObject(field), language, fallback);
        }

        /** Labels come from topic objects {id, titles}; "" when the topic has none. */
        String topicLabel(String topic, String language) {
            JSONArray values = metadata.optJSONArray("topics");
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                if (item != null && TheatrePolicy.topicId(item.optString("id")).equals(topic))
                    return translated(item.optJSONObject("titles"), language, "");
            }
            return "";
        }

        /**
         * Exact tag, then its language part ("pt-BR" falls back to "pt"), then fallback. Other
         * languages are never used: callers read fallback "" as "no title in this language".
         */
        static String translated(JSONObject titles, String language, String fallback) {
            if (titles == null) return fallback;
            String exact = titles.optString(language);
            if (!exact.isEmpty()) return exact;
            String part = titles.optString(language.split("-", 2)[0]);
            return part.isEmpty() ? fallback : part;
        }
    }
}
