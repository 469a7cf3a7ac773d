package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;

/** Saved cover thumbnails of the film catalogue, fetched in the background ("Сохранённые миниатюры"). */
final class CoverDownloads {
    static volatile String status = "";
    static volatile boolean busy;

    static void init(Context context) { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void refresh(boolean force) { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void catalogueChanged() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void networkChanged() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static Bitmap thumbnail(String editionKey) { throw new UnsupportedOperationException("catalogue-data issue"); }

    static long usedBytes() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static boolean clearing() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static boolean loading() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static String mode() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void select(String id) { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void pause() { throw new UnsupportedOperationException("catalogue-data issue"); }

    static void resume() { throw new UnsupportedOperationException("catalogue-data issue"); }

    private CoverDownloads() {}
}
