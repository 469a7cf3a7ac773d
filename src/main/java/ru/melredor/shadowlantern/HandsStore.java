/*
 * Manages hand-shadow packages (".teny-hands") and voice packs (".teny-voice") on local storage.
 * Bundled asset packages are copied into app storage, and the installed ones are listed. Those are
 * merged with a cached online catalogue into Work rows. Downloads and imports all go the same way:
 * the bytes are spliced into a ".pending" temp file, validated, and then renamed into place.
 * Renames, the catalogue write and the bundled copy run under a lock on HandsStore.class. Voice
 * downloads share a static transfer map and one single-thread executor across all instances.
 * offers() reads only the cached catalogue, so refresh must have stored one before any online
 * offers appear.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandsStore {
    /**
     * Values of entry.kind; LESSON also makes catalogue parsing demand a step_id per figure and
     * exactly the "learn" mode.
     */
    static final String SHOW = "show", LESSON = "lesson";

    /**
     * Callers may throw from update to abort a transfer, as the default voice callback does with
     * InterruptedIOException; total is -1 whenever the size is not known in advance.
     */
    interface Progress {
        void update(String step, long done, long total) throws IOException;
    }

    private static final String INDEX = "https://hands-catalog.example/theatre/hands/catalog.json";
    /**
     * LEGACY_INTRO names a package file that installed() skips even if it sits in the hands
     * folder.
     */
    private static final String CATALOG_SCHEMA = "teny-hands-catalog-1", LEGACY_INTRO = "pervaya-ten-2.0.0.teny-hands";
    private static final String BUILT_IN = "hands/built-in";
    /**
     * Static so every HandsStore instance sees the same transfer for a show revision; keyed in
     * voiceTransfer by scope, entry key and script revision.
     */
    private static final Map<String, VoiceTransfer> voiceTransfers = new ConcurrentHashMap<>();
    /**
     * A single thread means queued voice downloads run one at a time, in submission order.
     */
    private static final ExecutorService voiceDownloads = Executors.newSingleThreadExecutor();
    /**
     * 8 MiB cap used when reading the catalogue, both from the network and from the cache.
     */
    static final int INDEX_BYTES = 8388608;

    private final Context app;
    /**
     * Lessons land directly in the built-in folder and shows in its "shows" subfolder; the class
     * lock stops two threads copying the same asset at once.
     */
    private List<File> bundledPackages() throws IOException {
        File root = new File(app.getFilesDir(), BUILT_IN);
        List<File> files = new ArrayList<>();
        synchronized (HandsStore.class) {
            addBundled(files, "hands/lessons", root);
            addBundled(files, "hands/shows", new File(root, "shows"));
        }
        return files;
    }
    /**
     * Assets are copied only when the target file is missing, so an existing copy is reused
     * without comparing it to the asset. Names are sorted so the returned order is stable. A null
     * listing adds nothing.
     */
    private void addBundled(List<File> files, String folder, File target) throws IOException {
        String[] names = app.getAssets().list(folder);
        if (names == null) return;
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".teny-hands")) continue;
            File installed = new File(target, name);
            if (!installed.isFile()) {
                if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException("Не удалось создать папку встроенных материалов.");
                // The temp file is created in the target folder so renameTo stays on one
                // filesystem and a half-copied file never appears under the final name.
                File pending = File.createTempFile("bundled-", ".pending", target);
                try {
                    try (InputStream source = app.getAssets().open(folder + "/" + name)) {
                        // -1 means no expected size; splice still enforces its 512 MiB cap.
                        splice(source, pending, -1, (step, done, total) -> {});
                    }
                    if (!pending.renameTo(installed))
                        throw new IOException("Не удалось открыть встроенный пакет.");
                } finally {
                    // After a successful rename the pending path no longer exists, so this delete
                    // only cleans up after a failure.
                    pending.delete();
                }
            }
            files.add(installed);
        }
    }
    /**
     * Path-prefix test used by activate so bundled copies are never deleted when a newer version
     * is installed.
     */
    private boolean builtIn(HandsPackage.Entry entry) {
        return entry.file.toPath().startsWith(new File(app.getFilesDir(), BUILT_IN).toPath());
    }

    /**
     * Pairs the newest installed entry with the newest catalogue offer for one key. entry()
     * prefers the local copy. update() is true only when both exist, the offer needs no extra
     * format support, and its version is strictly newer. For example, local 1.2.0 with offer 1.3.0
     * gives true, and offer 1.2.0 gives false.
     */
    static final class Work {
        HandsPackage.Entry local, offer;
        HandsPackage.Entry entry() { return local == null ? offer : local; }
        boolean update() {
            return local != null && offer != null && offer.required.isEmpty()
                    && HandsPackage.compare(offer.version, local.version) > 0;
        }
    }

    /**
     * Keeps the application context, so the store does not hold on to the caller's context.
     */
    HandsStore(Context context) { app = context.getApplicationContext(); }
    private File directory() throws IOException {
        File directory = new File(app.getFilesDir(), "hands");
        // The second isDirectory check covers another thread creating the folder between the first
        // check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
            throw new IOException("Не удалось создать папку «Тени руками».");
        return directory;
    }
    /**
     * Bundled packages come first, then imported files from the hands folder. Each file is opened
     * only to read its entry and is then closed. An unreadable file is logged and skipped, so one
     * broken package does not hide the rest. Every call also copies any bundled asset that is
     * missing.
     */
    List<HandsPackage.Entry> installed() throws Exception {
        List<HandsPackage.Entry> entries = new ArrayList<>();
        List<File> files = bundledPackages();
        File[] imported = directory().listFiles(file -> file.isFile() && file.getName().endsWith(".teny-hands")
                && !file.getName().equals(LEGACY_INTRO));
        if (imported != null) Collections.addAll(files, imported);
        for (File file : files) {
            try (HandsPackage pack = HandsPackage.open(file, app)) {
                entries.add(pack.entry);
            } catch (Exception unreadable) {
                Log.w("HandsStore", "Cannot read local hands package", unreadable);
            }
        }
        return entries;
    }
    List<Work> library(boolean online) throws Exception {
        return library(online, installed());
    }
    /**
     * LinkedHashMap keeps installed keys in local order, with catalogue-only keys appended after
     * them. Where a key repeats, the higher version wins on each side. Passing online=true reads
     * only the cached catalogue and makes no network request.
     */
    List<Work> library(boolean online, List<HandsPackage.Entry> local) {
        Map<String, Work> map = new LinkedHashMap<>();
        for (HandsPackage.Entry entry : local) {
            Work work = map.computeIfAbsent(entry.key(), key -> new Work());
            if (work.local == null || HandsPackage.compare(entry.version, work.local.version) > 0)
                work.local = entry;
        }
        if (online) for (HandsPackage.Entry entry : offers()) {
            Work work = map.computeIfAbsent(entry.key(), key -> new Work());
            if (work.offer == null || HandsPackage.compare(entry.version, work.offer.version) > 0)
                work.offer = entry;
        }
        return new ArrayList<>(map.values());
    }
    /**
     * An empty version matches any installed version; otherwise the match must be exact. Among
     * matches the highest version wins, and the result is null when nothing matches.
     */
    HandsPackage.Entry find(String kind, String contentId, String version) throws Exception {
        HandsPackage.Entry found = null;
        for (HandsPackage.Entry entry : installed()) if (entry.kind.equals(kind) && entry.id.equals(contentId)
                && (version.isEmpty() || entry.version.equals(version)) && (found == null
                || HandsPackage.compare(entry.version, found.version) > 0)) found = entry;
        return found;
    }

    /**
     * The cache file name is passed through NetworkAccess.scoped, so each scope keeps its own
     * catalogue copy.
     */
    private AtomicFile index() { return new AtomicFile(new File(app.getFilesDir(), NetworkAccess.scoped("hands-catalog.json"))); }
    /**
     * A missing cache only means refresh has not stored one yet, so it yields an empty list
     * silently; other failures are logged. Each offer's collections are also recorded with
     * CatalogResources.
     */
    private List<HandsPackage.Entry> offers() {
        try (InputStream input = index().openRead()) {
            List<HandsPackage.Entry> result = catalogue(read(input, INDEX_BYTES));
            for (HandsPackage.Entry offer : result)
                CatalogResources.get(app).rememberCatalogCollections("hands", offer.key(), offer.collections);
            return result;
        } catch (FileNotFoundException expected) {
            return Collections.emptyList();
        } catch (Exception cannot) {
            Log.w("HandsStore", "Cannot read cached hands catalogue", cannot);
            return Collections.emptyList();
        }
    }
    /**
     * Does nothing offline. lastModified is 0 for a missing file, so the age becomes huge and a
     * fetch happens. A negative age, from a clock set back, also forces a fetch. required=true
     * bypasses the CHECK_MS interval.
     */
    void refresh(boolean required) throws Exception {
        if (!MediaNavigation.online(app)) return;
        AtomicFile storage = index();
        long age = System.currentTimeMillis() - storage.getBaseFile().lastModified();
        if (!required && age >= 0 && age < CatalogUpdates.CHECK_MS) return;
        HttpURLConnection connection = TheatreLibrary.connection(INDEX);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(status == HttpURLConnection.HTTP_NOT_FOUND ? "Каталог «Тени руками» ещё не опубликован."
                        : "Сайт не отдал каталог «Тени руками» (HTTP " + status + ").");
            byte[] catalogue;
            try (InputStream input = connection.getInputStream()) { catalogue = read(input, INDEX_BYTES); }
            // Parsing before writing means a malformed or unsupported catalogue throws here and
            // never replaces the cached copy.
            catalogue(catalogue);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            synchronized (HandsStore.class) {
                FileOutputStream output = storage.startWrite();
                // AtomicFile's failWrite restores the previous file, so readers in offers() see
                // either the old catalogue or the new one.
                try { output.write(catalogue); storage.finishWrite(output); }
                catch (IOException cannot) { storage.failWrite(output); throw cannot; }
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Rejects the whole catalogue unless its schema matches. An item whose package schema or
     * standard is unsupported is still listed, with "schema · standard" kept in unsupported, and
     * it skips the mode rule. Modes outside PLAY_MODES are dropped silently.
     */
    static List<HandsPackage.Entry> catalogue(byte[] bytes) throws Exception {
        JSONObject catalogue = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!CATALOG_SCHEMA.equals(catalogue.optString("schema")))
            throw new IOException("Формат каталога «Тени руками» не поддерживается.");
        List<HandsPackage.Entry> entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JSONObject item : HandsPackage.objects(catalogue.getJSONArray("items"))) {
            String packageSchema = HandsPackage.string(item, "package_schema");
            String standard = HandsPackage.string(item, "standard_version");
            String unsupported = HandsPackage.supports(packageSchema, standard) ? ""
                    : packageSchema + " · " + standard;
            Set<String> modes = new LinkedHashSet<>();
            for (int index = 0; index < item.getJSONArray("modes").length(); index++) {
                String mode = item.getJSONArray("modes").getString(index);
                if (Arrays.asList(HandsPackage.PLAY_MODES).contains(mode)) modes.add(mode);
            }
            JSONArray figures = HandsPackage.array(item, "figure_refs");
            // The results of these id and string calls are discarded; only an exception they raise
            // matters, and it rejects the whole catalogue.
            for (JSONObject figure : HandsPackage.objects(figures)) {
                for (String field : new String[] {"figure_id", "pose_id"})
                    HandsPackage.id(figure, field);
                if (LESSON.equals(item.optString("kind"))) HandsPackage.id(figure, "step_id");
                HandsPackage.string(figure, "figure_title");
                HandsPackage.string(figure, "title");
            }
            // duration_ms is optional and defaults to 0; size_bytes must be between 1 byte and 512
            // MiB; both URLs are resolved and checked by url().
            HandsPackage.Entry entry = new HandsPackage.Entry(item, HandsPackage.string(item, "author"),
                    url(item, "cover_url"), item.has("duration_ms")
                    ? HandsPackage.number(item, "duration_ms", 0, Long.MAX_VALUE) : 0, figures, modes, null,
                    HandsPackage.number(item, "size_bytes", 1, 512L * 1024 * 1024),
                    url(item, "package_url"), unsupported);
            // A lesson must offer exactly {"learn"}, and a show must offer "watch" without
            // "learn". For example, a lesson with {learn, watch} fails.
            if (unsupported.isEmpty()) HandsPackage.require(entry.kind.equals(LESSON)
                    ? modes.equals(Collections.singleton("learn"))
                    : modes.contains("watch") && !modes.contains("learn"), "modes");
            // A second item with the same key fails the whole catalogue.
            HandsPackage.require(ids.add(entry.key()), "один выпуск на " + entry.id);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns nothing offline or when the package manifest has no script_revision. Voices come
     * only from offers with the same key and must pass HandsAudio.compatible. A malformed voice
     * list in one offer is swallowed, so the other offers still count.
     */
    List<JSONObject> voiceOffers(HandsPackage pack) {
        List<JSONObject> result = new ArrayList<>();
        if (!MediaNavigation.online(app) || !pack.manifest.has("script_revision")) return result;
        for (HandsPackage.Entry offer : offers()) {
            if (!offer.key().equals(pack.entry.key())) continue;
            try {
                for (JSONObject voice : HandsPackage.objects(offer.voiceOffers))
                    if (HandsAudio.compatible(voice, pack)) result.add(voice);
            } catch (Exception ignored) {}
        }
        return result;
    }
    private static File voiceDirectory(Context context) {
        return new File(context.getFilesDir(), "hands-voices");
    }
    /**
     * Searches the internal voice folder and, when USB storage is present, three folders on it.
     * Each is searched one level deep. The LinkedHashSet drops a File found twice and keeps
     * discovery order.
     */
    static List<File> localVoices(Context context) {
        Set<File> result = new LinkedHashSet<>();
        List<File> folders = new ArrayList<>();
        folders.add(voiceDirectory(context));
        File usb = MediaShelf.usb(context);
        if (usb != null) {
            folders.add(StorageTargets.child(usb, "hands-voices"));
            folders.add(StorageTargets.child(usb, "voices"));
            folders.add(StorageTargets.child(StorageTargets.child(StorageTargets.child(usb, "theatre"), "hands"), "voices"));
        }
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".teny-voice")) result.add(file);
                if (file.isDirectory()) {
                    File[] nested = file.listFiles(child -> child.isFile()
                            && child.getName().endsWith(".teny-voice"));
                    if (nested != null) Collections.addAll(result, nested);
                }
            }
        }
        return new ArrayList<>(result);
    }

    void downloadVoice(HandsPackage pack, JSONObject offer) throws Exception {
        // The default progress only aborts when the thread has been interrupted.
        downloadVoice(pack, offer, (step, done, total) -> {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        });
    }
    void downloadVoice(HandsPackage pack, JSONObject offer, Progress progress) throws Exception {
        if (!MediaNavigation.online(app)) throw new IOException("Онлайн-каталог выключен.");
        HttpURLConnection connection = TheatreLibrary.connection(url(offer, "download_url"));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Не удалось скачать озвучку.");
            try (InputStream input = connection.getInputStream()) {
                installVoice(input, offer, pack, progress);
            }
        } finally { connection.disconnect(); }
    }
    /**
     * With no offer and no pack, installVoice checks only the voice package itself, with no size
     * or catalogue match.
     */
    void importVoice(Uri uri, Progress progress) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Не удалось открыть озвучку.");
            installVoice(input, null, null, progress);
        }
    }
    /**
     * The download goes to a dot-prefixed pending file, then HandsAudio.checkVoice supplies the
     * manifest. With an offer, the length must equal size_bytes, and id, version and the base
     * package_id, script_revision and language (case-insensitive) must match. With a pack too, a
     * trial supplement is built and its directory erased straight away. This only proves the voice
     * fits the package.
     */
    void installVoice(InputStream input, JSONObject offer, HandsPackage pack, Progress progress) throws Exception {
        File directory = voiceDirectory(app);
        Files.createDirectories(directory.toPath());
        File pending = File.createTempFile(".voice-", ".pending", directory);
        try {
            long expected = offer == null ? -1 : HandsPackage.number(offer, "size_bytes", 1,
                    512L * 1024 * 1024);
            splice(input, pending, expected, progress);
            progress.update("Проверка пакета", pending.length(), pending.length());
            JSONObject manifest = HandsAudio.checkVoice(pending);
            String id = manifest.getString("id"), version = manifest.getString("version");
            if (offer != null) {
                JSONObject expectedBase = offer.getJSONObject("base");
                JSONObject actualBase = manifest.getJSONObject("base");
                HandsPackage.require(pending.length() == expected
                        && id.equals(offer.optString("id"))
                        && version.equals(offer.optString("version"))
                        && actualBase.getString("package_id").equals(expectedBase.optString("package_id"))
                        && actualBase.getString("script_revision").equals(expectedBase.optString("script_revision"))
                        && actualBase.getString("language").equalsIgnoreCase(expectedBase.optString("language")),
                        "озвучка не совпадает с каталогом");
                if (pack != null) {
                    HandsAudio.Supplement supplement = HandsAudio.supplement(app, pending, pack);
                    HandsPackage.require(supplement != null, "несовместимая озвучка");
                    TheatrePackage.erase(supplement.directory);
                }
            }
            synchronized (HandsStore.class) {
                // Checked under the lock, just before the rename, so an interrupted download never
                // installs.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // The file name is id-version, which voiceVersion later parses. If that file
                // already exists, it is kept and the new pending copy is discarded by the finally
                // block.
                File target = new File(directory, id + "-" + version + ".teny-voice");
                if (!target.exists() && !pending.renameTo(target))
                    throw new IOException("Не удалось сохранить озвучку.");
            }
        } finally { pending.delete(); }
    }
    VoiceTransfer voiceTransfer(HandsPackage.Entry show) {
        String key = NetworkAccess.scope() + "/" + show.key() + "/" + show.scriptRevision;
        return voiceTransfers.computeIfAbsent(key, ignored -> new VoiceTransfer());
    }
    /**
     * Scans installed voices named "<id>-<version>.teny-voice". The version must be three
     * dot-separated numbers, and a file is read only if its version beats the best found so far.
     * For example, with id "alto", "alto-1.4.0.teny-voice" yields "1.4.0". It counts only when the
     * manifest base matches the offer's package_id, script_revision and language. Returns "" when
     * no base is offered or nothing matches.
     */
    String voiceVersion(JSONObject offer) {
        String prefix = offer.optString("id") + "-";
        JSONObject offered = offer.optJSONObject("base");
        String newest = "";
        if (offered == null) return newest;
        File[] files = voiceDirectory(app).listFiles(file -> file.isFile()
                && file.getName().startsWith(prefix) && file.getName().endsWith(".teny-voice"));
        if (files == null) return newest;
        for (File file : files) {
            String version = file.getName().substring(prefix.length(),
                    file.getName().length() - ".teny-voice".length());
            if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !newest.isEmpty() && HandsPackage.compare(version, newest) <= 0) continue;
            try {
                JSONObject installed = HandsAudio.voiceManifest(file).getJSONObject("base");
                if (offered.getString("package_id").equals(installed.getString("package_id"))
                        && offered.getString("script_revision").equals(installed.getString("script_revision"))
                        && offered.getString("language").equalsIgnoreCase(installed.getString("language")))
                    newest = version;
            } catch (Exception ignored) {}
        }
        return newest;
    }
    /**
     * When transfer.start returns no work, nothing is queued. Otherwise the download runs on the
     * shared single thread. The package is opened only if the show has a local file; otherwise the
     * pack is null. The "Проверка пакета" step switches the transfer to preparing. Any failure
     * ends with the failure message.
     */
    void queueVoice(HandsPackage.Entry show, JSONObject offer, String version) {
        VoiceTransfer transfer = voiceTransfer(show);
        VoiceTransfer.Work work = transfer.start(version, offer.optString("version"), true, true);
        if (work == null) return;
        transfer.attach(work, voiceDownloads.submit(() -> {
            try (HandsPackage pack = show.file == null ? null : HandsPackage.open(show.file, app)) {
                downloadVoice(pack, offer, (step, done, total) -> {
                    if ("Проверка пакета".equals(step))
                        transfer.preparing(work);
                    else
                        transfer.progress(work, done, total);
                });
                transfer.finish(work, "Озвучка готова.", null);
            } catch (Exception error) {
                transfer.finish(work, "Не удалось скачать озвучку.", null);
            }
        }));
    }
    private static String url(JSONObject object, String field) throws Exception {
        URL url = new URL(new URL(INDEX), HandsPackage.string(object, field));
        HandsPackage.require("https".equals(url.getProtocol()) && !url.getHost().isEmpty()
                && url.getUserInfo() == null, field);
        return url.toExternalForm();
    }
    /**
     * Refuses entries that need unsupported format features. Returns the installed entry without
     * any network access when its version is the same as or newer than the remote one.
     */
    HandsPackage.Entry download(HandsPackage.Entry remote, Progress progress) throws Exception {
        if (!MediaNavigation.online(app)) throw new IOException("Онлайн-каталог выключен.");
        if (!remote.required.isEmpty()) throw new IOException("Требуется поддержка формата "
                + remote.required + ".");
        HandsPackage.Entry installed = find(remote.kind, remote.id, "");
        if (installed != null && HandsPackage.compare(installed.version, remote.version) >= 0)
            return installed;
        HttpURLConnection connection = TheatreLibrary.connection(remote.url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Не удалось скачать пакет (HTTP " + status + ").");
            try (InputStream input = connection.getInputStream()) {
                return install(input, remote.size, remote, null, progress);
            }
        } finally { connection.disconnect(); }
    }
    /**
     * The size comes from OpenableColumns.SIZE when the provider gives it; otherwise it is -1, and
     * query failures are ignored. For a file: Uri, the parent folder is passed to install as the
     * library to search.
     */
    HandsPackage.Entry importFile(Uri uri, Progress progress) throws Exception {
        long expected = -1;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) expected = cursor.getLong(0);
        } catch (RuntimeException ignored) {}
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Не удалось открыть файл.");
            File library = null;
            String scheme = uri.getScheme();
            if ("file".equals(scheme) && uri.getPath() != null)
                library = new File(uri.getPath()).getParentFile();
            return install(input, expected, null, library, progress);
        }
    }
    HandsPackage.Entry importFile(File source, File resources,
            Progress progress) throws Exception {
        try (InputStream input = StorageTargets.input(source)) {
            return install(input, source.length(), null, resources, progress);
        }
    }
    /**
     * Runs these steps in order. It checks size and free space, splices to pending, and checks the
     * size against the catalogue. It then reads the manifest and matches id, kind and version
     * against the remote entry. It checks schema support, obtains the bank figures and matches
     * modes, title, author and duration. Last it verifies the package and activates it under the
     * lock. Without a remote entry, the catalogue comparisons are skipped.
     */
    private HandsPackage.Entry install(InputStream input, long expected, HandsPackage.Entry remote,
            File trustedLibrary, Progress progress) throws Exception {
        File directory = directory();
        // An unknown size of -1 passes this check and the free-space check; splice then caps the
        // actual bytes.
        HandsPackage.require(expected <= 512L * 1024 * 1024, "размер архива больше 512 МиБ");
        if (expected > new StatFs(directory.getPath()).getAvailableBytes())
            throw new IOException("Мало места для пакета.");
        File pending = File.createTempFile("hands-", ".pending", directory);
        try {
            splice(input, pending, expected, progress);
            if (remote != null && pending.length() != remote.size)
                throw new IOException("Сайт отдал пакет другого размера.");
            JSONArray bank;
            // The zip is closed before HandsFigure.obtain, which works from the bank array copied
            // out here.
            try (ZipFile zip = new ZipFile(pending)) {
                HandsPackage.inspectDirectory(zip);
                JSONObject manifest = HandsFigure.read(zip, "manifest.json");
                if (remote != null) HandsPackage.require(remote.id.equals(manifest.optString("id"))
                        && remote.kind.equals(manifest.optString("kind"))
                        && remote.version.equals(manifest.optString("version")),
                        "выпуск не совпадает с каталогом");
                if (!HandsPackage.supports(manifest.optString("schema"), manifest.optString("standard_version")))
                    throw new IOException("Эта версия формата постановки не поддерживается.");
                bank = HandsPackage.array(manifest, "bank");
            }
            HandsFigure.obtain(app, bank, trustedLibrary, remote != null, progress);
            try (HandsPackage pack = HandsPackage.open(pending, app)) {
                if (remote != null) HandsPackage.require((pack.entry.modes.equals(remote.modes)
                        && pack.entry.title.equals(remote.title) && pack.entry.author.equals(remote.author)
                        && pack.entry.duration == remote.duration), "выпуск не совпадает с каталогом");
                pack.verify((done, total) -> progress.update("Проверка пакета", done, total));
                synchronized (HandsStore.class) {
                    progress.update("Проверка пакета", 1, 1);
                    return activate(pending, pack);
                }
            }
        } catch (IOException cannot) {
            if (!(cannot instanceof InterruptedIOException)
                    && new StatFs(directory.getPath()).getAvailableBytes() == 0)
                throw new IOException("Мало места для пакета.", cannot);
            throw cannot;
        } finally { pending.delete(); }
    }
    /**
     * Compares the incoming package with installed ones of the same key. If a newer one is
     * installed, that one is returned and the incoming file is dropped. Older versions that are
     * not built-in are queued for deletion. An equal version is accepted only if its archive
     * matches. The new file gets a random UUID name, so versions never collide on disk.
     */
    private HandsPackage.Entry activate(File pending, HandsPackage pack) throws Exception {
        HandsPackage.Entry incoming = pack.entry;
        List<File> removable = new ArrayList<>();
        for (HandsPackage.Entry installed : installed()) {
            if (!installed.key().equals(incoming.key())) continue;
            int order = HandsPackage.compare(installed.version, incoming.version);
            if (order > 0) return installed;
            if (order != 0) {
                if (!builtIn(installed)) removable.add(installed.file);
                continue;
            }
            // The same version may be reinstalled only with identical archive contents.
            try (HandsPackage current = HandsPackage.open(installed.file, app)) {
                // With equal entry counts and every incoming name found with the same size and
                // CRC, the two archives hold the same set of entries.
                boolean identical = pack.zip.size() == current.zip.size();
                for (ZipEntry entry : Collections.list(pack.zip.entries())) {
                    ZipEntry other = current.zip.getEntry(entry.getName());
                    identical &= other != null && other.getSize() == entry.getSize()
                            && other.getCrc() == entry.getCrc();
                }
                if (!identical)
                    throw new IOException("Эта версия уже установлена с другими ресурсами.");
            }
            return installed;
        }
        File target = new File(directory(), UUID.randomUUID() + ".teny-hands");
        if (!pending.renameTo(target)) throw new IOException("Не удалось сохранить пакет.");
        try (HandsPackage saved = HandsPackage.open(target, app)) {
            // Old versions are deleted only after the saved copy opens, so a failed activation
            // never leaves the key with no package.
            for (File old : removable) old.delete();
            return saved.entry;
        } catch (Exception cannot) { target.delete(); throw cannot; }
    }

    /**
     * The 512 MiB cap is checked before writing, so the chunk that crosses it never reaches disk.
     * Progress follows each chunk and reports expected as given, which may be -1. The fsync before
     * closing makes the later rename point at data already on disk.
     */
    static void splice(InputStream input, File output, long expected,
            Progress progress) throws IOException {
        byte[] buffer = new byte[65536];
        long received = 0;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            for (int count; (count = input.read(buffer)) != -1; ) {
                received += count;
                if (received > 512L * 1024 * 1024) throw new IOException("Пакет больше 512 МиБ.");
                progress.update("Получение пакета", received, expected);
                stream.write(buffer, 0, count);
            }
            stream.getFD().sync();
        }
    }
    /**
     * The limit is checked before appending, so exactly maxBytes passes. For example, 8388608
     * bytes fits INDEX_BYTES, and one more byte throws.
     */
    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > maxBytes)
                throw new IOException("Файл превышает допустимый размер.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
    /**
     * The package license comes from the credits file named in the manifest. The "author ·
     * license" lines come from those credits and from each bank figure available locally; missing
     * figures are skipped. The set drops duplicate lines across figures and keeps first-seen
     * order. With no package license, only the resource lines are returned, which may be an empty
     * string.
     */
    String attribution(HandsPackage.Entry entry) throws Exception {
        Set<String> resources = new LinkedHashSet<>();
        String packageLicense;
        try (ZipFile zip = new ZipFile(entry.file)) {
            JSONObject manifest = HandsFigure.read(zip, "manifest.json");
            JSONObject credits = HandsFigure.read(zip, manifest.getString("credits"));
            packageLicense = license(credits.opt("package_license"));
            collectLicenses(resources, credits);
        }
        for (JSONObject use : HandsPackage.objects(entry.bank)) {
            String figureId = use.getString("figure_id"), version = use.getString("version");
            File figure = HandsFigure.available(app, figureId, version);
            if (figure == null) continue;
            try (ZipFile zip = new ZipFile(figure)) {
                collectLicenses(resources, HandsFigure.read(zip,
                        HandsFigure.read(zip, "manifest.json").getString("credits")));
            }
        }
        if (!packageLicense.isEmpty()) {
            String result = UiTexts.text(app, "Лицензия пакета: " + packageLicense);
            if (resources.isEmpty()) return result;
            return result + "\n" + String.join("\n", resources);
        }
        return String.join("\n", resources);
    }
    private void collectLicenses(Set<String> result, JSONObject credits) throws Exception {
        for (JSONObject item : HandsPackage.objects(HandsPackage.array(credits, "resources"))) {
            String value = license(item.opt("license"));
            String author = item.optString("author");
            // Resources missing either an author or a license are left out.
            if (!author.isEmpty() && !value.isEmpty()) result.add(author + " · " + value);
        }
    }
    /**
     * Accepts either an object with an id or a plain string; any other value gives "". One special
     * id is replaced by a localized label.
     */
    private String license(Object value) {
        String id = value instanceof JSONObject ? ((JSONObject) value).optString("id")
                : value instanceof String ? (String) value : "";
        return "LicenseRef-Teny-Author-Review".equals(id)
                ? UiTexts.text(app, "Авторский просмотр") : id;
    }
    /**
     * Tries the portable source first, then the local package at 200 px. Otherwise, when online,
     * it fetches at most 2 MiB and decodes only the bounds first. Images with non-positive sides
     * or sides over 1920 px give null.
     */
    Bitmap cover(HandsPackage.Entry entry) throws Exception {
        if (HandsPortable.contains(app, entry.file)) return HandsPortable.cover(entry);
        if (entry.file != null) {
            try (HandsPackage pack = HandsPackage.open(entry.file, app)) {
                return pack.bitmap(entry.cover, 200);
            }
        }
        if (!MediaNavigation.online(app)) return null;
        HttpURLConnection connection = TheatreLibrary.connection(entry.cover);
        try (InputStream input = connection.getInputStream()) {
            byte[] bytes = read(input, 2 * 1024 * 1024);
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
            if (size.outWidth <= 0 || size.outHeight <= 0
                    || size.outWidth > 1920 || size.outHeight > 1920) return null;
            // Power-of-two subsampling toward a 200 px width. For example, width 1000 gives
            // 1000/200 = 5, then highestOneBit 4, so the bitmap is decoded 250 px wide. Width 150
            // gives 0, and max raises it to 1.
            size.inSampleSize = Math.max(1, Integer.highestOneBit(size.outWidth / 200));
            size.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        } finally { connection.disconnect(); }
    }
    /**
     * In an ordered collection, the result is the same-kind work with part_number + 1. It is null
     * when the current part is the last, or when zero or several candidates exist. A missing
     * part_count counts as Integer.MAX_VALUE.
     */
    static Work next(List<Work> works, HandsPackage.Entry current, String collectionId) {
        JSONObject collection = current.collection(collectionId);
        if (collection != null && "ordered".equals(collection.optString("mode"))) {
            int number = collection.optInt("part_number");
            if (number >= collection.optInt("part_count", Integer.MAX_VALUE)) return null;
            Work result = null;
            for (Work work : works) {
                HandsPackage.Entry entry = work.entry();
                JSONObject found = entry.collection(collectionId);
                if (!entry.kind.equals(current.kind) || found == null
                        || found.optInt("part_number") != number + 1) continue;
                if (result != null) return null;
                result = work;
            }
            return result;
        }
        // Otherwise the "next" ids are followed among same-kind works, and a later work with the
        // same id replaces an earlier one. The walk only rejects cycles. For example, with
        // A.next=B and B.next=A, re-adding A fails and null is returned. When the chain is clean,
        // the direct successor is returned.
        Map<String, Work> visible = new HashMap<>();
        for (Work work : works) if (work.entry().kind.equals(current.kind))
            visible.put(work.entry().id, work);
        Set<String> visited = new HashSet<>();
        visited.add(current.id);
        String id = current.next;
        while (!id.isEmpty()) {
            if (!visited.add(id)) return null;
            Work target = visible.get(id);
            if (target == null) break;
            id = target.entry().next;
        }
        return visible.get(current.next);
    }
}
