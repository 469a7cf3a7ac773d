/*
 * Keeps one catalog updater per network scope that checks a remote manifest on a single background
 * thread and, when the remote revision is newer, downloads a gzipped SQLite catalog and stages it
 * for later use. check() runs only when online, when the current route's scope matches, and, for
 * automatic calls, once the persisted nextCheck time has passed. A manual request that arrives
 * while a job runs is queued once and re-run afterwards. The status text and nextCheck live in
 * scoped preferences, and observers are posted to the main thread after each status change.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class CatalogUpdates {
  static final String SITE = "https://lantern.example";
  /**
   * CHECK_MS is 86,400,000 ms and RETRY_MS is 900,000 ms.
   */
  static final long CHECK_MS = TimeUnit.DAYS.toMillis(1), RETRY_MS = TimeUnit.MINUTES.toMillis(15);
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Set<Runnable> observers = new CopyOnWriteArraySet<>();
  private static CatalogUpdates instance;
  private final Context app;
  private final SharedPreferences state;
  private final String scope;
  private volatile String status = "Встроенный каталог";
  private volatile boolean busy;
  /**
   * Both are guarded by the instance monitor: check() is synchronized, and the worker only touches
   * them inside synchronized (this).
   */
  private boolean manualInProgress, manualQueued;
  private CatalogUpdates(Context context) {
    app = context.getApplicationContext();
    scope = NetworkAccess.scope();
    state = app.getSharedPreferences(NetworkAccess.scoped(scope, "catalog-network"), 0);
    // A persisted status wins; otherwise the default depends on whether the scope is empty.
    status = state.getString("status", scope.isEmpty()
        ? status : "Каталог домашнего сервера");
  }
  static synchronized CatalogUpdates get(Context context) {
    // The instance is rebuilt whenever the scope changes, so each one reads and writes only its
    // own scoped preferences. Shutting down the old worker makes later check() calls on it return
    // early.
    if (instance == null || !instance.scope.equals(NetworkAccess.scope())) {
      if (instance != null) instance.worker.shutdown();
      instance = new CatalogUpdates(context);
    }
    return instance;
  }
  void observe(Runnable callback) { observers.add(callback); }
  void forget(Runnable callback) { observers.remove(callback); }
  String status() { return status; }
  boolean busy() { return busy; }
  /**
   * Each observer is posted separately to the main looper, so callbacks run on the UI thread even
   * when the worker calls this.
   */
  private void changed() { for (Runnable callback : observers) main.post(callback); }

  synchronized void check(boolean manual) {
    NetworkAccess.Route route = NetworkAccess.current();
    if (!MediaNavigation.online(app)) return;
    if (!scope.equals(route.profile.scope())) return;
    if (worker.isShutdown()) return;
    if (busy) {
      // While busy, a manual request is remembered once unless the running job is already manual;
      // automatic requests are simply dropped.
      if (manual && !manualInProgress) manualQueued = true;
      return;
    }
    // A missing key reads as 0, so the first automatic check runs at once.
    if (!manual && System.currentTimeMillis() < state.getLong("nextCheck", 0)) return;
    // Voice lists are refreshed only for manual checks.
    FilmVoices voices = manual ? FilmVoices.get(app) : null;
    busy = true;
    manualInProgress = manual;
    status = "Проверяем каталог…";
    changed();
    worker.execute(() -> {
      boolean stored = false;
      try {
        File current = CatalogFiles.active(app, scope);
        JSONObject manifest = manifest(route);
        // A schema mismatch lands in the catch like any failure, so stored stays false and the
        // next check waits RETRY_MS.
        if (!"teny-editions-2".equals(manifest.getString("db_schema")))
          throw new IOException("На сервере другая версия каталога.");
        // Rubric refresh failures are swallowed so they cannot block the catalog check.
        try { CatalogResources.get(app).refresh(manifest.optJSONObject("rubrics")); }
        catch (Exception ignored) {}
        String remote = manifest.getString("revision"), staged = "";
        try { staged = CatalogFiles.revision(CatalogFiles.pending(app, scope)); }
        catch (IOException ignored) {}
        // Revisions are compared as strings in lexicographic order; a remote revision not greater
        // than the active one means nothing to fetch.
        if (remote.compareTo(CatalogFiles.revision(current)) <= 0)
          status = "Каталог актуален.";
        else if (remote.equals(staged))
          status = "Новый каталог готов. Применится при входе в раздел диафильмов.";
        else {
          String path = manifest.getString("sqlite_gzip");
          // Only this exact path from the manifest is downloaded.
          if (!path.equals("/catalog/catalog.sqlite.gz"))
            throw new IOException("Адрес каталога недоступен.");
          status = "Получаем новый каталог…";
          changed();
          download(route, path, remote);
          status = "Новый каталог готов. Применится при входе в раздел диафильмов.";
        }
        // Reached for all three outcomes (up to date, already staged, freshly downloaded), so each
        // of them schedules the next check a day later.
        stored = true;
        CoverDownloads.refresh(true);
      } catch (Exception ignored) {
        status = scope.isEmpty()
            ? "Не удалось обновить каталог. Сохранённый каталог доступен."
            : "Домашний сервер недоступен. Можно открыть сохранённое.";
      }
      // The voice refresh runs even after a catalog failure, and its own failure only appends to
      // the status.
      if (voices != null) {
        try { voices.refresh(true); }
        catch (Exception ignored) {
          status += " Не удалось обновить список озвучек.";
        }
      }
      synchronized (this) {
        // A successful catalog check waits a day; a failed one is retried sooner.
        state.edit().putString("status", status)
            .putLong("nextCheck", System.currentTimeMillis()
            + (stored ? CHECK_MS : RETRY_MS)).apply();
        busy = false;
        manualInProgress = false;
        if (manualQueued) {
          manualQueued = false;
          // The monitor is reentrant, so this nested call works; it bypasses nextCheck because it
          // is manual, and its job queues on the worker behind the current one.
          check(true);
        }
      }
      changed();
    });
  }

  JSONObject manifest() throws Exception { return manifest(NetworkAccess.current()); }
  private JSONObject manifest(NetworkAccess.Route route) throws Exception {
    // Every manifest request goes to the same fixed path under SITE.
    HttpURLConnection connection = connect(route, "/catalog/version.json");
    try (InputStream input = response(connection);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) {
        // The body is capped at 65536 bytes: for example, 65000 buffered plus a 4096-byte read
        // gives 69096 and fails.
        if (output.size() + read > 65536)
          throw new IOException("Ответ каталога слишком большой.");
        output.write(buffer, 0, read);
      }
      return new JSONObject(output.toString("UTF-8"));
    } finally { connection.disconnect(); }
  }

  private void download(NetworkAccess.Route route, String path, String revision)
      throws IOException {
    // The partial file is removed on every path, here if connecting fails and in the finally below
    // otherwise.
    File temporary = File.createTempFile("catalog-", ".partial", app.getCacheDir());
    HttpURLConnection connection;
    try { connection = connect(route, path); }
    catch (IOException | RuntimeException e) { temporary.delete(); throw e; }
    try {
      try (InputStream input = new GZIPInputStream(response(connection));
           FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
          total += read;
          // The cap counts decompressed bytes: 128 MiB is 134,217,728.
          if (total > 128L * 1024 * 1024)
            throw new IOException("Каталог не помещается в хранилище.");
          output.write(buffer, 0, read);
        }
        // The data is flushed to disk before staging, so a staged catalog is never half-written.
        output.getFD().sync();
      }
      CatalogFiles.stage(app, temporary, revision, scope);
    } finally {
      connection.disconnect();
      temporary.delete();
    }
  }

  private HttpURLConnection connect(NetworkAccess.Route route, String path) throws IOException {
    if (!MediaNavigation.online(app)) throw new IOException("Онлайн-каталог отключён.");
    HttpURLConnection connection = route.open(SITE + path);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    // Redirects are not followed, so any 3xx answer fails in response() as a non-200 code.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // Transport compression is refused because the catalog's own gzip is unpacked explicitly with
    // GZIPInputStream.
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  private InputStream response(HttpURLConnection connection) throws IOException {
    if (connection.getResponseCode() != 200)
      throw new IOException("Сервер каталога недоступен.");
    return connection.getInputStream();
  }
}
