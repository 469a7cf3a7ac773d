package ru.melredor.shadowlantern;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A File over a Storage Access Framework tree document. The root's path is built from its URI
 * string and a child's path is the parent path + "/" + name, so stored paths can be rebuilt
 * segment by segment. Children are looked up by display name on demand.
 */
final class DocumentPath extends File {
    private static final String[] COLUMNS = {Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};
    /** Document IDs of children by path. */
    private static final Map<String, String> ids = new ConcurrentHashMap<>();

    private final Uri tree;
    private final DocumentPath parent;
    private final String rootId;

    DocumentPath(Uri uri) {
        super(uri.toString());
        tree = uri;
        parent = null;
        // A tree-document URI ("tree/<id>/document/<id>") names one document inside the tree.
        rootId = uri.getPathSegments().size() >= 4
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
    }

    DocumentPath(DocumentPath parent, String name) {
        super(parent, name);
        tree = parent.tree;
        this.parent = parent;
        rootId = null;
    }

    static void invalidate() {
        ids.clear();
    }

    private static ContentResolver resolver() {
        return StorageTargets.context().getContentResolver();
    }

    private static Cursor query(Uri uri, String... columns) {
        // On a device every form reaches the provider as a Bundle. Under Robolectric only this
        // one is accepted by a DocumentsProvider.
        return resolver().query(uri, columns, null, null, null, null);
    }

    /** The document ID, or null when the document does not exist. */
    private String id() throws IOException {
        if (parent == null) return rootId;
        String cached = ids.get(getPath());
        if (cached != null) return cached;
        String parentId = parent.id();
        if (parentId == null) return null;
        try (Cursor cursor = query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                if (getName().equals(cursor.getString(1))) {
                    ids.put(getPath(), cursor.getString(0));
                    return cursor.getString(0);
                }
            }
        } catch (RuntimeException error) {
            throw new IOException(error);
        }
        return null;
    }

    private Uri document(String id) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, id);
    }

    private static final class Info {
        String mime;
        long size, modified;
        int flags;

        boolean directory() {
            return Document.MIME_TYPE_DIR.equals(mime);
        }
    }

    /** The document's columns, or null when it is missing or unreadable. */
    private Info info() {
        try {
            // A cached ID may be stale after changes made outside the app: it is dropped and
            // looked up once more.
            for (int attempt = 0; attempt < 2; attempt++) {
                String id = id();
                if (id == null) return null;
                try (Cursor cursor = query(document(id), COLUMNS)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        Info info = new Info();
                        info.mime = cursor.getString(0);
                        info.size = cursor.isNull(1) ? 0 : cursor.getLong(1);
                        info.modified = cursor.isNull(2) ? 0 : cursor.getLong(2);
                        info.flags = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        return info;
                    }
                }
                if (parent == null || ids.remove(getPath()) == null) return null;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /** Drops this path and everything under it from the cache. */
    private void forget() {
        String prefix = getPath() + "/";
        ids.keySet().removeIf(path -> path.equals(getPath()) || path.startsWith(prefix));
    }

    boolean writable() {
        Info info = info();
        return info != null && (info.flags & (info.directory()
                ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)) != 0;
    }

    Uri uri() throws IOException {
        String id = info() == null ? null : id();
        if (id == null) throw new FileNotFoundException(getPath());
        return document(id);
    }

    /** Returns the document's URI, creating it first when it is missing. */
    Uri create(boolean directory) throws IOException {
        if (exists()) return uri();
        String parentId = parent == null || !parent.isDirectory() ? null : parent.id();
        if (parentId == null) throw new FileNotFoundException(getPath());
        Uri created;
        try {
            // Octet-stream keeps the name as given: providers add an extension for typed files.
            created = DocumentsContract.createDocument(resolver(), document(parentId),
                    directory ? Document.MIME_TYPE_DIR : "application/octet-stream", getName());
        } catch (RuntimeException error) {
            throw new IOException(error);
        }
        if (created == null) throw new IOException("Не удалось создать " + getName());
        ids.put(getPath(), DocumentsContract.getDocumentId(created));
        return created;
    }

    @Override public boolean exists() {
        return info() != null;
    }

    @Override public boolean isFile() {
        Info info = info();
        return info != null && !info.directory();
    }

    @Override public boolean isDirectory() {
        Info info = info();
        return info != null && info.directory();
    }

    @Override public boolean canRead() {
        return exists();
    }

    @Override public boolean canWrite() {
        return writable();
    }

    @Override public long length() {
        Info info = info();
        return info == null ? 0 : info.size;
    }

    @Override public long lastModified() {
        Info info = info();
        return info == null ? 0 : info.modified;
    }

    @Override public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override public File[] listFiles(FileFilter filter) {
        if (!isDirectory()) return null;
        List<File> children = new ArrayList<>();
        try (Cursor cursor = query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, id()),
                Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                DocumentPath child = new DocumentPath(this, cursor.getString(1));
                ids.put(child.getPath(), cursor.getString(0));
                if (filter == null || filter.accept(child)) children.add(child);
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
        return children.toArray(new File[0]);
    }

    @Override public boolean mkdir() {
        if (exists()) return false;
        try {
            create(true);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    @Override public boolean mkdirs() {
        if (exists()) return false;
        if (mkdir()) return true;
        return parent != null && (parent.mkdirs() || parent.isDirectory()) && mkdir();
    }

    /** Deletes the document; a folder goes with everything inside it. */
    @Override public boolean delete() {
        try {
            String id = info() == null ? null : id();
            if (id == null) return false;
            boolean deleted = DocumentsContract.deleteDocument(resolver(), document(id));
            if (deleted) forget();
            return deleted;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    /** Renames within the same folder only; an existing destination is never replaced. */
    @Override public boolean renameTo(File dest) {
        if (!(dest instanceof DocumentPath) || parent == null
                || !parent.equals(((DocumentPath) dest).parent) || dest.exists()) return false;
        try {
            String id = info() == null ? null : id();
            if (id == null) return false;
            Uri renamed = DocumentsContract.renameDocument(resolver(), document(id), dest.getName());
            if (renamed == null) return false;
            // Providers may give the renamed document and its children new IDs.
            forget();
            ((DocumentPath) dest).forget();
            ids.put(dest.getPath(), DocumentsContract.getDocumentId(renamed));
            return true;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    @Override public File getParentFile() {
        return parent;
    }

    /** SAF does not report free space to apps, so it counts as unlimited; a full drive fails the write. */
    @Override public long getUsableSpace() {
        return Long.MAX_VALUE / 4;
    }
}
