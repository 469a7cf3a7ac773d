/*
 * Records one external storage target for saved films in the "lantern" preferences: either a
 * document tree URI or a file-system path, with each selection removing the other key. external()
 * turns the stored target into a File, which is a DocumentPath for trees, and folder and child
 * build paths beneath it. input and output open streams through the content resolver for
 * DocumentPath and through plain file streams otherwise. init must run first, because every method
 * except enabled dereferences the stored context.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Saved film storage: a user-selected document tree or file-system folder.
 */
final class StorageTargets {
    /**
     * Stays null until init runs; only enabled guards against that.
     */
    private static Context app;

    static void init(Context context) {
        app = context.getApplicationContext();
    }

    static Context context() {
        return app;
    }

    static synchronized void select(Uri uri, int flags) {
        // Only the read and write grant bits of the incoming flags are passed on, since those are
        // the bits persisted for the tree.
        app.getContentResolver().takePersistableUriPermission(uri, flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        app.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                .putString("storageTree", uri.toString()).remove("storagePath").putBoolean("externalStorage", true).apply();
        DocumentPath.invalidate();
    }

    static boolean enabled() {
        return app != null && app.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean("externalStorage", false);
    }

    /** Stores a readable and writable file-system folder as the storage target. */
    static synchronized void selectPath(java.io.File directory) throws java.io.IOException {
        // The canonical form is stored so that the prefix check in externalFile compares against
        // the same spelling of the path.
        directory = directory.getCanonicalFile();
        if (!directory.isDirectory() || !directory.canRead()) throw new java.io.IOException("Папка недоступна. Подключите накопитель.");
        // Creating and deleting a probe file proves the folder is writable; createTempFile throws
        // IOException itself when it cannot write.
        java.io.File probe = java.io.File.createTempFile(".teny-", ".tmp", directory);
        if (!probe.delete()) throw new java.io.IOException("Не удалось записать в папку.");
        app.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                .putString("storagePath", directory.getPath()).remove("storageTree").putBoolean("externalStorage", true).apply();
        DocumentPath.invalidate();
    }

    static java.io.File external() {
        if (!enabled()) return null;
        // A stored path takes precedence over a stored tree; a path that is no longer a readable
        // directory yields null rather than falling back to the tree.
        String path = app.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("storagePath", "");
        if (!path.isEmpty()) {
            java.io.File selected = new java.io.File(path);
            return selected.isDirectory() && selected.canRead() ? selected : null;
        }
        String tree = app.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("storageTree", "");
        if (tree.isEmpty()) return null;
        try {
            DocumentPath root = new DocumentPath(Uri.parse(tree));
            return root.isDirectory() ? root : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static java.io.File folder(String name, boolean writable) {
        java.io.File root = external();
        // Tree targets are asked through DocumentPath.writable, and plain folders through
        // canWrite; the writability check only runs when writable access is requested.
        if (root == null || (writable && !(root instanceof DocumentPath ? ((DocumentPath) root).writable() : root.canWrite()))) return null;
        java.io.File nested = child(root, name);
        // Because && binds tighter than ||, an existing folder is returned even for read access,
        // while a missing one is created only when writable is true.
        return nested.isDirectory() || writable && nested.mkdirs() ? nested : null;
    }

    static java.io.File child(java.io.File parent, String name) {
        return parent instanceof DocumentPath ? new DocumentPath((DocumentPath) parent, name) : new java.io.File(parent, name);
    }

    static Uri uri(java.io.File file) throws java.io.IOException {
        return file instanceof DocumentPath ? ((DocumentPath) file).uri() : Uri.fromFile(file);
    }

    static boolean externalFile(java.io.File file) {
        if (file instanceof DocumentPath) return true;
        String root = app.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("storagePath", "");
        // The separator is appended so that a root of /mnt/a matches /mnt/a/x but not /mnt/ab.
        return !root.isEmpty() && (file.getPath().equals(root) || file.getPath().startsWith(root + java.io.File.separator));
    }

    static java.io.InputStream input(java.io.File file) throws java.io.IOException {
        if (file instanceof DocumentPath) {
            java.io.InputStream input = app.getContentResolver().openInputStream(((DocumentPath) file).uri());
            if (input == null) throw new java.io.IOException("Флешка недоступна.");
            return input;
        }
        return new java.io.FileInputStream(file);
    }

    static java.io.OutputStream output(java.io.File file) throws java.io.IOException {
        if (file instanceof DocumentPath) {
            // Mode "wt" opens the document for writing and truncates it, so old content never
            // survives a shorter rewrite.
            java.io.OutputStream output = app.getContentResolver().openOutputStream(((DocumentPath) file).create(false), "wt");
            if (output == null) throw new java.io.IOException("Флешка недоступна для записи.");
            return output;
        }
        return new java.io.FileOutputStream(file);
    }

    /** With a writable external folder, saved films are effectively unlimited. */
    static long savedLimit(long internalLimit) {
        // This call also creates the "diafilms" folder when it is missing; a quarter of
        // Long.MAX_VALUE leaves headroom for arithmetic on the limit without overflow.
        return folder("diafilms", true) != null ? Long.MAX_VALUE / 4 : internalLimit;
    }

}
