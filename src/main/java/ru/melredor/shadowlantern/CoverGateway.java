/*
 * Produces a cover for one library item described by JSON and stores it either in FrameCache under
 * the item's cover_key or as a PNG at the item's cover path, answering with a cover_ready event
 * for that id. Sources depend on kind: theatre items use TheatreLibrary, hands items use none, and
 * other kinds go through the catalog and then the first local copy. advance() starts a new
 * generation, and any load carrying an older generation returns null at the start, aborts catalog
 * network fetches, and skips saving.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class CoverGateway {
    private final Context context;
    private final FrameCache cache;
    /**
     * Holds the latest generation; a load is current only while this still equals the value it was
     * started with.
     */
    private final AtomicLong owner = new AtomicLong();
    CoverGateway(Context app) { context = app; cache = FrameCache.open(app.getCacheDir(), FilmLibrary.open(app.getFilesDir())); }
    long advance() { return owner.incrementAndGet(); }

    JSONObject load(JSONObject item, long generation) throws Exception {
        // A superseded request does no work and produces no event.
        if (owner.get() != generation) return null;
        var id = item.getString("id");
        var cover = new File(item.getString("cover"));
        // An existing cover file counts as ready without looking at cover_key or fetching
        // anything.
        if (cover.isFile()) return new JSONObject().put("event", "cover_ready").put("id", id);
        Bitmap bitmap = null;
        if (item.getString("kind").equals("theatre")) {
            var entry = new TheatreLibrary.Entry(item);
            var copies = item.optJSONArray("copies");
            if (copies != null && copies.length() > 0)
                entry.file = MediaShelf.resolve(context, copies.getJSONObject(0).getString("path"));
            // The cached cover is tried first; fetchCover is attempted only with a local file or
            // while online.
            bitmap = TheatreLibrary.cachedCover(context, entry);
            if (bitmap == null && (entry.file != null || MediaNavigation.online(context)))
                bitmap = TheatreLibrary.fetchCover(context, entry);
        } else if (!item.getString("kind").equals("hands")) {
            // The boolean tells CatalogStore whether the item kind is slides; the store is closed
            // when this block ends.
            try (var catalog = new CatalogStore(context, item.getString("kind").equals("slides"))) {
                var element = catalog.get(id);
                if (element != null) {
                    bitmap = cache.thumbnail(element.thumbnailKey());
                    if (bitmap == null && MediaNavigation.online(context))
                        bitmap = CoverImages.load(element, catalog.copies(element.key), cache,
                            CatalogActivity::read, () -> owner.get() != generation);
                }
            }
            // Local fallback from the first copy: a package file yields its embedded cover, while
            // a directory yields its first frame named with three digits and .img. Sorting makes
            // 000.img win over 001.img.
            if (bitmap == null) {
                var copies = item.optJSONArray("copies");
                if (copies != null && copies.length() > 0) {
                    var local = MediaShelf.resolve(context, copies.getJSONObject(0).getString("path"));
                    if (local.isFile()) bitmap = FilmPackages.cover(FilmPackages.read(local));
                    else {
                        var frames = local.listFiles(file -> file.getName().matches("[0-9]{3}\\.img"));
                        if (frames != null && frames.length > 0) {
                            Arrays.sort(frames);
                            bitmap = FilmLibrary.decode(frames[0], 500);
                        }
                    }
                }
            }
        }
        // No bitmap from any source means no event, so the caller is not told the cover is ready.
        if (bitmap == null) return null;
        try {
            // Checked again after the slow lookups, so a superseded load never overwrites a newer
            // one's result.
            if (owner.get() != generation) return null;
            if (item.has("cover_key")) cache.rendererThumbnail(item.getString("cover_key"), bitmap);
            else {
                cover.getParentFile().mkdirs();
                // Writing to a .partial file and renaming means the cover path never holds a
                // half-written PNG. The finally delete removes the scratch file after a failure;
                // after a successful rename it no longer exists.
                var scratch = new File(cover.getPath() + ".partial");
                try {
                    try (var output = new FileOutputStream(scratch)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Cannot save cover");
                    }
                    if (!scratch.renameTo(cover)) throw new IOException("Cannot save cover");
                } finally { scratch.delete(); }
            }
        } finally { bitmap.recycle(); }
        return new JSONObject().put("event", "cover_ready").put("id", id);
    }
}
