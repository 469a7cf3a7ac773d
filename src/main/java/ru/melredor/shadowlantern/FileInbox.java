package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;

/** Folders where files arrive from outside the app, e.g. copied over USB into its external files. */
final class FileInbox {
    static File voices(Context context) {
        File folder = context.getExternalFilesDir("voices");
        return folder != null ? folder : new File(context.getFilesDir(), "voices");
    }

    private FileInbox() {}
}
