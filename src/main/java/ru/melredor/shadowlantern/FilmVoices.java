/*
 * Finds, downloads and prepares voice-over recordings for films, and tracks which recording each
 * film plays. A catalogue of downloadable packs is fetched over the network and cached, while
 * local storage roots and USB folders are scanned for pack files and prepared "voice-" folders.
 * All three sources become Choice values that are ranked by language, pack id, version and default
 * track. The selection is stored per base in shared preferences and can inherit a global mode;
 * playbackMode resolves it for ready, portable and preferredDownload. Downloads run one at a time
 * on a single-thread executor, pause while frame requests are outstanding, and unpack a track's
 * clips into a staging folder that is renamed into place once ready.json is written. Listeners
 * registered through observe are told when a selection or the stored content changes.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per network scope: get builds a new instance whenever NetworkAccess.scope() differs
 * from the scope captured at construction, so the catalogue file and its retry state are never
 * shared between scopes.
 */
final class FilmVoices {
    /**
     * Minimum age of the cached catalogue file before refreshDue reports a refresh is needed.
     */
    static final long CHECK_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Stored selection values besides references of the form "id:track@version": AUTO picks the
     * best match, OFF disables voice-over, and INHERIT, used only per base, defers to the global
     * mode.
     */
    static final String AUTO = "auto", OFF = "off", INHERIT = "inherit";
    static final String READY = "Готовая запись";
    /**
     * Replaced by get when the current network scope no longer equals this instance's scope.
     */
    private static FilmVoices shared;
    private static final String CATALOG = "/film-voices/catalog.json";
    private final Context context;
    private final String scope;
    private final SharedPreferences prefs;
    private final File internal;
    /**
     * AtomicFile keeps the previous catalogue readable until finishWrite succeeds, so a failed
     * write never leaves a truncated file.
     */
    private final AtomicFile catalogue;
    /**
     * Holds "retryAt", the earliest time of the next automatic fetch after a failure, and
     * "streamIndexChecked", the one-time forced refresh flag used by checkAtOpen.
     */
    private final SharedPreferences catalogueState;
    /**
     * Parsed pack headers keyed by path; an entry is reused only while the file's size and
     * modification time are unchanged. Guarded by the synchronized header method.
     */
    private final Map<String, Header> headers = new HashMap<>();
    /**
     * Monitor that serializes prepare, so only one staging folder is being built and cleaned at a
     * time.
     */
    private final Object preparation = new Object();
    /**
     * Monitor guarding frameRequests; pauseForFrame waits on it and the release Runnable from
     * prioritizeFrame notifies it.
     */
    private final Object downloadPriority = new Object();
    /**
     * Runs checkAtOpen's catalogue refresh and ranking off the caller's thread, one check at a
     * time.
     */
    private final ExecutorService discovery = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so downloads queued by acquire run strictly one after another.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final Set<BiConsumer<FilmVoicePackage.Base, Boolean>> listeners = new CopyOnWriteArraySet<>();
    /**
     * One VoiceTransfer per base, created lazily by transfer and kept for the life of this
     * instance.
     */
    private final Map<FilmVoicePackage.Base, VoiceTransfer> transfers = new ConcurrentHashMap<>();
    /**
     * The choice currently being acquired for each base, from the moment acquire queues it until
     * its job ends.
     */
    private final Map<FilmVoicePackage.Base, Choice> pending = new ConcurrentHashMap<>();
    /**
     * Parsed catalogue, replaced as a whole list; null until a cached or fetched catalogue has
     * parsed, which is what hasCatalogue reports.
     */
    private volatile List<Choice> published;
    /**
     * Count of outstanding frame requests; downloads pause while it is above zero.
     */
    private int frameRequests;

