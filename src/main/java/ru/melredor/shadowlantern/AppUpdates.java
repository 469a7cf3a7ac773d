/*
 * Checks a JSON release feed over HTTPS, downloads a newer APK into the app cache and hands it to
 * the Android installer. Network and file work runs on one worker thread, and each result is
 * posted back to the main looper, which updates the shared state, saves it to SharedPreferences
 * and reports it through changed() to the dialog, the optional callback and the registered
 * listeners. The calls run in order: check() finds a Release and sets available, download() fills
 * the cache file and sets ready, and install() needs ready plus the install permission. After a
 * restart the constructor reloads the saved releases and checks them again against the installed
 * version code and SDK.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {
    /**
     * Request code used by install() when it opens the unknown-sources settings screen with
     * startActivityForResult.
     */
    static final int INSTALL_PERMISSION = 22;
    static final int REQUEST_TIMEOUT_MS = 30_000;
    static final long CHECK_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Cap on the buffered feed body, enforced in fetch(); going over it raises JSONException, so
     * the user sees the unreadable-response message.
     */
    static final int MANIFEST_LIMIT_BYTES = 64 * 1024;
    static final String MIME = "application/vnd.android.package-archive";
    private static final String FEED = "/updates/android-tv.json";
    /**
     * Process-wide instance built lazily by get() with a null callback, so its changes reach only
     * observe() listeners and the dialog.
     */
    private static AppUpdates shared;
    private final Context app;
    private final SharedPreferences saved;
    private final PackageInfo installed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private Runnable onChange;
    private AlertDialog panel;
    /**
     * Newest release that is newer than the installed code and allowed on this SDK; volatile
     * because worker-side code reads what the main thread writes.
     */
    private volatile Release available;
    /**
     * Same release as available, but only once its APK exists in the cache; null otherwise.
     */
    private volatile Release ready;
    private long nextCheck;
    /**
     * True at start and after enteredForeground(); check() clears it, and waitMillis() uses it to
     * decide whether a launch check is due.
     */
    private boolean launchPending = true;
    private volatile boolean busy;
    private volatile boolean downloading;
    /**
     * Set by cancel() and polled inside the read loops; each check() and download() resets it.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;
    /**
     * Connection in use by the worker, published so cancel() can disconnect it from another
     * thread.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile String status = "Проверка при запуске";

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    static synchronized AppUpdates get(Context context) {
        if (shared == null) shared = new AppUpdates(context, null);
        return shared;
    }

    AppUpdates(Context context, Runnable onChange) {
        app = context.getApplicationContext();
        saved = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // Stored once, on first construction; waitMillis() uses it as the last attempt time until
        // check() writes a real one.
        if (!saved.contains("scheduleOrigin"))
            saved.edit().putLong("scheduleOrigin", System.currentTimeMillis()).apply();
        nextCheck = saved.getLong("nextCheck", 0);
        this.onChange = onChange;
        try {
            // The installed version code drives every newer-or-not comparison; a missing own
            // package becomes an unchecked failure.
            installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        status = saved.getString("status", status);
        Release persistedReady = stored("ready");
        Release persistedAvailable = stored("available");
        // The saved available release is preferred, with the saved ready one as fallback; both
        // must pass applicable(), so after an upgrade, or on an SDK below minSdk, they are
        // dropped.
        if (applicable(persistedAvailable)) available = persistedAvailable;
        else if (applicable(persistedReady)) available = persistedReady;
        if (available != null) {
            // Ready is restored only if the cache file for that version code still exists.
            if (downloaded(available)) ready = available;
            status = ready == null ? found(available) : readyMessage(ready);
        } else if (persistedReady != null && persistedReady.code <= code(installed)) {
            status = "Установлена актуальная версия.";
        }
    }

    /**
     * A missing key gives "{}", whose missing "schema" makes parse throw, so the result is null.
     */
    private Release stored(String name) {
        try {
            return Release.parse(new JSONObject(saved.getString(name, "{}")), app.getPackageName());
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Example: installed code 41, release code 42 with minSdk 26 on SDK 28 gives true; code 41
     * gives false.
     */
    private boolean applicable(Release release) {
        return release != null
                && release.code > code(installed)
                && release.minSdk <= Build.VERSION.SDK_INT;
    }

    private boolean downloaded(Release release) {
        // The file is named by version code, e.g. code 42 maps to apk-updates/42.apk under the
        // cache directory.
        return cached(app, Long.toString(release.code)).isFile();
    }

    private static String found(Release release) {
        return "Найдена версия " + release.version + ".";
    }

    private static String readyMessage(Release release) {
        return "Версия " + release.version + " скачана. Можно установить.";
    }

    String status() { return status; }
    boolean busy() { return busy; }
    /**
     * After cancel(), this turns false at once, while busy stays true until the worker's posted
     * result runs.
     */
    boolean downloading() { return downloading && !cancelled; }
    /**
     * Reconciles first, so an APK deleted from the cache turns the state back to downloadable.
     */
    boolean ready() { reconcileFile(); return ready != null && !busy; }
    boolean canDownload() { return available != null && ready == null && !busy; }
    boolean hasUpdate() { reconcileFile(); return available != null; }
    void observe(Runnable listener) { listeners.add(listener); }
    void forget(Runnable listener) { listeners.remove(listener); }
    /**
     * Ignored while a check or download is running.
     */
    void enteredForeground() { if (!busy) launchPending = true; }

    /**
     * Runs a non-manual check, which goes ahead only when the new settings make waitMillis() zero.
     */
    void settingsChanged() {
        if (busy) return;
        check(false);
        changed();
    }

    /**
     * The last attempt time falls back to scheduleOrigin, then to the current time.
     */
    long waitMillis() {
        return UpdateCheckPolicy.waitMillis(AppUpdateSettings.when(app),
                AppUpdateSettings.onLaunch(app), launchPending,
                saved.getLong("attempt", saved.getLong("scheduleOrigin", System.currentTimeMillis())),
                System.currentTimeMillis());
    }

    String homeTitle() {
        // An empty title tells the caller there is nothing to announce.
        if (!hasUpdate()) return "";
        if (downloading()) return status;
        return ready != null
                ? "Обновление " + available.version + " готово"
                : "Доступно обновление " + available.version;
    }

    // Drops the "ready" state when the downloaded APK has vanished from the cache.
    private void reconcileFile() {
        // Skipped while busy so a running task's state is left alone.
        if (busy || ready == null || downloaded(ready)) return;
        ready = null;
        status = found(available);
        persist();
    }

    /**
     * Install wins when a file is ready, then a download offer, then the generic label.
     */
    String button() {
        Release release = ready;
        Release update = available;
        if (release != null) return "Установить " + release.version;
        return update == null ? "Обновление" : "Скачать " + update.version;
    }

    void check(boolean manual) {
        if (closed || busy) return;
        // Computed before launchPending is cleared, so a pending launch check counts once.
        boolean due = waitMillis() == 0;
        launchPending = false;
        // A manual call bypasses the schedule but not the closed and busy guards above.
        if (!manual && !due) return;
        // Stamped before the request, so a failed attempt also moves the next scheduled check.
        saved.edit().putLong("attempt", System.currentTimeMillis()).apply();
        busy = true;
        cancelled = false;
        downloading = false;
        status = "Проверка обновления…";
        changed();
        // The worker only builds the result; every state assignment happens in the runnable posted
        // to the main looper.
        worker.execute(() -> {
            Release found = null;
            boolean success = false;
            String message;
            try {
                Release release = fetch();
                // The feed holds nothing newer, so all cached APKs are deleted.
                if (release.code <= code(installed)) {
                    success = true;
                    message = "Установлена актуальная версия.";
                    removeOtherFiles(null);
                } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    success = true;
                    message = "Для версии " + release.version
                            + " нужна более новая версия Android.";
                } else {
                    success = true;
                    found = release;
                    message = downloaded(release) ? readyMessage(release) : found(release);
                }
            } catch (JSONException ignored) {
                message = "Не удалось прочитать сведения об обновлении. "
                        + "Сервер вернул неподходящий ответ.";
            } catch (HttpFailure error) {
                message = error.status == 404
                        ? "Сведения об обновлении не найдены на сервере (404)."
                        : "Не удалось проверить обновление. Ответ сервера: HTTP "
                                + error.status + ".";
            } catch (IOException error) {
                Log.w("AppUpdates", "Update information request failed", error);
                message = "Не удалось проверить обновление. " + connectionError(error);
            }
            // Copied into final locals for capture by the posted lambda.
            Release releaseFound = found;
            String text = message;
            boolean completed = success;
            main.post(() -> {
                // After destroy() the result is dropped unseen.
                if (closed) return;
                busy = false;
                // Next check time is now plus the configured interval; it is persisted with the
                // status.
                nextCheck = System.currentTimeMillis() + AppUpdateSettings.interval(app);
                if (completed) {
                    available = releaseFound;
                    ready = releaseFound != null && downloaded(releaseFound)
                            ? releaseFound : null;
                }
                status = text;
                persist();
                changed();
                // An automatic download follows only a successful scheduled check, and only if the
                // download setting is on.
                if (!manual && completed && canDownload() && AppUpdateSettings.download(app))
                    download();
            });
        });
    }

    void download() {
        Release release = available;
        // The release is captured here, so a later change to available doesn't affect this
        // download.
        if (closed || release == null || !canDownload()) return;
        busy = true;
        downloading = true;
        cancelled = false;
        status = "Загрузка версии " + release.version + " · 0%";
        changed();
        worker.execute(() -> {
            String error;
            try {
                prepare(release);
                // An empty string tells the posted block that the download succeeded.
                error = "";
            } catch (IOException failure) {
                error = downloadError(failure);
            }
            String text = error;
            main.post(() -> {
                if (closed) return;
                busy = false;
                downloading = false;
                // Cancellation is tested first because cancel() disconnects the stream, and that
                // also surfaces as an IOException.
                if (cancelled) {
                    status = "Загрузка обновления отменена.";
                } else if (text.isEmpty()) {
                    ready = release;
                    status = readyMessage(release);
                } else {
                    // On failure the release stays available, so the button offers the download
                    // again.
                    status = found(release) + " " + text;
                }
                persist();
                changed();
            });
        });
    }

    /**
     * Saves scheduling, status and both releases in one editor; a null release removes its key.
     */
    private void persist() {
        SharedPreferences.Editor editor = saved.edit()
                .putLong("nextCheck", nextCheck).putString("status", status);
        remember(editor, "available", available);
        remember(editor, "ready", ready);
        editor.apply();
    }

    private void remember(SharedPreferences.Editor editor, String name, Release release) {
        if (release == null) {
            editor.remove(name);
            return;
        }
        try {
            editor.putString(name, release.json(app.getPackageName()).toString());
        } catch (JSONException ignored) {
        }
    }

    void cancel() {
        // Acts only while a download runs and has not already been cancelled.
        if (!downloading()) return;
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        // Disconnect runs on its own thread, off the caller's, and makes the worker's blocked read
        // fail; the read loop also polls cancelled.
        if (connection != null) new Thread(connection::disconnect, "apk-download-cancel").start();
        status = "Отменяем загрузку…";
        changed();
    }

    /**
     * Buttons get null listeners here and real ones after show(), because getButton only returns
     * them once shown, and custom click listeners keep the dialog open.
     */
    void show(Activity activity) {
        if (panel != null && panel.isShowing()) return;
        panel = new AlertDialog.Builder(activity)
                .setTitle(UiTexts.text(app, "Обновление приложения"))
                .setMessage(message())
                .setNegativeButton(UiTexts.text(app, "Закрыть"), null)
                .setNeutralButton(UiTexts.text(app, "Проверить"), null)
                .setPositiveButton(UiTexts.text(app, "Установить"), null)
                .create();
        // Clearing the field stops refreshPanel() from touching a closed dialog.
        panel.setOnDismissListener(dialog -> panel = null);
        // The owner lets dismiss(activity) close only the dialog that belongs to that activity.
        panel.setOwnerActivity(activity);
        panel.show();
        panel.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            if (downloading()) cancel();
            else check(true);
        });
        panel.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (ready()) install(activity);
            else download();
        });
        refreshPanel();
    }

    /**
     * Called on return from the unknown-sources screen; installs only if the permission was
     * granted there.
     */
    void returnFromSettings(Activity activity) {
        if (ready != null && app.getPackageManager().canRequestPackageInstalls())
            install(activity);
    }

    void install(Activity activity) {
        if (busy || ready == null || closed) return;
        try {
            // Without the permission the user is sent to the per-app settings, and
            // returnFromSettings() resumes the install.
            if (!app.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", app.getPackageName(), null));
                activity.startActivityForResult(settings, INSTALL_PERMISSION);
                status = "Разрешите установку для «Тени и плёнка».";
                changed();
                return;
            }
        } catch (RuntimeException error) {
            status = "Устройство не открыло настройки установки.";
            changed();
            return;
        }
        String name = Long.toString(ready.code);
        // The file can vanish from the cache, so ready is cleared and the user must download
        // again.
        if (!cached(app, name).isFile()) {
            ready = null;
            status = "APK нужно скачать заново.";
            changed();
            return;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(app.getPackageName() + ".updates").appendPath(name + ".apk").build();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the URI so the read-permission flag applies to it.
        intent.setClipData(ClipData.newRawUri("Тени и плёнка", uri));
        try {
            activity.startActivity(intent);
            status = "Подтвердите обновление в установщике Android.";
        } catch (RuntimeException error) {
            status = "Устройство не открыло установщик Android.";
        }
        changed();
    }

    /**
     * Installed version plus current status, each passed through UiTexts.text.
     */
    private String message() {
        return UiTexts.text(app, "Установлена версия " + installed.versionName) + "\n\n"
                + UiTexts.text(app, status);
    }

    private void refreshPanel() {
        if (panel == null || !panel.isShowing()) return;
        panel.setMessage(message());
        panel.getButton(AlertDialog.BUTTON_NEUTRAL).setText(UiTexts.text(app,
                downloading() ? "Отменить загрузку" : "Проверить"));
        // Neutral stays enabled while downloading so it can act as the cancel button.
        panel.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!busy || downloading());
        panel.getButton(AlertDialog.BUTTON_POSITIVE).setText(UiTexts.text(app, button()));
        // Positive is hidden when there is no update and disabled while any task runs.
        panel.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(
                available == null ? View.GONE : View.VISIBLE);
        panel.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!busy);
    }

    /**
     * Refreshes the dialog, then the callback, then each listener; it touches dialog views, so
     * callers run it on the main looper.
     */
    private void changed() {
        refreshPanel();
        Runnable current = onChange;
        if (current != null) current.run();
        for (Runnable listener : listeners) listener.run();
    }

    void dismiss(Activity activity) {
        if (panel != null && panel.getOwnerActivity() == activity) panel.dismiss();
    }

    void destroy() {
        // closed makes pending posted results return early; shutdownNow interrupts the worker,
        // which the read loops poll.
        closed = true;
        onChange = null;
        if (panel != null) panel.dismiss();
        worker.shutdownNow();
    }

    private Release fetch() throws IOException, JSONException {
        // The handheld UI reads a different feed path from the TV one.
        HttpURLConnection connection = connect(HandheldUi.enabled(app) ? "/updates/android.json" : FEED);
        NetworkAccess.callTimeout(connection, REQUEST_TIMEOUT_MS);
        activeConnection = connection;
        try (InputStream input = response(connection);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (cancelled || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                // Example: 60 KiB buffered plus an 8 KiB read gives 68 KiB, which is rejected
                // before writing.
                if (output.size() + read > MANIFEST_LIMIT_BYTES)
                    throw new JSONException("Update response exceeds 64 KiB");
                output.write(buffer, 0, read);
            }
            // parse() checks the schema, the package name, the version bounds and the APK path.
            return Release.parse(new JSONObject(output.toString("UTF-8")), app.getPackageName());
        } finally {
            connection.disconnect();
            activeConnection = null;
        }
    }

    private void prepare(Release release) throws IOException {
        // Stops early if cancelled or interrupted before any file work starts.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Загрузка остановлена");
        File destination = cached(app, Long.toString(release.code));
        // An already cached APK is reused without network access, and other cached APKs are
        // removed.
        if (destination.isFile()) {
            removeOtherFiles(destination);
            return;
        }
        File parent = destination.getParentFile();
        // The repeated isDirectory covers another creator making the folder between the checks.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Нет папки обновлений");
        // The temp file sits in the same folder so renameTo stays within one directory; the outer
        // finally deletes it, which does nothing after a successful rename.
        File partial = File.createTempFile("update-", ".partial.apk", parent);
        try {
            HttpURLConnection connection = connect(release.href);
            activeConnection = connection;
            // Covers a cancel that happened before the connection was published.
            if (cancelled) {
                connection.disconnect();
                activeConnection = null;
                throw new IOException("Загрузка остановлена");
            }
            progress(release.version, 0, -1);
            try (InputStream input = response(connection);
                 FileOutputStream output = new FileOutputStream(partial)) {
                // -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                byte[] buffer = new byte[64 * 1024];
                long loaded = 0;
                long lastShown = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled || Thread.currentThread().isInterrupted())
                        throw new IOException("Загрузка остановлена");
                    output.write(buffer, 0, read);
                    loaded += read;
                    long now = SystemClock.elapsedRealtime();
                    // Report progress at most every 700 ms.
                    if (lastShown < 0 || now - lastShown >= 700) {
                        lastShown = now;
                        progress(release.version, loaded, total);
                    }
                }
                // With a known length, a short body is treated as a dropped transfer rather than a
                // complete APK.
                if (total >= 0 && loaded != total)
                    throw new IOException("Сервер прервал загрузку APK.");
                // Flushed to disk before the rename makes the file visible as ready.
                output.getFD().sync();
            } finally {
                connection.disconnect();
                activeConnection = null;
            }
            if (cancelled) throw new IOException("Загрузка остановлена");
            if (!partial.renameTo(destination))
                throw new IOException("Не удалось сохранить обновление");
            removeOtherFiles(destination);
        } finally {
            partial.delete();
        }
    }

    /**
     * Posted updates are dropped when closed, cancelled or no longer busy, so a late one can't
     * overwrite the final status. Example: 25,000,000 of 100,000,000 bytes shows 25%; with an
     * unknown total it shows 25 МБ.
     */
    private void progress(String version, long loaded, long total) {
        main.post(() -> {
            if (closed || cancelled || !busy) return;
            status = total > 0
                    ? "Загрузка версии " + version + " · " + Math.min(100, loaded * 100 / total) + "%"
                    : "Загрузка версии " + version + " · " + loaded / 1_000_000 + " МБ";
            changed();
        });
    }

    // Deletes cached APKs (named by version code or hash) other than the one to keep.
    private void removeOtherFiles(File keep) {
        // The parent of cached("") is the apk-updates folder; the pattern matches names like
        // 42.apk or a 64-hex-character .apk, never the .partial.apk temp files.
        File[] files = cached(app, "").getParentFile().listFiles((directory, name) ->
                name.matches("[1-9][0-9]{0,9}\\.apk|[0-9a-f]{64}\\.apk"));
        // listFiles returns null when the folder is missing or unreadable.
        if (files == null) return;
        for (File file : files) if (!file.equals(keep)) file.delete();
    }

    private static HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = NetworkAccess.open("https://updates.example" + path);
        connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
        connection.setReadTimeout(REQUEST_TIMEOUT_MS);
        connection.setUseCaches(false);
        // Redirects are off and identity encoding is requested, so the body bytes match
        // Content-Length for the length check in prepare().
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static InputStream response(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Any status other than 200 becomes an HttpFailure carrying the code.
        if (status != HttpURLConnection.HTTP_OK) throw new HttpFailure(status);
        return connection.getInputStream();
    }

    private static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static String connectionError(IOException error) {
        // A socket timeout, or an interruption whose message is "timeout", counts as a slow
        // server; other interruptions come from cancel or shutdown.
        if (error instanceof SocketTimeoutException
                || (error instanceof InterruptedIOException
                && "timeout".equalsIgnoreCase(error.getMessage()))) {
            return "Сервер не ответил вовремя. Повторите позже.";
        }
        if (error instanceof InterruptedIOException) {
            return "Запрос прерван. Повторите попытку.";
        }
        if (error instanceof SSLException) {
            return "Не удалось установить защищённое соединение с сервером.";
        }
        if (error instanceof UnknownHostException) {
            return "Не удалось найти сервер. Проверьте подключение к интернету.";
        }
        if (error instanceof ConnectException) {
            return "Не удалось подключиться к серверу. Повторите позже.";
        }
        return "Не удалось прочитать ответ или сохранить файл. Повторите попытку.";
    }

    private static String downloadError(IOException error) {
        // HttpFailure is itself an IOException, so it must be tested before the generic connection
        // mapping.
        if (error instanceof HttpFailure) {
            int status = ((HttpFailure) error).status;
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return "Файл обновления не найден на сервере (404).";
            }
            return "Сервер не отдал APK (HTTP " + status + "). Повторите загрузку позже.";
        }
        return "Не удалось скачать APK. " + connectionError(error);
    }

    private static long code(PackageInfo info) {
        // API 28 and up expose the long version code; older releases use the int field.
        return Build.VERSION.SDK_INT >= 28
                ? info.getLongVersionCode() : info.versionCode;
    }

    static File cached(Context context, String name) {
        return new File(new File(context.getCacheDir(), "apk-updates"), name + ".apk");
    }

    /**
     * Immutable release description; json() writes the same schema that parse() reads, so saved
     * copies pass the same checks as feed data.
     */
    private static final class Release {
        final long code;
        final String version;
        final int minSdk;
        final String href;

        Release(long code, String version, int minSdk, String href) {
            this.code = code;
            this.version = version;
            this.minSdk = minSdk;
            this.href = href;
        }

        JSONObject json(String appPackage) throws JSONException {
            return new JSONObject().put("schema", 1).put("packageName", appPackage)
                    .put("versionCode", code).put("versionName", version)
                    .put("minSdk", minSdk).put("apk", new JSONObject().put("href", href));
        }

        static Release parse(JSONObject object, String appPackage) throws JSONException {
            if (number(object, "schema") != 1
                    || !appPackage.equals(object.getString("packageName")))
                throw new JSONException("Package name");
            long code = number(object, "versionCode");
            String version = object.getString("versionName");
            long minSdk = number(object, "minSdk");
            String href = object.getJSONObject("apk").getString("href");
            // Example: "/downloads/tv/app-1.2%2B3.apk" passes; a space, a query or a missing .apk
            // suffix fails.
            if (code < 1 || code > 2_100_000_000 || minSdk < 1 || minSdk > 1000 || version.isEmpty()
                    || !href.matches("/downloads/(?:[a-zA-Z0-9._-]|%2[Bb])+"
                    + "(?:/(?:[a-zA-Z0-9._-]|%2[Bb])+)*\\.apk"))
                throw new JSONException("Invalid release");
            // Dot segments match the character class, so they are rejected here, segment by
            // segment.
            for (String segment : href.substring("/downloads/".length()).split("/"))
                if (segment.equals(".") || segment.equals("..")) throw new JSONException("Invalid APK path");
            return new Release(code, version, (int) minSdk, href);
        }

        /**
         * Accepts only integral JSON numbers; a string "1" or a double 1.0 throws.
         */
        private static long number(JSONObject object, String name) throws JSONException {
            Object value = object.get(name);
            if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
            throw new JSONException(name);
        }
    }
}
