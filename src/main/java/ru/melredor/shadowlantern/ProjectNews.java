/*
 * Fetches a JSON Feed of Markdown news, validates every item, and keeps the raw feed plus its ETag
 * and Last-Modified values in an atomic file so a later conditional request can answer 304. The
 * constructor loads that cache synchronously. check then refreshes on a single worker thread at
 * most once per INTERVAL unless forced, swaps in the new item list and notifies observers on the
 * main thread. Per-item read markers and the attempt and success times live in a separate
 * preferences file.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads and caches the JSON Feed project-news document. */
final class ProjectNews {
    static final String FEED_URL = "https://news.example/news/index.json";
    static final String JSON_FEED = "https://jsonfeed.org/version/1.1";
    static final String FORMAT = "markdown";
    static final long INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * Upper bound on the response body in bytes (2 MiB), enforced while reading.
     */
    private static final long MAXIMUM = 2_097_152;
    private static final List<String> SCHEMES = Arrays.asList("https", "http");
    private static ProjectNews shared;

    /** Process-wide shared instance. */
    static synchronized ProjectNews get(Context context) {
        // Lazily creates one instance bound to the wall clock; the synchronized method keeps
        // concurrent callers from creating two.
        if (shared == null) shared = new ProjectNews(context, System::currentTimeMillis);
        return shared;
    }

    /** One validated Markdown news article from the feed. */
    static final class Item {
        final String id;
        final String url;
        final String title;
        final String body;
        final String summary;
        final String published;
        final String modified;

        /**
         * Any missing, non-string or blank required field, bad date, bad URL or wrong format
         * throws. parse does not catch this, so one bad item rejects the whole feed.
         */
        Item(JSONObject source) throws Exception {
            id = required(source, "id");
            url = required(source, "url");
            title = required(source, "title");
            body = required(source, "content_text");
            // A summary is optional, but when present it must still be a non-blank string.
            summary = source.has("summary") ? required(source, "summary") : "";
            published = required(source, "date_published");
            // A missing date_modified falls back to date_published, so revision and read markers
            // always have a date to compare.
            modified = source.has("date_modified") ? required(source, "date_modified") : published;
            // The results are discarded; parsing only verifies that both dates are ISO-8601 with
            // an offset, throwing otherwise.
            OffsetDateTime.parse(published);
            OffsetDateTime.parse(modified);
            URL link = new URL(url);
            // The article link must be http or https, have a host and carry no user info.
            if (!SCHEMES.contains(link.getProtocol()) || link.getHost().isEmpty() || link.getUserInfo() != null)
                throw new JSONException("News item");
            // The "_teny" extension object is mandatory and must declare format "markdown". An
            // item that also has content_html is refused.
            JSONObject extension = source.getJSONObject("_teny");
            if (!extension.getString("format").equals(FORMAT) || source.has("content_html"))
                throw new JSONException("News item");
        }

        /**
         * Id and modification date joined by a newline change whenever the item is edited.
         */
        String revision() {
            return id + "\n" + modified;
        }

        /** Resolves a Markdown link against the article URL. */
        String link(String value) {
            // A relative value resolves against the article URL. A malformed value, another scheme
            // or embedded user info yields the empty string, which callers treat as "no link".
            try {
                URL base = new URL(url);
                URL resolved = new URL(base, value);
                if (SCHEMES.contains(resolved.getProtocol()) && resolved.getUserInfo() == null)
                    return resolved.toExternalForm();
            } catch (Exception ignored) {
            }
            return "";
        }
    }

    private final Context app;
    private final LongSupplier now;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences settings;
    private final AtomicFile file;
    /**
     * The copy-on-write set lets the main thread iterate listeners while activities add or remove
     * them without locking.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * The list is replaced as a whole, never mutated, so readers on any thread see either the old
     * or the new unmodifiable list.
     */
    private volatile List<Item> items = Collections.emptyList();
    private volatile boolean busy;
    private volatile String error = "";
    /**
     * Cached validators for conditional requests, restored from the file and updated only after a
     * successful write.
     */
    private String etag = "";
    private String modified = "";

