/*
 * Runs package downloads one at a time on a single background thread and reports their state to
 * listening screens. All state is kept in static fields, so it outlives any screen. start claims
 * the package id in active, and a second start for a queued or running package returns at once.
 * During the download its callback keeps a step-and-percent line in progress. When it ends, both
 * entries are removed, and then every listener is called on the main thread with the error, or
 * null on success.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Обновление теней вне зависимости от жизненного цикла экранов. */
final class HandsUpdates {
  private static final Set<String> active =
      ConcurrentHashMap.newKeySet();
  /** The running step of each download with its share done, such as "Получение пакета · 40%". */
  private static final Map<String, String> progress = new ConcurrentHashMap<>();
  private static final Set<Consumer<Exception>>
      listeners = new CopyOnWriteArraySet<>();
  private static final ExecutorService worker =
      Executors.newSingleThreadExecutor();
  private static final Handler main = new Handler(Looper.getMainLooper());

  static void observe(Consumer<Exception> listener) {
    listeners.add(listener);
  }

  static void forget(Consumer<Exception> listener) {
    listeners.remove(listener);
  }

  static boolean transferring(String packageId) {
    return active.contains(packageId);
  }

  /** "" before the download's first report. */
  static String progress(String packageId) {
    return progress.getOrDefault(packageId, "");
  }

  static void start(Context context, HandsPackage.Entry entry) {
    var packageId = entry.key();
    if (!active.add(packageId)) {
      return;
    }
    var store = new HandsStore(context);
    var app = context.getApplicationContext();
    worker.execute(() -> {
      Exception error = null;
      try {
        // With done 2 and total 5, the line is the step title plus " · 40%"; when total is not
        // positive, only the title is shown.
        store.download(entry, (title, done, total) -> progress.put(packageId,
            UiTexts.text(app, title) + (total > 0 ? " · " + done * 100 / total + "%" : "")));
      } catch (Exception exception) {
        error = exception;
      } finally {
        progress.remove(packageId);
        active.remove(packageId);
      }
      var finished = error;
      main.post(() -> listeners.forEach(listener -> listener.accept(finished)));
    });
  }

  private HandsUpdates() {
  }
}
