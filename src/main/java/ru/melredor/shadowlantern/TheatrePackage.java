/*
 * Loads an unpacked shadow-theatre package from a directory and computes the poses of its layers
 * over time. The constructor reads manifest.json and follows it to the scene and timeline
 * documents. It decodes each layer's sharp and soft bitmaps once per path, sorts the layers into
 * draw order and checks every episode and keyframe track, throwing IOException with a user-facing
 * message on the first bad value. unpack turns an archive stream into the directory the
 * constructor reads, pose fills caller-owned arrays for a given time, and close recycles every
 * bitmap the instance decoded or blended.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheatrePackage {
    /**
     * SCHEMA is the older identifier, under which plane entries may be plain strings; a manifest
     * with CURRENT_SCHEMA must also declare standard_version 0.2.0.
     */
    static final String SCHEMA = "teny-theatre-1-draft", CURRENT_SCHEMA = "teny-theatre-2-draft";
    final File directory; final JSONObject manifest; final JSONObject locales, audio, typography;
    final String id, title, technique, defaultLight, defaultProjection; final Node[] nodes; final Integer[] drawOrder;
    final Episode[] episodes; final int width, height, posterEpisode; final long posterTime; final RectF clip; final boolean cutouts;
    /**
     * Every bitmap decoded by decode, each distinct path once, so close can recycle them; blends
     * cached in Node.mixed are not listed here.
     */
    final List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * One drawable layer: bounds holds left, top, right and bottom, built from the scene's x, y,
     * width and height; sharp and soft are the same bitmap when no image_soft is given.
     */
    static final class Node { String id, plane; int order; boolean cutout; RectF bounds; Bitmap sharp, soft; float softness;
        final Map<Integer, Bitmap> mixed = new HashMap<>();
        /**
         * Quantises blur to five levels, round(blur*4) clamped to 0..4, and returns sharp at 0,
         * soft at 4, or a blend cached per level in mixed. For blur 0.3 the level is 1: sharp is
         * drawn at alpha 191 and soft is added on top at alpha 64, so the two weights sum to about
         * full opacity.
         */
        Bitmap image(float blur) { int level = Math.max(0, Math.min(4, Math.round(blur * 4f))); if (level == 0 || soft == null) return sharp;
            if (level == 4) return soft; Bitmap cached = mixed.get(level); if (cached != null) return cached;
            Bitmap result = Bitmap.createBitmap(sharp.getWidth(), sharp.getHeight(), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setAlpha(Math.round((4 - level) * 255f / 4f));
            canvas.drawBitmap(sharp, 0, 0, paint); paint.setAlpha(Math.round(level * 255f / 4f)); paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            canvas.drawBitmap(soft, 0, 0, paint); mixed.put(level, result); return result; } }
    /**
     * node indexes nodes; each key row is a time in milliseconds followed by at least seven pose
     * values, and the times strictly increase.
     */
    static final class Track { int node; float[][] keys; }
    /**
     * initial holds one pose row per node, in node order; action is positive and no greater than
     * duration.
     */
    static final class Episode { String id, scene, title, text; long duration, action; float[][] initial; Track[] tracks; }

    TheatrePackage(File root) throws Exception {
        directory = root; manifest = json(new File(root, "manifest.json"));
        String schema = manifest.optString("schema");
        // Both the entry-level compatibility check and the schema check must pass before any other
        // field is read.
        if (!new TheatreLibrary.Entry(manifest).compatible() || !TheatreLibrary.compatibleSchema(schema))
            throw new IOException("Этот формат театрального пакета не поддерживается.");
        if (schema.equals(CURRENT_SCHEMA) && !"0.2.0".equals(manifest.optString("standard_version")))
            throw new IOException("Эта версия стандарта постановки не поддерживается.");
        id = manifest.getString("id"); title = manifest.getString("title");
        technique = manifest.optString("technique", "rigid-silhouettes");
        defaultLight = manifest.optString("default_lighting", "warm");
        defaultProjection = manifest.optString("default_projection_view", "screen-through");
        // Scene and timeline paths go through child, so they must resolve inside the package
        // directory.
        JSONObject scene = json(child(root, manifest.getString("scene"))), timeline = json(child(root, manifest.getString("timeline")));
        if (!"linear-affine".equals(timeline.optString("interpolation"))) throw new IOException("Неподдерживаемый вид движения.");
        // A document missing from the manifest becomes an empty object, and locales is null when
        // the text document has no locales object.
        locales = document("text").optJSONObject("locales"); audio = document("audio"); typography = document("typography");
        width = scene.getInt("width"); height = scene.getInt("height"); if (width <= 0 || height <= 0) throw new IOException("Неверный размер сцены.");
        // clip is given as x, y, width, height and is converted to edges; without it, the whole
        // scene is the clip. For [10, 20, 100, 50] the rectangle spans 10..110 horizontally and
        // 20..70 vertically.
        JSONArray clipArray = scene.optJSONArray("clip"); clip = clipArray == null ? new RectF(0, 0, width, height)
            : new RectF((float) clipArray.getDouble(0), (float) clipArray.getDouble(1), (float) (clipArray.getDouble(0) + clipArray.getDouble(2)), (float) (clipArray.getDouble(1) + clipArray.getDouble(3)));
        JSONArray sceneNodes = scene.getJSONArray("nodes"); nodes = new Node[sceneNodes.length()]; drawOrder = new Integer[nodes.length];
        Map<String, Bitmap> images = new HashMap<>(); boolean usesCutout = false;
        for (int i = 0; i < nodes.length; i++) {
            // order defaults to the node's index, so nodes without an order keep file order within
            // their plane.
            JSONObject n = sceneNodes.getJSONObject(i); Node item = new Node(); item.id = n.getString("id"); item.plane = n.optString("plane"); item.order = n.optInt("order", i);
            item.cutout = "cutout".equals(n.optString("role")); item.softness = (float) n.optDouble("softness", 0.0);
            JSONArray b = n.getJSONArray("bounds"); float x = (float) b.getDouble(0), y = (float) b.getDouble(1);
            item.bounds = new RectF(x, y, x + (float) b.getDouble(2), y + (float) b.getDouble(3));
            item.sharp = decode(root, n.getString("image"), images);
            // Without image_soft, the sharp path is reused, and the shared images map hands back
            // the same bitmap instead of decoding it again.
            item.soft = decode(root, n.optString("image_soft", n.getString("image")), images);
            nodes[i] = item; drawOrder[i] = i; usesCutout |= item.cutout;
        }
        cutouts = usesCutout;
        JSONArray planeArray = scene.optJSONArray("planes"); Map<String, Integer> planes = new HashMap<>();
        for (int i = 0; planeArray != null && i < planeArray.length(); i++) {
            // Maps each plane id to its position in the planes array; under the older schema an
            // entry may be a plain string, and any other entry is read as an object's id field.
            Object plane = planeArray.get(i); planes.put(SCHEMA.equals(schema) && plane instanceof String ? (String) plane : planeArray.getJSONObject(i).getString("id"), i);
        }
        // Sorts node indexes by plane position, with a missing or unlisted plane counted as
        // position 0, then by order; Arrays.sort on objects is stable, so ties keep index order.
        Arrays.sort(drawOrder, Comparator.comparingInt((Integer idx) -> planes.getOrDefault(nodes[idx].plane, 0)).thenComparingInt(idx -> nodes[idx].order));
        JSONArray sceneEpisodes = timeline.getJSONArray("episodes"); episodes = new Episode[sceneEpisodes.length()];
        for (int e = 0; e < episodes.length; e++) {
            JSONObject ep = sceneEpisodes.getJSONObject(e); Episode episode = new Episode();
            episode.id = ep.getString("id"); episode.scene = ep.optString("scene_id"); episode.title = ep.optString("title", episode.id); episode.text = ep.optString("text");
            episode.duration = ep.getLong("duration_ms"); episode.action = ep.getLong("action_ms");
            if (episode.action <= 0 || episode.duration < episode.action) throw new IOException("Неверное время эпизода.");
            // Every node needs an initial pose even if no track moves it, because pose copies an
            // initial row for each node.
            JSONArray start = ep.getJSONArray("initial"); if (start.length() != nodes.length) throw new IOException("Начальные положения не соответствуют слоям.");
            episode.initial = new float[nodes.length][];
            for (int i = 0; i < nodes.length; i++) episode.initial[i] = vector(start.getJSONArray(i), false);
            JSONArray tracks = ep.getJSONArray("tracks"); episode.tracks = new Track[tracks.length()];
            for (int t = 0; t < tracks.length(); t++) { JSONObject source = tracks.getJSONObject(t); Track track = new Track();
                track.node = source.getInt("node"); if (track.node < 0 || track.node >= nodes.length) throw new IOException("Дорожка указывает на отсутствующий слой.");
                JSONArray keys = source.getJSONArray("keys"); track.keys = new float[keys.length()][];
                if (track.keys.length < 1) throw new IOException("В дорожке нет поз.");
                // Each key needs eight values, the time plus seven, and a time at or below the
                // previous key's rejects the whole package; this keeps the interval search in pose
                // valid.
                for (int k = 0; k < keys.length(); k++) { track.keys[k] = vector(keys.getJSONArray(k), true); if (k > 0 && track.keys[k][0] <= track.keys[k - 1][0]) throw new IOException("Порядок поз нарушен."); }
                episode.tracks[t] = track; }
            episodes[e] = episode; }
        if (episodes.length == 0) throw new IOException("В постановке нет эпизодов.");
        // The poster episode index is clamped into range, so 7 with three episodes becomes 2; with
        // no poster object, episode 0 at time 0 is used.
        JSONObject poster = manifest.optJSONObject("poster"); posterEpisode = poster == null ? 0 : Math.max(0, Math.min(episodes.length - 1, poster.optInt("episode")));
        posterTime = poster == null ? 0L : poster.optLong("time_ms");
    }

    private JSONObject document(String field) throws Exception {
        return manifest.has(field) ? json(child(directory, manifest.getString(field))) : new JSONObject();
    }

    private static float[] vector(JSONArray source, boolean key) throws Exception {
        // Initial rows need seven values and key rows eight, because keys carry a leading time;
        // longer rows are kept whole.
        if (source.length() < (key ? 8 : 7)) throw new IOException("Неполное положение слоя.");
        float[] target = new float[source.length()];
        for (int i = 0; i < target.length; i++) { target[i] = (float) source.getDouble(i); if (Float.isNaN(target[i]) || Float.isInfinite(target[i])) throw new IOException("Неверная координата."); }
        return target;
    }

    private Bitmap decode(File root, String path, Map<String, Bitmap> images) throws Exception {
        // Hits the cache only on an exact path string, so two different spellings of one file are
        // decoded twice.
        Bitmap existing = images.get(path); if (existing != null) return existing;
        Bitmap image = BitmapFactory.decodeFile(child(root, path).getPath());
        if (image == null) throw new IOException("Не удалось прочитать рисунок: " + path);
        images.put(path, image); bitmaps.add(image); return image;
    }

    static JSONObject json(File file) throws Exception { try (InputStream in = new FileInputStream(file)) { return new JSONObject(text(in)); } }
    /**
     * Reads the stream to its end in 8 KB chunks and decodes the bytes as UTF-8; the caller
     * remains responsible for closing the stream.
     */
    static String text(InputStream input) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] bytes = new byte[8192]; int read;
        while ((read = input.read(bytes)) != -1) out.write(bytes, 0, read); return out.toString("UTF-8"); }
    /**
     * Canonicalising resolves .. segments and symbolic links before the check, and the result must
     * lie strictly below root. For root /p, "a/b.png" passes as /p/a/b.png, while "../x" resolves
     * to /x and throws, as does a path naming root itself.
     */
    static File child(File root, String relative) throws IOException { File result = new File(root, relative).getCanonicalFile();
        if (!result.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("В пакете недопустимый путь."); return result; }

    /**
     * Extracts a zip stream into a fresh temporary directory in the app cache and returns it;
     * every entry name passes through child, so no entry lands outside that directory.
     */
    static File unpack(Context context, InputStream source) throws Exception {
        File target = Files.createTempDirectory(context.getCacheDir().toPath(), "theatre-open-").toFile();
        // Any failure during extraction, including interruption, deletes the whole temporary
        // directory before the exception is rethrown.
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(source))) {
            byte[] bytes = new byte[32768]; ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) { File output = child(target, entry.getName());
                if (entry.isDirectory()) output.mkdirs();
                else { File parent = output.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Не удалось распаковать папку."); try (OutputStream out = new FileOutputStream(output)) {
                    // Checks for interruption after each 32 KB chunk, so a cancelled thread stops
                    // partway through an entry instead of finishing the archive.
                    int read; while ((read = in.read(bytes)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); out.write(bytes, 0, read); } } in.closeEntry(); } }
        } catch (Exception error) { erase(target); throw error; }
        // The archive must hold manifest.json at its top level; otherwise the extracted files are
        // deleted as well.
        if (!new File(target, "manifest.json").isFile()) { erase(target); throw new IOException("В архиве нет manifest.json театральной постановки."); }
        return target;
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; failed deletions are
     * ignored.
     */
    static void erase(File directory) { File[] items = directory.listFiles(); if (items != null) for (File item : items) { if (item.isDirectory()) erase(item); else item.delete(); } directory.delete(); }
    /**
     * The isRecycled checks let close run more than once; blended bitmaps live only in each node's
     * mixed cache and are recycled from there.
     */
    void close() { for (Bitmap bitmap : bitmaps) if (!bitmap.isRecycled()) bitmap.recycle(); for (Node node : nodes) for (Bitmap mixed : node.mixed.values()) if (!mixed.isRecycled()) mixed.recycle(); }

    /**
     * Fills output, which needs one row per node with at least eight slots, with every node's pose
     * at timeMs in the given episode.
     */
    void pose(int episodeIndex, long timeMs, float[][] output) {
        Episode episode = episodes[episodeIndex];
        // Each row starts as the episode's initial pose, capped at eight values, with the
        // remaining slots zeroed; a seven-value row takes the node's softness as its eighth value.
        for (int i = 0; i < nodes.length; i++) { Arrays.fill(output[i], 0f); System.arraycopy(episode.initial[i], 0, output[i], 0, Math.min(episode.initial[i].length, 8));
            if (episode.initial[i].length < 8) output[i][7] = nodes[i].softness; }
        // Clamps to the first or last key when timeMs is outside the track; otherwise a binary
        // search keeps keys[left] at or before timeMs and keys[right] after it until the two are
        // adjacent.
        for (Track track : episode.tracks) { int right, left; if (timeMs <= track.keys[0][0]) left = right = 0; else if (timeMs >= track.keys[track.keys.length - 1][0])
            left = right = track.keys.length - 1; else { left = 0; right = track.keys.length - 1; while (right - left > 1) { int middle = (left + right) / 2; if (track.keys[middle][0] <= timeMs) left = middle; else right = middle; } }
            // Gives the linear position between the two keys. For keys at 0 ms and 1000 ms whose
            // first values are 10 and 30, timeMs 250 gives fraction 0.25 and a first slot of 15.
            float fraction = left == right ? 0 : (timeMs - track.keys[left][0]) / (track.keys[right][0] - track.keys[left][0]);
            // Key value v goes to output slot v-1, skipping the time column; a later track for the
            // same node overwrites an earlier one.
            for (int v = 1; v < Math.min(track.keys[left].length, track.keys[right].length) && v <= 8; v++) output[track.node][v - 1] = track.keys[left][v] + (track.keys[right][v] - track.keys[left][v]) * fraction; }
    }
}
