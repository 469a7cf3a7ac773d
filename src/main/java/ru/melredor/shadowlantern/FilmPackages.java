/*
 * Lists CBZ/ZIP archives in a folder and turns each into a FilmLibrary.Film, either from a
 * film.json manifest or, when there is none, from the file name alone. Parsed headers are cached
 * by path and re-read when the archive's size or modification time changes. cover decodes a
 * preview image from an archive. prepare extracts a film's frames into numbered NNN.img files,
 * plus any audio entries it lists, into one cache directory, then writes a marker so a later call
 * for the same archive reuses the extraction. list, invalidate, prepare and clear are synchronized
 * on the class, so the header map and the cache directory are touched under one lock.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads CBZ film packages and unpacks their frames into a private cache. */
final class FilmPackages {
    /**
     * Caps both the manifest's frame count in read and the number of frames extracted in prepare.
     */
    private static final int MAX_FRAMES = 300;
    /**
     * In prepare this per-entry cap applies only to frames and audio entries; every other entry
     * still counts against the cache budget.
     */
    private static final long MAX_FRAME_BYTES = 16L * 1024 * 1024;
    /**
     * MAX_ENTRIES counts every entry prepare meets, including directories and skipped files;
     * MAX_DIRECTORIES bounds how many directory entries read passes over while looking for the
     * first file.
     */
    private static final int MAX_ENTRIES = 2000, MAX_DIRECTORIES = 8;
    private static final int BUFFER_BYTES = 32 * 1024;
    /**
     * A manifest whose "format" is anything other than this exact string makes read reject the
     * package.
     */
    private static final String FORMAT = "teny-film-1";

    /**
     * Keyed by path string; only the synchronized methods list and invalidate touch it.
     */
    private static final Map<String, Cached> headers = new HashMap<>();

    private static final class Cached {
        long stamp, size; FilmLibrary.Film film;
        Cached(File file, FilmLibrary.Film value) { stamp = file.lastModified(); size = file.length(); film = value; }
    }

    static synchronized void invalidate(File cbz) { headers.remove(cbz.getPath()); }

    /**
     * Returns films in the order listFiles gives; an archive whose read throws is left out
     * silently, and a null root or an unreadable folder gives an empty list.
     */
    static synchronized List<FilmLibrary.Film> list(File root) {
        List<FilmLibrary.Film> videos = new ArrayList<>();
        if (root == null) return videos;
        File[] archives = root.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(cbz|zip)$"));
        if (archives != null) for (File archive : archives) try {
            Cached cached = headers.get(archive.getPath());
            // A cached header is reused only while both the modification time and the length still
            // match the file on disk.
            if (cached == null || cached.stamp != archive.lastModified() || cached.size != archive.length()) {
                cached = new Cached(archive, read(archive));
                headers.put(archive.getPath(), cached);
            }
            videos.add(cached.film);
        } catch (Exception ignored) {}
        return videos;
    }

