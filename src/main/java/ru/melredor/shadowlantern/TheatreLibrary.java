package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The theatre library: the catalogue, copies on the device, versions and network requests. */
final class TheatreLibrary {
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
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static void refresh(Context context, NetworkAccess.Route route) throws Exception {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static List<Entry> saved(Context context) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static List<Entry> usb(Context context) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static List<Entry> builtins(Context context) throws Exception {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    /** Returns null when the file is not a readable package. */
    static Entry read(File file) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static File downloaded(Context context, Entry entry) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static File packs(Context context) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static File download(Context context, Entry entry, Progress progress) throws Exception {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static File coverFile(Context context, Entry entry) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static Bitmap cachedCover(Context context, Entry entry) {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static Bitmap fetchCover(Context context, Entry entry) throws Exception {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static Entry selected(Context context, JSONObject production) throws JSONException {
        throw new UnsupportedOperationException("theatre-data issue");
    }

    static JSONObject copyMetadata(JSONObject source, JSONObject target) throws JSONException {
        throw new UnsupportedOperationException("theatre-data issue");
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
