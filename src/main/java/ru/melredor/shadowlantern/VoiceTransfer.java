/*
 * Tracks at most one voice-audio job at a time and publishes its status to the UI. A caller gets a
 * Work token from start(), or null when a job is already active. It then passes the token to
 * attach(), progress(), preparing() and finally finish(). Each of these except attach() ignores a
 * token that is no longer active, so a job that was cancelled or has ended cannot change the
 * current state. changed() runs both listener sets, while progress() runs only the progress
 * listeners and throttles them.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

/** Thread-safe single-job state for voice-audio transfers. */
final class VoiceTransfer {
    static final String DOWNLOADING = "Загрузка озвучки…";
    static final String PREPARING = "Открытие записи…";
    static final String READY = "Озвучка готова.";
    static final String FAILED = "Не удалось открыть озвучку.";

    /**
     * Token for one job. Its mutable fields are read and written only inside synchronized
     * VoiceTransfer methods. Only jobs started with manual set can be cancelled.
     */
    static final class Work {
        final String title;
        final String version;
        final boolean manual;
        private Future<?> future;
        private boolean cancelled;
        private long bytes;
        private long total;
        private long lastNotice;
        Work(String title, String version, boolean manual) {
            this.title = title;
            this.version = version;
            this.manual = manual;
        }
    }

    static final class Snapshot {
        final boolean busy;
        final boolean failed;
        final String message;
        final long bytes;
        final long total;
        Snapshot(boolean busy, boolean failed, String message, long bytes, long total) {
            this.busy = busy;
            this.failed = failed;
            this.message = message;
            this.bytes = bytes;
            this.total = total;
        }
    }

    /**
     * Copy-on-write sets let listeners be added or removed while a notification loop is running,
     * and a listener is stored only once.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final Set<Runnable> progressListeners = new CopyOnWriteArraySet<>();
    private Work active;
    /**
     * Last status text; it stays empty until the first start().
     */
    private String message = "";

    synchronized Snapshot snapshot() {
        // failed is true only when idle and the last message is non-empty and is neither READY nor
        // the cancellation message, for example after finish(work, FAILED, null). Bytes and total
        // read 0 when idle.
        return new Snapshot(active != null,
                active == null && !message.isEmpty()
                        && !message.equals(READY) && !message.equals("Загрузка отменена."),
                message, active == null ? 0 : active.bytes, active == null ? 0 : active.total);
    }

    synchronized void progress(Work work, long bytes, long total) {
        if (active != work) return;
        long previous = work.total;
        work.bytes = Math.max(0, bytes);
        // A non-positive total is stored as 0, meaning the size is unknown.
        work.total = total > 0 ? total : 0;
        long now = SystemClock.uptimeMillis();
        // Throttle notices unless the total changed or the transfer completed.
        if (previous == work.total && now - work.lastNotice < 120
                && (total <= 0 || bytes < total)) {
            return;
        }
        // Example: with total unchanged at 1000, a call 50 ms after the last notice with bytes 400
        // is dropped. The same call with bytes 1000, or 120 ms later, notifies.
        work.lastNotice = now;
        progressChanged();
    }

    /** Returns the download command label, or an empty string when nothing newer is available. */
    static String command(String available, String installed) {
        // An empty installed version means nothing is installed, so a download is always offered.
        // Otherwise an update is offered only when compareVersion reports the available version as
        // newer.
        if (installed.isEmpty()) {
            return "Скачать озвучку";
        }
        return TheatreLibrary.compareVersion(available, installed) > 0
                ? "Скачать обновление" : "";
    }

    void observe(Runnable listener) { listeners.add(listener); }
    void forget(Runnable listener) { listeners.remove(listener); }
    void observeProgress(Runnable listener) { progressListeners.add(listener); }
    void forgetProgress(Runnable listener) { progressListeners.remove(listener); }
    synchronized boolean busy() { return active != null; }
    /**
     * False until attach() has stored a future, so a freshly started job cannot be cancelled yet.
     */
    synchronized boolean canCancel() { return active != null && active.manual && active.future != null; }

    synchronized String note(Context context) {
        String base = UiTexts.text(context, message);
        return active == null ? base
                : base + " · " + active.title + " · v" + active.version;
    }

    synchronized Work start(String title, String version, boolean manual, boolean download) {
        // Returns null when busy, and the caller must not proceed without a token.
        if (active != null) return null;
        active = new Work(title, version, manual);
        message = download ? DOWNLOADING : PREPARING;
        changed();
        return active;
    }

    synchronized void attach(Work work, Future<?> future) {
        work.future = future;
        // If the job is already flagged as cancelled, the newly attached future is cancelled at
        // once, with interruption.
        if (work.cancelled) future.cancel(true);
    }

    synchronized void preparing(Work work) {
        // Switches to PREPARING only once; repeated calls do not notify again.
        if (active == work && !message.equals(PREPARING)) {
            message = PREPARING;
            changed();
        }
    }

    synchronized boolean finish(Work work, String message, Runnable success) {
        if (active != work) return false;
        // The success action runs under the lock, and only while this job is still active, so a
        // cancelled job's result is never applied. A false return tells the worker its outcome was
        // discarded.
        if (success != null) success.run();
        active = null;
        this.message = message;
        changed();
        return true;
    }

    synchronized void cancelManual() {
        if (!canCancel()) return;
        active.cancelled = true;
        active.future.cancel(true);
        // finish() clears active, so the worker's own later finish() call returns false.
        finish(active, "Загрузка отменена.", null);
    }

    private void progressChanged() {
        for (Runnable listener : progressListeners) listener.run();
    }

    void changed() {
        for (Runnable listener : listeners) listener.run();
        progressChanged();
    }
}
