/*
 * Schedules archive film audio downloads one at a time on a single worker thread, sharing one
 * per-URL request between callers waiting for a file and background preload jobs. foreground,
 * preload and retry attach a Need or a Job to a Request obtained through request(), which also
 * queues it. pump starts the first request still needed, and load finishes it, records the outcome
 * on its jobs, posts results to waiters on the main thread and pumps again. Queue, request and job
 * state is guarded by this instance's monitor, which the worker takes only after the download
 * returns. A request from an older cache epoch counts as stale and is replaced or dropped.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

final class ArchiveAudioDownloads {
    /**
     * Created lazily by get and shared by every caller afterwards.
     */
    private static ArchiveAudioDownloads instance;

    private final Context app;
    private final FrameCache cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread means at most one download runs at a time, and active tracks it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keyed by URL string; request() keeps at most one Request per URL for the current cache
     * epoch.
     */
    private final Map<String, Request> requests = new HashMap<>();
    /**
     * Keyed by film id; a new preload for the same id replaces the entry.
     */
    private final Map<String, Job> jobs = new HashMap<>();
    private final Deque<Request> queue = new ArrayDeque<>();
    /**
     * Null while idle; pump starts a new download only when this is null.
     */
    private Request active;

    /**
     * Background preload of one film's audio: done and failed hold URL strings, and progress is
     * their combined size against urls.
     */
    static final class Job {
        final String id;
        final long epoch;
        final String referer;
        final Map<String, URL> urls = new LinkedHashMap<>();
        final Set<String> done = new HashSet<>();
        final Set<String> failed = new HashSet<>();
        final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
        boolean cancelled;

        Job(ArchiveCatalog.Film film, long epoch) {
            id = film.id;
            this.epoch = epoch;
            referer = film.source;
            // Keying by the URL string drops nulls and duplicates but keeps catalog order, so
            // three entries with two equal URLs give two downloads.
            for (URL value : film.archiveAudio) if (value != null) urls.put(value.toString(), value);
        }
    }

    private static final class Need {
        final BooleanSupplier cancelled;
        final BiConsumer<File, Exception> ready;
        Need(BooleanSupplier cancelled, BiConsumer<File, Exception> ready) {
            this.cancelled = cancelled;
            this.ready = ready;
        }
    }

    private static final class Request {
        final URL url;
        final String referer;
        final long epoch;
        final List<Need> needs = new ArrayList<>();
        final Set<Job> jobs = new HashSet<>();
        /**
         * Set when a waiting caller preempts this transfer, so load requeues it instead of
         * reporting a failure.
         */
        boolean yielded;
        ArchiveFilmSound.Transfer transfer;
        Request(URL url, String referer, long epoch) {
            this.url = url;
            this.referer = referer;
            this.epoch = epoch;
        }
    }

    private ArchiveAudioDownloads(Context app) {
        this.app = app;
        cache = FrameCache.open(app.getCacheDir(), FilmLibrary.open(app.getFilesDir()));
    }

    static synchronized ArchiveAudioDownloads get(Context context) {
        // Only the application context is stored, so the singleton does not hold the caller's
        // context.
        if (instance == null) instance = new ArchiveAudioDownloads(context.getApplicationContext());
        return instance;
    }

    File cached(URL url) { return cache.audio(url); }
    Runnable retain(URL url) { return cache.retainAudio(url); }

    boolean current(Job job) { return valid(job); }

    void discard(URL url) { cache.removeAudio(url); }

    private boolean valid(Job job) {
        // A job stays live only while it is not cancelled, its epoch matches the cache, and the
        // settings and connectivity checks all pass; otherwise enqueue and retry do nothing and
        // snapshot reports idle.
        return !job.cancelled && job.epoch == cache.epoch() && VoiceDownloads.enabled(app, "film")
                && ArchiveFilmSound.enabled(app, job.id) && MediaNavigation.online(app);
    }

    private boolean foreground(Request request) {
        for (Need need : request.needs) if (!need.cancelled.getAsBoolean()) return true;
        return false;
    }

    private boolean needed(Request request) {
        // A stale epoch always loses, even with waiters; otherwise one uncancelled waiter or one
        // valid job keeps it.
        if (request.epoch != cache.epoch()) return false;
        if (foreground(request)) return true;
        for (Job job : request.jobs) if (valid(job)) return true;
        return false;
    }

    private Request request(URL url, String referer) {
        String key = url.toString();
        Request request = requests.get(key);
        // A stale request is pulled from the queue and replaced, and the new one goes to the tail.
        if (request == null || request.epoch != cache.epoch()) {
            if (request != null) queue.remove(request);
            request = new Request(url, referer, cache.epoch());
            requests.put(key, request);
            queue.addLast(request);
        }
        return request;
    }

    synchronized void foreground(URL url, String referer, BooleanSupplier cancelled,
                                 BiConsumer<File, Exception> ready) {
        // Holding the cache monitor keeps the lookup and deliver's retain together against other
        // code that locks the cache.
        synchronized (cache) {
            File cached = cache.audio(url);
            if (cached != null) { deliver(new Need(cancelled, ready), url, cached, null); return; }
        }
        Request request = request(url, referer);
        request.needs.add(new Need(cancelled, ready));
        // Moves the request to the head unless it is already downloading.
        if (request != active) { queue.remove(request); queue.addFirst(request); }
        // A background-only transfer gives way to the request someone is waiting for.
        Request current = active;
        // Only a transfer with no live waiter is cancelled; yielded tells load to requeue it
        // rather than fail its jobs.
        if (current != null && current != request && !foreground(current)) {
            current.yielded = true; current.transfer.cancel();
        }
        pump();
    }

    synchronized Job preload(ArchiveCatalog.Film film) {
        Job old = jobs.get(film.id);
        Job job = new Job(film, cache.epoch());
        // An unchanged, still valid job is reused with its failures cleared, so existing observers
        // keep receiving updates.
        if (old != null && valid(old) && old.urls.equals(job.urls)) { old.failed.clear(); enqueue(old); return old; }
        // Cancelling makes valid false, so the old job no longer keeps its requests needed.
        if (old != null) old.cancelled = true;
        jobs.put(job.id, job);
        enqueue(job);
        return job;
    }

    synchronized void retry(Job job) {
        if (!valid(job)) return;
        job.failed.clear();
        enqueue(job);
    }

    private void enqueue(Job job) {
        if (!valid(job)) return;
        for (Map.Entry<String, URL> entry : job.urls.entrySet()) {
            // Cached URLs count as done without a download; the rest are removed from done so they
            // are counted again.
            if (cache.audio(entry.getValue()) != null) { job.done.add(entry.getKey()); continue; }
            job.done.remove(entry.getKey());
            Request request = request(entry.getValue(), job.referer);
            request.jobs.add(job);
        }
        changed(job);
        pump();
    }

    synchronized VoiceTransfer.Snapshot snapshot(Job job) {
        if (!valid(job)) return new VoiceTransfer.Snapshot(false, false, "", 0L, 0L);
        // Active while any URL lacks an outcome: with 3 URLs, 1 done and 1 failed it is active;
        // once all 3 are counted, failure shows if any failed.
        boolean active = job.done.size() + job.failed.size() < job.urls.size();
        return new VoiceTransfer.Snapshot(active, !active && !job.failed.isEmpty(), active
                ? "Загрузка оригинальной озвучки…"
                : job.failed.isEmpty() ? ""
                : "Не удалось загрузить оригинальную озвучку. Повторите загрузку.",
                job.done.size(), job.urls.size());
    }

    /**
     * Posting the listener once right away lets it show the current state without waiting for a
     * change.
     */
    void observe(Job job, Runnable listener) { job.listeners.add(listener); main.post(listener); }
    void forget(Job job, Runnable listener) { job.listeners.remove(listener); }
    /**
     * The copy-on-write set lets a listener remove itself while this loop runs.
     */
    private void changed(Job job) { main.post(() -> { for (Runnable listener : job.listeners) listener.run(); }); }

    private void pump() {
        if (active != null) return;
        while (!queue.isEmpty()) {
            Request request = queue.removeFirst();
            // Unneeded requests are dropped; the two-argument remove leaves a newer request for
            // the same URL in place.
            if (!needed(request)) { requests.remove(request.url.toString(), request); continue; }
            active = request;
            request.yielded = false;
            // The transfer gets a check that evaluates needed under this monitor from the worker
            // thread.
            request.transfer = new ArchiveFilmSound.Transfer(() -> { synchronized (this) { return needed(request); } });
            worker.execute(() -> load(request));
            return;
        }
    }

    private void deliver(Need need, URL url, File file, Exception error) {
        // The retain taken here is released only after the callback has run, been skipped or
        // thrown.
        Runnable release = file == null ? () -> {} : cache.retainAudio(url);
        main.post(() -> {
            try { if (!need.cancelled.getAsBoolean()) need.ready.accept(file, error); }
            finally { release.run(); }
        });
    }

    private void load(Request request) {
        File file = null;
        Exception error = null;
        try {
            // The size limit is re-read from preferences before each download.
            cache.setLimit(StoragePolicy.temporary(app.getSharedPreferences("lantern", Context.MODE_PRIVATE)));
            file = cache.downloadAudio(request.url, request.referer, request.transfer);
        } catch (Exception failure) { error = failure; }
        synchronized (this) {
            if (active != request) return;
            active = null;
            // A yielded transfer that is still needed goes back to the end of the queue.
            if (request.yielded && file == null && needed(request)) {
                queue.addLast(request); pump(); return;
            }
            requests.remove(request.url.toString(), request);
            for (Job job : request.jobs) {
                if (file != null) job.done.add(request.url.toString());
                else if (valid(job)) job.failed.add(request.url.toString());
                changed(job);
            }
            for (Need need : request.needs) deliver(need, request.url, file, error);
            // Jobs nobody observes are pruned once they are invalid or fully downloaded.
            jobs.entrySet().removeIf(entry -> entry.getValue().listeners.isEmpty()
                    && (!valid(entry.getValue()) || entry.getValue().done.size() == entry.getValue().urls.size()));
            pump();
        }
    }
}