    /**
     * Checks for null first because ConcurrentHashMap.get throws on a null key.
     */
    Choice pending(FilmVoicePackage.Base base) { return base == null ? null : pending.get(base); }
    private FilmVoices(Context context) {
        this.context = context;
        // Captured once; get and refresh compare it to the live scope to detect a scope switch.
        scope = NetworkAccess.scope();
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        internal = new File(context.getFilesDir(), "film-voices");
        catalogue = new AtomicFile(new File(internal, NetworkAccess.scoped(scope, "catalog.json")));
        catalogueState = context.getSharedPreferences(
            NetworkAccess.scoped(scope, "film-voice-network"), Context.MODE_PRIVATE);
        // Any failure here (no cached file, unreadable JSON, wrong schema) leaves published null,
        // so the instance starts with no catalogue.
        try (InputStream input = catalogue.openRead()) {
            published = index(new JSONObject(TheatrePackage.text(input)));
        } catch (Exception ignored) {}
    }
    /**
     * Synchronized so concurrent callers cannot build two instances; it stores the application
     * context so the singleton does not hold the caller's context.
     */
    static synchronized FilmVoices get(Context context) {
        if (shared == null || !shared.scope.equals(NetworkAccess.scope()))
            shared = new FilmVoices(context.getApplicationContext());
        return shared;
    }
    /**
     * Accepts only items of kind "film" whose stored voice base declares exactly as many frames as
     * the film has; any parse error yields null.
     */
    static FilmVoicePackage.Base localBase(FilmLibrary.Film film) {
        try {
            if (!"film".equals(film.kind)) return null;
            FilmVoicePackage.Base base = FilmVoicePackage.Base.read(film.voiceBase);
            return base == null || base.frames != film.frames.length ? null : base;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Reads the voice base from the item's playback JSON and requires its edition and copy to
     * equal the item's key and copyKey.
     */
    static FilmVoicePackage.Base catalogBase(CatalogStore.Item item) {
        try {
            if (!"film".equals(item.kind) || item.playback.isEmpty()) return null;
            JSONObject playback = new JSONObject(item.playback);
            FilmVoicePackage.Base base = FilmVoicePackage.Base.read(playback.optJSONObject("voice_base"));
            JSONArray frames = playback.optJSONArray("voice_frames");
            // An empty home_package marks a frame-only item, whose voice_frames list must exist
            // and match the base frame count; for example base.frames 120 with 118 listed frames
            // gives null, while an item with a home package skips that count check.
            boolean frameOnly = playback.optString("home_package").isEmpty();
            return base == null || frameOnly && (frames == null || base.frames != frames.length())
                || !base.edition.equals(item.key) || !base.copy.equals(item.copyKey) ? null : base;
        } catch (Exception ignored) { return null; }
    }
    // Returns the base only when every frame of the opened archive copy matches
    // the voice frames listed in the catalogue entry.
    static FilmVoicePackage.Base openedBase(CatalogStore.Item item, ArchiveCatalog.Film source) {
        try {
            FilmVoicePackage.Base base = catalogBase(item);
            // The opened copy must have no video and the same frame count; frames are then
            // compared one by one as external URL strings against voice_frames, in order.
            if (base == null || source == null || !source.video.isEmpty()
                || source.frames.length != base.frames) return null;
            JSONArray frames = new JSONObject(item.playback).getJSONArray("voice_frames");
            for (int i = 0; i < base.frames; i++)
                if (!source.frames[i].toExternalForm().equals(frames.getString(i))) return null;
            return base;
        } catch (Exception ignored) { return null; }
    }
    boolean hasCatalogue() { return published != null; }
    /**
     * retryAt is written only when a refresh fails and removed when one succeeds, so its presence
     * means the last attempt failed.
     */
    boolean catalogueCheckFailed() { return catalogueState.contains("retryAt"); }
    /**
     * Due only when online, when retryAt has passed or lies more than RETRY_MS ahead (a clock
     * moved backwards), and when there is no catalogue, the file date is in the future, or the
     * file is at least CHECK_MS old. An absent retryAt reads as 0, which is always past.
     */
    boolean refreshDue() {
        long now = System.currentTimeMillis();
        long cachedAge = now - catalogue.getBaseFile().lastModified();
        return MediaNavigation.online(context) && (catalogueState.getLong("retryAt", 0) - now <= 0
            || catalogueState.getLong("retryAt", 0) - now > CatalogUpdates.RETRY_MS)
            && (!hasCatalogue() || cachedAge < 0 || cachedAge >= CHECK_MS);
    }
    /**
     * Synchronized on the catalogue file so concurrent refreshes do not interleave writes. Returns
     * false without touching the network if the scope changed, the device is offline, or, without
     * force, no refresh is due. The body is parsed before it is written, so a catalogue index
     * rejects never replaces the cached copy, and published changes only after the write succeeds.
     */
    boolean refresh(boolean force) throws Exception {
        synchronized (catalogue) {
            if (!scope.equals(NetworkAccess.scope()) || !MediaNavigation.online(context)
                || !force && !refreshDue()) return false;
            try (InputStream input = download(CATALOG)) {
                String text = TheatrePackage.text(input);
                List<Choice> next = index(new JSONObject(text));
                FileOutputStream output = catalogue.startWrite();
                try {
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    catalogue.finishWrite(output);
                } catch (IOException error) {
                    // failWrite discards the partial new file and leaves the previous catalogue in
                    // place.
                    catalogue.failWrite(output);
                    throw error;
                }
                published = next;
                catalogueState.edit().remove("retryAt").apply();
                return true;
            } catch (Exception error) {
                // Every failure, network, parse or write, delays the next automatic attempt by
                // RETRY_MS and is rethrown to the caller.
                catalogueState.edit().putLong("retryAt",
                    System.currentTimeMillis() + CatalogUpdates.RETRY_MS).apply();
                throw error;
            }
        }
    }

    /**
     * A schema other than 1 rejects the whole envelope, while a malformed item is skipped on its
     * own. Each track of each accepted pack becomes a catalogue Choice carrying the download path
     * and declared size, with no local source or prepared folder.
     */
    private static List<Choice> index(JSONObject envelope) throws Exception {
        if (envelope.getInt("schema") != 1) throw FilmVoicePackage.invalid();
        JSONArray items = envelope.getJSONArray("items");
        List<Choice> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                FilmVoicePackage descriptor = FilmVoicePackage.indexItem(item);
                String url = item.getString("download_url");
                long size = item.getLong("size_bytes");
                // The download path must be exactly the one derived from id and version, for
                // example id "a" and version "2" give "/film-voices/packs/a/2.teny-film-voice";
                // any other path or a size below 1 drops the item.
                String expected = "/film-voices/packs/" + descriptor.id + "/"
                    + descriptor.version + ".teny-film-voice";
                if (!url.equals(expected) || size < 1) continue;
                // Shadows the field of the same name; this is the item's own track list, searched
                // for each descriptor track by id.
                JSONArray published = item.getJSONArray("tracks");
                for (FilmVoicePackage.Track track : descriptor.tracks) {
                    JSONArray frames = null;
                    for (int index = 0; index < published.length(); index++) {
                        JSONObject candidate = published.getJSONObject(index);
                        if (!track.id.equals(candidate.optString("id"))) continue;
                        frames = candidate.optJSONArray("stream_frames");
                        break;
                    }
                    // Stream frames whose count differs from the base frame count are discarded,
                    // and the Choice then carries null instead.
                    if (frames != null && frames.length() != descriptor.base.frames) frames = null;
                    found.add(new Choice(descriptor, track, null, url, size, null, false, frames));
                }
            } catch (Exception ignored) {}
        }
        return found;
    }
    /**
     * Only relative catalogue paths reach here; they are appended to a fixed host.
     */
    private static InputStream download(String path) throws IOException {
        HttpURLConnection connection = NetworkAccess.open("https://voices.example" + path);
        // With redirects off, any 3xx response fails the 200 check below instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(12000);
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("Сайт не отдал озвучку.");
            // The returned stream disconnects the connection when closed, so callers must close
            // it; if an error occurs before it is returned, the catch disconnects instead.
            return new FilterInputStream(connection.getInputStream()) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { connection.disconnect(); }
                }
            };
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }
    /**
     * Roots that may hold prepared folders and saved packs: the internal folder always, plus the
     * storage target folder when StorageTargets provides one.
     */
    private List<File> savedRoots() {
        List<File> roots = new ArrayList<>();
        roots.add(internal);
        File external = StorageTargets.folder("film-voices", false);
        if (external != null) roots.add(external);
        return roots;
    }
    /**
     * Adds each USB folder and its film-voices child; these are scanned for pack files only, never
     * for prepared folders.
     */
    private List<File> packRoots() {
        List<File> roots = savedRoots();
        for (File folder : MediaShelf.folders(MediaShelf.usb(context))) {
            roots.add(folder);
            roots.add(StorageTargets.child(folder, "film-voices"));
        }
        return roots;
    }
    /**
     * Where new packs and prepared folders are written: the storage target when enabled, otherwise
     * internal storage. A null folder means the chosen storage is unavailable.
     */
    private File target() throws IOException {
        File root = StorageTargets.enabled()
            ? StorageTargets.folder("film-voices", true) : internal;
        if (root == null) throw new IOException(
            "Выбранное хранилище недоступно для записи. Подключите накопитель.");
        // The second isDirectory check accepts a folder that another thread created between the
        // first check and mkdirs.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory())
            throw new IOException("Не удалось сохранить озвучку.");
        return root;
    }
    /**
     * Synchronized because headers is a plain HashMap. A cached header is returned only while size
     * and modification time still match; otherwise the pack is read again, from a temporary copy
     * for document paths.
     */
    private synchronized FilmVoicePackage header(File file) throws Exception {
        Header cached = headers.get(file.getPath());
        if (cached != null && cached.size == file.length()
            && cached.stamp == file.lastModified()) return cached.pack;
        File working = regular(file);
        try {
            FilmVoicePackage pack = FilmVoicePackage.read(working);
            headers.put(file.getPath(), new Header(file, pack));
            return pack;
        } finally {
            // Deletes only the temporary copy made by regular, never the caller's file.
            if (working != file) working.delete();
        }
    }
    /**
     * ZipFile and FilmVoicePackage.read need a real file, so a DocumentPath is copied into the
     * cache, bounded by the cache's free space; the caller must delete the result when it differs
     * from the argument.
     */
    private File regular(File file) throws IOException {
        if (!(file instanceof DocumentPath)) return file;
        File copy = File.createTempFile("film-voice-", ".zip", context.getCacheDir());
        try (InputStream input = StorageTargets.input(file)) {
            copy(input, copy, copy.getUsableSpace());
            return copy;
        } catch (IOException error) {
            copy.delete();
            throw error;
        }
    }
    /**
     * Results come in a fixed order: prepared folders, then pack files, then catalogue entries.
     * Prepared folders are those named "voice-" with a readable ready.json, which excludes the
     * hidden ".voice-" staging folders. A folder or file that fails to parse is skipped. With
     * readyOnly, only prepared folders are returned.
     */
    private List<Choice> choices(boolean includeCatalogue, boolean readyOnly) {
        List<Choice> found = new ArrayList<>();
        for (File root : savedRoots()) {
            File[] folders = root.listFiles(file -> file.isDirectory()
                && file.getName().startsWith("voice-"));
            if (folders == null) continue;
            for (File folder : folders) try {
                JSONObject ready = read(StorageTargets.child(folder, "ready.json"));
                FilmVoicePackage descriptor = FilmVoicePackage.indexItem(ready);
                FilmVoicePackage.Track track = descriptor.track(ready.getString("track_id"));
                // A prepared Choice has no source, empty url and size 0; its complete flag comes
                // from ready.json.
                if (track != null) found.add(new Choice(descriptor, track, null, "",
                    0, folder, ready.getBoolean("complete")));
            } catch (Exception ignored) {}
        }
        if (readyOnly) return found;
        Set<String> seen = new HashSet<>();
        for (File root : packRoots()) {
            File[] files = root.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT)
                    .endsWith(".teny-film-voice"));
            if (files == null) continue;
            for (File file : files) {
                // Skips a path already seen, since an external root can be listed both as a saved
                // root and under a USB folder.
                if (!seen.add(file.getPath())) continue;
                try {
                    FilmVoicePackage descriptor = header(file);
                    for (FilmVoicePackage.Track track : descriptor.tracks)
                        found.add(new Choice(descriptor, track, file, "", file.length(), null, false));
                } catch (Exception ignored) {}
            }
        }
        List<Choice> published = this.published;
        // Catalogue entries are offered only while online, since they can only be used by
        // downloading.
        if (includeCatalogue && published != null && MediaNavigation.online(context))
            found.addAll(published);
        return found;
    }
    /**
     * Groups recorded tracks of this base by reference, keeping the newer entry when the same
     * reference appears in several places. The TreeMap orders the result by reference string.
     */
    List<Choice> options(FilmVoicePackage.Base base) {
        if (base == null) return Collections.emptyList();
        Map<String, Choice> grouped = new TreeMap<>();
        for (Choice choice : choices(true, false))
            if (base.equals(choice.pack.base) && choice.track.hasRecording()) {
                Choice existing = grouped.get(choice.reference());
                if (existing == null || newer(choice, existing))
                    grouped.put(choice.reference(), choice);
            }
        return new ArrayList<>(grouped.values());
    }
    /**
     * Counts catalogue entries, pack files and complete prepared folders, but not partial ones.
     * Per base it keeps the origin with the highest ordinal; on a tie the existing one stays.
     */
    Map<FilmVoicePackage.Base, String> coverage(boolean includeCatalogue) {
        Map<FilmVoicePackage.Base, VoiceOrigin> best = new HashMap<>();
        for (Choice choice : choices(includeCatalogue, false))
            if (choice.track.hasRecording() && (choice.ready == null || choice.complete))
                best.merge(choice.pack.base, choice.track.origin,
                    (left, right) -> left.ordinal() >= right.ordinal() ? left : right);
        Map<FilmVoicePackage.Base, String> labels = new HashMap<>();
        best.forEach((base, origin) -> labels.put(base, origin.label));
        return labels;
    }
    /**
     * Same filter as coverage, but collects every narration type id per base in the order first
     * met.
     */
    Map<FilmVoicePackage.Base, Set<String>> coverageTypes(boolean includeCatalogue) {
        Map<FilmVoicePackage.Base, Set<String>> found = new HashMap<>();
        for (Choice choice : choices(includeCatalogue, false)) if (choice.track.hasRecording()
            && (choice.ready == null || choice.complete))
            found.computeIfAbsent(choice.pack.base, ignored -> new LinkedHashSet<>())
                .add(NarrationTypes.id(choice.track.origin));
        return found;
    }
    /**
     * Looks up every archive copy of each covered edition, restricted to sourceId unless it is
     * empty. A copy matches when its catalogBase has coverage; each of that base's type ids then
     * maps to the copy. Copies of the same edition merge under item.key, and the copy met first
     * keeps any type id they share.
     */
    Map<String, ArchiveMatch> archiveMatches(CatalogStore archive, String sourceId) {
        Map<FilmVoicePackage.Base, Set<String>> bases = coverageTypes(true);
        Set<String> keys = new HashSet<>();
        for (FilmVoicePackage.Base base : bases.keySet()) keys.add(base.edition);
        Map<String, ArchiveMatch> result = new HashMap<>();
        for (String key : keys) for (CatalogStore.Item item : archive.copies(key)) {
            if (!sourceId.isEmpty() && !sourceId.equals(item.source)) continue;
            Set<String> ids = bases.get(catalogBase(item));
            if (ids == null) continue;
            Map<String, CatalogStore.Item> variants = new LinkedHashMap<>();
            for (String id : ids) variants.put(id, item);
            result.merge(item.key, new ArchiveMatch(item, variants), ArchiveMatch::merge);
        }
        return result;
    }
    /**
     * An archive copy together with the copy that supplies each narration type id; label is
     * derived from the type ids.
     */
    final static class ArchiveMatch {
        final CatalogStore.Item copy;
        final Map<String, CatalogStore.Item> variants;
        final String label;

        /**
         * The label tested here maps to "archive"; any other label maps to the type id of the
         * VoiceOrigin with that label, or "recording" if none has it.
         */
        ArchiveMatch(CatalogStore.Item copy, String typeLabel) {
            this(copy, Collections.singletonMap(
                "Оригинал".equals(typeLabel) ? "archive" : type(typeLabel), copy));
        }
        private static String type(String label) {
            for (VoiceOrigin origin : VoiceOrigin.values())
                if (origin.label.equals(label)) return NarrationTypes.id(origin);
            return "recording";
        }
        ArchiveMatch(CatalogStore.Item copy, Map<String, CatalogStore.Item> variants) {
            this.copy = copy;
            // The map is copied, so later changes to the caller's map do not reach this match.
            this.variants = Collections.unmodifiableMap(new LinkedHashMap<>(variants));
            label = NarrationTypes.labels(variants.keySet());
        }
        /**
         * Entries already in this match win over the other's, and the main copy stays this one's.
         */
        ArchiveMatch merge(ArchiveMatch other) {
            Map<String, CatalogStore.Item> combined = new LinkedHashMap<>(variants);
            other.variants.forEach(combined::putIfAbsent);
            return new ArchiveMatch(copy, combined);
        }
        /**
         * An empty set means no filter. Otherwise surviving ids follow NarrationTypes.IDS order,
         * the main copy becomes the first surviving variant, and null is returned when none
         * survive.
         */
        ArchiveMatch typesOnly(Set<String> enabled) {
            if (enabled.isEmpty()) return this;
            Map<String, CatalogStore.Item> exposed = new LinkedHashMap<>();
            for (String id : NarrationTypes.IDS) if (enabled.contains(id) && variants.containsKey(id))
                exposed.put(id, variants.get(id));
            return exposed.isEmpty() ? null : new ArchiveMatch(exposed.values().iterator().next(), exposed);
        }
        /**
         * An empty id returns the match unchanged; an id with no variant gives null.
         */
        ArchiveMatch typeOnly(String id) {
            CatalogStore.Item item = variants.get(id);
            if (id.isEmpty()) return this;
            return item == null ? null : new ArchiveMatch(item, Collections.singletonMap(id, item));
        }
        /**
         * Equal when the main copies and every variant's copy share copyKey and the type id sets
         * are equal; the label is not compared.
         */
        @Override public boolean equals(Object value) {
            if (!(value instanceof ArchiveMatch)) return false;
            ArchiveMatch other = (ArchiveMatch) value;
            if (!copy.copyKey.equals(other.copy.copyKey)
                || !variants.keySet().equals(other.variants.keySet())) return false;
            for (String id : variants.keySet())
                if (!variants.get(id).copyKey.equals(other.variants.get(id).copyKey)) return false;
            return true;
        }
        @Override public int hashCode() { return Objects.hash(copy.copyKey, label); }
    }
    /**
     * Order of preference: higher version, then complete, then prepared over not prepared, then
     * having a pack file over not. For example, two entries of version 2 where only one is a
     * complete prepared folder: the complete one wins at the second test.
     */
    private static boolean newer(Choice candidate, Choice current) {
        int order = TheatreLibrary.compareVersion(candidate.pack.version, current.pack.version);
        if (order != 0) return order > 0;
        if (candidate.complete != current.complete) return candidate.complete;
        if ((candidate.ready != null) != (current.ready != null)) return candidate.ready != null;
        return candidate.source != null && current.source == null;
    }
    /**
     * The edition and copy are encoded as a JSON array, for example filmVoice:["e","c"], so
     * characters inside the values cannot make two bases share a key.
     */
    private String setting(FilmVoicePackage.Base base) {
        return "filmVoice:" + new JSONArray().put(base.edition).put(base.copy).toString();
    }
    /**
     * A null base reads the global mode, which defaults to AUTO; a per-base key defaults to
     * INHERIT.
     */
    String selection(FilmVoicePackage.Base base) {
        return base == null ? prefs.getString("filmVoiceMode", AUTO)
            : prefs.getString(setting(base), INHERIT);
    }
    /**
     * The public entry point marks the change as explicit and serializes it with followVersion
     * through the instance lock.
     */
    synchronized void select(FilmVoicePackage.Base base, String value) {
        select(base, value, true);
    }
    private void select(FilmVoicePackage.Base base, String value, boolean explicit) {
        String previous = selection(base);
        // commit writes synchronously, so a selection read right after returns the new value.
        if (base == null) prefs.edit().putString("filmVoiceMode", value).commit();
        else if (value.equals(INHERIT)) prefs.edit().remove(setting(base)).commit();
        else prefs.edit().putString(setting(base), value).commit();
        // Listeners run only when the stored value actually changed.
        if (!previous.equals(value)) changed(base, explicit);
    }
    /**
     * Listeners receive the base (null for the global mode) and whether the change was explicit.
     */
    void observe(BiConsumer<FilmVoicePackage.Base, Boolean> listener) {
        listeners.add(listener);
    }
    void forget(BiConsumer<FilmVoicePackage.Base, Boolean> listener) {
        listeners.remove(listener);
    }
    /**
     * Runs on the caller's thread; the copy-on-write set lets a listener call observe or forget
     * while being notified.
     */
    private void changed(FilmVoicePackage.Base base, boolean explicit) {
        for (BiConsumer<FilmVoicePackage.Base, Boolean> listener : listeners)
            listener.accept(base, explicit);
    }
    boolean autoDownload() { return VoiceDownloads.enabled(context, "film"); }
    void autoDownload(boolean value) { VoiceDownloads.enabled(context, "film", value); }

    /**
     * The base must not be null, since ConcurrentHashMap rejects null keys.
     */
    VoiceTransfer transfer(FilmVoicePackage.Base base) {
        return transfers.computeIfAbsent(base, ignored -> new VoiceTransfer());
    }

    /**
     * Returns at once when there is no base, playback is off, the device is offline or a transfer
     * is busy; otherwise the work runs on the discovery thread and ready is called there.
     */
    void checkAtOpen(FilmVoicePackage.Base base, BiConsumer<Choice, Boolean> ready) {
        if (base == null || playbackMode(base).equals(OFF) || !MediaNavigation.online(context)
            || transfer(base).busy()) return;
        discovery.execute(() -> {
            List<Choice> preIndex = published;
            // Forces one refresh when the cached catalogue lists a recorded track for this base
            // without stream frames. The flag is stored before refreshing, so a failed refresh is
            // not forced again.
            boolean reindex = !catalogueState.getBoolean("streamIndexChecked", false) && preIndex != null
                && preIndex.stream().anyMatch(choice -> base.equals(choice.pack.base)
                    && choice.track.mode.equals("recorded") && choice.streamFrames == null);
            if (reindex) catalogueState.edit().putBoolean("streamIndexChecked", true).apply();
            try { refresh(reindex); } catch (Exception ignored) {}
            Choice ownedReady = availableRecording(base);
            Choice downloadable = preferredDownload(base, ownedReady);
            // Busy is checked again because a transfer may have started while the refresh ran.
            if (downloadable == null || transfer(base).busy()) return;
            // The flag tells the callback whether a recording was already available before this
            // offer.
            ready.accept(downloadable, ownedReady != null);
        });
    }

    /**
     * Records the selection before starting so that a selection the user changes during the
     * download is not overwritten. When start returns null nothing is queued. The choice is marked
     * pending and listeners are notified before the job is submitted.
     */
    void acquire(Choice selected, boolean makePreferred, Consumer<String> completed) {
        FilmVoicePackage.Base base = selected.pack.base;
        String previous = selection(base);
        VoiceTransfer transfer = transfer(base);
        VoiceTransfer.Work work = transfer.start(selected.track.label, selected.pack.version,
            makePreferred, selected.source == null);
        if (work == null) return;
        pending.put(base, selected);
        changed(base, false);
        Future<?> job = downloads.submit(() -> {
            try {
                // A plain, non-preferred download is dropped if playback was turned off while the
                // job waited in the queue.
                if (!makePreferred && playbackMode(base).equals(OFF)) {
                    transfer.finish(work, "", null);
                    return;
                }
                // Read before preparing so the preferred switch can tell whether anything was
                // playable before this download.
                Choice readyBeforePrepare = makePreferred ? availableRecording(base) : null;
                Choice owned = prepare(selected, () -> transfer.preparing(work),
                    (done, size) -> transfer.progress(work, done, size));
                String report = owned.complete ? "Озвучка готова." : "Часть реплик недоступна.";
                transfer.finish(work, report, () -> {
                    // A preferred download becomes the selection when it is complete or nothing
                    // was available before, and only if the selection is still the one seen when
                    // acquire started.
                    if (makePreferred && (owned.complete || readyBeforePrepare == null)
                        && previous.equals(selection(base)))
                        select(base, owned.reference());
                    else if (!makePreferred) followVersion(base, previous, owned);
                });
            } catch (Exception error) {
                String reason = UiMessages.failure(error,
                    "Не удалось скачать озвучку. Повторите загрузку.");
                // completed hears of the failure only when finish returns true for this work.
                if (transfer.finish(work, reason, null) && completed != null)
                    completed.accept(reason);
            } finally {
                // The two-argument remove leaves a newer pending choice for the same base
                // untouched.
                pending.remove(base, selected);
            }
        });
        transfer.attach(work, job);
    }

    /**
     * Each call must be matched by exactly one run of the returned Runnable; the last release
     * wakes any download paused in pauseForFrame.
     */
    Runnable prioritizeFrame() {
        synchronized (downloadPriority) { frameRequests++; }
        return () -> {
            synchronized (downloadPriority) {
                if (--frameRequests == 0) downloadPriority.notifyAll();
            }
        };
    }

    /**
     * Blocks the download thread while any frame request is outstanding. An interrupt restores the
     * thread's flag and surfaces as InterruptedIOException, so copy's callers treat it like any
     * other I/O failure.
     */
    private void pauseForFrame() throws InterruptedIOException {
        synchronized (downloadPriority) {
            try {
                while (frameRequests > 0) downloadPriority.wait();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * Hook that copy calls before every buffer read, letting a download yield between chunks.
     */
    private interface ReadPriority { void await() throws IOException; }

    // Refreshes the catalogue and prepares a newer preferred recording when
    // automatic downloads are enabled.
    void downloadPreferred(FilmVoicePackage.Base base) throws Exception {
        if (!autoDownload() || !MediaNavigation.online(context)) return;
        // A failed refresh is ignored so the cached catalogue is still used.
        try { refresh(false); } catch (Exception ignored) {}
        Choice downloadable = preferredDownload(base, availableRecording(base));
        if (downloadable != null) updateVoice(base, downloadable);
    }

    // Prefers a prepared recording, then a pack file that is already present.
    private Choice availableRecording(FilmVoicePackage.Base base) {
        Choice ready = ready(base);
        if (ready != null) return ready;
        return portable(base);
    }

    /**
     * An exact mode "id:track@version" restricts candidates to that key; otherwise the key of the
     * owned recording is required, or any key when nothing is owned. Without an exact mode, tracks
     * with language rank 3 are excluded. The top candidate after sorting is returned only if it is
     * strictly newer than the owned recording.
     */
    private Choice preferredDownload(FilmVoicePackage.Base base, Choice anyOwned) {
        String mode = playbackMode(base);
        if (mode.equals(OFF)) return null;
        boolean exact = mode.contains("@");
        String requiredKey = exact ? mode.substring(0, mode.lastIndexOf('@'))
            : (anyOwned == null ? "" : anyOwned.key());
        String language = UiTexts.language(context);
        List<Choice> available = new ArrayList<>();
        for (Choice choice : options(base))
            if ((requiredKey.isEmpty() || requiredKey.equals(choice.key()))
                && (choice.ready != null || !choice.url.isEmpty())
                && (exact || languageRank(choice, language) < 3)) available.add(choice);
        Comparator<Choice> rank = Comparator.comparingInt(choice -> languageRank(choice, language));
        // Sorted by language rank, pack id, version descending, default track first, then track
        // id, the same order playable uses in automatic mode.
        available.sort(rank.thenComparing(choice -> choice.pack.id)
            .thenComparing((left, right) -> TheatreLibrary.compareVersion(
                right.pack.version, left.pack.version))
            .thenComparing(choice -> !choice.track.id.equals(choice.pack.defaultTrack))
            .thenComparing(choice -> choice.track.id));
        if (available.isEmpty()) return null;
        Choice candidate = available.get(0);
        if (candidate.ready == null && candidate.url.isEmpty()) return null;
        // With nothing owned, compare is 1, so any candidate qualifies. For example, owned version
        // 1.2 with a catalogue 1.3 gives a positive result and 1.3 is returned, while a catalogue
        // offering only 1.2 gives 0 and null.
        int compare = anyOwned == null ? 1 : TheatreLibrary.compareVersion(
            candidate.pack.version, anyOwned.pack.version);
        if (compare <= 0) return null;
        // An exact selection is also never downgraded: a candidate below the version named after
        // the last "@" is refused.
        if (exact && TheatreLibrary.compareVersion(candidate.pack.version,
            mode.substring(mode.lastIndexOf('@') + 1)) < 0) return null;
        return candidate;
    }

    private void updateVoice(FilmVoicePackage.Base base, Choice candidate) throws Exception {
        // Captured before preparing so followVersion moves the selection only if nobody changed it
        // meanwhile.
        String originalSelection = selection(base);
        if (playbackMode(base).equals(OFF)) return;
        Choice prepared = prepare(candidate);
        followVersion(base, originalSelection, prepared);
    }

    // Moves an exact selection of this recording to the prepared version, but only
    // when the recording is complete and the selection has not changed meanwhile.
    private synchronized void followVersion(FilmVoicePackage.Base base, String expectedSelection,
        Choice prepared) {
        if (expectedSelection.startsWith(prepared.key() + "@") && prepared.complete
            && expectedSelection.equals(selection(base)))
            select(base, prepared.reference(), false);
    }

    // Best prepared recording for the current playback mode.
    Choice ready(FilmVoicePackage.Base base) {
        String mode = playbackMode(base);
        if (mode.equals(OFF)) return null;
        // Only prepared folders are considered here.
        List<Choice> saved = choices(false, true);
        return playable(base, mode, saved, false);
    }

    // Best pack file for the current playback mode; packs are not required to
    // be complete.
    Choice portable(FilmVoicePackage.Base base) {
        String mode = playbackMode(base);
        if (mode.equals(OFF)) return null;
        // choices(false, false) also returns prepared folders, but playable drops them in this
        // mode because they have no source file.
        return playable(base, mode, choices(false, false), true);
    }

    /**
     * A null base plays nothing; INHERIT defers to the global mode.
     */
    String playbackMode(FilmVoicePackage.Base base) {
        if (base == null) return OFF;
        String own = selection(base);
        return own.equals(INHERIT) ? selection(null) : own;
    }

    /**
     * In automatic mode, prepared folders must be complete while pack files may be partial; any
     * other mode must equal the Choice's reference exactly. Language ranking applies only in
     * automatic mode.
     */
    private Choice playable(FilmVoicePackage.Base base, String mode, List<Choice> saved,
        boolean allowPartialRecording) {
        boolean automatic = mode.equals(AUTO);
        List<Choice> chosen = new ArrayList<>();
        for (Choice choice : saved)
            if (base.equals(choice.pack.base) && choice.track.hasRecording()
                && (!allowPartialRecording || choice.source != null)
                && (automatic ? (allowPartialRecording || choice.complete) : mode.equals(choice.reference())))
                chosen.add(choice);
        String language = UiTexts.language(context);
        chosen.sort(Comparator.comparingInt((Choice choice) -> automatic ? languageRank(choice, language) : 0)
            .thenComparing(choice -> choice.pack.id)
            .thenComparing((left, right) -> TheatreLibrary.compareVersion(
                right.pack.version, left.pack.version))
            .thenComparing(choice -> !choice.track.id.equals(choice.pack.defaultTrack))
            .thenComparing(choice -> choice.track.id));
        if (chosen.isEmpty()) return null;
        Choice candidate = chosen.get(0);
        // Automatic mode refuses a best match of rank 3, a track neither in the UI language nor
        // the pack's default.
        return automatic && languageRank(candidate, language) == 3 ? null : candidate;
    }

    /**
     * Rank 0 is an exact tag match ignoring case, 1 a match on the primary language, 2 the pack's
     * default track, 3 anything else. For UI language "pt-BR", a track "pt-BR" ranks 0 and "pt"
     * ranks 1.
     */
    private static int languageRank(Choice choice, String language) {
        return choice.track.language.equalsIgnoreCase(language) ? 0
            : choice.track.language.equalsIgnoreCase(Locale.forLanguageTag(language).getLanguage()) ? 1
            : choice.track.id.equals(choice.pack.defaultTrack) ? 2 : 3;
    }
    /**
     * Reads ready.json from the prepared folder on each call and looks up the entry at the frame
     * index; an index out of range or a silent or missing frame (stored as JSON null) gives null.
     */
    static JSONObject clip(Choice choice, int frame) throws Exception {
        if (choice == null) return null;
        JSONArray clips = read(StorageTargets.child(choice.ready, "ready.json"))
            .getJSONArray("clips");
        JSONObject value = clips.optJSONObject(frame);
        if (value == null) return null;
        String name = value.getString("file");
        // The file name must pass safePath and contain no slash, so only files directly inside the
        // prepared folder can be returned.
        if (!FilmVoicePackage.safePath(name) || name.contains("/")) return null;
        File audio = StorageTargets.child(choice.ready, name);
        if (!audio.isFile()) return null;
        // Document-backed audio is returned as a content URI string, plain files as a path.
        String path = audio instanceof DocumentPath
            ? StorageTargets.uri(audio).toString() : audio.getPath();
        return new FilmVoicePackage.Clip(path, value.getLong("start_ms"), value.getLong("end_ms")).json();
    }
    /**
     * Synchronized on the instance. Packs without any recorded track are rejected, and a pack
     * whose id-version file already exists is not copied again.
     */
    synchronized void install(File source) throws Exception {
        FilmVoicePackage descriptor = FilmVoicePackage.read(source);
        if (descriptor.tracks.stream().noneMatch(FilmVoicePackage.Track::hasRecording))
            throw new IOException("В пакете нет готовой озвучки.");
        File destination = target();
        File finalFile = StorageTargets.child(destination,
            descriptor.id + "-" + descriptor.version + ".teny-film-voice");
        if (finalFile.isFile()) return;
        long limit = budget(destination);
        // Copies into a hidden ".incoming" name and renames, so a partial copy never carries the
        // pack's final name; the finally removes it on failure and has nothing left to remove
        // after a successful rename.
        File incoming = StorageTargets.child(destination, "." + UUID.randomUUID() + ".incoming");
        try (InputStream input = new FileInputStream(source)) {
            copy(input, incoming, limit);
            if (!incoming.renameTo(finalFile)) throw new IOException("Не удалось сохранить озвучку.");
        } finally { incoming.delete(); }
    }
    /**
     * Prepares without progress or preparing callbacks.
     */
    Choice prepare(Choice choice) throws Exception { return prepare(choice, null); }
    private Choice prepare(Choice choice, Runnable ready) throws Exception {
        return prepare(choice, ready, null);
    }
    /**
     * Under the preparation lock: an interrupted thread stops first; a complete prepared folder
     * with the same base and reference is reused; a Choice that is already prepared is returned as
     * is.
     */
    private Choice prepare(Choice choice, Runnable ready,
        BiConsumer<Long, Long> progress) throws Exception {
        synchronized (preparation) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            for (Choice existing : choices(false, true)) if (existing.complete
                && existing.pack.base.equals(choice.pack.base)
                && existing.reference().equals(choice.reference())) return existing;
            if (choice.ready != null) return choice;
            File destination = target();
            // Hidden ".voice-" folders followed by a 36-character UUID are staging folders from
            // earlier runs; erasing them is safe only because the lock keeps any other preparation
            // from running.
            File[] incomplete = destination.listFiles(file -> file.isDirectory()
                && file.getName().matches("\\.voice-[0-9a-f-]{36}"));
            if (incomplete != null) for (File folder : incomplete) erase(folder);
            Choice prepared = prepareInto(choice, destination, budget(destination),
                true, ready, progress);
            changed(prepared.pack.base, false);
            return prepared;
        }
    }
    /**
     * Prepares a recording and also keeps its pack file in the target folder. A newer download is
     * chosen only when nothing is owned or automatic downloads are on; otherwise the owned
     * recording is used. When start returns null the work still runs, without progress or status
     * reporting.
     */
    void saveForOffline(FilmVoicePackage.Base base) throws Exception {
        if (base == null || playbackMode(base).equals(OFF)) return;
        Choice owned = availableRecording(base);
        Choice selected = owned != null && !autoDownload() ? null : preferredDownload(base, owned);
        if (selected == null) selected = owned;
        if (selected == null) return;
        VoiceTransfer transfer = transfer(base);
        VoiceTransfer.Work work = transfer.start(selected.track.label,
            selected.pack.version, true, selected.source == null);
        try {
            Choice prepared = prepare(selected, () -> { if (work != null) transfer.preparing(work); },
                (done, size) -> { if (work != null) transfer.progress(work, done, size); });
            File destination = target();
            File finalArchive = StorageTargets.child(destination,
                selected.pack.id + "-" + selected.pack.version + ".teny-film-voice");
            if (!finalArchive.isFile()) {
                Choice download = selected;
                // A prepared choice has neither pack file nor url, so another entry with the same
                // reference that has one is looked for to obtain the pack.
                if (selected.source == null && selected.url.isEmpty()) for (Choice item : choices(true, false))
                    if (item.reference().equals(selected.reference())
                        && (!item.url.isEmpty() || item.source != null)) {
                        download = item;
                        break;
                    }
                File cached = null;
                try {
                    if (download.source != null) {
                        try (InputStream input = StorageTargets.input(download.source)) {
                            cached = File.createTempFile("voice-copy-", ".teny-film-voice",
                                context.getCacheDir());
                            copy(input, cached, budget(destination));
                        }
                    } else if (!download.url.isEmpty()) {
                        cached = File.createTempFile("voice-copy-", ".teny-film-voice",
                            context.getCacheDir());
                        try (InputStream input = new ProgressInput(download(download.url), download.size,
                            (done, size) -> { if (work != null) transfer.progress(work, done, size); })) {
                            // The declared size is both the byte limit and the expected count:
                            // more bytes throw from copy, fewer fail this check.
                            if (copy(input, cached, download.size, this::pauseForFrame) != download.size)
                                throw FilmVoicePackage.invalid();
                        }
                    }
                    if (cached == null) throw new IOException(
                        "Не удалось сохранить исходный пакет озвучки.");
                    FilmVoicePackage original = FilmVoicePackage.read(cached);
                    // The saved pack must be for the same base, id and version as the selection
                    // before it is kept.
                    if (!base.equals(original.base) || !selected.pack.id.equals(original.id)
                        || !selected.pack.version.equals(original.version))
                        throw FilmVoicePackage.invalid();
                    saveArchive(cached, destination, finalArchive.getName(), budget(destination));
                } finally {
                    if (cached != null) cached.delete();
                }
            }
            // After success the selection follows the new version if it named an older version of
            // this recording.
            if (work != null) transfer.finish(work, "Озвучка готова.", () ->
                followVersion(base, selection(base), prepared));
        } catch (Exception error) {
            if (work != null) transfer.finish(work,
                "Не удалось сохранить озвучку.", null);
            throw error;
        }
    }
    /**
     * Builds a prepared folder at a caller-chosen destination, limited by that folder's free space
     * and without saving the pack file.
     */
    Choice preparePortable(Choice choice, File destination) throws Exception {
        return prepareInto(choice, destination, destination.getUsableSpace(), false, null, null);
    }
    // Extracts the track's recordings into a hidden staging folder, writes
    // ready.json and only then renames the folder into place.
    private Choice prepareInto(Choice choice, File destination, long budget, boolean store, Runnable ready,
        BiConsumer<Long, Long> progress) throws Exception {
        if (!choice.track.hasRecording()) throw new IOException("В пакете нет готовой озвучки.");
        long limit = budget;
        // Network downloads go to a cache file; local packs are used in place, or copied to the
        // cache by regular when they are document paths.
        File archive = choice.source == null
            ? File.createTempFile("film-voice-", ".zip", context.getCacheDir())
            : regular(choice.source);
        // The staging name starts with "." so choices ignores it and prepare's cleanup pattern
        // matches it.
        String incompleteName = "voice-" + UUID.randomUUID();
        File staging = StorageTargets.child(destination, "." + incompleteName);
        File verified = StorageTargets.child(destination, incompleteName);
        try {
            if (choice.source == null) {
                // Waits for frame requests before opening the connection, not only between chunks.
                pauseForFrame();
                try (InputStream input = new ProgressInput(download(choice.url),
                    choice.size, progress)) {
                    // Limited by the cache's free space and the declared size; a short download is
                    // an error.
                    if (copy(input, archive, Math.min(archive.getUsableSpace(), choice.size),
                        this::pauseForFrame) != choice.size) throw new IOException(
                        "Озвучка скачалась не полностью.");
                }
            }
            // Called once the archive is local, when unpacking starts.
            if (ready != null) ready.run();
            FilmVoicePackage voicePackage = FilmVoicePackage.read(archive);
            FilmVoicePackage.Track track = voicePackage.track(choice.track.id);
            // The archive must match the chosen pack id, version and base, and still contain the
            // track with recordings.
            if (!choice.pack.id.equals(voicePackage.id) || !choice.pack.version.equals(voicePackage.version)
                || !choice.pack.base.equals(voicePackage.base) || track == null || !track.hasRecording())
                throw FilmVoicePackage.invalid();
            if (!staging.mkdirs()) throw new IOException("Не удалось сохранить озвучку.");
            JSONArray clips = new JSONArray();
            Map<String, File> extracted = new HashMap<>();
            Map<String, Long> durations = new HashMap<>();
            boolean playable = false;
            boolean complete = true;
            // Produces exactly one clips entry per frame, so clip can index it by frame number.
            for (int i = 0; i < track.frames.size(); i++) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                FilmVoicePackage.Frame frame = track.frames.get(i);
                FilmVoicePackage.Clip source = frame.audio;
                File audio = null;
                long start = 0;
                long end = 0;
                if (source != null) {
                    audio = extracted.get(source.path);
                    // Each source file is extracted once as recording-N, where N is the number
                    // already extracted, and reused by later frames; the extension is ".wav" for
                    // WAV sources and ".mp3" otherwise.
                    if (audio == null) {
                        String extension = source.path.toLowerCase(Locale.ROOT).endsWith(".wav") ? ".wav" : ".mp3";
                        audio = StorageTargets.child(staging, "recording-" + extracted.size() + extension);
                        try (ZipFile zipFile = new ZipFile(archive)) {
                            try (InputStream input = zipFile.getInputStream(
                                FilmVoicePackage.requireEntry(zipFile, source.path))) {
                                // The remaining budget shrinks by each extracted file, so all
                                // files together stay within the limit.
                                limit -= copy(input, audio, limit);
                            }
                        }
                        durations.put(source.path, duration(audio));
                        extracted.put(source.path, audio);
                    }
                    // A clip ending after the measured file length is treated as missing; for
                    // example, a file measured at 4000 ms and a clip ending at 4500 ms gives a
                    // null entry. An unreadable duration counts as 0.
                    if (durations.get(source.path) < source.end) audio = null;
                }
                if (audio != null) {
                    start = source.start;
                    end = source.end;
                }
                if (audio != null) {
                    playable = true;
                    clips.put(new JSONObject().put("file", audio.getName())
                        .put("start_ms", start).put("end_ms", end));
                } else {
                    clips.put(JSONObject.NULL);
                    // A missing clip on a silent frame does not make the result incomplete.
                    if (!frame.silent()) complete = false;
                }
            }
            // At least one frame must play; downloads from the catalogue must also be complete,
            // while local packs may be partial.
            if (!playable || !complete && !choice.url.isEmpty()) throw new IOException(
                "Для этой дорожки нет доступной озвучки.");
            JSONArray tracks = new JSONArray();
            for (FilmVoicePackage.Track item : voicePackage.tracks)
                tracks.put(new JSONObject().put("id", item.id).put("label", item.label)
                    .put("language", item.language).put("mode", item.mode)
                    .put("method", item.origin.method).put("reviewed", item.origin.reviewed));
            // ready.json is the record that choices and clip read back: the pack description, the
            // chosen track, completeness and the per-frame clips.
            JSONObject meta = new JSONObject().put("id", voicePackage.id).put("version", voicePackage.version)
                .put("title", voicePackage.title).put("standard_version", "1.0.0")
                .put("base", voicePackage.base.json()).put("default_track", voicePackage.defaultTrack)
                .put("track_id", track.id).put("tracks", tracks).put("complete", complete)
                .put("clips", clips);
            try (OutputStream output = StorageTargets.output(StorageTargets.child(staging, "ready.json"))) {
                output.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Keeps a downloaded archive as a pack file in the same folder, counted against what
            // is left of the budget.
            if (store && choice.source == null) saveArchive(archive, destination,
                voicePackage.id + "-" + voicePackage.version + ".teny-film-voice", limit);
            // The rename comes last, so a "voice-" folder appears only once ready.json has been
            // written.
            if (!staging.renameTo(verified))
                throw new IOException("Не удалось сохранить озвучку.");
            return new Choice(voicePackage, track, choice.source, choice.url, choice.size, verified, complete);
        } finally {
            // Removes only temporary archives, never a pack file used in place, and erases the
            // staging folder if a failure left it behind.
            if (archive != choice.source) archive.delete();
            if (staging.exists()) erase(staging);
        }
    }
    /**
     * Does nothing when the named file already exists; otherwise copies under a hidden temporary
     * name and renames, removing the temporary file on failure.
     */
    private static void saveArchive(File source, File destination, String name, long budget)
        throws IOException {
        File finalFile = StorageTargets.child(destination, name);
        if (finalFile.isFile()) return;
        File incoming = StorageTargets.child(destination,
            "." + UUID.randomUUID() + ".incoming");
        try {
            try (InputStream input = new FileInputStream(source)) {
                copy(input, incoming, budget);
            }
            if (!incoming.renameTo(finalFile))
                throw new IOException("Не удалось сохранить озвучку.");
        } finally {
            incoming.delete();
        }
    }
    /**
     * True only for pack files stored directly in a saved root; packs on USB folders are not
     * counted, so remove never deletes them.
     */
    boolean installed(Choice choice) {
        if (choice.source == null) return false;
        File parent = choice.source.getParentFile();
        return parent != null && savedRoots().stream().anyMatch(root ->
            root.getPath().equals(parent.getPath()));
    }
    /**
     * Erases every prepared folder and installed pack file with the same id, version and base,
     * covering all of the pack's tracks, then notifies listeners with an explicit change.
     */
    void remove(Choice selected) throws IOException {
        for (Choice choice : choices(false, false))
            if (selected.pack.id.equals(choice.pack.id)
                && selected.pack.version.equals(choice.pack.version)
                && selected.pack.base.equals(choice.pack.base)) {
                if (choice.ready != null) erase(choice.ready);
                if (installed(choice) && choice.source.isFile() && !choice.source.delete())
                    throw new IOException("Не удалось удалить озвучку.");
            }
        changed(selected.pack.base, true);
    }
    /**
     * Duration in milliseconds from the media metadata; any failure, including a missing value,
     * gives 0. The retriever is released in every case.
     */
    private long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file instanceof DocumentPath)
                retriever.setDataSource(context, StorageTargets.uri(file));
            else retriever.setDataSource(file.getPath());
            return Long.parseLong(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IOException | RuntimeException missing) {
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }
    /**
     * Storage targets that StorageTargets.externalFile accepts get an effectively unbounded
     * budget. Otherwise the limit is the smaller of free space and the saved-storage policy minus
     * the library's usage and what the destination already holds, floored at 0. For example, a
     * 1000 MB policy with 600 MB of library use and 300 MB in the destination leaves 100 MB.
     */
    private long budget(File destination) {
        if (StorageTargets.externalFile(destination)) return Long.MAX_VALUE / 4;
        long available = destination.getUsableSpace();
        long savedLimit = Math.max(0, StoragePolicy.saved(prefs)
            - FilmLibrary.open(context.getFilesDir()).usedBytes() - used(destination));
        return Math.min(available, savedLimit);
    }
    /**
     * Recursive byte count; unreadable folders add nothing.
     */
    private static long used(File root) {
        if (root.isFile()) return root.length();
        File[] children = root.listFiles();
        long total = 0;
        if (children != null) for (File child : children) total += used(child);
        return total;
    }
    private static long copy(InputStream input, File target, long budget) throws IOException {
        return copy(input, target, budget, () -> {});
    }
    /**
     * Before each 32 KB read it checks for an interrupt and calls the priority hook. The running
     * total is checked against the budget before the chunk is written, so a budget equal to the
     * stream size passes. Returns the bytes copied; a partial target is left for the caller to
     * delete.
     */
    private static long copy(InputStream input, File target, long budget,
        ReadPriority priority) throws IOException {
        try (OutputStream output = StorageTargets.output(target)) {
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            while (!Thread.currentThread().isInterrupted()) {
                priority.await();
                int size = input.read(buffer);
                if (size == -1) return total;
                total += size;
                if (total > budget) throw new UiMessages.Problem(
                    "Недостаточно места для сохранения озвучки.");
                output.write(buffer, 0, size);
            }
            // Reached only when the thread was interrupted between reads.
            throw new InterruptedIOException();
        }
    }
    private static JSONObject read(File file) throws Exception {
        try (InputStream input = StorageTargets.input(file)) {
            return new JSONObject(TheatrePackage.text(input));
        }
    }
    /**
     * Recursive delete; failures are ignored.
     */
    private static void erase(File folder) {
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) erase(child);
        folder.delete();
    }
    /**
     * Size and time stamp are read when the entry is made, right after the pack was parsed.
     */
    private static final class Header {
        final long size;
        final long stamp;
        final FilmVoicePackage pack;
        Header(File file, FilmVoicePackage pack) {
            size = file.length();
            stamp = file.lastModified();
            this.pack = pack;
        }
    }
    /**
     * One track of one pack and where it can be obtained: source for a pack file, url for the
     * catalogue, ready for a prepared folder. complete is read from a prepared folder's
     * ready.json, and streamFrames is set only by the catalogue index.
     */
    static final class Choice {
        final FilmVoicePackage pack;
        final FilmVoicePackage.Track track;
        final File source;
        final String url;
        final long size;
        final File ready;
        final boolean complete;
        final JSONArray streamFrames;
        Choice(FilmVoicePackage pack, FilmVoicePackage.Track track, File source, String url,
            long size, File ready, boolean complete) {
            this(pack, track, source, url, size, ready, complete, null);
        }
        Choice(FilmVoicePackage pack, FilmVoicePackage.Track track, File source, String url,
            long size, File ready, boolean complete, JSONArray streamFrames) {
            this.pack = pack;
            this.track = track;
            this.source = source;
            this.url = url;
            this.size = size;
            this.ready = ready;
            this.complete = complete;
            this.streamFrames = streamFrames;
        }
        /**
         * Pack "p", track "t" and version "2" give key "p:t" and reference "p:t@2"; the reference
         * is what a manual selection stores.
         */
        String key() { return pack.id + ":" + track.id; }
        String reference() { return key() + "@" + pack.version; }
        /**
         * Only a partial prepared folder shows the partial notice; others show the track origin's
         * label.
         */
        String label() { return ready == null || complete ? track.origin.label : "Часть реплик недоступна."; }
    }
}
