/*
 * Fetches single voice clips of a track from a remote file by HTTP byte range and serves them as
 * clip JSON that points to local temporary files. A Choice's streamFrames array maps each frame
 * index to offset, length, clip start, clip end and format; clip checks these values against the
 * remote file size before downloading. Downloads go into a temporary directory under the cache,
 * which is created on first use, and at most two clips are kept, evicting the least recently used.
 * reset and close erase the directory, and the next clip call creates a fresh one.
 */
package ru.melredor.shadowlantern;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads single film voice clips by byte range into a small temporary cache. */
final class FilmVoiceStream implements AutoCloseable {
    private final File cache;
    private File directory;
    /**
     * Access order makes iteration start at the least recently used clip, which eviction relies
     * on.
     */
    private final Map<String, File> clips = new LinkedHashMap<>(4, 0.75F, true);
    FilmVoiceStream(File cache) { this.cache = cache; }
    /**
     * True when the frame index holds an array in the choice's streamFrames.
     */
    static boolean contains(FilmVoices.Choice choice, int frame) {
        return choice != null && choice.streamFrames != null && choice.streamFrames.optJSONArray(frame) != null;
    }
    JSONObject clip(FilmVoices.Choice choice, int frame, BooleanSupplier cancelled) throws Exception {
        return clip(choice, frame, cancelled, null);
    }
    JSONObject clip(FilmVoices.Choice choice, int frame, BooleanSupplier cancelled, BiConsumer<Long, Long> progress) throws Exception {
        if (!contains(choice, frame)) return null;
        JSONArray raw = choice.streamFrames.getJSONArray(frame);
        long offset = raw.getLong(0), length = raw.getLong(1);
        long start = raw.getLong(2), end = raw.getLong(3);
        String format = raw.getString(4);
        // Comparing offset with size minus length avoids overflow in offset + length; with size
        // 1000 and length 200, offset 801 fails and offset 800 passes.
        if (offset < 0 || length < 1 || length > choice.size || offset > choice.size - length
                || start < 0 || end <= start || (!format.equals("mp3") && !format.equals("wav"))) throw FilmVoicePackage.invalid();
        // Keyed by choice and byte range, so a repeated request for the same clip reuses the file
        // and refreshes its recency.
        String key = choice.reference() + ':' + offset + ':' + length;
        File source = clips.get(key);
        if (source == null) {
            if (directory == null) directory = Files.createTempDirectory(cache.toPath(), "film-voice-stream-").toFile();
            source = File.createTempFile("clip-", "." + format, directory);
            try { read(choice, offset, length, source, cancelled, progress); }
            catch (Exception error) { source.delete(); throw error; }
            clips.put(key, source);
            // Adding a third clip evicts and deletes the least recently used one.
            if (clips.size() > 2) { String oldest = clips.keySet().iterator().next(); clips.remove(oldest).delete(); }
        }
        return new FilmVoicePackage.Clip(source.getPath(), start, end).json();
    }
    private static void read(FilmVoices.Choice choice, long offset, long length, File target,
                             BooleanSupplier cancelled, BiConsumer<Long, Long> progress) throws IOException {
        if (cancelled.getAsBoolean()) throw new InterruptedIOException();
        HttpURLConnection connection = NetworkAccess.open("https://filmstrip.example" + choice.url);
        // Redirects are not followed, so any redirect response fails the 206 check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
        // Range ends are inclusive: offset 100 and length 50 request bytes=100-149.
        long last = offset + length - 1;
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + last);
        try {
            // Requires 206 and a Content-Range matching the exact range and the expected total
            // size, so a changed remote file is rejected.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL || !("bytes " + offset + '-' + last + '/'
                    + choice.size).equals(connection.getHeaderField("Content-Range"))) throw new IOException("Реплика недоступна.");
            try (InputStream input = new ProgressInput(connection.getInputStream(), length, progress); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[16 * 1024]; long remaining = length;
                while (remaining > 0) {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                    // Reads never go past the requested length, even if the server sends more.
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // A stream that ends before length bytes fails instead of leaving a truncated
                    // clip.
                    if (count < 0) throw new EOFException("Реплика недоступна.");
                    output.write(buffer, 0, count); remaining -= count;
                }
            }
        } finally { connection.disconnect(); }
    }
    void reset() { clips.clear(); File old = directory; if (old != null) TheatrePackage.erase(old); directory = null; }
    @Override public void close() { reset(); }
}
