/*
 * Prepares and activates theatre package updates so the active file is only ever replaced by a
 * complete, validated package. `stage` streams the package from an app asset or over HTTP into a
 * cache temp file, checks its manifest, and copies it into the storage folder as a ".pending" file
 * through a ".partial" file and a rename. `activate` then renames that pending file to ".teny" and
 * records its path in the "theatre-managed" preferences. It deletes the previously downloaded file
 * when that file was managed there. Both methods take the class monitor, so the publishing step of
 * `stage` and all of `activate` never overlap.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Защищённая подготовка обновлений: активная версия заменяется только целиком. */
final class TheatreTransfers {
    private TheatreTransfers() {}

    static String versionName(TheatreLibrary.Entry entry) {
        // Characters other than letters, digits, "_", "." and "-" become "_", so version "1.2
        // beta/3" gives the suffix "1.2_beta_3".
        return TheatreLibrary.name(entry.id) + "-" +
            entry.version.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /**
     * Only an entry named exactly "manifest.json" counts, so one inside a subfolder is ignored.
     * The first match decides: a bad schema or a different id or version throws, and a match
     * returns at once.
     */
    static void validate(File file, TheatreLibrary.Entry entry) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(StorageTargets.input(file)))) {
            ZipEntry item;
            while ((item = zip.getNextEntry()) != null) {
                if (!item.getName().equals("manifest.json"))
                    continue;
                JSONObject manifest = new JSONObject(TheatrePackage.text(zip));
                if (!TheatreLibrary.compatibleSchema(manifest.optString("schema")))
                    throw new IOException("\u042d\u0442\u043e\u0442 \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u0430\u043a\u0435\u0442\u0430 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
                if (!entry.id.equals(manifest.optString("id"))
                    || !entry.version.equals(manifest.optString("version")))
                    throw new IOException("\u041d\u0430 \u0441\u0430\u0439\u0442\u0435 \u0435\u0449\u0451 \u043d\u0435 \u0433\u043e\u0442\u043e\u0432\u0430 \u044d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438. \u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430.");
                return;
            }
        }
        throw new IOException("\u0412 \u043f\u0430\u043a\u0435\u0442\u0435 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 manifest.json.");
    }

    static File stage(Context context, TheatreLibrary.Entry entry, TheatreLibrary.Progress progress)
        throws Exception {
        // The temp file lives in the cache directory and is deleted in the outer `finally` on
        // every path.
        File staged = File.createTempFile("theatre-", ".part", context.getCacheDir());
        HttpURLConnection connection = null;
        try {
            // Starts as the catalogue size for assets. For HTTP it is replaced by the response
            // length, which is -1 when the server sends none.
            long total = entry.bytes;
            InputStream input;
            // A bundled asset is read even when the online catalogue is off.
            if (!entry.asset.isEmpty()) input = context.getAssets().open(entry.asset);
            else if (!MediaNavigation.online(context)) throw new IOException("\u041e\u043d\u043b\u0430\u0439\u043d-\u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d.");
            else if (entry.url.isEmpty()) throw new IOException("\u0414\u043b\u044f \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u043d\u0435\u0442 \u0441\u0441\u044b\u043b\u043a\u0438 \u043d\u0430 \u043f\u0430\u043a\u0435\u0442.");
            else {
                connection = TheatreLibrary.connection(entry.url);
                int status = connection.getResponseCode();
                // Any status other than 200 fails, other 2xx codes included; 404 gets its own
                // message.
                if (status != 200) throw new IOException(status == 404
                    ? "\u041f\u0430\u043a\u0435\u0442 \u044d\u0442\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u0435\u0449\u0451 \u043d\u0435 \u043f\u043e\u044f\u0432\u0438\u043b\u0441\u044f \u043d\u0430 \u0441\u0430\u0439\u0442\u0435."
                    : "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 (HTTP " + status + ").");
                input = connection.getInputStream();
                total = connection.getContentLengthLong();
            }
            try (InputStream in = input; FileOutputStream out = new FileOutputStream(staged)) {
                byte[] buffer = new byte[32768];
                long copied = 0, reported = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Interruption is checked once per buffer; the partly written temp file is
                    // removed by the outer `finally`.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u0430.");
                    out.write(buffer, 0, read);
                    copied += read;
                    // Reports once more than 100,000 bytes have arrived since the last report; a
                    // final stretch below that is not reported.
                    if (copied - reported > 100_000L) {
                        progress.bytes(copied, total);
                        reported = copied;
                    }
                }
                // Data is forced to disk before validation and the copy read it back.
                out.getFD().sync();
            }
            // An invalid package throws here, before anything is written to the storage folder.
            validate(staged, entry);
            File folder = StorageTargets.folder("theatre", true);
            if (folder == null) {
                // Если выбранное хранилище включено, но недоступно, постановка
                // не подменяется записью во внутреннюю память.
                if (StorageTargets.enabled())
                    throw new IOException("\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0434\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438. \u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043d\u0430\u043a\u043e\u043f\u0438\u0442\u0435\u043b\u044c.");
                folder = TheatreLibrary.packs(context);
            }
            File prepared = StorageTargets.child(folder, versionName(entry) + ".pending");
            // Same monitor as `activate`, so a pending file is never half-written while it is
            // being activated.
            synchronized (TheatreTransfers.class) {
                // Уже подготовленная копия этой версии не перезаписывается.
                if (prepared.isFile()) {
                    // The freshly downloaded temp copy is discarded in `finally`.
                    return prepared;
                }
                File transfer = StorageTargets.child(folder, prepared.getName() + ".partial");
                try {
                    try (InputStream source = new FileInputStream(staged);
                         OutputStream target = StorageTargets.output(transfer)) {
                        byte[] buffer = new byte[32768];
                        for (int read; (read = source.read(buffer)) != -1; )
                            target.write(buffer, 0, read);
                    }
                    // Переименование после полной записи: читатель не увидит частичный пакет.
                    if (!transfer.renameTo(prepared)) throw new IOException(
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e. \u041f\u0440\u0435\u0436\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430.");
                } finally {
                    // After a successful rename the ".partial" file no longer exists, so this only
                    // removes leftovers of a failed copy.
                    transfer.delete();
                }
            }
            return prepared;
        } finally {
            if (connection != null) connection.disconnect();
            staged.delete();
        }
    }

    static synchronized File activate(Context context, TheatreLibrary.Entry entry, File pending)
        throws Exception {
        // Подготовленный пакет становится активным переименованием в .teny.
        File active = StorageTargets.child(pending.getParentFile(), versionName(entry) + ".teny");
        // When the ".teny" file already exists, the pending file is not renamed over it. The
        // existing file is validated instead, and the pending file is deleted at the end.
        if (active.isFile()) validate(active, entry);
        else if (pending.isFile()) {
            if (!pending.renameTo(active)) throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e. \u041f\u0440\u0435\u0436\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430.");
        } else throw new IOException("\u0425\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u043d\u043e\u0432\u043e\u0439 \u043f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e.");
        SharedPreferences managed = context.getSharedPreferences("theatre-managed", 0);
        File previous = TheatreLibrary.downloaded(context, entry);
        // The old file counts as managed if its path matches the recorded one or if it sits
        // directly in the internal packs folder.
        boolean previousWasManagedByDownloads = previous != null
            && (previous.getPath().equals(managed.getString(entry.id, ""))
            || previous.getParentFile().equals(TheatreLibrary.packs(context)));
        // `commit` writes synchronously. On failure the old file is kept, because deletion happens
        // only afterwards.
        if (!managed.edit().putString(entry.id, active.getPath()).commit())
            throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e.");
        if (previousWasManagedByDownloads
            && !previous.getPath().equals(active.getPath())) previous.delete();
        // After a successful rename this is a no-op; it clears a pending file left beside an
        // already active one.
        pending.delete();
        return active;
    }

}
