/*
 * Turns a theatre package's music resources into playable files, either from a package already
 * unpacked into a folder or straight from its zip archive. The archive path reads manifest.json,
 * follows its "audio" entry to an index, and prepares each resource into a per-package shared
 * folder, mapping resource ids to a path or URI string. MIDI and tracker resources are rendered to
 * WAV by the native decode method, and a MIDI resource also needs its sound bank. When a resource
 * fails, it borrows the output of the first prepared resource on its fallback chain.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScoreAudio {
    static { System.loadLibrary("openmpt"); System.loadLibrary("teny_score_audio"); }

    /**
     * A "file" resource returns the package's own file as is. MIDI and tracker resources get a new
     * score-*.wav temporary file inside spk. A tracker resource passes an empty bank path, and if
     * decoding throws, the temporary WAV is deleted before the exception is rethrown.
     */
    static File prepareUnpacked(File spk, JSONObject resource) throws Exception {
        File source = TheatrePackage.child(spk, resource.getString("path"));
        String kind = resource.getString("kind");
        if (kind.equals("file")) return source;
        if (!kind.equals("midi") && !kind.equals("tracker")) throw new IOException("Этот вид музыки не поддерживается.");
        String bank = kind.equals("midi") ? TheatrePackage.child(spk, resource.getString("bank_path")).getAbsolutePath() : "";
        File output = File.createTempFile("score-", ".wav", spk);
        try { decode(kind, source.getAbsolutePath(), bank, output.getAbsolutePath(), resource.getLong("duration_ms")); return output; }
        catch (Exception e) { output.delete(); throw e; }
    }

    private static ZipEntry entry(ZipFile zip, String path) throws IOException {
        // Only relative zip paths are accepted. For example, "music/../x.mid" splits into a ".."
        // segment and is refused, while "a..b/c" passes because no segment is exactly "..".
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":") || Arrays.asList(path.split("/")).contains(".."))
            throw new IOException("Некорректный путь музыкального ресурса.");
        var found = zip.getEntry(path);
        if (found == null || found.isDirectory()) throw new IOException("В пакете отсутствует музыкальный ресурс: " + path);
        return found;
    }

    /**
     * Copies in 32 KiB chunks and checks the thread's interrupt flag before each write, so a
     * cancelled worker stops with an IOException. Deleting a partly written target is left to the
     * caller.
     */
    private static void extract(ZipFile zip, String path, File target) throws IOException {
        try (InputStream input = zip.getInputStream(entry(zip, path));
             OutputStream output = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new IOException("Подготовка музыки прервана."); output.write(buffer, 0, read); }
        }
    }

    /**
     * Returns an object mapping each resource id to an absolute path, to a URI string for
     * document-backed storage, or to "" for an optional resource that could not be prepared. The
     * object is empty when the manifest has no "audio" key or the index has no "resources" array.
     */
    static JSONObject prepare(Context context, File spk, String packageId) throws Exception {
        JSONObject result = new JSONObject();
        try (ZipFile zip = new ZipFile(spk)) {
            JSONObject manifest; try (InputStream input = zip.getInputStream(entry(zip, "manifest.json"))) {
                manifest = new JSONObject(TheatrePackage.text(input));
            }
            if (!manifest.has("audio")) return result;
            JSONObject index; try (InputStream input = zip.getInputStream(entry(zip, manifest.getString("audio")))) {
                index = new JSONObject(TheatrePackage.text(input));
            }
            JSONArray resources = index.optJSONArray("resources"); if (resources == null) return result;
            File cache = new File(context.getCacheDir(), "score-audio/" + packageId); cache.mkdirs();
            File sharedTheatre = StorageTargets.folder("theatre-audio", true);
            // Falls back to app-private storage when StorageTargets offers no shared folder. The
            // package subfolder must exist, or preparation stops.
            if (sharedTheatre == null) { sharedTheatre = new File(context.getFilesDir(), "theatre-audio"); sharedTheatre.mkdirs(); }
            File sharedCache = StorageTargets.child(sharedTheatre, packageId); if (!sharedCache.isDirectory() && !sharedCache.mkdirs()) throw new IOException("Не удалось создать папку музыки.");
            // The LinkedHashMap keeps resource order. If an id appears twice, the later item
            // replaces the earlier one in both maps and in the result.
            Map<String, JSONObject> resourcesById = new LinkedHashMap<>(); Map<String, Exception> failures = new HashMap<>();
            for (int i = 0; i < resources.length(); i++) {
                JSONObject item = resources.getJSONObject(i); String id = item.getString("id"); resourcesById.put(id, item);
                // A failure is recorded instead of thrown, so one broken resource does not stop
                // the others from being prepared.
                try { result.put(id, prepareResource(zip, item, i, sharedCache, cache)); } catch (Exception e) { failures.put(id, e); }
            }
            Set<String> required = new HashSet<>(); JSONArray requiredFeatures = manifest.optJSONArray("required_features");
            for (int i = 0; requiredFeatures != null && i < requiredFeatures.length(); i++) required.add(requiredFeatures.optString(i));
            Set<String> music = new HashSet<>(); JSONArray musicList = index.optJSONArray("music");
            for (int i = 0; musicList != null && i < musicList.length(); i++) music.add(musicList.getJSONObject(i).optString("resource_id"));
            // Failed resources borrow the first prepared resource along their fallback chain.
            for (String id : failures.keySet()) {
                JSONObject item = resourcesById.get(id); String fallback = item.optString("fallback_resource_id"); Set<String> visited = new HashSet<>(); visited.add(id);
                // The walk stops at an empty fallback, an unknown id, or an id already visited, so
                // a cycle such as A to B to A ends. For example, if A and B fail and B falls back
                // to a prepared C, A receives C's path.
                while (!fallback.isEmpty() && visited.add(fallback) && resourcesById.containsKey(fallback)) {
                    if (!result.optString(fallback).isEmpty()) { result.put(id, result.get(fallback)); break; }
                    fallback = resourcesById.get(fallback).optString("fallback_resource_id");
                }
                if (!result.has(id)) {
                    String feature = item.optString("kind") + "-music";
                    // Only a listed music track whose kind feature is required aborts the whole
                    // preparation. For example, a failed "midi" track is fatal only when
                    // required_features contains "midi-music".
                    if (music.contains(id) && required.contains(feature)) throw new IOException("Не удалось подготовить обязательную музыку.", failures.get(id));
                    result.put(id, "");
                }
            }
            // File.delete removes a directory only when it is empty. The finally block in
            // prepareResource has already deleted each temporary file.
            cache.delete();
        }
        return result;
    }

    /**
     * Output names come from the resource's array position, for example index 7 gives
     * resource-0007. A file that already exists under that name is reused without re-extracting
     * it.
     */
    private static String prepareResource(ZipFile zip, JSONObject item, int index, File sharedCache, File cache)
            throws Exception {
        String kind = item.getString("kind"); String path = item.getString("path");
        String extension = kind.equals("file") && path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.')) : ".wav";
        if (!extension.matches("\\.[a-zA-Z0-9]+")) throw new IOException("Неизвестное расширение музыкального файла.");
        File output = StorageTargets.child(sharedCache, String.format(Locale.ROOT, "resource-%04d%s", index, extension));
        if (output.isFile()) return output instanceof DocumentPath ? StorageTargets.uri(output).toString() : output.getAbsolutePath();
        // These scratch names are fixed and shared by every resource in the package. This works
        // because resources are prepared one after another and each call deletes them in its
        // finally block.
        File source = new File(cache, "source"), bank = new File(cache, "bank.sf2"), wav = new File(cache, "prepared.wav");
        // Written under a temporary name and renamed only once complete.
        File partial = StorageTargets.child(sharedCache, output.getName() + ".partial");
        try {
            extract(zip, path, source); File input = source;
            if (kind.equals("midi") || kind.equals("tracker")) {
                if (kind.equals("midi")) extract(zip, item.getString("bank_path"), bank);
                decode(kind, source.getAbsolutePath(), bank.getAbsolutePath(), wav.getAbsolutePath(), item.getLong("duration_ms")); input = wav;
            } else if (!kind.equals("file")) throw new IOException("Этот вид музыки не поддерживается.");
            try (InputStream fileInput = new java.io.FileInputStream(input); OutputStream fileOutput = StorageTargets.output(partial)) {
                byte[] buffer = new byte[32768]; int read; while ((read = fileInput.read(buffer)) != -1) fileOutput.write(buffer, 0, read); }
            if (!partial.renameTo(output)) throw new IOException("Не удалось сохранить подготовленную музыку.");
            return output instanceof DocumentPath ? StorageTargets.uri(output).toString() : output.getAbsolutePath();
        } finally {
            // Runs on success and on failure. After a successful rename, the partial file no
            // longer exists, and its delete does nothing.
            partial.delete(); source.delete(); bank.delete(); wav.delete();
        }
    }

    /**
     * expected receives the resource's duration_ms, and the WAV is written to the output path.
     */
    private static native long decode(String kind, String input, String bank, String output, long expected) throws IOException;
}
