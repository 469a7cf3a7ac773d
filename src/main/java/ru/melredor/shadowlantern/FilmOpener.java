/*
 * Chooses one copy of a catalog edition and opens it. A locally stored film is opened directly,
 * and some archive copies go to a reader screen. Every other copy is loaded on one background
 * thread, from a home-server package, a site package or remote archive data. Results come back to
 * the UI thread through runOnUiThread, where launch starts the player and records the copy as
 * preferred for the edition. Three flags are shared: busy turns away new requests while a load or
 * launch is in progress, launched is cleared by resume(), and closed is set by close() so that
 * pending callbacks do nothing.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a copy of a catalog edition and starts the matching player screen,
 * fetching the copy in the background when it is not stored locally.
 */
final class FilmOpener {
    /**
     * Set to true on every launch that asked for a voice track, because launch receives voice !=
     * null as withSound.
     */
    static final String EXTRA_WITH_SOUND = "openWithFilmNarration";
    /**
     * Added only on the background path, when an archive recording was found for a copy opened
     * without a voice track.
     */
    static final String EXTRA_ARCHIVE_SOUND = "openWithArchiveNarration";

    private final Activity host;
    private final Consumer<String> status;
    private final Runnable afterLaunch;
    /**
     * A single thread runs loads one after another, and shutdownNow in close() interrupts the one
     * in progress.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when a load starts and again when launch begins. It is cleared on the UI thread when a
     * load finishes or fails, when the start choice is cancelled, or by resume().
     */
    private boolean busy;
    /**
     * Set just before startActivity, so launch refuses to start a second player until resume()
     * clears it.
     */
    private boolean launched;
    /**
     * Never cleared once set, and every UI-thread callback checks it before touching state or the
     * host.
     */
    private boolean closed;

    FilmOpener(Activity host, Consumer<String> status, Runnable afterLaunch) {
        this.host = host;
        this.status = status;
        this.afterLaunch = afterLaunch;
    }

    FilmOpener(Activity host, Consumer<String> status) {
        // With no follow-up action given, nothing runs after a launch.
        this(host, status, () -> {});
    }

    /** Opens the edition on its preferred copy. */
    void open(CatalogStore.Item edition) {
        // An empty source applies no filter.
        open(edition, "");
    }

    /** Opens the edition, limited to copies of the given source unless it is empty. */
    void open(CatalogStore.Item edition, String preferredSource) {
        if (busy) return;
        // The store is closed even when selection fails. Any exception, including an edition with
        // no copies, ends in the same toast.
        try (CatalogStore catalog = new CatalogStore(host)) {
            List<CatalogStore.Item> copies = catalog.copies(edition.key);
            if (!preferredSource.isEmpty()) {
                // Filtering here and the swap below change the returned list in place.
                copies.removeIf(copy -> !preferredSource.equals(copy.source));
            }
            if (copies.isEmpty()) throw new IOException("У издания нет доступной копии.");
            // launch stores the key under "preferredCopy:" plus the edition key. Moving that copy
            // to the front makes it the first one checked locally and the fallback: with copies
            // [A, B, C] and C preferred, the order becomes [C, B, A].
            String preferredCopy = host.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                    .getString("preferredCopy:" + edition.key, "");
            for (int index = 0; index < copies.size(); index++) {
                if (copies.get(index).copyKey.equals(preferredCopy)) {
                    Collections.swap(copies, 0, index);
                    break;
                }
            }
            // Local copies answer without a network round trip, so they are
            // all checked before falling back to the first copy.
            for (CatalogStore.Item copy : copies) {
                if (FilmLibrary.open(host.getFilesDir()).find(copy.playbackKey()) != null) {
                    openCopy(copy);
                    return;
                }
            }
            // When no copy is stored locally, the front copy (the preferred one if it was found)
            // takes the loading path.
            openCopy(copies.get(0));
        } catch (Exception error) {
            Toast.makeText(host, "Не удалось выбрать копию. Повторите.", Toast.LENGTH_LONG).show();
        }
    }

    void openCopy(CatalogStore.Item copy) {
        openCopy(copy, null, false);
    }

    /**
     * Passing resume as true makes launch skip the start-position choice.
     */
    void resumeCopy(CatalogStore.Item copy) {
        openCopy(copy, null, true);
    }

    /** Opens a copy with its archive narration switched on. */
    void openArchiveCopy(CatalogStore.Item copy) {
        // Only copies from the "su" source get the narration flag, keyed "su-" plus the copy id;
        // other copies open unchanged.
        if (copy.source.equals("su")) {
            ArchiveFilmSound.enable(host, "su-" + copy.id, true);
        }
        openCopy(copy);
    }

