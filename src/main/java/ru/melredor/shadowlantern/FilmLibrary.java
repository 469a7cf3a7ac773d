/*
 * Keeps downloaded, rendered and imported filmstrips as folders of numbered frame images, each
 * with a title.txt holding title, source key and kind lines, plus optional voice-base.json and
 * archive-audio.json. The three ways in (archive catalog download, PDF rendering, ZIP or CBZ
 * import) each write into a hidden dot-named staging folder, check every frame, and then call
 * publish. Publish makes room under the byte limit and renames the staging folder into place.
 * Every call to list() rescans all storage roots, so size accounting, eviction, trim and find
 * always work from disk. The volatile limit and favorites set decide how many bytes may be used
 * and which films are kept when room is made.
 */
package ru.melredor.shadowlantern;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saved films kept in app or external storage for offline viewing. */
final class FilmLibrary {
    /**
     * Highest number of frames accepted from a PDF, a ZIP or a package manifest.
     */
    private static final int MAX_FRAMES = 300;
    /**
     * Highest number of ZIP entries read before an import is refused, counting directories and
     * skipped files.
     */
    private static final int MAX_ENTRIES = 2000;
    /**
     * Per-entry cap of 16 MiB, applied only to ZIP entries stored as frames or sounds.
     */
    private static final long MAX_FRAME = 16L * 1024L * 1024L;
    /**
     * Total byte cap of 128 MiB for one ZIP import, even when the storage budget is larger.
     */
    private static final long MAX_BYTES = 128L * 1024L * 1024L;
    /** Effectively no size limit, used for external storage. */
    private static final long UNLIMITED = Long.MAX_VALUE / 4;
    /**
     * Matches stored frame names such as 001.img. The zero padding makes name order the same as
     * frame order.
     */
    private static final Pattern FRAME = Pattern.compile("[0-9]{3}\\.img");
    /**
     * Tested against the lower-cased base name, so PHOTO.JPG and a.webp both count as images.
     */
    private static final Pattern IMAGE = Pattern.compile(".*\\.(jpe?g|png|webp)$");
    /**
     * The single shared library that open() creates on its first call.
     */
    private static FilmLibrary instance;

    /**
     * One saved film as found on disk or just published. The frames are sorted files, and the
     * other fields start at defaults that the loaders or other code may overwrite.
     */
    static final class Film {
        final File directory;
        final String title;
        final File[] frames;
        final String sourceKey;
        JSONObject voiceBase;
        /**
         * Parallel to frames: entry i names the sound file for frame i, or is empty when that
         * frame has none.
         */
        String[] archiveAudio = {};
        String kind = "film";
        String id;
        File origin;
        boolean packaged;
        boolean prepared;
        String packMetadata = "";
        String edition = "";
        final Set<String> topics = new LinkedHashSet<>();

        /**
         * The id and origin both start from the folder, so a plain saved film is identified by its
         * folder name.
         */
        Film(File directory, String title, File[] frames, String sourceKey) {
            this.directory = directory;
            this.origin = directory;
            this.id = directory.getName();
            this.title = title;
            this.frames = frames;
            this.sourceKey = sourceKey;
        }

        /**
         * True only when a sound slot exists for every frame, so a zero-length array or one of the
         * wrong length counts as having no archive audio.
         */
        boolean hasArchiveAudio() {
            return archiveAudio.length == frames.length && archiveAudio.length > 0;
        }

        /**
         * Picks a sound id in three steps: an archive key such as archive:su-42 gives su-42, then
         * a copy_key from voiceBase or from the packMetadata JSON gives copy:<key>, and otherwise
         * a saved- id is hashed from the origin path.
         */
        String archiveSoundId() {
            if (sourceKey != null && sourceKey.startsWith("archive:su-")) {
                return sourceKey.substring(8);
            }
            // optString returns an empty string when copy_key is absent, so the isEmpty checks
            // below cover both a missing key and a missing voiceBase.
            String copy = voiceBase == null ? "" : voiceBase.optString("copy_key");
            if (copy.isEmpty() && !packMetadata.isEmpty()) {
                try {
                    JSONObject meta = new JSONObject(packMetadata);
                    copy = meta.optString("copy_key");
                } catch (Exception ignored) {
                }
            }
            // With no copy key, the same origin path always gives the same hex id, so the id stays
            // stable across list() calls.
            return copy.isEmpty() ? "saved-" + Integer.toHexString(origin.getPath().hashCode()) : "copy:" + copy;
        }
    }

    /**
     * A check called by the ZIP import after all entries have passed validation and before any
     * frame is renamed or published. Throwing from it aborts the import, and the staging folder is
     * erased.
     */
    interface Verify {
        void check() throws IOException;
    }

    private final File root;

    /**
     * Removes dot-named folders left in the app root by a save, replacement or removal that never
     * finished. These are the staging, .replaced- and .deleted- folders that list() would skip
     * anyway.
     */
    FilmLibrary(File filesDir) {
        root = new File(filesDir, "films");
        File[] stale = root.listFiles(file -> file.isDirectory() && file.getName().startsWith("."));
        if (stale != null) for (File file : stale) erase(file);
    }

