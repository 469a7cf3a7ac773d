package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteFilmPackages {
    private static final Map<String, Object> locks = new ConcurrentHashMap<>();

    static final class Ref {
        final String path, name;
        final long bytes, revision;

        Ref(JSONObject object) throws Exception {
            path = object.getString("package");
            bytes = positive(object, "size_bytes");
            revision = positive(object, "revision");
            URI uri = new URI(path);
            String decoded = uri.getPath();
            if (uri.isAbsolute() || uri.getRawAuthority() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !path.startsWith("/films/packs/") || decoded == null
                    || !decoded.startsWith("/films/packs/") || decoded.contains("\\")
                    || decoded.contains("\u0000")) {
                throw invalid();
            }
            for (String segment : decoded.split("/")) {
                if (segment.equals(".") || segment.equals("..")) throw invalid();
            }
            name = decoded.substring(decoded.lastIndexOf('/') + 1);
            if (!name.toLowerCase(Locale.ROOT).endsWith(".cbz") || name.startsWith(".")) {
                throw invalid();
            }
        }
    }

    private static long positive(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw invalid();
        Number number = (Number) value;
        long output = number.longValue();
        if (output <= 0 || number.doubleValue() != output) throw invalid();
        return output;
    }

    static Ref ref(CatalogStore.Item item) throws IOException {
        try {
            JSONObject site = new JSONObject(item.playback).optJSONObject("site_media");
            return site == null ? null : new Ref(site);
        } catch (Exception e) {
            throw new IOException("Неверные сведения серверной копии.", e);
        }
    }

    static boolean available(CatalogStore.Item item) {
        try {
            return ref(item) != null;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean primary(CatalogStore.Item item) {
        try {
            Ref site = ref(item);
            if (site == null) return false;
            URI url = new URI(item.url);
            return url.getRawPath().equals(site.path) && (url.getHost() == null
                    || url.getHost().equals("filmstrip.example")
                    || url.getHost().equals("mirror.example"));
        } catch (Exception e) {
            return false;
        }
    }

    static File cache(Context context) {
        return new File(context.getCacheDir(), NetworkAccess.scoped("site-films"));
    }

    static boolean owned(File file) {
        Context context = StorageTargets.context();
        return context != null && context.getSharedPreferences("site-films", Context.MODE_PRIVATE)
                .getStringSet("saved", Collections.emptySet()).contains(file.getPath());
    }

    static void remember(File file, boolean saved) {
        Context context = StorageTargets.context();
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("site-films", Context.MODE_PRIVATE);
        Set<String> output = new HashSet<>(preferences.getStringSet("saved", Collections.<String>emptySet()));
        String path = file.getPath();
        if (saved) output.add(path);
        else output.remove(path);
        preferences.edit().putStringSet("saved", output).commit();
    }

    static CatalogStore.Item copy(Context context, String key, boolean saved) {
        try (CatalogStore store = new CatalogStore(context, saved)) {
            return store.copy(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    static FilmLibrary.Film obtain(Context context, CatalogStore.Item item,
                                    boolean saved, BiConsumer<Long, Long> progress) throws Exception {
        Ref site = ref(item);
        if (site == null) throw new IOException("Серверная копия не подготовлена.");
        File root = saved ? FilmLibrary.open(context.getFilesDir()).savedRoot() : cache(context);
        String lockKey = saved ? root.getPath() + "/" + site.name : root.getPath();
        synchronized (locks.computeIfAbsent(lockKey, k -> new Object())) {
            return obtainLocked(context, item, saved, progress);
        }
    }

    private static FilmLibrary.Film obtainLocked(Context context, CatalogStore.Item item,
                                                  boolean saved, BiConsumer<Long, Long> progress) throws Exception {
        Ref site = ref(item);
        if (site == null) throw new IOException("Серверная копия не подготовлена.");
        FilmLibrary library = FilmLibrary.open(context.getFilesDir());
        if (!saved) {
            FilmLibrary.Film local = library.find(item.playbackKey());
            if (local != null && local.packaged && owned(local.origin)) {
                try {
                    return validate(local.origin, item, site);
                } catch (Exception ignored) {
                    // Локальная копия не прошла проверку — загружаем заново.
                }
            }
        }
        File directory = saved ? library.savedRoot() : cache(context);
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Хранилище недоступно.");
        }
        File target = StorageTargets.child(directory, site.name);
        long staleRevision = 0;
        FilmLibrary.Film current = null;
        if (target.isFile()) {
            try {
                current = validate(target, item, site);
            } catch (Exception ignored) {
                // Пакет не прошёл проверку: узнаём его редакцию, чтобы не откатиться к более ранней.
                try {
                    FilmLibrary.Film obsolete = FilmPackages.read(target);
                    JSONObject metadata = new JSONObject(obsolete.packMetadata);
                    if (item.copyKey.equals(metadata.optString("copy_key"))) {
                        staleRevision = metadata.optLong("revision");
                    }
                } catch (Exception inspection) {
                    staleRevision = 0;
                }
            }
        }
        if (staleRevision > site.revision) {
            throw new IOException("В каталоге указана более ранняя редакция ленты.");
        }
        if (current != null) {
            if (saved) saveVoice(context, current);
            return current;
        }

        SharedPreferences preferences = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        long limit = saved ? StorageTargets.savedLimit(StoragePolicy.saved(preferences))
                : StoragePolicy.temporary(preferences);
        if (site.bytes > limit) {
            throw new IOException(saved ? "Лента больше лимита сохранённых лент. Увеличьте его в настройках памяти."
                    : "Лента больше временного кэша. Увеличьте его в настройках памяти.");
        }
        File partial = StorageTargets.child(directory, "." + UUID.randomUUID() + ".partial");
        HttpURLConnection connection = NetworkAccess.open("https://filmstrip.example" + site.path);
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Не удалось скачать серверную копию.");
            }
            long declared = connection.getContentLengthLong();
            if (declared >= 0 && declared != site.bytes) {
                throw new IOException("Серверная копия ещё не готова.");
            }
            long total = 0;
            byte[] buffer = new byte[32768];
            try (InputStream input = new ProgressInput(connection.getInputStream(), site.bytes, progress);
                 OutputStream output = StorageTargets.output(partial)) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    total += read;
                    if (total > site.bytes) throw invalid();
                    output.write(buffer, 0, read);
                }
            }
            if (total != site.bytes) throw invalid();
            FilmLibrary.Film film = validate(partial, item, site);
            if (saved) {
                saveVoice(context, film);
                library.installPackage(partial, target, item.playbackKey());
            } else {
                replace(partial, target);
                File[] older = directory.listFiles(old -> old.isFile()
                        && !old.equals(target) && old.getName().endsWith(".cbz"));
                if (older != null) for (File old : older) old.delete();
            }
            FilmPackages.invalidate(target);
            return validateHeader(target, item, site);
        } finally {
            connection.disconnect();
            partial.delete();
        }
    }

    private static void saveVoice(Context context, FilmLibrary.Film film) throws Exception {
        FilmVoicePackage.Base voice =
                FilmVoices.localBase(film);
        if (film.hasArchiveAudio() && ArchiveFilmSound.preferred(
                context, film.archiveSoundId(), false, voice)) return;
        FilmVoices.get(context).saveForOffline(voice);
    }

    static void replace(File source, File destination) throws IOException {
        File previous = null;
        if (destination.exists()) {
            previous = StorageTargets.child(destination.getParentFile(),
                    "." + UUID.randomUUID() + ".previous");
            if (!destination.renameTo(previous)) {
                throw new IOException("Не удалось заменить сохранённую ленту.");
            }
        }
        if (!source.renameTo(destination)) {
            if (previous != null) previous.renameTo(destination);
            throw new IOException("Не удалось сохранить ленту.");
        }
        if (previous != null) previous.delete();
    }

    private static FilmLibrary.Film validateHeader(File file, CatalogStore.Item item, Ref site) throws Exception {
        if (file.length() != site.bytes) throw invalid();
        FilmLibrary.Film film = FilmPackages.read(file);
        JSONObject metadata = new JSONObject(film.packMetadata);
        if (!item.key.equals(metadata.getString("edition_id"))
                || !item.copyKey.equals(metadata.getString("copy_key"))
                || positive(metadata, "revision") != site.revision
                || !item.kind.equals(film.kind) || film.frames.length == 0) {
            throw invalid();
        }
        return film;
    }

    static FilmLibrary.Film validate(File file, CatalogStore.Item item, Ref site) throws Exception {
        FilmLibrary.Film film = validateHeader(file, item, site);
        JSONObject metadata = new JSONObject(film.packMetadata);
        JSONArray frameList = metadata.getJSONArray("frames");
        Set<String> required = new HashSet<>();
        for (int i = 0; i < frameList.length(); i++) {
            String name = frameList.getString(i);
            if (!name.matches("frames/[0-9]{3}\\.(jpg|jpeg|png|webp)")
                    || !required.add(name)) throw invalid();
        }
        for (String audio : film.archiveAudio) if (!audio.isEmpty()) required.add(audio);
        Set<String> present = new HashSet<>();
        // Первая запись — film.json; пути без выхода за пределы архива, размеры ограничены.
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(StorageTargets.input(file)))) {
            ZipEntry entry;
            byte[] buffer = new byte[32768];
            int entries = 0;
            long packTotal = 0;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                if (entries++ == 0 && !name.equals("film.json")) throw invalid();
                if (entries > 2000 || name.startsWith("/") || name.contains("\\")
                        || !present.add(name)) throw invalid();
                for (String part : name.split("/")) if (part.equals("..")) throw invalid();
                ByteArrayOutputStream frameBytes = name.startsWith("frames/")
                        ? new ByteArrayOutputStream() : null;
                long entryBytes = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    entryBytes += read;
                    packTotal += read;
                    if (entryBytes > 16 * 1024 * 1024 || packTotal > 512L * 1024 * 1024) {
                        throw invalid();
                    }
                    if (frameBytes != null) frameBytes.write(buffer, 0, read);
                }
                if (required.contains(name) && entryBytes == 0) throw invalid();
                if (frameBytes != null) {
                    byte[] image = frameBytes.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(image, 0, image.length, options);
                    if (options.outWidth < 1 || options.outHeight < 1
                            || (long) options.outWidth * options.outHeight > 96_000_000L) {
                        throw invalid();
                    }
                }
                input.closeEntry();
            }
        }
        if (!present.containsAll(required)) throw invalid();
        FilmVoicePackage.Base voice = FilmVoices.localBase(film);
        if (metadata.has("voice_base") && (voice == null
                || !voice.edition.equals(item.key) || !voice.copy.equals(item.copyKey)
                || voice.frames != frameList.length())) throw invalid();
        return film;
    }

    private static IOException invalid() {
        return new IOException("Серверный CBZ неполон или относится к другой копии либо редакции.");
    }

    private SiteFilmPackages() {
    }
}
