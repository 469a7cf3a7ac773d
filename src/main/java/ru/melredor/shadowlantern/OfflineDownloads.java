/*
 * Process-wide download queue, created once by open() from the application context. start()
 * records a Job per key in a concurrent map and runs its loader on one background thread, so
 * downloads run one at a time in the order they were queued. Progress and completion are written
 * to the Job's volatile fields, and each change notifies listeners on the main thread. The label
 * methods read job state and the library to pick button text. Finished and failed jobs stay in the
 * map, so an error keeps showing until the key is started again.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Общая очередь скачивания, не привязанная к экранам и переживающая их закрытие. */
final class OfflineDownloads {
    /**
     * Fields are volatile because the worker writes them and the main thread reads them; running
     * starts true because a Job is created just before its load is queued.
     */
    static final class Job {
        volatile int done;
        volatile int total;
        volatile boolean running = true;
        volatile String error = "";
        volatile FilmLibrary.Film result;
        final String key;

        Job(String key) {
            this.key = key;
        }
    }

    interface Load {
        FilmLibrary.Film run(Progress progress) throws Exception;
    }

    interface Progress {
        void update(int done, int total);
    }

    private static OfflineDownloads instance;

    /**
     * Synchronized so that two first calls still create one instance; holding the application
     * context keeps the singleton from retaining an Activity.
     */
    static synchronized OfflineDownloads open(Context context) {
        if (instance == null) {
            instance = new OfflineDownloads(context.getApplicationContext());
        }
        return instance;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * A copy-on-write set lets screens observe and forget from any thread; adding the same
     * listener twice keeps one entry.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final FilmLibrary library;
    private final FrameCache cache;
    private final SharedPreferences prefs;

    private OfflineDownloads(Context context) {
        library = FilmLibrary.open(context.getFilesDir());
        cache = FrameCache.open(context.getCacheDir(), library);
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    Job job(String key) {
        return jobs.get(key);
    }

    void observe(Runnable listener) {
        listeners.add(listener);
    }

    void forget(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Posts to the main looper so listeners may touch views, and iterates over a snapshot
        // taken when the post runs.
        main.post(() -> {
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        });
    }

    /**
     * Order of precedence: a running job, then a film saved in the library, then a failed job,
     * then the default. For example, done 3 and total 10 show "3 / 10", and a total of 0 shows
     * "…".
     */
    String label(String key) {
        Job job = jobs.get(key);
        if (job != null && job.running) {
            return "Сохраняем · " + job.done + " / " + (job.total > 0 ? job.total : "…");
        }
        if (library.find(key) != null) {
            return "Сохранено офлайн";
        }
        return job != null && !job.error.isEmpty() ? "Повторить скачивание"
                : "Скачать офлайн";
    }

    String label(ArchiveCatalog.Film film) {
        String key = "archive:" + film.id;
        Job job = jobs.get(key);
        FilmLibrary.Film saved = library.find(key);
        if (job != null && (job.running || !job.error.isEmpty())) {
            return label(key);
        }
        // A saved film that lacks the sound the catalog entry offers gets its own label, unless a
        // job for it is running or has failed.
        if (saved != null && film.archiveAudio.length > 0 && !saved.hasArchiveAudio()) {
            return "Скачать звук офлайн";
        }
        return label(key);
    }

    private void start(String key, Load load) {
        Job current = jobs.get(key);
        // A second start while a job is running is ignored; a finished or failed job is replaced
        // by a fresh one.
        if (current != null && current.running) {
            return;
        }
        Job job = new Job(key);
        jobs.put(key, job);
        changed();
        worker.execute(() -> {
            try {
                // Limit and favorites are reloaded from preferences before each load, so the
                // latest settings apply to it.
                library.setLimit(StoragePolicy.saved(prefs));
                library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
                job.result = load.run((done, total) -> {
                    job.done = done;
                    job.total = total;
                    changed();
                });
            } catch (Exception failure) {
                job.error = UiMessages.failure(failure,
                        "Не удалось скачать ленту. Повторите загрузку.");
            } finally {
                // Cleared on success and on failure alike, and the final change is announced
                // either way.
                job.running = false;
                changed();
            }
        });
    }

    void downloadSite(Context context, CatalogStore.Item item) {
        // Progress arrives as wider values and is clamped to Integer.MAX_VALUE before narrowing to
        // int.
        start(item.playbackKey(), progress -> SiteFilmPackages.obtain(context, item, true,
                (done, total) -> progress.update(
                        (int) Math.min(Integer.MAX_VALUE, done),
                        (int) Math.min(Integer.MAX_VALUE, total))));
    }

    void download(ArchiveCatalog.Film film) {
        start("archive:" + film.id, progress -> library.add(film, cache, progress));
    }

    void download(ArchiveCatalog.Film film, JSONObject movie) {
        start("archive:" + film.id, progress -> library.add(film, cache, progress, movie));
    }

    void downloadPdf(Context context, File file, String title, String key, JSONObject voiceFilm) {
        start(key, progress -> {
            // Voices are saved before the PDF is added; if that step throws, the whole job fails.
            FilmVoices.get(context).saveForOffline(FilmVoicePackage.Base.available(voiceFilm));
            return library.addPdf(file, title, key, progress, voiceFilm);
        });
    }

    void downloadPdf(File file, String title, String key) {
        start(key, progress -> library.addPdf(file, title, key, progress));
    }
}