    /**
     * Synchronized lazy singleton: the filesDir of the first call fixes the root, and later
     * arguments are ignored.
     */
    static synchronized FilmLibrary open(File filesDir) {
        if (instance == null) instance = new FilmLibrary(filesDir);
        return instance;
    }

    File savedRoot() {
        return target();
    }

    /**
     * New films go to the folder StorageTargets selects for "diafilms", or to the app's own films
     * folder when it returns null.
     */
    private File target() {
        File selected = StorageTargets.folder("diafilms", true);
        return selected != null ? selected : root;
    }

    /**
     * Byte limit for app-side storage, 100,000,000 by default. It is volatile so setLimit takes
     * effect in other threads without locking.
     */
    private volatile long limit = 100_000_000;
    /**
     * Replaced as a whole by setFavorites with an unmodifiable copy, so readers never see a
     * half-updated set.
     */
    private volatile java.util.Set<String> favorites = java.util.Collections.emptySet();

    /**
     * Bytes a new film may use in parent: unlimited on external storage, otherwise the limit minus
     * the favorite, non-packaged films already in that folder. Example: limit 100,000,000 with
     * 30,000,000 of favorites leaves 70,000,000.
     */
    private long budget(File parent) {
        if (StorageTargets.externalFile(parent)) return UNLIMITED;
        long protectedCache = 0;
        for (Film film : list()) {
            if (!film.packaged && favorite(film) && Objects.equals(film.directory.getParent(), parent.getPath())) {
                protectedCache += size(film.directory);
            }
        }
        // Clamped at zero when favorites already exceed the limit, so any non-empty film then
        // fails the budget check.
        return Math.max(0, limit - protectedCache);
    }

    void setLimit(long value) { limit = value; }
    void setFavorites(Set<String> values) { favorites = Collections.unmodifiableSet(new HashSet<>(values)); }
    /**
     * Example: family:tales:3 becomes family:tales, so every entry of a family shares one favorite
     * flag. A null source key falls back to local:<id>.
     */
    static String favoriteKey(String sourceKey, String fallbackId) {
        if (sourceKey == null) return "local:" + fallbackId;
        return sourceKey.startsWith("family:") ? sourceKey.substring(0, sourceKey.lastIndexOf(':')) : sourceKey;
    }
    boolean favorite(Film film) { return favorites.contains(favoriteKey(film.sourceKey, film.id)); }

    synchronized long usedBytes() {
        long total = 0;
        for (Film film : list()) total += size(film.directory);
        return total;
    }

    /**
     * Removes every removable film that is not a favorite. A package counts as removable only when
     * SiteFilmPackages reports it as owned, and the first failed removal stops with an
     * IOException.
     */
    synchronized void clear() throws IOException {
        for (Film film : list()) {
            if ((!film.packaged || SiteFilmPackages.owned(film.origin)) && !favorite(film) && !remove(film))
                throw new IOException("Не удалось очистить кэш.");
        }
    }

    /**
     * Deletes the oldest removable films, by folder modification time, until the counted bytes fit
     * the limit. Only non-external films that this class may remove are counted, so external ones
     * never push the total over.
     */
    synchronized void trim() throws IOException {
        List<Film> films = list();
        long used = 0;
        for (Film film : films) if ((!film.packaged || SiteFilmPackages.owned(film.origin)) && !StorageTargets.externalFile(film.directory)) used += size(film.directory);
        films.sort(Comparator.comparingLong(film -> film.directory.lastModified()));
        for (Film film : films) {
            if (used <= limit) break;
            // Favorites, packages not owned here and external films are passed over but stay in
            // the loop, so a newer eligible film can still be removed.
            if (favorite(film) || film.packaged && !SiteFilmPackages.owned(film.origin) || StorageTargets.externalFile(film.directory)) continue;
            long old = size(film.directory);
            if (!remove(film)) throw new IOException("Не удалось удалить старую ленту.");
            used -= old;
        }
    }

    /**
     * Exact match on the stored source key. It scans a fresh list(), so a film published a moment
     * ago is found.
     */
    synchronized Film find(String sourceKey) {
        for (Film film : list()) if (sourceKey.equals(film.sourceKey)) return film;
        return null;
    }

    synchronized long favoriteBytes() {
        long total = 0;
        for (Film film : list()) if (favorite(film)) total += size(film.directory);
        return total;
    }

    /**
     * Convenience form with no prepared cache and a progress callback that does nothing.
     */
    Film add(ArchiveCatalog.Film source) throws IOException {
        return add(source, null, (done, total) -> { });
    }

    Film add(ArchiveCatalog.Film source, FrameCache prepared,
             OfflineDownloads.Progress progress) throws IOException {
        return add(source, prepared, progress, null);
    }

