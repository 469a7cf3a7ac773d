/*
 * Opens a playable work described by a JSON spec and serves its frames as PNG files in a cache
 * folder, with an integer token tying every step to one opening. open turns the spec into a
 * Session: a theatre package path, a hand play, a saved film, or an online catalog item backed by
 * a PDF, a remote frame gallery or a video. frame renders one frame of that session to disk, and
 * seen may start background prefetch for remote galleries. save queues an offline download and
 * history records the reading position. The token accepted is the one last passed to cancel
 * (initially 0), so callers pass a new token to cancel before using it with open and frame.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * close moves ownership to a fresh token, so later calls with any earlier token fail, and then
 * stops the prefetch thread.
 */
final class PlaybackGateway implements AutoCloseable {
    private final Context context;
    private final SharedPreferences prefs;
    private final FrameCache cache;
    private final File scratch;
    /**
     * The only token whose work may continue; every long step compares its own token with this
     * value.
     */
    private final AtomicInteger owner = new AtomicInteger();
    /**
     * A single thread, so submitted prefetch tasks run one after another rather than in parallel.
     */
    private final ExecutorService prefetchWorker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because seen and cancel read it without holding the object lock that open and frame
     * take.
     */
    private volatile Session current;
    private volatile Future<?> prefetched;

    PlaybackGateway(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("lantern", 0);
        cache = FrameCache.open(context.getCacheDir(), FilmLibrary.open(context.getFilesDir()));
        // Rendered frames are kept here as "token-index.png", so a frame already rendered for the
        // same token is reused.
        scratch = new File(context.getCacheDir(), "shell-frames");
        //noinspection ResultOfMethodCallIgnored
        scratch.mkdirs();
    }

    /**
     * Not synchronized, so it can take effect while open or frame holds the lock: their next live
     * check throws, and a running prefetch is interrupted.
     */
    void cancel(int token) {
        owner.set(token);
        Future<?> running = prefetched;
        if (running != null) running.cancel(true);
    }

    /**
     * Fails when a newer token has taken over or the thread was interrupted; open, frame and copy
     * call it between slow steps so superseded work stops early.
     */
    private void live(int token) throws IOException {
        if (owner.get() != token || Thread.currentThread().isInterrupted())
            throw new IOException("Opening cancelled");
    }