    /** Opens a copy with the voice track its catalog entry advertises. */
    void openVoicedCopy(CatalogStore.Item copy) {
        FilmVoicePackage.Base base = FilmVoices.catalogBase(copy);
        // A copy with no advertised voice gets only a toast, and busy is left untouched.
        if (base == null) {
            Toast.makeText(host, "Для этой копии дифильма нет озвучки.", Toast.LENGTH_LONG).show();
            return;
        }
        if (copy.source.equals("su")) {
            // The voice track replaces the archive narration here.
            ArchiveFilmSound.enable(host, "su-" + copy.id, false);
        }
        openCopy(copy, base, false);
    }

    /**
     * Checks run in this order: a stored film whose voice matches, then the reader screen for some
     * rgdb copies, then background loading.
     */
    private void openCopy(CatalogStore.Item copy, FilmVoicePackage.Base voice, boolean resume) {
        if (busy) return;
        NetworkAccess.Route route = NetworkAccess.current();
        // The network mode is read once here on the UI thread, and the worker reuses it.
        boolean lan = route.profile.mode == NetworkAccess.Mode.LAN;
        // An archive recording is looked up only when no voice was asked for. With a voice, this
        // stays null and the gff or su branch runs instead.
        ArchiveCatalog.Film recordedSound = voice == null ? ArchiveFilmSound.recording(copy) : null;
        FilmLibrary.Film local = FilmLibrary.open(host.getFilesDir()).find(copy.playbackKey());
        // A stored film is used when no voice was requested or when its voice base equals the
        // requested one. Otherwise the code falls through and fetches a copy that carries that
        // voice.
        if (local != null && (voice == null || voice.equals(FilmVoices.localBase(local)))) {
            Intent player = new Intent(host, FilmPlayerActivity.class).putExtra("savedFilm", local.id);
            launch(player, copy, local, resume, voice != null);
            return;
        }
        // An rgdb copy that is not primarily a site package opens in the reader unless the device
        // is on the LAN and the copy names a home package.
        if (copy.source.equals("rgdb") && !SiteFilmPackages.primary(copy)
                && (!lan || !newPlaybackHas(copy, "home_package"))) {
            launch(new Intent(host, ArchiveReaderActivity.class)
                            .putExtra("id", copy.id).putExtra("title", copy.title), copy, null, resume,
                    voice != null);
            return;
        }
        // busy is set before the hand-off so that repeated taps are ignored while the worker runs.
        busy = true;
        status.accept("");
        worker.execute(() -> {
            try {
                // openSite does its own UI-thread hand-off, so this branch only returns.
                if (SiteFilmPackages.primary(copy)) {
                    openSite(copy, voice, resume);
                    return;
                }
                if (lan && newPlaybackHas(copy, "home_package")) {
                    FilmLibrary.Film film = localPackage(route, copy, voice);
                    Intent player = MediaShelf.open(host, film);
                    // The intent is built on the worker. The UI block clears busy, and launch then
                    // sets it again.
                    host.runOnUiThread(() -> {
                        if (closed) return;
                        busy = false;
                        status.accept("");
                        launch(player, copy, film, resume, voice != null);
                    });
                    return;
                }
                ArchiveCatalog.Film loaded;
                // The recorded sound takes precedence over the source-specific branches; an
                // unknown source is an error.
                if (recordedSound != null) {
                    loaded = recordedSound;
                } else if (copy.source.equals("gff")) {
                    // A gff copy lists frame URLs under "frames" and may give a "video" string. If
                    // both are absent, the copy counts as not prepared.
                    JSONObject playback = new JSONObject(copy.playback);
                    JSONArray array = playback.optJSONArray("frames");
                    URL[] frames = new URL[array == null ? 0 : array.length()];
                    for (int index = 0; index < frames.length; index++) {
                        frames[index] = new URL(array.getString(index));
                    }
                    // A year that is not numeric stays 0.
                    int year = 0;
                    try { year = Integer.parseInt(copy.year); }
                    catch (NumberFormatException ignored) {}
                    loaded = new ArchiveCatalog.Film(copy.id, copy.title, copy.url, year,
                            copy.rubric, frames, playback.optString("video", ""));
                    if (frames.length == 0 && loaded.video.isEmpty()) {
                        throw new IOException("Архивная копия ещё не подготовлена. Выберите другую копию в сведениях о ленте.");
                    }
                } else if (copy.source.equals("su")) {
                    // A cached su film is replaced by the gallery version when none is stored or
                    // when its voice differs from the requested one.
                    loaded = RemoteFilm.load(host, "su-" + copy.id);
                    if (loaded == null
                            || voice != null && !voice.equals(FilmVoices.openedBase(copy, loaded))) {
                        loaded = RemoteFilm.gallery(copy);
                    }
                } else {
                    throw new IOException("Архив не предоставляет копию для просмотра.");
                }
                // The voice is checked again after loading, and a mismatch raises an error that
                // may still be retried through the site package.
                FilmVoicePackage.Base opened = FilmVoices.openedBase(copy, loaded);
                if (voice != null && !voice.equals(opened)) {
                    throw new IOException("Озвучка для другой копии");
                }
                RemoteFilm.save(host, loaded);
                // A non-empty video goes to the video screen. Otherwise the player gets the id of
                // the film saved just above.
                Intent player = loaded.video.isEmpty()
                        ? new Intent(host, FilmPlayerActivity.class).putExtra("onlineFilm", loaded.id)
                        : new Intent(host, ArchiveVideoActivity.class)
                                .putExtra("title", copy.title)
                                .putExtra("item", copy.playbackKey())
                                .putExtra("video", loaded.video);
                if (recordedSound != null) player.putExtra(EXTRA_ARCHIVE_SOUND, true);
                // A voiceBase set here stops launch from adding the catalog voice.
                if (opened != null) player.putExtra("voiceBase", opened.json().toString());
                host.runOnUiThread(() -> {
                    if (closed) return;
                    busy = false;
                    status.accept("");
                    launch(player, copy, null, resume, voice != null);
                });
            } catch (Exception error) {
                // After any failure, the site package is tried if one is available and the thread
                // was not interrupted by close(). The site error, if any, replaces the original
                // error in the message.
                if (SiteFilmPackages.available(copy) && !Thread.currentThread().isInterrupted()) {
                    try {
                        openSite(copy, voice, resume);
                        return;
                    } catch (Exception siteError) {
                        error = siteError;
                    }
                }
                // An effectively final copy of the error, so the lambda can capture it.
                Exception failure = error;
                host.runOnUiThread(() -> {
                    if (closed) return;
                    busy = false;
                    status.accept("");
                    Toast.makeText(host,
                            UiMessages.failure(failure, "Не удалось открыть дифильм. Повторите попытку."),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Playback JSON that is missing or malformed counts as lacking the field instead of throwing.
     */
    private static boolean newPlaybackHas(CatalogStore.Item copy, String field) {
        try {
            return new JSONObject(copy.playback).has(field);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Runs on the worker thread. The progress callback ignores done and total and only sets a
     * fixed status text.
     */
    private void openSite(CatalogStore.Item copy, FilmVoicePackage.Base voice, boolean resume) throws Exception {
        FilmLibrary.Film film = SiteFilmPackages.obtain(host, copy, false, (done, total) ->
                host.runOnUiThread(() -> {
                    if (!closed) status.accept("Открытие дифильма…");
                }));
        // A voice mismatch is raised before any narration setting is changed.
        if (voice != null && !voice.equals(FilmVoices.localBase(film))) {
            throw new IOException("Озвучка для другой копии.");
        }
        // A chosen voice track switches off the package's archive narration.
        if (voice != null && film.hasArchiveAudio()) {
            // Only the package's own narration id is switched off, and only when the package has
            // archive audio.
            ArchiveFilmSound.enable(host, film.archiveSoundId(), false);
        }
        Intent player = MediaShelf.open(host, film);
        host.runOnUiThread(() -> {
            if (closed) return;
            busy = false;
            status.accept("");
            launch(player, copy, film, resume, voice != null);
        });
    }

    /**
     * Each network scope gets its own cache directory. A cached package is reused when it still
     * validates; otherwise it is deleted and downloaded again.
     */
    private FilmLibrary.Film localPackage(
            NetworkAccess.Route route, CatalogStore.Item copy, FilmVoicePackage.Base voice)
            throws Exception {
        try {
            String path = new JSONObject(copy.playback).optString("home_package");
            // The pattern allows no slash after /media/, so the text after the last '/' is a plain
            // file name for the cache.
            if (!path.matches("/media/[a-zA-Z0-9_.-]+\\.cbz")) {
                throw new IOException("Домашний сервер не подготовил эту копию.");
            }
            File directory = new File(
                    host.getCacheDir(), NetworkAccess.scoped(route.profile.scope(), "home-film"));
            // If mkdirs fails, the directory check is repeated so that a directory created at the
            // same moment is still accepted.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Не удалось открыть кэш лент.");
            }
            File cached = new File(directory, path.substring(path.lastIndexOf('/') + 1));
            if (cached.isFile()) {
                try {
                    return localPackage(cached, copy, voice);
                } catch (Exception staleCache) {
                    cached.delete();
                }
            }
            HttpURLConnection connection = route.open("https://films.example" + path);
            // Downloading to a temporary file in the same directory keeps the rename local. The
            // finally block removes the temporary file on every outcome.
            File partial = File.createTempFile("download-", ".partial", directory);
            long limit = FilmPackages.limit(host);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Копия на домашнем сервере недоступна (HTTP " + status + ").");
                }
                // An unknown length is reported as -1 and passes this check, so the loop below
                // enforces the limit on the bytes actually read.
                if (connection.getContentLengthLong() > limit) {
                    throw new IOException("Лента больше лимита временного кэша.");
                }
                try (InputStream response = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] chunk = new byte[32768];
                    long written = 0;
                    for (int count; (count = response.read(chunk)) != -1; ) {
                        // The interrupt from close() through shutdownNow ends the download here.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                        written += count;
                        if (written > limit) {
                            throw new IOException("Лента больше лимита временного кэша.");
                        }
                        output.write(chunk, 0, count);
                    }
                    // The data is flushed to disk before the file is validated and renamed.
                    output.getFD().sync();
                }
                // Validating before the rename means a wrong or broken download never replaces the
                // cached package.
                localPackage(partial, copy, voice);
                if (!partial.renameTo(cached)) {
                    throw new IOException("Не удалось сохранить пакет в кэше.");
                }
                // Only the newest package is kept per directory, and every other .cbz file is
                // removed.
                File[] cachedPackages = directory.listFiles(file ->
                        file.getName().endsWith(".cbz") && !file.equals(cached));
                if (cachedPackages != null) {
                    for (File staleCopy : cachedPackages) staleCopy.delete();
                }
                // The package is read again from its final location after the rename.
                return localPackage(cached, copy, voice);
            } finally {
                connection.disconnect();
                partial.delete();
            }
        } catch (Exception detail) {
            throw detail;
        }
    }

    /**
     * A package is accepted only if it has metadata, at least one frame and the copy's kind. Its
     * edition must be blank or equal to the copy key: a blank edition passes for any copy.
     */
    private static FilmLibrary.Film localPackage(
            File file, CatalogStore.Item copy, FilmVoicePackage.Base voice) throws Exception {
        FilmLibrary.Film film = FilmPackages.read(file);
        if (film == null || film.packMetadata.isEmpty() || film.frames.length == 0
                || !film.kind.equals(copy.kind)
                || !film.edition.isEmpty() && !film.edition.equals(copy.key)) {
            throw new IOException("Домашний сервер выдал другую копию.");
        }
        if (voice != null && !voice.equals(FilmVoices.localBase(film))) {
            throw new IOException("Озвучка для другой копии.");
        }
        return film;
    }

    private void launch(Intent player, CatalogStore.Item copy, FilmLibrary.Film knownFilm,
            boolean requestedResume, boolean withSound) {
        // Launch is ignored after close, while a player is already launched, or while the host is
        // finishing or destroyed.
        if (closed || launched || host.isFinishing() || host.isDestroyed()) return;
        // busy stays set while the start-choice prompt is open.
        busy = true;
        Consumer<Boolean> launchPlayer = shouldResume -> {
            if (closed || host.isFinishing() || host.isDestroyed()) return;
            launched = true;
            host.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                    .putString("preferredCopy:" + copy.key, copy.copyKey)
                    .apply();
            // Pass the copy's voice track along unless the intent already carries one.
            FilmVoicePackage.Base seedVoice =
                    knownFilm != null ? FilmVoices.localBase(knownFilm) : FilmVoices.catalogBase(copy);
            if (seedVoice != null && !player.hasExtra("voiceBase")) {
                // If the voice cannot be serialized, the player starts without voiceBase.
                try {
                    player.putExtra("voiceBase", seedVoice.json().toString());
                } catch (Exception ignored) {
                }
            }
            host.startActivity(player.putExtra("edition", copy.key)
                    .putExtra("copyKey", copy.copyKey)
                    .putExtra("contentKind", copy.kind)
                    .putExtra("resumePlayback", shouldResume)
                    .putExtra(EXTRA_WITH_SOUND, withSound));
            afterLaunch.run();
        };
        // An explicit resume, or content that is not a film, skips the prompt. Films ask
        // chooseStart, and cancelling that prompt clears busy.
        if (requestedResume || !copy.kind.equals("film")) {
            launchPlayer.accept(requestedResume);
            return;
        }
        RecentPlayback.chooseStart(host, RecentPlayback.resumeFilm(host, copy, knownFilm),
                launchPlayer, () -> busy = false);
    }

    /**
     * Clears the flags only after a player was launched, so a load still in progress stays busy.
     */
    void resume() {
        if (launched) {
            launched = false;
            busy = false;
        }
    }

    /**
     * This cannot be undone: pending UI callbacks become no-ops, the running load is interrupted,
     * and the executor accepts no further tasks.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
    }
}