    /**
     * Saves a catalog film under key archive:<id>. An existing copy is returned as is unless the
     * source has archive audio that the copy lacks, in which case the film is rebuilt in place and
     * its frames are reused.
     */
    Film add(ArchiveCatalog.Film source, FrameCache prepared,
             OfflineDownloads.Progress progress, JSONObject voiceBase) throws IOException {
        String key = "archive:" + source.id;
        Film existing = find(key);
        if (existing != null && (source.archiveAudio.length == 0 || existing.hasArchiveAudio()))
            return existing;
        // Only frame-based films can be stored; a film with video or without frames is refused
        // before anything is written.
        if (!source.video.isEmpty() || source.frames.length == 0)
            throw new IOException("Для этой ленты доступен только просмотр видео.");
        File parent = existing == null ? target() : existing.directory.getParentFile();
        long budget = budget(parent);
        // budget() has already subtracted the existing film if it is a favorite, so its size is
        // added back because that folder is about to be replaced.
        if (existing != null && favorite(existing)) budget += size(existing.directory);
        String id = "saved-" + UUID.randomUUID();
        // The dot prefix hides the staging folder from list() and lets the constructor sweep it if
        // the save never finishes.
        File temp = StorageTargets.child(parent, "." + id);
        // A new film gets a fresh saved-<uuid> folder next to the staging one, while a rebuild
        // publishes over the existing folder.
        File finalDir = existing == null
                ? StorageTargets.child(temp.getParentFile(), id)
                : existing.directory;
        if (!temp.mkdirs())
            throw new IOException("Не удалось создать папку кэша.");
        try {
            int count = source.frames.length;
            String[] written = new String[count];
            String[] audio = new String[0];
            int audioTotal = 0;
            for (URL url : source.archiveAudio) if (url != null) audioTotal++;
            // Progress counts frames plus non-null audio URLs. Example: 10 frames and 4 sounds
            // report steps out of 14.
            int totalWork = count + audioTotal;
            int done = 0;
            long used = 0;
            for (int i = 0; i < count; i++) {
                written[i] = String.format(Locale.ROOT, "%03d.img", i + 1);
                File output = StorageTargets.child(temp, written[i]);
                try (OutputStream file = StorageTargets.output(output)) {
                    File cached = null;
                    // The old frame is reused only when the frame count matches, so index i points
                    // to the same picture.
                    if (existing != null && existing.frames.length == count) cached = existing.frames[i];
                    if (cached == null && prepared != null) {
                        // A failed prepared download is ignored and the frame is then fetched
                        // directly from the archive.
                        try { cached = prepared.download(source, i); }
                        catch (IOException ignored) { }
                    }
                    if (cached != null) {
                        try (InputStream in = StorageTargets.input(cached)) {
                            byte[] buffer = new byte[32_768];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                // Bytes are counted before each write, so the copy stops as soon
                                // as the running total passes the budget.
                                used += read;
                                if (used > budget)
                                    throw new UiMessages.Problem("Лента не помещается в сохранённые ленты. Увеличьте лимит в настройках памяти.");
                                file.write(buffer, 0, read);
                            }
                        }
                    } else {
                        // The download is handed the bytes still left in the budget and returns
                        // how many it wrote.
                        used += ArchiveCatalog.downloadFrame(source, i, file, budget - used);
                    }
                }
                // Decoding a small preview of up to 320 px confirms the frame is a readable image
                // without loading it at full size.
                Bitmap bitmap = decode(output, 320);
                if (bitmap == null)
                    throw new IOException("Архив отдал повреждённый кадр.");
                bitmap.recycle();
                done++;
                progress.update(done, totalWork);
            }
            if (audioTotal > 0) {
                // The sound array has a slot for every frame, with an empty string where no URL
                // exists, to match what hasArchiveAudio and loadArchiveAudio expect.
                audio = new String[count];
                Arrays.fill(audio, "");
                for (int i = 0; i < count; i++) {
                    if (source.archiveAudio[i] == null) continue;
                    String name = ArchiveFilmSound.name(i);
                    audio[i] = name;
                    try (OutputStream file = StorageTargets.output(StorageTargets.child(temp, name))) {
                        File cached = prepared == null ? null : prepared.audio(source.archiveAudio[i]);
                        if (cached != null) {
                            try (InputStream in = StorageTargets.input(cached)) {
                                byte[] buffer = new byte[32_768];
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    used += read;
                                    if (used > budget)
                                        throw new UiMessages.Problem("Лента не помещается в сохранённые ленты. Увеличьте лимит памяти.");
                                    file.write(buffer, 0, read);
                                }
                            }
                        } else {
                            used += ArchiveFilmSound.download(source.archiveAudio[i],
                                    source.source, file, budget - used);
                        }
                    }
                    progress.update(++done, totalWork);
                }
                writeArchiveAudio(temp, audio);
            }
            // Writes title, key and kind on three lines, the layout that list() and readSaved()
            // read back.
            try (Writer out = new OutputStreamWriter(StorageTargets.output(StorageTargets.child(temp, "title.txt")), StandardCharsets.UTF_8)) {
                out.write(source.title + "\n" + key + "\n" + source.kind);
            }
            writeVoiceBase(temp, voiceBase);
            // After publish the staging folder has been renamed away, so the finally block only
            // erases it when a step failed.
            publish(temp, finalDir, existing);
            File[] files = new File[count];
            // Frame files are rebuilt under the final folder because the staged paths stop
            // existing after the rename.
            for (int i = 0; i < count; i++) files[i] = StorageTargets.child(finalDir, written[i]);
            Film film = new Film(finalDir, source.title, files, key);
            film.kind = source.kind;
            film.voiceBase = voiceBase;
            film.archiveAudio = audio;
            return film;
        } finally {
            if (temp.exists()) erase(temp);
        }
    }

    Film addPdf(File source, String title, String sourceKey) throws IOException {
        return addPdf(source, title, sourceKey, (done, total) -> { });
    }

    Film addPdf(File source, String title, String sourceKey,
                OfflineDownloads.Progress progress) throws IOException {
        return addPdf(source, title, sourceKey, progress, null);
    }

    /**
     * Renders a PDF into JPEG frames under sourceKey. An existing copy is kept when no voice base
     * is given or when the given base matches the one stored with that copy.
     */
    Film addPdf(File source, String title, String sourceKey,
                OfflineDownloads.Progress progress, JSONObject voiceBase) throws IOException {
        Film old = find(sourceKey);
        FilmVoicePackage.Base packageBase = FilmVoicePackage.Base.available(voiceBase);
        if (old != null && (voiceBase == null
                || packageBase != null && packageBase.equals(FilmVoices.localBase(old)))) return old;
        File parent = old == null ? target() : old.directory.getParentFile();
        String id = "saved-" + UUID.randomUUID();
        File temp = StorageTargets.child(parent, "." + id);
        File finalDir = old == null ? StorageTargets.child(temp.getParentFile(), id) : old.directory;
        if (!temp.mkdirs()) throw new IOException("Не удалось создать папку кэша.");
        // Like the archive path, a favorite being replaced has its own size added back to the
        // budget.
        long budget = budget(parent);
        if (old != null && favorite(old)) budget += size(old.directory);
        try {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int pages = renderer.getPageCount();
                // Zero pages or more than MAX_FRAMES pages is refused before any page is rendered.
                if (pages < 1 || pages > MAX_FRAMES)
                    throw new IOException("Не удалось определить кадры диафильма.");
                // A supplied voice base has to describe exactly as many frames as the PDF has
                // pages.
                if (voiceBase != null && (packageBase == null || packageBase.frames != pages))
                    throw new IOException("Озвучка для другой копии.");
                File[] files = new File[pages];
                long used = 0;
                for (int i = 0; i < pages; i++) {
                    String name = String.format(Locale.ROOT, "%03d.img", i + 1);
                    File output = StorageTargets.child(temp, name);
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Longest side is scaled to 1600 px, capped at 1.8 times the page size.
                        // Example: a 612 by 792 page gives 1600/792 ≈ 2.02, capped to 1.8, so 1102
                        // by 1426 pixels.
                        float scale = Math.min(1.8f, 1600f
                                / Math.max(page.getWidth(), page.getHeight()));
                        Bitmap bitmap = Bitmap.createBitmap(
                                Math.max(1, Math.round(page.getWidth() * scale)),
                                Math.max(1, Math.round(page.getHeight() * scale)),
                                Bitmap.Config.ARGB_8888);
                        try {
                            // The white fill shows through transparent page areas; JPEG has no
                            // alpha channel.
                            bitmap.eraseColor(0xffffffff);
                            page.render(bitmap, null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            try (OutputStream file = StorageTargets.output(output)) {
                                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, file))
                                    throw new IOException("Не удалось сохранить кадр.");
                            }
                        } finally {
                            bitmap.recycle();
                        }
                    }
                    // The budget is checked after each page is written, using the compressed file
                    // size.
                    used += output.length();
                    if (used > budget) throw new UiMessages.Problem("Лента не помещается в кэш. Измените лимит в настройках.");
                    files[i] = StorageTargets.child(finalDir, name);
                    progress.update(i + 1, pages);
                }
                try (Writer out = new OutputStreamWriter(StorageTargets.output(StorageTargets.child(temp, "title.txt")), StandardCharsets.UTF_8)) {
                    // Line breaks in the title are replaced with a space so it stays on the first
                    // line of title.txt. No kind line is written, so list() reads these films back
                    // as "film".
                    out.write(title.replaceAll("[\\r\\n]+", " ") + "\n" + sourceKey);
                }
                writeVoiceBase(temp, voiceBase);
                publish(temp, finalDir, old);
                Film film = new Film(finalDir, title, files, sourceKey);
                film.voiceBase = voiceBase;
                return film;
            }
        } finally {
            if (temp.exists()) erase(temp);
        }
    }

    /**
     * Builds the full view from disk on each call: plain saved folders from the app root and the
     * legacy "films" and "diafilms" folders, then packages from those roots and from the slides
     * and external folders.
     */
    synchronized List<Film> list() {
        List<File> result = new ArrayList<>();
        List<File> roots = new ArrayList<>();
        roots.add(root);
        File legacyFilms = StorageTargets.folder("films", false);
        if (legacyFilms != null) roots.add(legacyFilms);
        File diafilms = StorageTargets.folder("diafilms", false);
        if (diafilms != null) roots.add(diafilms);
        for (File rootDir : roots) {
            File[] listed = rootDir.listFiles(entry -> entry.isDirectory()
                    && !entry.getName().startsWith("."));
            if (listed != null) java.util.Collections.addAll(result, listed);
        }
        File[] directories = result.toArray(new File[0]);
        List<Film> films = new ArrayList<>();
        if (directories != null) {
            for (File directory : directories) {
                File[] frames = directory.listFiles(entry -> entry.isFile()
                        && FRAME.matcher(entry.getName()).matches());
                // Folders with no NNN.img frames are skipped.
                if (frames == null || frames.length == 0) continue;
                Arrays.sort(frames);
                // A missing or unreadable title.txt drops the folder from the list through the
                // caught IOException.
                try (BufferedReader input = new BufferedReader(new InputStreamReader(
                        StorageTargets.input(StorageTargets.child(directory, "title.txt")), StandardCharsets.UTF_8))) {
                    String title = input.readLine();
                    String source = input.readLine();
                    // An empty second line means no source key, which favoriteKey then maps to
                    // local:<id>.
                    if (source != null && source.isEmpty()) source = null;
                    if (title != null && !title.isEmpty()) {
                        Film film = new Film(directory, title, frames, source);
                        // A missing third line reads as null and gives the default "film".
                        film.kind = "slides".equals(input.readLine()) ? "slides" : "film";
                        loadVoiceBase(film);
                        loadArchiveAudio(film);
                        films.add(film);
                    }
                } catch (IOException ignored) { }
            }
        }
        films.addAll(FilmPackages.list(root));
        if (legacyFilms != null) films.addAll(FilmPackages.list(legacyFilms));
        if (diafilms != null) films.addAll(FilmPackages.list(diafilms));
        File slides = StorageTargets.folder("slides", false);
        if (slides != null) films.addAll(FilmPackages.list(slides));
        File external = StorageTargets.external();
        if (external != null) films.addAll(FilmPackages.list(external));
        // Sorted case-insensitively by title, with the id breaking ties so the order is stable.
        films.sort(Comparator.comparing((Film film) -> film.title, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(film -> film.id));
        return MediaShelf.physical(films);
    }

    /**
     * Reads one saved folder the same way list() does. It returns null when there are no frames,
     * no title or the title file cannot be read.
     */
    static Film readSaved(File directory) {
        File[] frames = directory.listFiles(file -> file.isFile()
                && FRAME.matcher(file.getName()).matches());
        if (frames == null || frames.length == 0) return null;
        Arrays.sort(frames);
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                StorageTargets.input(StorageTargets.child(directory, "title.txt")), StandardCharsets.UTF_8))) {
            String title = input.readLine();
            String source = input.readLine();
            if (title == null || title.isEmpty()) return null;
            Film film = new Film(directory, title, frames,
                    source == null || source.isEmpty() ? null : source);
            film.kind = "slides".equals(input.readLine()) ? "slides" : "film";
            loadVoiceBase(film);
            loadArchiveAudio(film);
            return film;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * An unreadable or invalid voice-base.json leaves voiceBase null.
     */
    private static void loadVoiceBase(Film film) {
        File file = StorageTargets.child(film.directory, "voice-base.json");
        if (!file.isFile()) return;
        try (InputStream input = StorageTargets.input(file)) {
            film.voiceBase = new JSONObject(TheatrePackage.text(input));
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts the sound list only if every named file exists and is non-empty. Otherwise, or if
     * archive-audio.json is missing, archiveAudio keeps its empty default.
     */
    static void loadArchiveAudio(Film film) {
        try (InputStream input = StorageTargets.input(StorageTargets.child(film.directory, "archive-audio.json"))) {
            String[] names = ArchiveFilmSound.local(new JSONObject(TheatrePackage.text(input)),
                    film.frames.length);
            for (String name : names) {
                if (name.isEmpty()) continue;
                File audio = StorageTargets.child(film.directory, name);
                if (!audio.isFile() || audio.length() == 0) return;
            }
            film.archiveAudio = names;
        } catch (Exception ignored) {
        }
    }

    /**
     * Nothing is written for an empty list, so a film without sounds has no archive-audio.json.
     */
    static void writeArchiveAudio(File directory, String[] names) throws IOException {
        if (names.length == 0) return;
        try (OutputStream output = StorageTargets.output(StorageTargets.child(directory, "archive-audio.json"))) {
            output.write(ArchiveFilmSound.local(names).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Counts only the files directly inside the folder, which is where every film layout here
     * keeps its files. A plain file returns its own length.
     */
    private static long size(File directory) {
        if (directory.isFile()) return directory.length();
        File[] files = directory.listFiles();
        long total = 0;
        if (files != null) for (File file : files) if (file.isFile()) total += file.length();
        return total;
    }

    private static void writeVoiceBase(File directory, JSONObject base) throws IOException {
        if (base == null) return;
        try (OutputStream output = StorageTargets.output(StorageTargets.child(directory, "voice-base.json"))) {
            output.write(base.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Imports a ZIP or CBZ picked through a content resolver. The display name becomes the title,
     * and a failed name query leaves it null so the default title is used.
     */
    Film add(ContentResolver resolver, Uri source) throws IOException {
        String name = null;
        try (Cursor cursor = resolver.query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) throw new IOException("Файл недоступен.");
            return add(input, name, null, 0, null);
        }
    }

    /**
     * Imports frames from a ZIP stream into a new saved film. A film.json manifest may fix frame
     * order, kind, voice base and expected sounds. publicTitle becomes the stored source key, and
     * expectedCount 0 skips the count check.
     */
    Film add(InputStream source, String fallbackName, String publicTitle,
             int expectedCount, Verify verification) throws IOException {
        File parent = target();
        // The import may use at most 128 MiB, even on external storage where budget() is
        // unlimited.
        long budget = Math.min(MAX_BYTES, budget(parent));
        String title = fallbackName;
        if (title != null) {
            // Example: "Сказка.CBZ" becomes "Сказка". Control characters and runs of whitespace
            // become single spaces, and the result is cut to 64 code points so surrogate pairs are
            // never split.
            title = title.replaceFirst("(?i)\\.(zip|cbz)$", "")
                    .replaceAll("[\\p{C}\\s]+", " ").trim();
            if (title.codePointCount(0, title.length()) > 64)
                title = title.substring(0, title.offsetByCodePoints(0, 64));
        }
        if (title == null || title.isEmpty()) title = "Мой диафильм";
        String id = "saved-" + UUID.randomUUID();
        File temp = StorageTargets.child(parent, "." + id);
        if (!temp.mkdirs()) throw new IOException("Не удалось открыть хранилище приложения.");
        File finalDirectory = StorageTargets.child(temp.getParentFile(), id);
        // A TreeMap, so frames are renamed in key order: plain paths in string order, or manifest
        // positions such as 000, 001 as zero-padded keys.
        Map<String, File> frames = new TreeMap<>();
        long remaining = budget;
        Set<String> expectedSound = new HashSet<>();
        Set<String> seen = new HashSet<>();
        String[] audio = new String[0];
        int entries = 0;
        byte[] buffer = new byte[32_768];
        JSONObject voiceBase = null;
        Map<String, Integer> frameIndex = null;
        String kind = "film";
        // The caller's stream stays open when the ZIP reader is closed.
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FilterInputStream(source) {
                    @Override public void close() { }
                }))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (++entries > MAX_ENTRIES)
                    throw new IOException("Слишком много файлов в архиве.");
                // Backslash separators are turned into slashes so paths match the manifest and the
                // __MACOSX test.
                String path = entry.getName().replace('\\', '/');
                String base = path.substring(path.lastIndexOf('/') + 1);
                // Only a film.json at the archive root counts as a manifest; a copy inside a
                // folder is handled like any other entry.
                if (path.equals("film.json")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        // The manifest text is capped at 256 KiB while it is read.
                        if (text.size() + read > 256 * 1024)
                            throw new IOException("Сведения пакета слишком большие.");
                        text.write(buffer, 0, read);
                    }
                    try {
                        JSONObject info = new JSONObject(text.toString("UTF-8"));
                        // JSON in any other format is read and then ignored, and the archive is
                        // imported as plain images.
                        if ("teny-film-1".equals(info.optString("format"))) {
                            // Frames are keyed by position only after a manifest is seen, so a
                            // manifest that arrives after frames is refused.
                            if (!frames.isEmpty())
                                throw new IOException("Сведения пакета должны идти перед кадрами.");
                            kind = "slides".equals(info.optString("content_kind")) ? "slides" : "film";
                            voiceBase = info.optJSONObject("voice_base");
                            JSONArray files = info.getJSONArray("frames");
                            if (files.length() < 1 || files.length() > MAX_FRAMES)
                                throw new IOException("Неверное число кадров пакета.");
                            frameIndex = new HashMap<>();
                            for (int i = 0; i < files.length(); i++) {
                                // Maps each listed path to its position. A repeated path makes put
                                // return the earlier index and is refused.
                                if (frameIndex.put(files.getString(i), i) != null)
                                    throw new IOException("Повтор кадра в пакете.");
                            }
                            if (info.has("archive_audio")) {
                                audio = ArchiveFilmSound.local(
                                        info.getJSONObject("archive_audio"), files.length());
                                for (String name : audio) if (!name.isEmpty()) expectedSound.add(name);
                            }
                        }
                    } catch (JSONException e) {
                        throw new IOException("Не удалось прочитать сведения пакета.", e);
                    }
                    zip.closeEntry();
                    continue;
                }
                // With a manifest only the listed paths count as frames. Without one, any visible,
                // non-directory image outside __MACOSX counts.
                boolean frame = !entry.isDirectory() && !path.startsWith("__MACOSX/")
                        && (frameIndex == null || frameIndex.containsKey(path)) && !base.startsWith(".")
                        && IMAGE.matcher(base.toLowerCase(Locale.ROOT)).matches();
                if (frame && frames.size() >= MAX_FRAMES)
                    throw new IOException("В архиве больше 300 кадров.");
                // Duplicates are checked by the key the frame will be stored under: the path, or
                // its zero-padded manifest position.
                if (frame && frames.containsKey(frameIndex == null ? path
                        : String.format(Locale.ROOT, "%03d", frameIndex.get(path))))
                    throw new IOException("В архиве повторяются имена кадров.");
                // A sound is an entry whose path the manifest's archive_audio named; seen catches
                // a second copy of the same path.
                boolean sound = !entry.isDirectory() && expectedSound.contains(path);
                if (sound && !seen.add(path))
                    throw new IOException("Повтор записи кадра в пакете.");
                // Frames are staged as <entry number>.tmp so two entries with the same base name
                // never overwrite each other. Other entries are read but not stored.
                File output = frame ? StorageTargets.child(temp, entries + ".tmp")
                        : (sound ? StorageTargets.child(temp, path) : null);
                long wrote = 0;
                try (OutputStream file = output == null ? null : StorageTargets.output(output)) {
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        wrote += read;
                        // Every entry, stored or not, uses up the import budget, and each frame or
                        // sound is also held to 16 MiB.
                        remaining -= read;
                        if (remaining < 0 || (frame || sound) && wrote > MAX_FRAME)
                            throw new UiMessages.Problem("Лента не помещается в офлайн-кэш. Увеличьте размер в настройках.");
                        if (file != null) file.write(buffer, 0, read);
                    }
                }
                if (frame) {
                    // A 640 px preview decode rejects frames that are corrupt or not a supported
                    // image.
                    Bitmap bitmap = decode(output, 640);
                    if (bitmap == null) throw new IOException("В архиве есть повреждённый кадр.");
                    bitmap.recycle();
                    if (frameIndex != null)
                        path = String.format(Locale.ROOT, "%03d", frameIndex.get(path));
                    frames.put(path, output);
                }
                zip.closeEntry();
            }
            // A manifest requires every listed frame to be present.
            if (frameIndex != null && frames.size() != frameIndex.size())
                throw new IOException("В пакете отсутствуют кадры.");
            if (frames.isEmpty())
                throw new IOException("В ZIP или CBZ нет кадров JPG, PNG или WebP.");
            if (expectedCount != 0 && frames.size() != expectedCount)
                throw new IOException("Число кадров не совпало с каталогом.");
            // The sounds found must equal the sounds the manifest named, with none missing.
            if (!seen.equals(expectedSound))
                throw new IOException("В пакете отсутствует архивная запись кадра.");
            // The caller's check runs only after all content checks pass and before anything is
            // renamed.
            if (verification != null) verification.check();
            String[] written = new String[frames.size()];
            int index = 0;
            // Renames follow TreeMap order to 001.img, 002.img and so on, the names list()
            // expects.
            for (File frame : frames.values()) {
                String name = String.format(Locale.ROOT, "%03d.img", ++index);
                if (!frame.renameTo(StorageTargets.child(temp, name)))
                    throw new IOException("Не удалось сохранить кадр.");
                written[index - 1] = name;
            }
            try (Writer out = new OutputStreamWriter(StorageTargets.output(StorageTargets.child(temp, "title.txt")), StandardCharsets.UTF_8)) {
                // The second line holds publicTitle, which list() reads back as the source key;
                // when it is null the line is empty and reads as no key.
                out.write(title + "\n" + (publicTitle == null ? "" : publicTitle) + "\n" + kind);
            }
            writeVoiceBase(temp, voiceBase);
            writeArchiveAudio(temp, audio);
            publish(temp, finalDirectory);
            File[] savedFrames = new File[written.length];
            for (int i = 0; i < written.length; i++) savedFrames[i] = StorageTargets.child(finalDirectory, written[i]);
            Film film = new Film(finalDirectory, title, savedFrames, publicTitle);
            film.kind = kind;
            film.voiceBase = voiceBase;
            film.archiveAudio = audio;
            return film;
        } finally {
            if (temp.exists()) erase(temp);
        }
    }

    private synchronized void publish(File source, File finalDirectory) throws IOException {
        publish(source, finalDirectory, null);
    }

    /**
     * Makes room and moves the staging folder to finalDirectory. replacing, if given, is left out
     * of the count because its folder is swapped out.
     */
    private synchronized void publish(File source, File finalDirectory, Film replacing) throws IOException {
        // A staging folder on external storage (a document tree or a folder chosen by path) has no
        // limit, as in budget() and trim().
        long parentLimit = StorageTargets.externalFile(source) ? UNLIMITED : limit;
        long needed = 0;
        File[] files = source.listFiles(File::isFile);
        if (files != null) for (File file : files) needed += file.length();
        List<Film> films = list();
        if (replacing != null) films.removeIf(film -> film.directory.equals(replacing.directory));
        films.sort(Comparator.comparingLong(film -> film.directory.lastModified()));
        // Needed bytes are the staged files plus every non-packaged film already in the same
        // folder, oldest first.
        for (Film film : films) if (!film.packaged && Objects.equals(film.directory.getParent(), source.getParent())) needed += size(film.directory);
        List<Film> evict = new ArrayList<>();
        // Oldest non-packaged, non-favorite films in the same folder are picked until the total
        // fits, but none are deleted yet.
        for (Film film : films) {
            if (needed <= parentLimit) break;
            if (film.packaged || favorite(film) || !Objects.equals(film.directory.getParent(), source.getParent())) continue;
            evict.add(film);
            needed -= size(film.directory);
        }
        // If favorites and packages alone leave too little room, nothing has been changed yet.
        if (needed > parentLimit) throw new UiMessages.Problem("Избранные ленты занимают кэш. Увеличьте лимит или удалите ленту вручную.");
        File replaced = null;
        if (replacing != null) {
            // The current folder is moved aside first, so that if the next rename fails it can be
            // moved back and the old film survives.
            replaced = StorageTargets.child(finalDirectory.getParentFile(), ".replaced-" + UUID.randomUUID());
            if (!finalDirectory.renameTo(replaced))
                throw new IOException("Не удалось дополнить сохранённую ленту.");
        }
        if (!source.renameTo(finalDirectory)) {
            if (replaced != null) replaced.renameTo(finalDirectory);
            throw new IOException("Не удалось сохранить диафильм.");
        }
        // The old copy and the picked films are erased only after the new folder is in place.
        if (replaced != null) erase(replaced);
        for (Film film : evict) erase(film.directory);
    }

    /**
     * Returns a bitmap downsampled to about max pixels on the longest side, or null if the file
     * cannot be read or fails the limits below.
     */
    static Bitmap decode(File file, int max) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header, so size and type are checked before any pixel
        // memory is used.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = StorageTargets.input(file)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        // Refuses empty sizes, a side over 24,000 px, more than 96 million pixels, and any type
        // other than JPEG, PNG or WebP.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || Math.max(bounds.outWidth, bounds.outHeight) > 24_000
                || (long) bounds.outWidth * bounds.outHeight > 96_000_000L
                || !java.util.Arrays.asList("image/jpeg", "image/png", "image/webp").contains(bounds.outMimeType))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > max) scale *= 2;
        options.inSampleSize = scale;
        try (InputStream input = StorageTargets.input(file)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Installs a package file at target for sourceKey. It first works out which older films in the
     * same folder must go to stay within the limit, then replaces, records the package and removes
     * those films and any earlier copies under the same key.
     */
    synchronized void installPackage(File source, File target, String sourceKey)
            throws IOException {
        long parentLimit = StorageTargets.externalFile(source) ? UNLIMITED : limit;
        java.util.List<Film> evict = new java.util.ArrayList<>();
        long needed = source.length();
        // Candidates are films in the source's folder that this class may remove, apart from those
        // with the same source key, which are handled as previous copies below.
        for (Film film : list()) {
            if (!java.util.Objects.equals(film.directory.getParent(), source.getParent())
                    || film.packaged && !SiteFilmPackages.owned(film.origin)
                    || sourceKey.equals(film.sourceKey)) continue;
            evict.add(film);
            needed += size(film.directory);
        }
        evict.sort(java.util.Comparator.comparingLong(film -> film.directory.lastModified()));
        java.util.List<Film> required = new java.util.ArrayList<>();
        // Oldest candidates are picked first and favorites are passed over, until the package plus
        // what remains fits.
        for (Film film : evict) {
            if (needed <= parentLimit) break;
            if (favorite(film)) continue;
            required.add(film);
            needed -= size(film.directory);
        }
        if (needed > parentLimit) throw new UiMessages.Problem(
                "Недостаточно места в сохранённых лентах. Увеличьте лимит или удалите ленту.");
        java.util.List<Film> previous = new java.util.ArrayList<>();
        // Earlier copies under the same key that sit at a different place from target are removed
        // after the install.
        for (Film film : list()) if (sourceKey.equals(film.sourceKey)
                && !film.directory.equals(target) && (!film.packaged || SiteFilmPackages.owned(film.origin)))
            previous.add(film);
        SiteFilmPackages.replace(source, target);
        SiteFilmPackages.remember(target, true);
        for (Film film : required) remove(film);
        for (Film film : previous) remove(film);
        FilmPackages.invalidate(target);
    }

    /**
     * Returns false for a package not owned here, or when the rename fails, and then leaves the
     * film untouched.
     */
    synchronized boolean remove(Film film) {
        if (film.packaged && !SiteFilmPackages.owned(film.origin)) return false;
        // Renaming to a dot-named .deleted- folder hides the film from list() at once, and the
        // constructor sweeps the folder if erasing stops partway.
        File graveyard = StorageTargets.child(film.directory.getParentFile(), ".deleted-" + film.id);
        if (!film.directory.renameTo(graveyard)) return false;
        erase(graveyard);
        SiteFilmPackages.remember(film.origin, false);
        FilmPackages.invalidate(film.origin);
        return true;
    }

    /**
     * Deletes the direct children and then the folder itself, ignoring what File.delete returns.
     */
    private static void erase(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }
}
