/*
 * Keeps cover thumbnails of film editions in an app folder, separate from the temporary cache, so
 * they show without a network. Every download, size count and deletion runs on one single-thread
 * worker, so these tasks never overlap, and the UI reads the results through volatile fields. The
 * filmThumbnails preference decides whether covers are saved, and its default is disabled.
 * refresh() queues download(), which reads the film editions with covers from the active catalogue
 * and fetches each missing one through CatalogActivity.read. init() must run before anything else,
 * since the other methods return early or use app.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saved cover thumbnails of the film catalogue ("Сохранённые миниатюры"), kept apart from the
 * temporary cache so that they open without a network. The mode is the storage setting
 * filmThumbnails; "disabled" removes them.
 */
final class CoverDownloads {
    static volatile String status = "";
    /**
     * Set when a download is requested and cleared when download() finishes, even on an early
     * return.
     */
    static volatile boolean busy;
    private static final String MODE = "filmThumbnails", DISABLED = "disabled";
    /**
     * One thread, so a clear queued by select() runs only after any download queued before it.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile Context app;
    private static volatile boolean paused, clearing, loading;
    /**
     * Only worker tasks write this field, so its += updates never interleave.
     */
    private static volatile long used;

    static void init(Context context) {
        app = context.getApplicationContext();
        // Stays true until the worker has summed the sizes of the existing files.
        loading = true;
        worker.execute(() -> {
            used = 0;
            for (File file : files()) used += file.length();
            loading = false;
            status = mode().equals(DISABLED) ? "Миниатюры не сохраняются." : "Миниатюры сохранены.";
        });
    }

    /** Fetches the covers still missing; force also retries after a pause or a failure. */
    static void refresh(boolean force) {
        // A forced refresh clears a pause, so resume() and turning saving back on restart
        // downloads.
        if (force) paused = false;
        // Nothing is queued before init(), while paused, or when saving is disabled.
        if (app == null || paused || mode().equals(DISABLED)) return;
        // Busy from the request on: the storage page stops its status ticks once nothing is busy.
        busy = true;
        worker.execute(CoverDownloads::download);
    }

    static void catalogueChanged() { refresh(false); }

    static void networkChanged() { refresh(false); }

    /** The saved thumbnail of a film edition, or null. Called on worker threads. */
    static Bitmap thumbnail(String editionKey) {
        if (app == null) return null;
        File file = file(editionKey);
        // Returns null when no file is saved for the edition, so the caller falls back to other
        // sources.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    static long usedBytes() { return used; }

    static boolean clearing() { return clearing; }

    static boolean loading() { return loading; }

    /**
     * With the preference unset, saving counts as disabled.
     */
    static String mode() { return prefs().getString(MODE, DISABLED); }

    static void select(String id) {
        prefs().edit().putString(MODE, id).apply();
        if (!id.equals(DISABLED)) {
            refresh(true);
            return;
        }
        // Pausing first makes a running download stop at its next cover check, before the queued
        // deletion empties the folder.
        paused = true;
        clearing = true;
        worker.execute(() -> {
            for (File file : files()) file.delete();
            used = 0;
            clearing = false;
            status = "Миниатюры не сохраняются.";
        });
    }

    static void pause() {
        paused = true;
        status = "Загрузка миниатюр приостановлена.";
    }

    static void resume() { refresh(true); }

    private static void download() {
        busy = true;
        try {
            // Checked again on the worker, because the mode or the pause may have changed since
            // the request.
            if (paused || mode().equals(DISABLED)) return;
            List<String[]> covers = covers();
            // covers() has already set the status to say the catalogue is unavailable.
            if (covers == null) return;
            int done = 0, failed = 0;
            for (String[] cover : covers) {
                if (paused || mode().equals(DISABLED)) {
                    status = "Загрузка миниатюр приостановлена.";
                    return;
                }
                File file = file(cover[0]);
                // Covers already on disk are skipped but still counted; with 3 covers and the
                // first one saved, the next fetch shows "2 из 3".
                if (!file.isFile()) {
                    status = String.format(Locale.ROOT, "Загрузка миниатюр: %1$d из %2$d", done + 1, covers.size());
                    try {
                        // The catalogue's cover path is appended to the media host, and at most 4
                        // << 20 bytes (4 MiB) are read.
                        Bitmap bitmap = CoverImages.decode(CatalogActivity.read("https://media-catalog.example" + cover[1], 4 << 20));
                        // Writing to a .partial file and then renaming means a broken write never
                        // leaves a half-written thumbnail under the final name.
                        File partial = new File(file.getPath() + ".partial");
                        try (FileOutputStream output = new FileOutputStream(partial)) {
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                                throw new IOException("Не удалось сохранить миниатюру.");
                        } finally {
                            // The decoded bitmap is freed whether or not compression succeeded.
                            bitmap.recycle();
                        }
                        if (!partial.renameTo(file)) partial.delete();
                        used += file.length();
                    } catch (Exception unavailable) {
                        // A failed cover is counted and the loop moves on, so one bad cover does
                        // not stop the others.
                        failed++;
                    }
                }
                done++;
            }
            // Reports the failures of this run only; a later refresh tries those covers again
            // because their files are still missing.
            status = failed == 0 ? "Миниатюры сохранены."
                    : String.format(Locale.ROOT, "Не удалось загрузить миниатюр: %1$d", failed);
        } finally {
            busy = false;
        }
    }

    /** Film editions with a cover in the active catalogue, as {edition key, cover path}. */
    private static List<String[]> covers() {
        List<String[]> covers = new ArrayList<>();
        File catalog = CatalogFiles.active(app);
        // Before any catalogue is installed, the list is empty and the run ends with no failures.
        if (!catalog.isFile()) return covers;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(catalog.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = database.rawQuery("SELECT id, cover FROM editions WHERE kind=? AND cover<>''", new String[]{"film"})) {
            while (rows.moveToNext()) covers.add(new String[]{rows.getString(0), rows.getString(1)});
        } catch (RuntimeException unreadable) {
            status = "Каталог недоступен.";
            return null;
        }
        return covers;
    }

    private static File folder() {
        File folder = new File(app.getFilesDir(), "cover-thumbnails");
        // Created on every access, so files() and file() always point into an existing folder.
        folder.mkdirs();
        return folder;
    }

    private static File file(String editionKey) { return new File(folder(), editionKey + ".jpg"); }

    private static File[] files() {
        File[] files = folder().listFiles();
        // listFiles() gives null when the folder cannot be read, which is treated as no files.
        return files == null ? new File[0] : files;
    }

    private static SharedPreferences prefs() { return app.getSharedPreferences("lantern", Context.MODE_PRIVATE); }

    private CoverDownloads() {}
}
