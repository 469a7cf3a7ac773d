/*
 * Supplies catalogue artwork for rubric and collection tiles, with one instance per network scope
 * that combines a bundled asset index with per-scope state kept in an AtomicFile. Binding an
 * ImageView tags the view with a key, shows the best local image at once through an LruCache and a
 * shared two-thread pool, and queues a download for a valid collection image that is neither
 * bundled nor on disk. A finished download is checked as a 512 by 288 WebP, moved into place and
 * recorded in "ready", then painted on the main thread onto tracked views still bound to that key.
 * A paint never replaces a higher revision with a lower one. The JSON maps and view list are
 * guarded by the instance monitor.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogResources {
    /**
     * Holds one instance per scope string; it is only touched inside the static synchronized get.
     */
    private static final Map<String, CatalogResources> instances = new HashMap<>();
    /**
     * Shared by every instance, so decoding and downloading together run at most two tasks at a
     * time.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Context app;
    private final String scope;
    /**
     * Volatile because get replaces it on the calling thread while install reads it on a worker
     * thread.
     */
    private volatile NetworkAccess.Route route;
    private final File root;
    private final AtomicFile state;
    private final JSONObject bundled;
    /**
     * Maps each bundled URL to its asset file name; membership in this map is how the class
     * decides an image is bundled.
     */
    private final JSONObject files = new JSONObject();
    private final Map<String, Rubrics.Index> rubricIndices = new HashMap<>();
    private JSONObject rubrics;
    private JSONObject collections;
    /**
     * Maps a binding key to the image record whose file install placed on disk; it is persisted so
     * installed art survives restarts.
     */
    private JSONObject ready;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * loading stops a URL from being downloaded twice at once; failed stops any further attempt
     * for that URL for the life of this instance.
     */
    private final Set<String> loading = new HashSet<>(), failed = new HashSet<>();
    /**
     * Weak references let screens be collected while still tracked; cleared entries are pruned in
     * bind and notifyReady.
     */
    private final List<WeakReference<ImageView>> views = new ArrayList<>();
    /**
     * The budget is in kilobytes: one thirty-second of the maximum heap, at least 1024. A 256 MB
     * heap gives 262144 / 32 = 8192 KB, and a 512 by 288 ARGB bitmap is 576 KB, so about 14 images
     * fit.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) Math.max(1024L, Runtime.getRuntime().maxMemory() / 1024L / 32L)) {
        protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount() / 1024; }
    };

    /**
     * The Context is used only when a scope is first seen, but the route is refreshed on every
     * call so later downloads use the newest one.
     */
    static synchronized CatalogResources get(Context context) {
        String next = NetworkAccess.scope();
        CatalogResources resources = instances.computeIfAbsent(next, key ->
                new CatalogResources(context, key, NetworkAccess.current()));
        resources.route = NetworkAccess.current();
        return resources;
    }

    private CatalogResources() { throw new AssertionError(); }

    private CatalogResources(Context context, String owner, NetworkAccess.Route resolved) {
        app = context.getApplicationContext();
        scope = owner;
        route = resolved;
        // An empty scope maps to the "public" directory so each scope keeps its own files and
        // state.
        root = new File(app.getFilesDir(), "catalog-resources/" + (owner.isEmpty() ? "public" : owner));
        root.mkdirs();
        state = new AtomicFile(new File(root, "state.json"));
        // Failing to read the bundled index makes construction throw, so get fails rather than
        // returning an instance without art.
        try (InputStream in = app.getAssets().open("catalog-art/index.json")) {
            bundled = new JSONObject(TheatrePackage.text(in));
            JSONArray rows = bundled.getJSONArray("files");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                files.put(row.getString("url"), row.getString("file"));
            }
        } catch (Exception e) { throw new IllegalStateException("Missing catalogue art bundle", e); }
        JSONObject stored = readState();
        // Only "collections" and "ready" are read back from the stored state; rubrics starts empty
        // here.
        rubrics = new JSONObject();
        collections = stored.optJSONObject("collections");
        if (collections == null) collections = new JSONObject();
        ready = stored.optJSONObject("ready");
        if (ready == null) ready = new JSONObject();
    }

    private JSONObject readState() {
        // A missing or unreadable state file yields an empty object, so the instance starts with
        // no remembered collections or installs.
        try (InputStream in = state.openRead()) { return new JSONObject(TheatrePackage.text(in)); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * All three maps are written together; on failure failWrite discards the partial write and the
     * previous file remains.
     */
    private synchronized void save() {
        FileOutputStream out = null;
        try {
            JSONObject saved = new JSONObject().put("rubrics", rubrics)
                    .put("collections", collections).put("ready", ready);
            out = state.startWrite();
            out.write(saved.toString().getBytes("UTF-8"));
            state.finishWrite(out);
        } catch (Exception ignored) {
            if (out != null) state.failWrite(out);
        }
    }

    /**
     * Indices are built lazily once per kind from the bundled rubric list and the rubrics object.
     */
    synchronized Rubrics.Index rubricIndex(String kind) {
        return rubricIndices.computeIfAbsent(kind, item ->
                new Rubrics.Index(item, bundled.optJSONObject("rubrics"), rubrics));
    }

    private String rubricId(String kind, String id) {
        String result = rubricIndex(kind).id(id);
        // Aliases are normalised after the index lookup: for kind "hands", a result of "skazki"
        // becomes "fairy-tales", and for any kind "for-adults" becomes "adults".
        if (kind.equals("hands")) {
            if (result.equals("skazki")) result = "fairy-tales";
            if (result.equals("dlya-vzroslyh")) result = "adults";
        }
        return result.equals("for-adults") ? "adults" : result;
    }

    /**
     * Returns an empty object rather than null on no match, so callers can chain optJSONObject
     * without null checks.
     */
    private JSONObject row(JSONObject data, String id) {
        JSONArray array = data.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return new JSONObject();
    }

    /**
     * When an "images" object exists, only it is consulted, even if it has no entry for the kind;
     * otherwise the single "image" applies when "sections" lists the kind.
     */
    private JSONObject image(JSONObject item, String kind) {
        JSONObject images = item.optJSONObject("images");
        if (images != null) return images.optJSONObject(kind);
        JSONArray sections = item.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            if (kind.equals(sections.optString(i))) return item.optJSONObject("image");
        }
        return null;
    }

    private static JSONObject newer(JSONObject current, JSONObject candidate) {
        if (current == null) return candidate;
        // The candidate wins only with a strictly higher revision, so ties keep the current value
        // and a missing revision counts as 0.
        return candidate != null && candidate.optInt("revision") > current.optInt("revision") ? candidate : current;
    }

    synchronized String rubricTitle(String kind, String id, String fallback) {
        // Server titles replace bundled titles as a whole; then the current language is tried,
        // then "ru" through UiTexts, and if UiTexts returns the Russian text unchanged for another
        // language, the "en" title is used, falling back to Russian.
        String value = rubricId(kind, id);
        JSONObject builtin = row(bundled.optJSONObject("rubrics"), value);
        JSONObject server = row(rubrics, value).optJSONObject("titles");
        JSONObject titles = server == null ? builtin.optJSONObject("titles") : server;
        if (titles == null) return UiTexts.text(app, fallback);
        String translated = TheatreLibrary.Entry.translated(titles, UiTexts.language(app), "");
        if (!translated.isEmpty()) return translated;
        String russian = titles.optString("ru", fallback), result = UiTexts.text(app, russian);
        if (result.equals(russian) && !UiTexts.language(app).equals("ru")) return titles.optString("en", russian);
        return result;
    }

    synchronized JSONObject rubricImage(String kind, String id) {
        // Rubric images come only from the bundled data, never from server rubrics.
        return image(row(bundled.optJSONObject("rubrics"), rubricId(kind, id)), kind);
    }

    void bindRubric(String kind, String id, ImageView target) {
        // The normalised id goes into the binding key so aliases of one rubric share a key and
        // image.
        String stable = rubricId(kind, id);
        bind("rubric:" + kind + ":" + stable, rubricImage(kind, stable), target);
    }

    synchronized JSONObject collection(String kind, JSONObject server) {
        String key = kind + ":" + server.optString("id");
        JSONObject remembered = collections.optJSONObject(key);
        // Bundled collection data takes part only in the public scope.
        JSONObject builtin = scope.isEmpty() ? bundled.optJSONObject("collections").optJSONObject(key) : null;
        JSONObject merged = new JSONObject();
        try {
            // Later parts override earlier ones, so remembered fields beat server fields and
            // server fields beat bundled ones. Part numbering stays with each member and is not
            // kept; the image is excluded here and chosen by revision below.
            for (JSONObject part : new JSONObject[]{builtin, server, remembered}) {
                if (part == null) continue;
                Iterator<String> names = part.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    if (!name.equals("image") && !name.equals("part_number") && !name.equals("part_count"))
                        merged.put(name, part.get(name));
                }
            }
            // The image with the highest revision among bundled, remembered and server wins; on a
            // tie the earlier one holds, so bundled beats remembered and remembered beats server.
            JSONObject image = newer(newer(builtin == null ? null : builtin.optJSONObject("image"),
                    remembered == null ? null : remembered.optJSONObject("image")),
                    server.optJSONObject("image"));
            if (image != null) merged.put("image", image);
            // Saving only when the serialised result differs keeps repeated calls with unchanged
            // data from rewriting the state file.
            if (!merged.toString().equals(remembered == null ? "" : remembered.toString())) {
                collections.put(key, merged); save();
            }
            return merged;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /** Persist collection fields except part details; the image keeps the newest revision. */
    void rememberCatalogCollections(String kind, String key, JSONArray records) {
        // Nothing is saved in this block; the collection call that rememberCollections makes for
        // each record writes the entry when merging changes it.
        synchronized (this) {
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null) continue;
                String owner = kind + ":" + record.optString("id");
                JSONObject current = collections.optJSONObject(owner);
                try {
                    // The stored entry is copied through its text so a failing put leaves the
                    // original in collections untouched.
                    JSONObject next = current == null ? new JSONObject() : new JSONObject(current.toString());
                    Iterator<String> names = record.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        if (!name.equals("part_number") && !name.equals("part_count") && !name.equals("image"))
                            next.put(name, record.get(name));
                    }
                    JSONObject image = newer(next.optJSONObject("image"), record.optJSONObject("image"));
                    if (image != null) next.put("image", image);
                    collections.put(owner, next);
                } catch (JSONException ignored) { }
            }
        }
        rememberCollections(kind, key, records);
    }

    /** Store each full record under the given key in its collection's "members". */
    void rememberCollections(String kind, String key, JSONArray records) {
        // Each record is merged through collection, then its full copy is stored under key in
        // "members"; a record whose text already matches the stored member is skipped.
        boolean changed = false;
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject source = records.optJSONObject(i);
            if (source == null) continue;
            // Called outside the lock because collection synchronises on its own.
            JSONObject stable = collection(kind, source);
            synchronized (this) {
                try {
                    JSONObject fragments = stable.optJSONObject("members");
                    if (fragments == null) fragments = new JSONObject();
                    if (!source.toString().equals(fragments.optString(key))) {
                        fragments.put(key, new JSONObject(source.toString()));
                        stable.put("members", fragments);
                        collections.put(kind + ":" + source.optString("id"), stable);
                        changed = true;
                    }
                } catch (JSONException ignored) { }
            }
        }
        // One save covers the whole batch instead of one per record.
        if (changed) synchronized (this) { save(); }
    }

    void bindCollection(String kind, JSONObject server, ImageView target) {
        JSONObject value = collection(kind, server);
        // The key uses the raw server id, matching the key collection stores the entry under.
        bind("collection:" + kind + ":" + server.optString("id"), value.optJSONObject("image"), target);
    }

    private synchronized JSONObject baseFor(String key, JSONObject requested) {
        if (key.startsWith("rubric:")) {
            // A limit of 3 keeps any colons inside the id: "rubric:hands:adults" splits into
            // "rubric", "hands", "adults".
            String[] bits = key.split(":", 3);
            return image(row(bundled.optJSONObject("rubrics"), bits[2]), bits[1]);
        }
        // In the public scope the bundled collection image competes with the requested image, and
        // the requested one counts only if its URL is bundled.
        JSONObject remembered = scope.isEmpty() ? bundled.optJSONObject("collections")
                .optJSONObject(key.substring("collection:".length())) : null;
        JSONObject base = newer(remembered == null ? null : remembered.optJSONObject("image"), builtin(requested));
        JSONObject installed = ready.optJSONObject(key);
        // An installed image is used only while its file exists, and it loses only to a base with
        // a strictly higher revision.
        return installed != null && file(installed.optString("url")).isFile() ? newer(installed, base) : base;
    }

    private JSONObject builtin(JSONObject requested) {
        return requested != null && files.has(requested.optString("url")) ? requested : null;
    }
    /**
     * A leading slash is dropped so "/catalog/x.webp" resolves to root/catalog/x.webp.
     */
    private File file(String url) { return new File(root, url.startsWith("/") ? url.substring(1) : url); }

    private static boolean validImage(JSONObject value) {
        if (value == null) return false;
        String url = value.optString("url");
        // Every field must match exactly; the explicit ".." and "//" checks reject paths the
        // character class would otherwise accept.
        return value.optInt("revision") > 0 && value.optInt("width") == 512
                && value.optInt("height") == 288 && value.optString("mime").equals("image/webp")
                && url.matches("/catalog/(rubrics|collections)/images/[a-zA-Z0-9_./%-]+\\.webp")
                && !url.contains("..") && !url.contains("//");
    }

    private void bind(String key, JSONObject requested, ImageView target) {
        // Setting the tags first makes paints still pending for the view's previous key be
        // dropped, and resetting the revision to 0 lets the new base paint.
        target.setTag(R.id.catalog_art_binding, key);
        target.setTag(R.id.catalog_art_revision, 0);
        boolean known = false;
        synchronized (this) {
            Iterator<WeakReference<ImageView>> i = views.iterator();
            while (i.hasNext()) {
                ImageView item = i.next().get();
                if (item == null) i.remove();
                else if (item == target) known = true;
            }
            if (!known) views.add(new WeakReference<>(target));
        }
        JSONObject base = baseFor(key, requested);
        show(target, key, base);
        // Rubric art is never downloaded, and invalid collection records are shown only through
        // the base.
        if (key.startsWith("rubric:") || !validImage(requested)) return;
        String url = requested.optString("url");
        // An image that is bundled or already on disk but differs from the base is shown too;
        // paint's revision check decides which one stays.
        if (!files.has(url) && !file(url).isFile()) enqueue(key, requested);
        else if (base == null || !url.equals(base.optString("url"))) show(target, key, requested);
    }

    private void show(ImageView target, String key, JSONObject value) {
        if (value == null) return;
        String url = value.optString("url");
        Bitmap bitmap = memory.get(url);
        // A cache hit paints synchronously; otherwise decoding runs on the pool and the result is
        // posted to the main thread, and a failed decode paints nothing.
        if (bitmap != null) { paint(target, key, value.optInt("revision"), bitmap); return; }
        worker.execute(() -> { Bitmap decoded = decodeLocal(url); if (decoded != null) main.post(() -> paint(target, key, value.optInt("revision"), decoded)); });
    }

    private void paint(ImageView target, String key, int revision, Bitmap bitmap) {
        Object current = target.getTag(R.id.catalog_art_revision);
        // A view rebound to another key ignores the result, and a lower revision never replaces a
        // higher one, though an equal one does.
        if (!key.equals(target.getTag(R.id.catalog_art_binding))) return;
        if (current instanceof Integer && revision < (Integer) current) return;
        target.setImageBitmap(bitmap); target.setTag(R.id.catalog_art_revision, revision);
    }

    private Bitmap decodeLocal(String url) {
        Bitmap cached = memory.get(url);
        if (cached != null) return cached;
        try {
            File disk = file(url); Bitmap bitmap = null;
            // Bundled rubric URLs always load from assets even if a file exists; other URLs prefer
            // the downloaded file, then the asset.
            if (url.startsWith("/catalog/rubrics/") && files.has(url)) {
                try (InputStream in = app.getAssets().open("catalog-art/" + files.optString(url))) { bitmap = BitmapFactory.decodeStream(in); }
            } else if (disk.isFile()) bitmap = BitmapFactory.decodeFile(disk.getPath());
            else if (files.has(url)) try (InputStream in = app.getAssets().open("catalog-art/" + files.optString(url))) { bitmap = BitmapFactory.decodeStream(in); }
            // Anything not 512 by 288 is rejected and left out of the cache.
            if (bitmap == null || bitmap.getWidth() != 512 || bitmap.getHeight() != 288) return null;
            memory.put(url, bitmap); return bitmap;
        } catch (Exception e) { return null; }
    }

    private synchronized void enqueue(String key, JSONObject requested) {
        String url = requested.optString("url");
        // Offline requests are not queued, and a URL that failed once is not tried again by this
        // instance.
        if (loading.contains(url) || failed.contains(url) || !MediaNavigation.online(app)) return;
        loading.add(url);
        worker.execute(() -> {
            boolean ok = true;
            try { install(key, requested); } catch (Exception ignored) { ok = false; }
            synchronized (this) { loading.remove(url); if (!ok) failed.add(url); }
            // Notification runs outside the lock because it decodes before posting.
            if (ok) notifyReady(key, requested);
        });
    }

    private void install(String key, JSONObject requested) throws IOException {
        // Only collection images are installed; if the file already exists the download is
        // skipped, but the record is still stored in "ready".
        if (!validImage(requested)
                || !requested.optString("url").startsWith("/catalog/collections/images/"))
            throw new IOException("Invalid collection image");
        String url = requested.optString("url");
        File target = file(url); target.getParentFile().mkdirs();
        if (!target.isFile()) {
            // The temporary file sits in the target directory so the final rename stays within one
            // directory; the finally block deletes it, which does nothing after a successful
            // rename.
            File part = File.createTempFile("art-", ".partial", target.getParentFile());
            HttpURLConnection connection;
            try { connection = route.open("https://media.example" + url); } catch (Throwable t) { part.delete(); throw t; }
            // Both timeouts are 30 seconds, and caches are off so every fetch reaches the route.
            connection.setConnectTimeout(30000); connection.setReadTimeout(30000); connection.setUseCaches(false);
            try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Catalogue image unavailable"); try (InputStream in = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384]; int count; while ((count = in.read(buffer)) != -1) output.write(buffer, 0, count); output.getFD().sync(); }
                // RIFF header whose size field covers the whole file, followed by the WEBP tag
                try (RandomAccessFile check = new RandomAccessFile(part, "r")) { if (check.readInt() != 0x52494646 || Integer.toUnsignedLong(Integer.reverseBytes(check.readInt())) + 8L != check.length() || check.readInt() != 0x57454250) throw new IOException("Incomplete WebP"); }
                // A bounds-only decode checks size and type from the header, then a full decode
                // confirms the pixel data; that bitmap is recycled because it serves only as a
                // check.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(part.getPath(), bounds);
                if (bounds.outWidth != 512 || bounds.outHeight != 288 || !"image/webp".equals(bounds.outMimeType)) throw new IOException("Catalogue image size");
                Bitmap complete = BitmapFactory.decodeFile(part.getPath()); if (complete == null) throw new IOException("Incomplete catalogue image"); complete.recycle();
                if (!part.renameTo(target)) throw new IOException("Catalogue image storage");
            } finally { connection.disconnect(); part.delete(); }
        }
        // Recorded only after the file is in place, so baseFor finds both the entry and its file.
        synchronized (this) { try { ready.put(key, requested); save(); } catch (JSONException e) { throw new IOException(e); } }
    }

    private void notifyReady(String key, JSONObject requested) {
        // The bitmap is decoded once and offered to every tracked view, and paint keeps it only on
        // views still bound to this key.
        Bitmap bitmap = decodeLocal(requested.optString("url")); if (bitmap == null) return;
        main.post(() -> { synchronized (this) { for (Iterator<WeakReference<ImageView>> i = views.iterator(); i.hasNext(); ) { ImageView view = i.next().get(); if (view == null) i.remove(); else paint(view, key, requested.optInt("revision"), bitmap); } } });
    }

    void refresh(JSONObject ignored) throws Exception { }
    synchronized File directory() { return root; }
}
