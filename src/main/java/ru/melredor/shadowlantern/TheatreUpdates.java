/*
 * Checks a package catalogue for newer theatre packages, stages each download, and records a
 * "pending:" receipt per package id in private shared preferences. Receipts are then offered. With
 * native playback the staged file is verified, prepared and activated here. Otherwise an
 * update-available event goes to listeners, and activation waits for prepared(). All catalogue,
 * staging, offer and activation work runs on one worker thread and shares the preferences, the
 * offered set and the transferring set. Every event reaches listeners as a JSON string with
 * "event" and "enabled" fields, and close() stops both event delivery and the worker.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TheatreUpdates implements AutoCloseable
{
    /**
     * Process-wide instance with native playback on, created lazily by get; instances made with
     * the listener constructor are separate and never stored here.
     */
    private static TheatreUpdates shared;

    private final Context context;
    private final SharedPreferences state;
    private final boolean nativePlayback;
    /**
     * Copy-on-write, so emit can iterate while listeners are added or removed from other threads.
     */
    private final Set<Consumer<String>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Ids currently being staged; only filled in native playback mode, and concurrent because
     * manual() adds from the caller's thread while the worker removes.
     */
    private final Set<String> transferring = ConcurrentHashMap.newKeySet();
    /**
     * One thread runs every task in order, so a scan, a manual request and a cancellation never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Staged paths already handed to listeners or activation in this process; a plain set because
     * every access, including the clear in enabled(false), runs on the worker.
     */
    private final Set<String> offered = new HashSet<>();
    /**
     * Volatile because it is set by close() and read by worker tasks and emit on other threads.
     */
    private volatile boolean closed;

    private TheatreUpdates(Context context, boolean nativePlayback)
    {
        this.context = context;
        this.nativePlayback = nativePlayback;
        state = context.getSharedPreferences("theatre-updates", Context.MODE_PRIVATE);
    }

    static synchronized TheatreUpdates get(Context context)
    {
        // Keeps the application context so the shared instance does not hold on to a shorter-lived
        // context.
        if (shared == null) shared = new TheatreUpdates(context.getApplicationContext(), true);
        return shared;
    }

    /**
     * Non-native instance: transfers are not tracked, start() only replays receipts, errors
     * default to manual, and offers become update-available events.
     */
    TheatreUpdates(Context context, Consumer<String> listener)
    {
        this(context, false);
        observe(listener);
    }

    void observe(Consumer<String> listener) { listeners.add(listener); }
    void forget(Consumer<String> listener) { listeners.remove(listener); }

    /**
     * Always false on non-native instances, since beginTransfer never records ids there.
     */
    boolean transferring(String id) { return transferring.contains(id); }

    // Only native playback tracks transfers; otherwise every transfer may proceed.
    private boolean beginTransfer(String id)
    {
        if (!nativePlayback) return true;
        // A false result means the id is already in flight, so a second manual request or a scan
        // skips it.
        if (!transferring.add(id)) return false;
        transferChanged(id);
        return true;
    }

    private void finishTransfer(String id)
    {
        // Emits only when the id was actually tracked, so non-native instances never send transfer
        // events.
        if (transferring.remove(id)) transferChanged(id);
    }

    private void transferChanged(String id)
    {
        try { emit("theatre_transfer_changed", new JSONObject().put("id", id), false); }
        catch (JSONException ignored) { }
    }

    /**
     * Missing key reads as false, so automatic updates stay off until enabled(true) is called.
     */
    boolean enabled() { return state.getBoolean("automatic", false); }

    void start()
    {
        // Native start checks the catalogue subject to the setting; non-native start only
        // re-offers saved receipts without scanning.
        if (nativePlayback) check(false);
        else worker.execute(this::resumePending);
    }

    void enabled(boolean value)
    {
        // Synchronous commit so the worker's later enabled() reads see the new value.
        state.edit().putBoolean("automatic", value).commit();
        emit("theatre_update_setting", new JSONObject(), value);
        if (!value)
        {
            // Cleared on the worker to keep the set single-threaded; re-enabling then lets saved
            // receipts be offered again.
            worker.execute(offered::clear);
            return;
        }
        if (nativePlayback) check(false);
        else worker.execute(() -> scan(resumePending()));
    }

    void catalogue()
    {
        check(true);
    }

    private void check(boolean manual)
    {
        worker.execute(() -> {
            // A manual check refreshes even when the setting is off, though scan still returns
            // early when disabled.
            if (manual || enabled()) refreshCatalogue();
            scan(resumePending());
        });
    }

    // Refreshes the catalogue when online and the scheduled time for the current network scope has passed.
    synchronized void refreshCatalogue()
    {
        NetworkAccess.Route before = NetworkAccess.current();
        // Key is per network scope, so each scope keeps its own schedule; a missing key reads as
        // 0, making the first check due at once.
        String key = NetworkAccess.scoped(before.profile.scope(), "nextCatalogue");
        if (!MediaNavigation.online(context) || System.currentTimeMillis() < state.getLong(key, 0))
            return;
        try
        {
            TheatreLibrary.refresh(context, before);
            // Success schedules the next check CHECK_MS ahead; a failure below waits only RETRY_MS
            // before the next attempt.
            state.edit().putLong(key, System.currentTimeMillis() + CatalogUpdates.CHECK_MS).commit();
            emit("theatre_packages_changed", new JSONObject(), false);
        }
        catch (Exception failure)
        {
            state.edit()
                .putLong(key, System.currentTimeMillis() + CatalogUpdates.RETRY_MS)
                .commit();
        }
    }

    void manual(JSONObject request)
    {
        // optString gives "" when the id is absent, and that empty id is tracked and reported like
        // any other.
        String id = request.optString("id");
        if (!beginTransfer(id)) return;
        worker.execute(() -> {
            try
            {
                // Only the first catalogue entry with the requested id and version is considered.
                for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(context))
                {
                    // Version is matched exactly as a string, not through compareVersion.
                    if (!entry.id.equals(id) || !entry.version.equals(request.optString("version")))
                        continue;
                    if (entry.compatible() && TheatrePolicy.allowed(context, entry))
                    {
                        queue(entry, true);
                        return;
                    }
                    // An entry with the right id and version that is incompatible or disallowed
                    // ends the search and falls to the error below.
                    break;
                }
                // Reached when nothing matched or the match was rejected; the error is flagged
                // manual.
                throw new IOException("Эта версия постановки недоступна.");
            }
            catch (Exception failure) { error(id, failure, true); }
            finally { finishTransfer(id); }
        });
    }

    private void queue(TheatreLibrary.Entry entry, boolean manual) throws Exception
    {
        // One receipt per package id; staging a different version overwrites it.
        String key = "pending:" + entry.id;
        JSONObject prior = new JSONObject(state.getString(key, "{}"));
        // Reuse needs the same version and a staged file that still exists; then no download
        // happens.
        boolean reusable = entry.version.equals(prior.optString("version"))
            && MediaShelf.resolve(context, prior.optString("path")).isFile();
        JSONObject receipt;
        if (reusable)
        {
            if (manual)
            {
                // A manual request forgets the earlier offer so the same file is offered again.
                offered.remove(prior.getString("path"));
                prior.put("manual", true);
            }
            receipt = prior;
        }
        else
        {
            if (!prior.optString("path").isEmpty())
            {
                File stale = MediaShelf.resolve(context, prior.optString("path"));
                // Only files ending in ".pending" are deleted, so a receipt path pointing
                // elsewhere is left alone.
                if (stale.getName().endsWith(".pending")) stale.delete();
            }
            File staged = TheatreTransfers.stage(context, entry, (read, total) -> { });
            receipt = receipt(entry, staged, manual, false);
        }
        // An unsaved receipt throws instead of offering a file that no receipt tracks.
        if (!state.edit().putString(key, receipt.toString()).commit())
            throw new IOException("Не удалось сохранить задание обновления.");
        offer(receipt);
    }

    /**
     * Receipts from queue carry initial false; an initial receipt skips the saved-receipt checks
     * in activate and is never removed from preferences there.
     */
    static JSONObject receipt(TheatreLibrary.Entry entry, File file, boolean manual, boolean initial)
        throws JSONException
    {
        return new JSONObject().put("id", entry.id).put("version", entry.version)
            .put("title", entry.title).put("path", file.getPath())
            .put("manual", manual).put("initial", initial);
    }

    private void scan(Set<String> pendingIds)
    {
        // Quietly does nothing when disabled, offline or closed.
        if (!enabled() || !MediaNavigation.online(context) || closed) return;
        try
        {
            Map<String, TheatreLibrary.Entry> builtins = new HashMap<>();
            for (TheatreLibrary.Entry entry : TheatreLibrary.builtins(context))
                builtins.put(entry.id, entry);
            for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(context))
            {
                // Stop at a safe entry boundary if the owner disables updates between package checks.
                if (!enabled() || closed) return;
                // Skips ids whose resume failed, incompatible or disallowed entries, and ids that
                // already have a receipt, so each package has at most one pending download.
                if (pendingIds.contains(entry.id) || !entry.compatible()
                    || !TheatrePolicy.allowed(context, entry)
                    || state.contains("pending:" + entry.id)) continue;
                try
                {
                    File downloaded = TheatreLibrary.downloaded(context, entry);
                    // Falls back to the built-in copy; with neither present the entry is skipped,
                    // so scans only update packages already installed.
                    TheatreLibrary.Entry installed = downloaded == null
                        ? builtins.get(entry.id) : TheatreLibrary.read(downloaded);
                    if (installed == null || !entry.id.equals(installed.id)
                        || TheatreLibrary.compareVersion(entry.version, installed.version) <= 0)
                        continue;
                    if (!beginTransfer(entry.id)) continue;
                    try { queue(entry, false); }
                    finally { finishTransfer(entry.id); }
                }
                catch (Exception failure) { error(entry.id, failure); }
            }
        }
        catch (Exception failure) { error("", failure); }
    }

    private Set<String> resumePending()
    {
        // Ids whose receipts fail to parse or offer; scan then leaves them alone for this pass.
        Set<String> active = new HashSet<>();
        if (closed) return active;
        for (Map.Entry<String, ?> saved : state.getAll().entrySet())
        {
            if (!saved.getKey().startsWith("pending:")) continue;
            JSONObject receipt = null;
            try
            {
                receipt = new JSONObject(String.valueOf(saved.getValue()));
                offer(receipt);
            }
            catch (Exception failure)
            {
                String id = saved.getKey().substring("pending:".length());
                active.add(id);
                // Uses the receipt's manual flag when it parsed; an unparsable receipt is reported
                // as automatic.
                error(id, failure, receipt != null && receipt.optBoolean("manual"));
            }
        }
        return active;
    }

    private void offer(JSONObject receipt) throws Exception
    {
        // Manual receipts are offered regardless of the setting or connectivity.
        if (!receipt.optBoolean("manual")
            && (!enabled() || !MediaNavigation.online(context))) return;
        String path = receipt.getString("path");
        // Each staged file is offered only once per process.
        if (offered.contains(path)) return;
        File staged = MediaShelf.resolve(context, path);
        if (!staged.isFile())
        {
            // The receipt is dropped only when its storage directory is present but the file is gone.
            if (nativePlayback && storageAvailable(staged))
                state.edit().remove("pending:" + receipt.getString("id")).apply();
            return;
        }
        if (nativePlayback)
        {
            TheatreLibrary.Entry stagedEntry = new TheatreLibrary.Entry(receipt);
            // A file name other than versionName plus ".pending" returns without touching the
            // receipt.
            if (!staged.getName().equals(TheatreTransfers.versionName(stagedEntry) + ".pending"))
                return;
            try
            {
                TheatreLibrary.Entry metadata = TheatreLibrary.read(staged);
                if (metadata == null || !stagedEntry.id.equals(metadata.id)
                    || !stagedEntry.version.equals(metadata.version)
                    || !metadata.compatible())
                    throw new IOException("Подготовленный файл не соответствует версии из каталога.");
                // A disallowed package returns, keeping both the file and the receipt.
                if (!TheatrePolicy.allowed(context, metadata)) return;
                TheatrePreparation.prepare(context, staged);
            }
            catch (Exception failure)
            {
                // An interrupted attempt keeps its receipt; otherwise the file and its receipt are removed.
                if (!Thread.currentThread().isInterrupted() && staged.delete())
                    state.edit().remove("pending:" + stagedEntry.id).apply();
                throw failure;
            }
            activate(receipt);
            return;
        }
        TheatreLibrary.Entry entry = TheatreLibrary.read(staged);
        if (entry == null || !TheatrePolicy.allowed(context, entry)) return;
        // The receipt is embedded as "_update_receipt". The title is localized, with the receipt
        // title as the fallback. "copy_id" and the single copy both point at the staged path.
        JSONObject work = TheatreLibrary.copyMetadata(entry.metadata, new JSONObject()).put("id", receipt.getString("id"))
            .put("version", receipt.getString("version")).put("kind", "theatre")
            .put("topics", new JSONArray(TheatrePolicy.topics(context, entry)))
            .put("title", entry.localized("titles", UiTexts.language(context), receipt.getString("title")))
            .put("position", 1).put("_update_receipt", receipt).put("copy_id", path)
            .put("copies", new JSONArray().put(
                new JSONObject().put("path", path).put("location", "update")));
        // Marked before emitting, so a later scan or resume in this process skips this path.
        offered.add(path);
        emit("theatre_update_available", new JSONObject().put("work", work), false);
    }

    private boolean storageAvailable(File staged)
    {
        File parent = staged.getParentFile();
        return parent != null && parent.isDirectory();
    }

    /**
     * Expects JSON with "receipt" and "descriptor"; the descriptor's package_id and version must
     * equal the receipt's, or an error is reported.
     */
    void prepared(String json)
    {
        worker.execute(() -> {
            String id = "";
            try
            {
                JSONObject result = new JSONObject(json);
                JSONObject receipt = result.getJSONObject("receipt");
                JSONObject descriptor = result.getJSONObject("descriptor");
                id = receipt.getString("id");
                if (!id.equals(descriptor.optString("package_id"))
                    || !receipt.getString("version").equals(descriptor.optString("version")))
                    throw new IOException("Озвучка относится к другой версии постановки.");
                activate(receipt);
            }
            catch (Exception failure) { error(id, failure); }
        });
    }

    private void activate(JSONObject receipt) throws Exception
    {
        String id = receipt.getString("id");
        String key = "pending:" + id;
        String path = receipt.getString("path");
        String version = receipt.getString("version");
        boolean initial = receipt.optBoolean("initial");
        if (!initial)
        {
            // No saved receipt means it was already activated or cancelled, so nothing happens.
            if (!state.contains(key)) return;
            JSONObject persisted = new JSONObject(state.getString(key, "{}"));
            // A manual receipt is always allowed; automatic work needs the setting and a connection.
            boolean allowed = persisted.optBoolean("manual")
                || (enabled() && MediaNavigation.online(context));
            // Version and path must match the saved receipt, so a stale receipt cannot activate a
            // file that was replaced.
            if (!allowed || !version.equals(persisted.optString("version"))
                || !path.equals(persisted.optString("path"))) return;
        }
        File staged = MediaShelf.resolve(context, path);
        if (!staged.isFile()) return;
        TheatreLibrary.Entry metadata = TheatreLibrary.read(staged);
        if (metadata == null || !metadata.compatible() || !id.equals(metadata.id)
            || !version.equals(metadata.version) || !TheatrePolicy.allowed(context, metadata)
            || !staged.getName().equals(TheatreTransfers.versionName(metadata) + ".pending")) return;
        // The installed-version check and the activation happen under one lock on the
        // TheatreTransfers class, so other holders of that lock cannot interleave.
        synchronized (TheatreTransfers.class)
        {
            File current = TheatreLibrary.downloaded(context, metadata);
            TheatreLibrary.Entry installed = current == null
                ? null : TheatreLibrary.read(current);
            // An installed version newer than the staged one discards the staged file and its
            // receipt instead of downgrading.
            if (installed != null && id.equals(installed.id)
                && TheatreLibrary.compareVersion(installed.version, version) > 0)
            {
                // A newer version is already installed; discard the staged file and its receipt.
                if (!initial) state.edit().remove(key).commit();
                offered.remove(path);
                staged.delete();
                return;
            }
            File activeFile = TheatreTransfers.activate(context, metadata, staged);
            // True when the package replaces a downloaded or built-in one.
            boolean installIndicator = current != null
                || TheatreLibrary.builtins(context).stream().anyMatch(
                    entry -> entry.id.equals(id));
            // Non-native activations are always recorded; native ones only when replacing a
            // downloaded or built-in package.
            if (!initial && (!nativePlayback || installIndicator))
                new TheatreUpdateState(context).installed(id, metadata.version);
            if (!initial) state.edit().remove(key).commit();
            offered.remove(path);
            emit("theatre_packages_changed", new JSONObject().put("id", id)
                .put("version", metadata.version).put("source_path", path)
                .put("active_path", activeFile.getPath())
                .put("retired_path", current == null || current.isFile() ? ""
                    : current.getPath()), false);
        }
    }

    /**
     * Cancels a saved receipt once the package has no downloaded copy, for example after the
     * installed package is deleted.
     */
    void removeFor(String id, String source)
    {
        worker.execute(() -> {
            try
            {
                String key = "pending:" + id;
                if (!state.contains(key)) return;
                // An entry carrying only the id is enough for the downloaded-copy lookup.
                TheatreLibrary.Entry deletedEntry = new TheatreLibrary.Entry(new JSONObject().put("id", id));
                if (TheatreLibrary.downloaded(context, deletedEntry) != null) return;
                // cancelled queues a further worker task, which runs after this one finishes.
                cancelled(new JSONObject(state.getString(key, "{}")));
            }
            catch (Exception failure) { error(id, failure); }
        });
    }

    void cancelled(JSONObject payload)
    {
        worker.execute(() -> {
            String id = payload.optString("id");
            String path = payload.optString("path");
            String key = "pending:" + id;
            try
            {
                // A match needs a non-empty path equal to the saved receipt's path.
                boolean matches = path.equals(new JSONObject(state.getString(key, "{}"))
                    .optString("path")) && !path.isEmpty();
                // Initial payloads continue without a match, so their staged file can still be
                // cleaned up.
                if (!matches && !payload.optBoolean("initial")) return;
                if (matches) state.edit().remove(key).commit();
                offered.remove(path);
                File staged = MediaShelf.resolve(context, path);
                // Only ".pending" files are deleted; an empty path stops here.
                if (path.isEmpty() || !staged.getName().endsWith(".pending")) return;
                staged.delete();
            }
            catch (Exception failure) { error(id, failure); }
        });
    }

    /**
     * Non-native instances report every such error as manual, native ones as automatic.
     */
    private void error(String id, Exception failure) { error(id, failure, !nativePlayback); }

    private void error(String id, Exception failure, boolean manual)
    {
        try
        {
            emit("theatre_update_error", new JSONObject().put("id", id).put("manual", manual)
                .put("message", UiMessages.failure(failure,
                    "Не удалось загрузить постановку. Повторите загрузку.")), false);
        }
        catch (Exception ignored) { }
    }

    private void emit(String event, JSONObject payload, boolean value)
    {
        try
        {
            // No events are delivered after close().
            if (closed) return;
            // The caller's payload object is changed in place, gaining "event" and "enabled".
            String encoded = payload.put("event", event).put("enabled", value).toString();
            // A listener that throws is swallowed, and the listeners after it miss this event.
            for (Consumer<String> listener : listeners) listener.accept(encoded);
        }
        catch (Exception ignored) { }
    }

    @Override
    public void close()
    {
        closed = true;
        // shutdownNow interrupts the running task, which offer's interrupt check relies on to keep
        // receipts.
        worker.shutdownNow();
    }
}