    /**
     * Reads to the end of the current stream, failing as soon as the total would pass max; the
     * check runs before each write, so the output never exceeds max.
     */
    private static String text(java.io.InputStream input, int max) throws java.io.IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > max) throw new java.io.IOException("Сведения пакета слишком большие.");
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    static FilmLibrary.Film read(File cbz) throws Exception {
        JSONObject manifest = null;
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(StorageTargets.input(cbz)))) {
            int directories = 0; ZipEntry entry;
            // Only the first non-directory entry is inspected.
            while (directories < MAX_DIRECTORIES && (entry = input.getNextEntry()) != null) {
                if (entry.isDirectory()) directories++;
                else {
                    // A manifest.json with a shadow-theatre schema is rejected; any other
                    // manifest.json leaves the manifest null, so the archive is treated as a plain
                    // image package.
                    if (entry.getName().equals("manifest.json")) {
                        JSONObject prefixed = new JSONObject(text(input, 256 * 1024));
                        if (prefixed.optString("schema").startsWith("teny-theatre-"))
                            throw new java.io.IOException("Это пакет театра теней.");
                    } else if (entry.getName().equals("film.json"))
                        manifest = new JSONObject(text(input, 256 * 1024));
                    break;
                }
            }
        }
        if (manifest != null && !FORMAT.equals(manifest.optString("format")))
            throw new java.io.IOException("Версия пакета не поддерживается.");
        // Without a manifest, the title is the file name minus its extension, matched
        // case-insensitively; for example, "Tale.CBZ" becomes "Tale".
        String title = manifest == null ? cbz.getName().replaceFirst("(?i)\\.(cbz|zip)$", "")
                : manifest.getString("title");
        String key = manifest == null ? "package:" + cbz.getName()
                : manifest.optString("playback_key", "package:" + cbz.getName());
        // A copy_key is used only when the key still carries the package: prefix. It is split at
        // the first colon, so "a:b:c" gives "a" and "b:c". A missing colon or a leading one leaves
        // the key unchanged.
        if (manifest != null && key.startsWith("package:") && manifest.has("copy_key")) {
            String copyKey = manifest.getString("copy_key"); int split = copyKey.indexOf(':');
            if (split > 0) key = EditionState.playback(copyKey.substring(0, split),
                    copyKey.substring(split + 1));
        }
        // When a manifest is present, "frames" is required: getJSONArray throws if it is absent.
        JSONArray frames = manifest == null ? null : manifest.getJSONArray("frames");
        int count = frames == null ? 0 : frames.length();
        if (count > MAX_FRAMES) throw new java.io.IOException("В пакете больше 300 кадров.");
        // The frame array holds count null slots; real files are attached only by prepare through
        // ready.
        FilmLibrary.Film film = new FilmLibrary.Film(cbz, title, new File[count], key);
        film.packaged = true;
        // A film without a manifest keeps zero frames and the Film defaults for every other field.
        if (manifest == null) return film;
        film.kind = manifest.optString("content_kind", "film");
        film.packMetadata = manifest.toString();
        film.voiceBase = manifest.optJSONObject("voice_base");
        if (manifest.has("archive_audio"))
            film.archiveAudio = ArchiveFilmSound.local(manifest.getJSONObject("archive_audio"), count);
        film.edition = manifest.optString("edition_id");
        JSONArray rawTopics = manifest.optJSONArray("topics");
        if (rawTopics != null) for (int i = 0; i < rawTopics.length(); i++)
            film.topics.add(rawTopics.getString(i));
        return film;
    }

    /** Decodes the first image entry at half size as the cover, skipping at
     * most 8 other entries and giving up on images over 16 MiB. */
    static Bitmap cover(FilmLibrary.Film film) throws IOException {
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(
                StorageTargets.input(film.directory)))) {
            ZipEntry entry; int scanned = 0;
            // scanned is incremented before each getNextEntry call, so at most eight entries are
            // examined in total.
            while (scanned++ < 8 && (entry = input.getNextEntry()) != null) {
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")
                        && !name.endsWith(".png") && !name.endsWith(".webp")) {
                    input.closeEntry(); continue;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // An oversized image gives a null cover rather than an exception.
                    if (output.size() + read > 16L * 1024 * 1024) return null;
                    output.write(buffer, 0, read);
                }
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 2000×3000 image decodes to 1000×1500.
                options.inSampleSize = 2;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            return null;
        }
    }

    /** Private CBZ playback cache. */
    static File root(Context context) {
        return new File(context.getCacheDir(), "portable-film");
    }

    /**
     * The preference is in decimal megabytes; the default of 100 gives 100,000,000 bytes. Because
     * the factor is long, the product cannot overflow int.
     */
    static long limit(Context context) {
        return context.getSharedPreferences("lantern", 0)
                .getInt("portableCacheMb", 100) * 1_000_000L;
    }

    /**
     * Sums only the direct children of the cache directory, so files inside subdirectories are not
     * counted.
     */
    static long used(Context context) {
        File[] files = root(context).listFiles();
        long size = 0;
        if (files != null) for (File file : files) size += file.length();
        return size;
    }

    static synchronized void clear(Context context) {
        erase(root(context));
        erase(SiteFilmPackages.cache(context));
    }

    /**
     * Deletes depth-first so that each directory is empty before its own delete; failed deletions
     * are ignored.
     */
    private static void erase(File root) {
        File[] children = root.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) erase(child); else child.delete();
        }
        root.delete();
    }

    private static FilmLibrary.Film ready(File root, FilmLibrary.Film source) throws IOException {
        // Picks only three-digit NNN.img names. Zero padding makes the lexical sort match numeric
        // order, so 002 comes before 010.
        File[] cached = root.listFiles(file -> file.getName().matches("[0-9]{3}\\.img"));
        if (cached == null || cached.length == 0) throw new IOException("В CBZ нет кадров.");
        Arrays.sort(cached);
        FilmLibrary.Film result = new FilmLibrary.Film(root, source.title, cached, source.sourceKey);
        result.id = source.id; result.origin = source.origin; result.kind = source.kind;
        result.packaged = true; result.prepared = true; result.edition = source.edition;
        result.packMetadata = source.packMetadata; result.voiceBase = source.voiceBase;
        result.archiveAudio = source.archiveAudio; result.topics.addAll(source.topics);
        return result;
    }

    /**
     * Resolves names such as "../x" or absolute paths canonically; anything not strictly below
     * root, including root itself, is rejected.
     */
    private static File inside(File root, String name) throws IOException {
        File file = new File(root, name);
        String base = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base))
            throw new IOException("Недопустимое имя записи в CBZ.");
        return file;
    }

    private static final class BitmapCheck {
        static void check(File file) throws IOException {
            // A frame counts as corrupt when decoding returns null; the bitmap is recycled at once
            // because only validity matters here.
            Bitmap frame = FilmLibrary.decode(file, 320);
            if (frame == null) throw new IOException("Повреждённый кадр в CBZ.");
            frame.recycle();
        }
    }

    /** Unpacks the frames and listed audio entries of a package into the cache,
     * reusing the previous extraction when it was made from the same file. */
    static synchronized FilmLibrary.Film prepare(Context context,
            FilmLibrary.Film source) throws Exception {
        File root = root(context), marker = new File(root, "complete.txt");
        // The path, length and modification time, joined by newlines, identify which archive the
        // cache was built from.
        String stamp = source.directory.getPath() + '\n' + source.directory.length()
                + '\n' + source.directory.lastModified();
        // Reuse needs the marker, a cache within the size limit and an identical stamp; any read
        // failure falls through to a fresh extraction.
        if (marker.isFile() && used(context) <= limit(context)) try (InputStream input = new FileInputStream(marker)) {
            if (stamp.equals(text(input, 16 * 1024))) return ready(root, source);
        } catch (IOException ignored) {}
        // The old contents are wiped first, so mkdirs must create the directory afresh.
        erase(root);
        if (!root.mkdirs())
            throw new IOException("Не удалось открыть временный кэш ленты.");
        // Stays false on every exception path, so the finally block erases a partial extraction.
        boolean complete = false;
        try {
            JSONObject metadata = source.packMetadata.isEmpty() ? null
                    : new JSONObject(source.packMetadata);
            // Maps each listed entry name to its 1-based slot: with frames ["a.png", "b.png"],
            // a.png is written as 001.img and b.png as 002.img.
            Map<String, Integer> expected = new HashMap<>();
            if (metadata != null) {
                JSONArray names = metadata.getJSONArray("frames");
                for (int i = 0; i < names.length(); i++)
                    if (expected.put(names.getString(i), i + 1) != null)
                        throw new IOException("Повторяющиеся кадры в пакете.");
            }
            Set<String> audio = new HashSet<>(), written = new HashSet<>();
            for (String name : source.archiveAudio) if (!name.isEmpty()) audio.add(name);
            Map<String, File> frames = new TreeMap<>(); ZipEntry entry;
            // The budget is charged for every byte read, including entries that are skipped and
            // never written.
            int entries = 0; long remaining = limit(context);
            try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(StorageTargets.input(source.directory)))) {
                byte[] buffer = new byte[BUFFER_BYTES];
                while ((entry = input.getNextEntry()) != null) {
                    if (++entries > MAX_ENTRIES)
                        throw new IOException("Слишком много файлов в CBZ.");
                    String name = entry.getName();
                    // With a manifest, only the listed names are frames; without one, image files
                    // count, except those under __MACOSX/ and cover.jpg.
                    boolean archiveFrame = !entry.isDirectory() && (metadata != null
                            ? expected.containsKey(name)
                            : !name.startsWith("__MACOSX/") && !name.equalsIgnoreCase("cover.jpg")
                            && name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)$"));
                    if (archiveFrame && frames.size() >= MAX_FRAMES)
                        throw new IOException("В пакете больше 300 кадров.");
                    // Here "frame" marks an audio entry listed in archiveAudio; the written set
                    // catches the same name appearing twice.
                    boolean frame = !entry.isDirectory() && audio.contains(name);
                    if (frame && !written.add(name))
                        throw new IOException("Повтор записи кадра в CBZ.");
                    // Without a manifest, frames are numbered in arrival order for now and
                    // renumbered by name later.
                    File output = archiveFrame ? new File(root, String.format(
                            Locale.ROOT, "%03d.img", metadata != null ? expected.get(name)
                            : frames.size() + 1)) : frame ? inside(root, name) : null;
                    // Audio names may contain folders, so parent directories are created first.
                    if (output != null) output.getParentFile().mkdirs();
                    // With no output file, the entry is still read through so its bytes are
                    // counted.
                    try (OutputStream out = output == null ? null : new FileOutputStream(output)) {
                        int read; long frameBytes = 0;
                        while ((read = input.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted())
                                throw new IOException("Открытие отменено.");
                            frameBytes += read; remaining -= read;
                            if (remaining < 0) throw new IOException(
                                    "Лента больше кэша CBZ. Увеличьте его размер в настройках памяти.");
                            if ((archiveFrame || frame) && frameBytes > MAX_FRAME_BYTES)
                                throw new IOException("Кадр слишком большой.");
                            if (out != null) out.write(buffer, 0, read);
                        }
                    }
                    // Catches a repeated frame name, which would otherwise overwrite an earlier
                    // file.
                    if (archiveFrame && frames.put(name, output) != null)
                        throw new IOException("Повторяющиеся кадры в пакете.");
                    if (archiveFrame) BitmapCheck.check(output);
                    input.closeEntry();
                }
            }
            // Every non-empty audio name from archiveAudio must have been extracted.
            if (!written.equals(audio))
                throw new IOException("В CBZ отсутствуют записи кадров.");
            // && binds tighter than ||, so this fails when there are no frames, or when a
            // manifest's count differs from what was found.
            if (frames.isEmpty() || metadata != null && frames.size() != expected.size())
                throw new IOException("В CBZ отсутствуют кадры.");
            // The TreeMap iterates names in string order. If b.png arrived first as 001.img and
            // a.png as 002.img, 002.img becomes 1.sort and 001.img becomes 2.sort, then both
            // return as 001.img and 002.img. The intermediate .sort names avoid overwriting a
            // target that still exists.
            if (metadata == null) {
                List<File> sorted = new ArrayList<>(); int index = 0;
                for (File file : frames.values()) {
                    File output = new File(root, ++index + ".sort");
                    if (!file.renameTo(output))
                        throw new IOException("Не удалось подготовить кадры.");
                    sorted.add(output);
                }
                index = 0;
                for (File file : sorted) if (!file.renameTo(new File(root,
                        String.format(Locale.ROOT, "%03d.img", ++index))))
                    throw new IOException("Не удалось сохранить кадры.");
            }
            // The marker is written only after every entry succeeds, so only a finished extraction
            // can be reused.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(marker), "UTF-8")) {
                out.write(stamp);
            }
            complete = true;
            return ready(root, source);
        } finally { if (!complete) erase(root); }
    }
}
