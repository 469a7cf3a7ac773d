/*
 * Turns a chosen folder into a playlist of MediaItems, one per audio file, titled with the file's
 * name. A file Uri is listed directly from the file system; any other Uri is read as a document
 * tree through the content resolver. Hidden names, directories and names that UserAudio.accepts
 * rejects are skipped. The result is sorted by title without regard to case, and failures or an
 * empty result are turned into an IOException with a user-facing message.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class MusicFolder {
    static List<MediaItem> tracks(Context context, Uri folder) throws IOException {
        List<MediaItem> result = new ArrayList<>();
        try {
            if ("file".equals(folder.getScheme())) {
                File directory = new File(folder.getPath());
                File[] files = directory.listFiles(file -> file.isFile()
                        && !file.getName().startsWith(".")
                        && UserAudio.accepts(context, file.getName()));
                // listFiles returns null when the path is not a readable directory.
                if (files == null) {
                    throw new IOException("Папка с музыкой недоступна. Подключите флешку или разрешите доступ к файлам.");
                }
                for (File file : files) {
                    result.add(new MediaItem.Builder()
                            .setUri(Uri.fromFile(file))
                            .setMediaMetadata(new MediaMetadata.Builder()
                                    .setTitle(file.getName())
                                    .build())
                            .build());
                }
            } else {
                // Builds the children Uri of the tree and asks only for id, display name and MIME
                // type, which are read below as columns 0, 1 and 2.
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                        folder, DocumentsContract.getDocumentId(folder));
                try (Cursor cursor = context.getContentResolver().query(children, new String[]{
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                    if (cursor == null) {
                        throw new IOException("Папка с музыкой недоступна. Подключите флешку.");
                    }
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(1);
                        // Skips hidden and unsupported names and subfolders; a null name is
                        // skipped as well.
                        if (name == null || name.startsWith(".")
                                || !UserAudio.accepts(context, name)
                                || DocumentsContract.Document.MIME_TYPE_DIR
                                .equals(cursor.getString(2))) {
                            continue;
                        }
                        // Each child Uri is built under the same tree so that access granted for
                        // the tree covers it.
                        Uri file = DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(0));
                        result.add(new MediaItem.Builder()
                                .setUri(file)
                                .setMediaMetadata(new MediaMetadata.Builder().setTitle(name).build())
                                .build());
                    }
                }
            }
        } catch (RuntimeException error) {
            throw new IOException("Папка с музыкой недоступна. Подключите флешку или выберите папку заново.", error);
        }
        // The title is set on every item above, so the sort key is never null.
        result.sort(Comparator.comparing(
                item -> item.mediaMetadata.title.toString(), String.CASE_INSENSITIVE_ORDER));
        // An empty list is reported as an error, so callers never receive one.
        if (result.isEmpty()) {
            throw new IOException("В выбранной папке нет поддерживаемых аудиофайлов.");
        }
        return result;
    }
}
