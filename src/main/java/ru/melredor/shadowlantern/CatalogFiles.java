/*
 * Keeps the app's SQLite catalogue files in the files directory: an active copy and a pending copy
 * per network scope, with file names built by NetworkAccess.scoped. A downloaded file goes through
 * stage into the pending slot, then enter renames it over the active file, and ensure installs the
 * APK's bundled copy when the active one is missing or older. Revisions come from each file's
 * metadata table and are compared as plain strings, where a greater string means newer. The public
 * mutating methods are synchronized on the class, so their checks and renames do not interleave.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class CatalogFiles {
    /**
     * Value the metadata row "schema" must hold exactly; any other value rejects the file.
     */
    static final String SCHEMA = "teny-editions-2";

    static File active(Context context) {
        return active(context, NetworkAccess.scope());
    }

    static File active(Context context, String scope) {
        return new File(context.getFilesDir(), NetworkAccess.scoped(scope, "catalog-v2.sqlite"));
    }

    static File pending(Context context) {
        return pending(context, NetworkAccess.scope());
    }

    static File pending(Context context, String scope) {
        return new File(context.getFilesDir(), NetworkAccess.scoped(scope, "catalog-pending.sqlite"));
    }

    static String revision(File catalog) throws IOException {
        // A file whose name starts with "lan-" is checked in download mode, which skips the
        // non-empty table check.
        return revision(catalog, catalog.getName().startsWith("lan-"));
    }

    /**
     * Returns "" for a missing file. Throws IOException when the schema differs or the revision is
     * empty, or, outside download mode, when editions or copies has no row.
     */
    private static String revision(File catalog, boolean download) throws IOException {
        if (!catalog.isFile()) {
            return "";
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                catalog.toString(), null, SQLiteDatabase.OPEN_READONLY)) {
            String schema = value(database, "schema");
            String revision = value(database, "revision");
            if (!SCHEMA.equals(schema) || revision.isEmpty()) {
                throw new IOException("Неподдерживаемая версия каталога.");
            }
            // Even in download mode both tables must exist, because a query on a missing table
            // raises SQLException, which is wrapped below.
            try (Cursor editions = database.rawQuery("SELECT id FROM editions LIMIT 1", null);
                 Cursor copies = database.rawQuery("SELECT key FROM copies LIMIT 1", null)) {
                if (!download && (!editions.moveToFirst() || !copies.moveToFirst())) {
                    throw new IOException("Получен пустой каталог.");
                }
            }
            return revision;
        } catch (SQLException error) {
            throw new IOException("Не удалось открыть полученный каталог.", error);
        }
    }

    private static String value(SQLiteDatabase database, String name) {
        try (Cursor cursor = database.rawQuery(
                "SELECT value FROM metadata WHERE name=?", new String[]{name})) {
            // A missing row yields "", which then fails the revision check.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Creates the active catalog from the APK only when it is absent or older
     * than the bundled copy.
     */
    static synchronized File ensure(Context context) throws IOException {
        File active = active(context);
        String current = "";
        try {
            // An unreadable or invalid active file counts as absent, so the bundled copy replaces
            // it.
            current = revision(active);
        } catch (IOException ignored) {
        }
        // In LAN mode there is no bundled fallback, so an empty revision is an error.
        if (NetworkAccess.lan()) {
            if (current.isEmpty()) {
                throw new IOException("Каталог домашнего сервера ещё не загружен.");
            }
            return active;
        }

        String bundled;
        try (InputStream version = context.getAssets().open("catalog-version.json")) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = version.read(buffer); count != -1; count = version.read(buffer)) {
                raw.write(buffer, 0, count);
            }
            bundled = new JSONObject(raw.toString("UTF-8")).getString("revision");
        } catch (JSONException error) {
            throw new IOException("Не удалось открыть встроенный каталог.", error);
        }
        // Strings compare character by character, so "0010" beats "0009" but "9" beats "10".
        if (!current.isEmpty() && current.compareTo(bundled) >= 0) {
            return active;
        }

        // The bundle is written to a side file first, so the active file is replaced only by a
        // rename after verification.
        File temporary = new File(context.getFilesDir(), "catalog-bundle.partial");
        try (InputStream input = context.getAssets().open("catalog.sqlite");
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32768];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                output.write(buffer, 0, count);
            }
            // Forces the bytes to disk before the rename can expose them.
            output.getFD().sync();
        } catch (Throwable error) {
            // Any failure removes the partial copy and rethrows the original error.
            temporary.delete();
            throw error;
        }
        try {
            // The copied database must carry the revision named in catalog-version.json.
            if (!bundled.equals(revision(temporary))) {
                throw new IOException("Встроенный каталог не готов.");
            }
            if (!temporary.renameTo(active)) {
                throw new IOException("Не удалось сохранить встроенный каталог.");
            }
            EditionState.expand(context, active);
            new File(context.getFilesDir(), "catalog.sqlite").delete();
        } finally {
            // Runs after a successful rename too, when the file is already gone.
            temporary.delete();
        }
        return active;
    }

    /**
     * Applies the pending catalogue when it is newer than the active one.
     */
    static synchronized boolean enter(Context context) throws IOException {
        // In LAN mode the bundle is not installed, so the active file may be missing.
        File active = NetworkAccess.lan() ? active(context) : ensure(context);
        File pending = pending(context);
        if (!pending.isFile()) {
            return false;
        }
        String pendingRevision;
        try {
            pendingRevision = revision(pending);
        } catch (IOException error) {
            pending.delete();
            return false;
        }
        // A missing active file gives "", so any valid pending revision wins. An invalid active
        // file throws here.
        if (pendingRevision.compareTo(revision(active)) <= 0) {
            pending.delete();
            return false;
        }
        if (!pending.renameTo(active)) {
            throw new IOException("Не удалось применить новый каталог.");
        }
        EditionState.expand(context, active);
        CoverDownloads.catalogueChanged();
        return true;
    }

    /**
     * Moves a downloaded catalogue into the pending slot when its revision
     * matches the server's and is newer than the active catalogue.
     */
    static synchronized void stage(Context context, File downloaded, String serverRevision, String scope)
            throws IOException {
        // A non-empty scope checks the file in download mode. On a mismatch the download is left
        // in place.
        if (!serverRevision.equals(revision(downloaded, !scope.isEmpty()))) {
            throw new IOException("Каталог на сервере изменился во время загрузки. Повторите обновление.");
        }
        // A download that is not newer than the active catalogue is dropped without error.
        if (serverRevision.compareTo(revision(active(context, scope))) <= 0) {
            downloaded.delete();
            return;
        }
        if (!downloaded.renameTo(pending(context, scope))) {
            throw new IOException("Не удалось подготовить каталог.");
        }
    }
}
