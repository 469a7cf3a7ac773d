/*
 * Finds a cover bitmap for a catalog film, cheapest source first. It tries a downloaded cover
 * (film kind only), the film's cached thumbnail, then any copy's cached thumbnail, and only then
 * the network: the film's own cover path, then each copy's thumbnail source. Network images are
 * cached under the film's thumbnail key unless cancelled; network and decode errors are swallowed
 * so the next source is tried.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CoverImages {
    /** Tries downloaded and cached thumbnails before fetching covers over the network. */
    static Bitmap load(
        CatalogStore.Item film, List<CatalogStore.Item> copies, FrameCache cache, Reader reader,
        BooleanSupplier cancelled
    ) throws Exception {
        var own = "film".equals(film.kind) ? CoverDownloads.thumbnail(film.key) : null;
        if (own != null) return own;
        var cached = cache.thumbnail(film.thumbnailKey());
        if (cached != null) return cached;
        for (var copy : copies) {
            var local = cache.thumbnail(copy.copyKey);
            // A copy's cached thumbnail is stored under the film's key as well, so the next lookup
            // stops one step earlier.
            if (local != null) { cache.thumbnail(film.thumbnailKey(), local); return local; }
        }
        // Cancellation is checked before any network request, and then again before each remote
        // step.
        if (cancelled.getAsBoolean()) return null;
        Bitmap direct = null;
        try {
            // 4 << 20 caps the download at 4 MiB; any failure, including an undecodable image,
            // falls through to the copies.
            direct = decode(reader.read("https://media-catalog.example" + film.cover, 4 << 20));
        } catch (Exception ignored) {}
        if (direct != null) {
            // A cancelled load still returns the bitmap it got but leaves the cache untouched.
            if (!cancelled.getAsBoolean()) cache.thumbnail(film.thumbnailKey(), direct);
            return direct;
        }
        for (var source : copies) {
            if (cancelled.getAsBoolean()) return null;
            try {
                String url = source.thumb;
                // An su copy without a thumbnail URL has its page fetched, and the og:image meta
                // content becomes the image URL.
                if (url.isEmpty() && source.source.equals("su")) {
                    var page = new String(reader.read(source.url, 4 << 20),
                        StandardCharsets.UTF_8);
                    Matcher found = Pattern.compile("<meta property=\"og:image\" content=\"([^\"]+)\"")
                        .matcher(page);
                    if (found.find()) url = found.group(1);
                }
                if (url.isEmpty()) continue;
                // For rgdb the URL names a JSON document capped at 128,000 bytes, and the image
                // itself is at _links.content.href.
                if (source.source.equals("rgdb")) {
                    var metadata = new JSONObject(new String(reader.read(url, 128_000),
                        StandardCharsets.UTF_8));
                    url = metadata.getJSONObject("_links").getJSONObject("content").getString("href");
                }
                if (cancelled.getAsBoolean()) return null;
                var remote = decode(reader.read(url, 4 << 20));
                if (remote != null) {
                    if (!cancelled.getAsBoolean()) cache.thumbnail(film.thumbnailKey(), remote);
                    return remote;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * First decodes only the bounds and throws if the size is unknown. It then doubles the sample
     * size until the longer side divided by it is at most 500. Example: for 1920×1080, 1920/2 is
     * 960 and 1920/4 is 480, so the sample is 4 and the result is about 480×270.
     */
    static Bitmap decode(byte[] data) throws IOException {
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Обложка недоступна.");
        var options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight)
               / options.inSampleSize > 500) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Supplies the bytes at a URL, given a size limit for each request.
     */
    interface Reader { byte[] read(String url, int limit) throws Exception; }
}
