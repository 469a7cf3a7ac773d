/*
 * Loads a bundled JSON film list from assets and fetches frame images over HTTPS. load checks the
 * version and each entry: the source and frame URLs must be on the archive host, and an entry has
 * either a gallery of 1 to 180 frames or a video URL on the allowed player host. The first error
 * is logged and ends parsing, but the films parsed before it are kept. frame decodes one frame
 * into a downsampled Bitmap and downloadFrame streams one into an output under a byte limit. Both
 * send the film page as Referer, refuse redirects and require an image content type.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveCatalog {
    static final String SOURCE = "https://gosfilmofond.ru/diafilmy/";
    static final String CREDIT = "Госфильмофонд";
    private static final String HOST = "gosfilmofond.ru";
    /**
     * A 12 MiB cap on one frame, checked against the declared length and the bytes actually read.
     */
    private static final int IMAGE_LIMIT = 12 * 1024 * 1024;

    /**
     * Exposed as an unmodifiable view, so callers cannot change the list.
     */
    final List<Film> films;

    private ArchiveCatalog(List<Film> films) {
        this.films = Collections.unmodifiableList(films);
    }

    static ArchiveCatalog load(Context context) {
        List<Film> loaded = new ArrayList<>();
        try (InputStream input = context.getAssets().open("gosfilmofond.json")) {
            // read caps the catalog at 1 MiB and fails on anything larger.
            JSONObject root = new JSONObject(new String(read(input, 1024 * 1024),
                    StandardCharsets.UTF_8));
            if (root.getInt("version") != 2) throw new IOException("Unknown catalog version");
            JSONArray array = root.getJSONArray("films");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String source = item.getString("source");
                if (!official(new URL(source))) throw new IOException("Invalid archive source");
                JSONArray gallery = item.optJSONArray("frames");
                String video = item.optString("video", "");
                int frameCount = gallery == null ? 0 : gallery.length();
                URL[] frames = new URL[frameCount];
                if (gallery != null) {
                    // A gallery and a video are mutually exclusive; an empty gallery or more than
                    // 180 frames is rejected.
                    if (frameCount < 1 || frameCount > 180 || !video.isEmpty()) {
                        throw new IOException("Invalid archive gallery");
                    }
                    for (int frame = 0; frame < frameCount; frame++) {
                        URL frameUrl = new URL(gallery.getString(frame));
                        if (!official(frameUrl) || !frameUrl.getPath().startsWith("/wp-content/uploads/")) {
                            throw new IOException("Invalid frame URL");
                        }
                        frames[frame] = frameUrl;
                    }
                } else if (!officialVideo(new URL(video))) throw new IOException("Invalid archive video");
                // Films built here get kind film and an empty archiveAudio array.
                loaded.add(new Film(item.getString("id"), item.getString("title"), source, item.getInt("year"),
                        item.getString("category"), frames, video));
            }
        } catch (IOException | JSONException error) {
            Log.e("ArchiveCatalog", "Unable to open archive links", error);
        }
        return new ArchiveCatalog(loaded);
    }

    private static boolean official(URL url) {
        // Requires https, the exact host, the default port and no user info, so http or an
        // explicit port 8443 is rejected.
        return "https".equals(url.getProtocol()) && HOST.equals(url.getHost())
                && (url.getPort() == 443 || url.getPort() == -1) && url.getUserInfo() == null;
    }

    static boolean officialVideo(URL url) {
        return "https".equals(url.getProtocol()) && "filmoskop.clients.webcaster.pro".equals(url.getHost())
                && (url.getPort() == 443 || url.getPort() == -1) && url.getUserInfo() == null
                && url.getPath().startsWith("/iframe/feed/");
    }

    Film byId(String id) {
        for (Film film : films) if (film.id.equals(id)) return film;
        return null;
    }

    static Bitmap frame(Film film, int index) throws IOException {
        HttpURLConnection connection = NetworkAccess.open(film.frames[index]);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(9000);
        // With redirects off, a 3xx response fails the 200 check instead of being followed to
        // another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "image/jpeg, image/png, image/webp");
        connection.setRequestProperty("Referer", film.source);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > IMAGE_LIMIT) {
                throw new IOException("Archive frame unavailable");
            }
            String type = connection.getContentType();
            if (type == null || !type.startsWith("image/")) throw new IOException("Archive did not return an image");
            try (InputStream input = connection.getInputStream()) {
                byte[] data = read(input, IMAGE_LIMIT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The bounds-only pass reads dimensions without allocating pixels, and a non-image
                // leaves them below 1.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int longest = Math.max(bounds.outWidth, bounds.outHeight);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || longest > 24000
                        || (long) bounds.outWidth * bounds.outHeight > 96_000_000L) {
                    throw new IOException("Invalid archive image");
                }
                // Downsample so the longest side stays within 2560 pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (longest / options.inSampleSize > 2560) options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) throw new IOException("Could not decode archive image");
                return bitmap;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the number of bytes written; limit is the space the caller allows for this frame.
     */
    static long downloadFrame(Film film, int index, OutputStream output, long limit) throws IOException {
        HttpURLConnection connection = NetworkAccess.open(film.frames[index]);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(9000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Referer", film.source);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Архив не отдал кадр.");
            }
            String type = connection.getContentType();
            if (type == null || !type.startsWith("image/")) {
                throw new IOException("Вместо кадра получен другой файл.");
            }
            long total = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream input = connection.getInputStream()) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The interrupt flag is checked between chunks, so a cancelled worker stops
                    // within one buffer.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Загрузка остановлена.");
                    }
                    total += count;
                    // The smaller of limit and IMAGE_LIMIT applies, and the bytes already written
                    // stay in the output.
                    if (total > limit || total > IMAGE_LIMIT) {
                        throw new IOException("Лента не помещается в офлайн-кэш. Увеличьте размер в настройках.");
                    }
                    output.write(buffer, 0, count);
                }
            }
            return total;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The check comes before each write, so the returned array never exceeds limit.
            if (Thread.currentThread().isInterrupted() || output.size() + count > limit) {
                throw new IOException("Read was cancelled or exceeded its limit");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Video entries carry an empty frames array, and archiveAudio stays empty unless the
     * nine-argument constructor is used.
     */
    static final class Film {
        final String kind;
        final String id;
        final String title;
        final String source;
        final int year;
        final String category;
        final URL[] frames;
        final String video;
        final URL[] archiveAudio;

        /**
         * Defaults kind to film and, through the next constructor, archiveAudio to an empty array.
         */
        Film(String id, String title, String source, int year, String category, URL[] frames, String video) {
            this(id, title, source, year, category, frames, video, "film");
        }

        Film(String id, String title, String source, int year, String category, URL[] frames, String video,
             String kind) {
            this(id, title, source, year, category, frames, video, kind, new URL[0]);
        }

        Film(String id, String title, String source, int year, String category, URL[] frames, String video,
             String kind, URL[] archiveAudio) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.source = source;
            this.year = year;
            this.category = category;
            this.frames = frames;
            this.video = video;
            this.archiveAudio = archiveAudio;
        }
    }
}