    synchronized JSONObject open(JSONObject spec, int token) throws Exception {
        live(token);
        // Cleared first so that no earlier session is visible during the opening; if this opening
        // throws, current stays null and frame, seen and save reject the token.
        current = null;
        Session session = new Session();
        session.token = token;
        session.kind = spec.getString("kind");
        session.title = spec.getString("title");
        // Without a playback_key, the work id serves as the key.
        session.key = spec.optString("playback_key", spec.getString("id"));
        JSONObject response = new JSONObject().put("event", "work_ready").put("token", token)
                .put("kind", session.kind).put("title", session.title).put("key", session.key);
        // Theatre works return only a package path and never get a frame count or position.
        if (session.kind.equals("theatre")) {
            File saved = null;
            JSONArray copies = spec.optJSONArray("copies");
            if (copies != null && copies.length() > 0)
                saved = MediaShelf.resolve(context, copies.getJSONObject(0).getString("path"));
            if (saved == null && !spec.optString("asset").isEmpty()) {
                File builtins = new File(context.getCacheDir(), "shell-builtins");
                //noinspection ResultOfMethodCallIgnored
                builtins.mkdirs();
                // The file name combines id and version, so an existing file for that pair is
                // reused and a new version gets its own file.
                saved = new File(builtins, TheatreLibrary.name(spec.getString("id")) + "-"
                        + TheatreLibrary.name(spec.optString("version")) + ".teny");
                if (!saved.isFile())
                    try (InputStream in = context.getAssets().open(spec.getString("asset"))) {
                        copy(in, saved, token);
                    }
            }
            if (saved == null) {
                if (!MediaNavigation.online(context))
                    throw new IOException("Пакет не сохранён. Подключите накопитель или включите онлайн-каталог.");
                // Last resort: the online catalog, used only when the device is online; the
                // download progress callback does nothing.
                for (TheatreLibrary.Entry item : TheatreLibrary.catalog(context))
                    if (item.id.equals(spec.getString("id"))) {
                        saved = TheatreLibrary.download(context, item, (done, total) -> {
                        });
                        break;
                    }
            }
            if (saved == null)
                throw new IOException("Файл постановки недоступен.");
            if (saved instanceof DocumentPath) {
                // Packages behind a DocumentPath are copied to one fixed cache file, so each such
                // opening reuses the same name.
                File local = new File(context.getCacheDir(), "shell-usb-current.teny");
                try (InputStream in = StorageTargets.input(saved)) {
                    copy(in, local, token);
                }
                saved = local;
            }
            // Checked once more before publishing, so a cancelled opening never becomes current.
            live(token);
            current = session;
            return response.put("path", saved.getAbsolutePath());
        }
        if (session.kind.equals("hands")) {
            for (HandPlay play : HandPlay.list(context))
                if (play.id.equals(spec.getString("id"))) {
                    session.hands = play;
                    break;
                }
            if (session.hands == null)
                throw new IOException("Представление рук недоступно.");
        } else {
            JSONArray copies = spec.optJSONArray("copies");
            if (copies != null && copies.length() > 0) {
                File chosen = MediaShelf.resolve(context, copies.getJSONObject(0).getString("path"));
                // Candidates are the internal library plus USB films, matched on the directory
                // path of the chosen copy; if none matches and the path is a file, it is read as a
                // package.
                List<FilmLibrary.Film> saved = new ArrayList<>(FilmLibrary.open(context.getFilesDir()).list());
                saved.addAll(MediaShelf.usbFilms(context));
                for (FilmLibrary.Film film : saved)
                    if (film.directory.getPath().equals(chosen.getPath())) {
                        session.saved = film;
                        break;
                    }
                if (session.saved == null && chosen.isFile())
                    session.saved = FilmPackages.read(chosen);
                // Packaged films are replaced by what FilmPackages.prepare returns before the
                // catalog check.
                if (session.saved != null && session.saved.packaged)
                    session.saved = FilmPackages.prepare(context, session.saved);
                if (session.saved == null)
                    throw new IOException("Накопитель извлечён или сохранённая копия недоступна.");
                try (CatalogStore store = new CatalogStore(context, session.kind.equals("slides"))) {
                    if (!store.visible(session.saved))
                        throw new IOException("Лента недоступна в выбранном каталоге.");
                }
                // A saved copy brings its own source key, which replaces the key from the spec in
                // both the session and the response; a film imported from a file has none and
                // keeps the spec's key.
                if (session.saved.sourceKey != null) session.key = session.saved.sourceKey;
                session.voiceBase = FilmVoices.localBase(session.saved);
                response.put("key", session.key);
            } else {
                if (!MediaNavigation.online(context))
                    throw new IOException("Эта лента не сохранена для просмотра без сети.");
                try (CatalogStore store = new CatalogStore(context, session.kind.equals("slides"))) {
                    CatalogStore.Item item = store.get(spec.getString("id"));
                    if (item == null || !store.visible(item.key))
                        throw new IOException("Лента недоступна в выбранном каталоге.");
                    List<CatalogStore.Item> all = store.copies(item.key);
                    // The spec's copy_key wins over the stored preferred copy; if neither names a
                    // copy of this item, the item looked up by id stays in use.
                    String preferred = context.getSharedPreferences("lantern", 0)
                            .getString("preferredCopy:" + item.key, "");
                    for (CatalogStore.Item candidate : all)
                        if (candidate.copyKey.equals(spec.optString("copy_key", preferred))) {
                            item = candidate; break;
                        }
                    session.key = item.playbackKey();
                    response.put("key", session.key);
                    // Each source fills a different session field; any other source leaves pdf and
                    // remote null, so the count is 0 and the opening fails below with "no frames".
                    if (item.source.equals("rgdb")) {
                        session.pdf = cache.downloadPdf(item.id);
                    } else if (item.source.equals("su")) {
                        session.remote = RemoteFilm.load(context, "su-" + item.id);
                        if (session.remote == null)
                            session.remote = RemoteFilm.gallery(item);
                    } else if (item.source.equals("gff")) {
                        JSONObject playback = new JSONObject(item.playback);
                        JSONArray urls = playback.optJSONArray("frames");
                        // A playback object without a "frames" array yields a film with zero frame
                        // URLs.
                        URL[] frames = new URL[urls == null ? 0 : urls.length()];
                        for (int i = 0; i < frames.length; i++)
                            frames[i] = new URL(urls.getString(i));
                        session.remote = new ArchiveCatalog.Film(item.id, item.title, item.url, 0,
                                item.rubric, frames, playback.optString("video"), session.kind);
                    }
                    // Video copies return early with a count of 1; the saved video position is
                    // reused only when the history entry belongs to the same key.
                    if (session.remote != null && !session.remote.video.isEmpty()) {
                        String video = ArchiveVideoActivity.resolve(new URL(session.remote.video)).toString();
                        live(token);
                        JSONObject history = TheatreShelf.history(context, spec.getString("id"));
                        long resume = session.key.equals(history.optString("key"))
                                ? history.optLong("video_ms") : 0L;
                        current = session;
                        return response.put("video", video).put("video_ms", resume).put("count", 1);
                    }
                    session.voiceBase = FilmVoices.openedBase(item, session.remote);
                }
            }
        }
        live(token);
        current = session;
        // PDF sessions count 0 in Session.count, so their page count comes from the renderer
        // instead.
        int count = session.count();
        if (session.pdf != null) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    session.pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                count = renderer.getPageCount();
            }
        }
        if (count < 1)
            throw new IOException("В ленте нет доступных кадров.");
        if (session.voiceBase != null)
            response.put("voice_base", session.voiceBase.json());
        // The spec's position is trusted only when the final key equals the spec's playback_key;
        // otherwise the stored frame index is used plus one, e.g. stored 4 gives position 5 and
        // nothing stored gives 1.
        int position = session.key.equals(spec.optString("playback_key"))
                ? spec.optInt("position", 1) : prefs.getInt("frame:" + session.key, 0) + 1;
        return response.put("count", count).put("position", position);
    }

    /**
     * Renders frame index of the current session unless its file already exists, prunes the cache
     * around it and reports the file path, caption text and any voice clip.
     */
    synchronized JSONObject frame(int token, int index, int request) throws Exception {
        live(token);
        Session session = current;
        if (session == null || session.token != token)
            throw new IOException("Work changed");
        File file = new File(scratch, token + "-" + index + ".png");
        // Only hand plays carry caption text; other kinds send an empty string.
        String text = session.hands == null ? "" : session.hands.scenes.get(index).text;
        if (!file.isFile()) {
            Bitmap bitmap = null;
            try {
                if (session.saved != null) {
                    bitmap = FilmLibrary.decode(session.saved.frames[index], 1920);
                } else if (session.remote != null) {
                    bitmap = cache.load(session.remote, index);
                } else if (session.pdf != null) {
                    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                            session.pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer renderer = new PdfRenderer(descriptor);
                         PdfRenderer.Page page = renderer.openPage(index)) {
                        // The longer page side is scaled to 1920 pixels, e.g. a 612×792 page gives
                        // scale 2.424 and a 1484×1920 bitmap; Math.max keeps each side at least 1.
                        float scale = 1920f / Math.max(page.getWidth(), page.getHeight());
                        bitmap = Bitmap.createBitmap(
                                Math.max(1, Math.round(page.getWidth() * scale)),
                                Math.max(1, Math.round(page.getHeight() * scale)),
                                Bitmap.Config.ARGB_8888);
                        // The page is drawn onto whatever the bitmap holds, so it is filled white
                        // first and transparent areas come out white.
                        bitmap.eraseColor(0xffffffff);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                } else if (session.hands != null) {
                    HandPlay.Scene scene = session.hands.scenes.get(index);
                    // Hand scenes are always drawn at a fixed 1280×720.
                    bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                    LanternArt hands = new LanternArt(context, LanternArt.HAND, scene.figure, 0);
                    hands.layout(0, 0, 1280, 720);
                    hands.draw(new Canvas(bitmap));
                } else {
                    throw new IOException("Кадр недоступен.");
                }
                if (bitmap == null)
                    throw new IOException("Не удалось прочитать кадр.");
                // A cancelled render stops here without writing a file.
                live(token);
                try (OutputStream out = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                        throw new IOException("Не удалось подготовить кадр.");
                }
            } finally {
                // Runs on every path, including failed compression, so each decoded bitmap is
                // recycled once.
                if (bitmap != null) bitmap.recycle();
            }
        }
        live(token);
        // Keep only the current frame and its neighbours of this token; everything else goes.
        File[] buffered = scratch.listFiles();
        if (buffered != null)
            for (File old : buffered) {
                String name = old.getName();
                // && binds tighter than ||, so this deletes every file of other tokens and, for
                // this token, every file except index−1, index and index+1; for index 5 only
                // token-4, token-5 and token-6 survive.
                if (!name.startsWith(token + "-")
                        || !name.equals(token + "-" + index + ".png")
                        && !name.equals(token + "-" + (index + 1) + ".png")
                        && !name.equals(token + "-" + (index - 1) + ".png"))
                    old.delete();
            }
        JSONObject response = new JSONObject().put("event", "frame_ready").put("token", token)
                .put("request", request).put("index", index).put("path", file.getAbsolutePath()).put("text", text);
        // Voice problems are swallowed so that the frame is still delivered without a clip.
        if (session.voiceBase != null)
            try {
                JSONObject clip = FilmVoices.clip(FilmVoices.get(context).ready(session.voiceBase), index);
                if (clip != null)
                    response.put("film_voice", clip);
            } catch (Exception ignored) {
            }
        return response;
    }

    /**
     * Counts distinct viewed frames of a remote gallery and may start one background prefetch for
     * the session; stale tokens and video sessions are ignored.
     */
    void seen(int token, int index) {
        Session session = current;
        if (owner.get() != token || session == null || session.token != token
                || session.remote == null || !session.remote.video.isEmpty()) return;
        int policy = StoragePolicy.prefetch(prefs);
        // Policy 0 turns prefetch off, policy 1 waits until five distinct frames were seen, and
        // any other value starts at the first call.
        if (policy == 0) return;
        // A set, so revisiting a frame does not move toward the threshold.
        session.seen.add(index);
        if (session.prefetchStarted || policy == 1 && session.seen.size() < 5)
            return;
        session.prefetchStarted = true;
        prefetched = prefetchWorker.submit(() -> {
            long budget = StoragePolicy.temporary(prefs);
            long stored = 0;
            // Downloads from the viewed index onward and wraps around, e.g. with 10 frames and
            // index 7 the order is 7, 8, 9, 0, 1, …; the budget is checked before each download,
            // so the total can exceed it by one file.
            for (int offset = 0; offset < session.count() && stored < budget
                    && owner.get() == token && !Thread.currentThread().isInterrupted()
                    && StoragePolicy.prefetch(prefs) != 0; offset++)
                try {
                    stored += cache.download(session.remote, (index + offset) % session.count()).length();
                } catch (IOException ignored) {
                    // The first failed download ends the whole prefetch.
                    break;
                }
        });
    }

    /**
     * Returns the key under which the offline copy is queued: "archive:" plus the id for remote
     * galleries, or the session key for PDFs.
     */
    synchronized String save(int token) throws Exception {
        Session session = current;
        if (session == null || session.token != token)
            throw new IOException("Сначала откройте ленту.");
        if (session.remote != null && !session.remote.video.isEmpty())
            throw new IOException("У этой видеокопии нет офлайн-загрузки.");
        if (StorageTargets.enabled() && StorageTargets.folder("diafilms", true) == null)
            throw new IOException("Выбранное хранилище недоступно для записи. Подключите накопитель.");
        if (session.remote != null) {
            OfflineDownloads.open(context).download(session.remote,
                    session.voiceBase == null ? null : session.voiceBase.json());
            return "archive:" + session.remote.id;
        }
        // Saved films and hand plays have neither remote nor pdf and end here.
        if (session.pdf == null)
            throw new IOException("Эта копия уже доступна без сети.");
        OfflineDownloads.open(context).downloadPdf(session.pdf, session.title, session.key);
        return session.key;
    }

    /**
     * Stores the frame index under the work's key, which open reads back for the position, plus a
     * per-id history entry and the last resume entry; apply writes asynchronously.
     */
    void history(JSONObject item) throws Exception {
        prefs.edit()
                .putInt("frame:" + item.getString("key"), item.getInt("index"))
                .putString("shell:history:" + item.getString("id"), item.toString())
                .putString("shell:resume", item.toString())
                .apply();
    }

    /**
     * Writes to a ".partial" file and renames it only after the whole stream is read, so a
     * cancelled or failed copy leaves the target untouched; the finally delete removes leftovers
     * and finds nothing after a successful rename.
     */
    private void copy(InputStream input, File target, int token) throws IOException {
        File partial = new File(target.getPath() + ".partial");
        try {
            try (OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1;) {
                    live(token);
                    output.write(buffer, 0, count);
                }
            }
            live(token);
            if (!partial.renameTo(target))
                throw new IOException("Недостаточно места для открытия пакета.");
        } finally {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
        }
    }

    @Override
    public void close() {
        // Incrementing yields a token no caller holds, so every pending token is rejected.
        cancel(owner.incrementAndGet());
        prefetchWorker.shutdownNow();
    }

    /**
     * Mutable state of one opening; normally only one of saved, remote, pdf or hands is set, and
     * count checks saved first, then remote, then hands.
     */
    private static final class Session {
        int token;
        String kind;
        String title;
        String key;
        FilmLibrary.Film saved;
        ArchiveCatalog.Film remote;
        File pdf;
        HandPlay hands;
        FilmVoicePackage.Base voiceBase;
        /**
         * Set once, so a session starts at most one prefetch.
         */
        boolean prefetchStarted;
        final Set<Integer> seen = new HashSet<>();

        /**
         * PDFs are not counted here; open asks the PDF renderer for their page count.
         */
        int count() {
            if (saved != null) return saved.frames.length;
            if (remote != null) return remote.frames.length;
            return hands == null ? 0 : hands.scenes.size();
        }
    }
}