    private static String required(JSONObject source, String name) throws JSONException {
        Object value = source.get(name);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) throw new JSONException(name);
        return (String) value;
    }

    /** Converts JSON Feed items into an immutable list, dropping duplicate ids. */
    static List<Item> parse(JSONObject feed) throws Exception {
        // The version must equal the JSON Feed 1.1 identifier exactly, and the four top-level
        // fields below must be non-blank strings.
        if (!feed.getString("version").equals(JSON_FEED)) throw new JSONException("Feed version");
        required(feed, "title");
        required(feed, "home_page_url");
        required(feed, "feed_url");
        required(feed, "language");
        JSONArray source = feed.getJSONArray("items");
        List<Item> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            Item item = new Item(source.getJSONObject(index));
            // When ids repeat, only the first occurrence is kept, preserving feed order.
            if (ids.add(item.id)) result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    ProjectNews(Context context, LongSupplier clock) {
        app = context.getApplicationContext();
        now = clock;
        settings = app.getSharedPreferences("project-news", Context.MODE_PRIVATE);
        file = new AtomicFile(new File(app.getFilesDir(), "project-news.json"));
        // A missing, oversized or invalid cache leaves an empty list and empty validators, so the
        // next request is unconditional.
        try {
            try (InputStream input = file.openRead()) {
                JSONObject stored = new JSONObject(read(input));
                items = parse(stored.getJSONObject("feed"));
                etag = stored.optString("etag");
                modified = stored.optString("modified");
            }
        } catch (Exception ignored) {
        }
    }

    List<Item> items() {
        return items;
    }

    boolean busy() {
        return busy;
    }

    String error() {
        return error;
    }

    /** Returns the time left until the next check is due. */
    long waitMillis() {
        long attempt = settings.getLong("attempt", 0);
        long current = now.getAsLong();
        // A stored attempt in the future means the clock moved back, so a check is due
        // immediately.
        if (attempt > current) return 0;
        // For example, an attempt 20 minutes ago leaves 40 minutes of the one-hour interval.
        return Math.max(0, INTERVAL - (current - attempt));
    }

    void observe(Runnable listener) {
        listeners.add(listener);
    }

    void forget(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Listeners always run on the main looper, whichever thread changed the state.
        main.post(() -> {
            for (Runnable listener : listeners) listener.run();
        });
    }

    boolean unread(Item item) {
        // Comparing against the stored modified date makes an item unread again after its
        // date_modified changes.
        return !item.modified.equals(settings.getString("read:" + item.id, ""));
    }

    void read(Item item) {
        settings.edit().putString("read:" + item.id, item.modified).apply();
        changed();
    }

    /** Checks the feed when due or forced; never overlaps requests. */
    synchronized void check(boolean force) {
        // A request still running is never overlapped, and without force a check waits for the
        // interval.
        if (busy || !force && waitMillis() > 0) return;
        // The attempt time is stored before the request, so a failed check also waits the full
        // interval.
        settings.edit().putLong("attempt", now.getAsLong()).apply();
        busy = true;
        error = "";
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = NetworkAccess.open(FEED_URL);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx ends with an HTTP-status error.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/feed+json, application/json");
                if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                if (!modified.isEmpty()) connection.setRequestProperty("If-Modified-Since", modified);
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // A 304 is only acceptable if the cache file exists; otherwise it is treated
                    // as a failure.
                    if (!file.getBaseFile().isFile()) throw new IOException("No cached feed");
                } else {
                    if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                    JSONObject source;
                    try (InputStream input = connection.getInputStream()) {
                        source = new JSONObject(read(input));
                    }
                    // The feed is parsed and validated before anything is written, so an invalid
                    // response never replaces the cached copy.
                    List<Item> parsed = parse(source);
                    String newEtag = Objects.toString(connection.getHeaderField("ETag"), "");
                    String newModified = Objects.toString(connection.getHeaderField("Last-Modified"), "");
                    byte[] bytes = new JSONObject().put("feed", source).put("etag", newEtag)
                            .put("modified", newModified).toString().getBytes(StandardCharsets.UTF_8);
                    // AtomicFile writes to a temporary file and commits on finishWrite. failWrite
                    // discards a partial write and keeps the previous cache.
                    FileOutputStream output = file.startWrite();
                    try {
                        output.write(bytes);
                        file.finishWrite(output);
                    } catch (Exception exception) {
                        file.failWrite(output);
                        throw exception;
                    }
                    // In-memory state changes only after the file is committed, keeping memory and
                    // disk consistent.
                    etag = newEtag;
                    modified = newModified;
                    items = parsed;
                }
                settings.edit().putLong("success", now.getAsLong()).apply();
            } catch (Exception ignored) {
                // Any failure keeps the current items and only sets a message for the UI.
                error = "Не удалось обновить новости. Сохранённые новости доступны.";
            } finally {
                if (connection != null) connection.disconnect();
                // busy is cleared and observers are notified whether or not the request succeeded.
                busy = false;
                changed();
            }
        });
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Checked before each write; for example, 2,090,000 bytes already read plus an
            // 8192-byte chunk exceeds the cap and aborts.
            if (output.size() + count > MAXIMUM) throw new IOException("Feed too large");
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }

}
