package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Captions, package audio and voice supplements of a hands package. */
final class HandsAudio {

    /** A voice unpacked into a temporary directory that the caller erases. */
    static final class Supplement {
        final File directory;
        final JSONObject manifest, audio;

        Supplement(File directory, JSONObject manifest, JSONObject audio) {
            this.directory = directory;
            this.manifest = manifest;
            this.audio = audio;
        }
    }

    /**
     * WebVTT tracks per episode, as the theatre's subtitle_tracks. Cue times are moved onto the
     * package clock by the episode's offset, and each language is sorted by start, because the
     * player stops its search at the first cue that starts later.
     */
    static Map<String, List<TheatreCaptions.Cue>> captions(HandsPackage pack) throws Exception {
        Map<String, List<TheatreCaptions.Cue>> result = new LinkedHashMap<>();
        for (JSONObject track : HandsPackage.objects(HandsPackage.array(pack.manifest, "subtitle_tracks"))) {
            String language = HandsPackage.language(track, "language");
            int episode = pack.performance.index(HandsPackage.id(track, "episode_id"));
            HandsPackage.require(episode >= 0, "subtitle_tracks.episode_id");
            long offset = pack.performance.episodes[episode].offset;
            String text;
            try (InputStream input = pack.input(HandsPackage.string(track, "path"))) {
                text = new String(HandsStore.read(input, 1024 * 1024), StandardCharsets.UTF_8);
            }
            List<TheatreCaptions.Cue> cues = result.computeIfAbsent(language, key -> new ArrayList<>());
            for (TheatreCaptions.Cue cue : TheatreCaptions.parseVtt(text))
                cues.add(new TheatreCaptions.Cue(cue.id, cue.text, cue.start + offset, cue.end + offset));
        }
        for (List<TheatreCaptions.Cue> cues : result.values())
            cues.sort(Comparator.comparingLong(cue -> cue.start));
        return result;
    }

    /** A package with a script revision but no audio of its own still takes voice supplements. */
    static JSONObject inline(HandsPackage pack) throws Exception {
        return pack.manifest.has("audio") ? pack.document(pack.manifest, "audio") : new JSONObject();
    }

    /** Copies the resources and the credits under their package paths, where TheatreScore reads them. */
    static void extract(ZipFile zip, File directory, JSONObject manifest, JSONObject audio)
            throws Exception {
        Set<String> paths = new LinkedHashSet<>();
        if (manifest.has("credits")) paths.add(manifest.getString("credits"));
        for (JSONObject resource : HandsPackage.objects(HandsPackage.array(audio, "resources")))
            for (String key : new String[] {"path", "bank_path"})
                if (resource.has(key)) paths.add(resource.getString(key));
        for (String path : paths) {
            ZipEntry entry = HandsPackage.safePath(path) ? zip.getEntry(path) : null;
            HandsPackage.require(entry != null && !entry.isDirectory(), "файл " + path);
            File target = TheatrePackage.child(directory, path);
            Files.createDirectories(target.getParentFile().toPath());
            try (InputStream input = zip.getInputStream(entry)) {
                Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * offer is a catalogue voice offer or a voice manifest: both carry the base. As in the
     * theatre, a package without a script revision takes no voices at all.
     */
    static boolean compatible(JSONObject offer, HandsPackage pack) {
        JSONObject base = offer.optJSONObject("base");
        String revision = pack.manifest.optString("script_revision");
        return base != null && pack.entry.id.equals(base.optString("package_id"))
                && !revision.isEmpty() && revision.equals(base.optString("script_revision"));
    }

    /**
     * Checks the whole archive before it is kept: manifest and base, every file resource present
     * and not empty, and every voice with cues that play a slice of a known resource. Whether
     * the cues meet the package's episodes is left to supplement, which has the package.
     */
    static JSONObject checkVoice(File voice) throws Exception {
        HandsPackage.require(voice.length() <= 512L * 1024 * 1024, "размер озвучки");
        try (ZipFile zip = new ZipFile(voice)) {
            HandsPackage.inspectDirectory(zip);
            JSONObject manifest = HandsFigure.read(zip, "manifest.json");
            HandsPackage.id(manifest, "id");
            HandsPackage.version(manifest, "version");
            JSONObject base = manifest.optJSONObject("base");
            HandsPackage.require(base != null, "base");
            HandsPackage.id(base, "package_id");
            HandsPackage.string(base, "script_revision");
            HandsPackage.language(base, "language");
            if (manifest.has("credits")) HandsFigure.read(zip, HandsPackage.string(manifest, "credits"));
            JSONObject audio = HandsFigure.read(zip, HandsPackage.string(manifest, "audio"));
            Map<String, Long> durations = new HashMap<>();
            for (JSONObject resource : HandsPackage.objects(audio.getJSONArray("resources"))) {
                HandsPackage.require("file".equals(resource.optString("kind")), "resources.kind");
                String path = HandsPackage.string(resource, "path");
                ZipEntry entry = HandsPackage.safePath(path) ? zip.getEntry(path) : null;
                HandsPackage.require(entry != null && !entry.isDirectory() && entry.getSize() > 0,
                        "файл " + path);
                long duration = HandsPackage.number(resource, "duration_ms", 1, Long.MAX_VALUE);
                HandsPackage.require(durations.put(HandsPackage.id(resource, "id"), duration) == null,
                        "resources.id");
            }
            JSONArray voices = audio.getJSONArray("voices");
            HandsPackage.require(voices.length() > 0, "voices");
            for (JSONObject item : HandsPackage.objects(voices)) {
                HandsPackage.id(item, "id");
                HandsPackage.language(item, "language");
                JSONArray cues = item.getJSONArray("cues");
                HandsPackage.require(cues.length() > 0, "cues");
                for (JSONObject cue : HandsPackage.objects(cues)) {
                    Long duration = durations.get(cue.optString("resource_id"));
                    HandsPackage.id(cue, "episode_id");
                    long start = cue.optLong("start_ms");
                    HandsPackage.require("file".equals(cue.optString("kind")) && duration != null
                            && start >= 0 && cue.optLong("end_ms", duration) > start
                            && cue.optLong("at_ms") >= 0, "cues");
                }
            }
            return manifest;
        }
    }

    static JSONObject voiceManifest(File voice) throws Exception {
        return TheatreAdmissionFiles.header(voice);
    }

    /** Null for a voice made for another package or script revision. */
    static Supplement supplement(Context context, File voice, HandsPackage pack) throws Exception {
        JSONObject manifest = voiceManifest(voice);
        if (pack.performance == null || !compatible(manifest, pack)) return null;
        File directory = TheatrePackage.unpack(context, StorageTargets.input(voice));
        try {
            JSONObject audio = TheatrePackage.json(TheatrePackage.child(directory,
                    manifest.getString("audio")));
            // A cue on an episode the package lacks would never play.
            for (JSONObject item : HandsPackage.objects(audio.getJSONArray("voices")))
                for (JSONObject cue : HandsPackage.objects(item.getJSONArray("cues")))
                    if (pack.performance.index(cue.optString("episode_id")) < 0)
                        throw new IOException("Озвучка не соответствует постановке.");
            return new Supplement(directory, manifest, audio);
        } catch (Exception failure) {
            TheatrePackage.erase(directory);
            throw failure;
        }
    }

    private HandsAudio() {}
}
