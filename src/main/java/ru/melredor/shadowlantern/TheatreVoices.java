/*
 * Finds, offers and installs downloadable voice supplements for a theatre package, and ranks voice
 * origins. local gathers .teny-voice files from shelf, inbox, download and selected storage
 * folders. offers turns catalog voice packs whose package id and script revision match the package
 * into Offer objects. download fetches one offer into a temporary file, checks its size, unpacks
 * and validates it against the package and the offer, then renames it into place and deletes older
 * versions of the same pack. caption and embeddedOrigin pick the highest-ordinal VoiceOrigin among
 * candidate voices, and validate uses the same credits lookup to confirm an offer's declared
 * origin.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheatreVoices {
    static final String STORAGE = "theatre-voices";
    private static final String SUFFIX = ".teny-voice";
    private static final String SCHEMA = "teny-theatre-voice-1-draft";

    /**
     * Default download folder in app-private storage, used when StorageTargets.enabled() is false
     * and also scanned by local.
     */
    private static File downloads(Context context) {
        return new File(context.getFilesDir(), STORAGE);
    }

    /**
     * Result keeps folder order: shelf folders first, then the inbox, the private download folder
     * and the selected storage folder. The LinkedHashSet drops a File seen twice when two roots
     * resolve to the same path.
     */
    static List<File> local(Context context) {
        LinkedHashSet<File> files = new LinkedHashSet<>();
        File shelf = MediaShelf.usb(context);
        // MediaShelf.folders must return a mutable list, since entries are appended to it below.
        List<File> folders = MediaShelf.folders(shelf);
        if (shelf != null) {
            folders.add(StorageTargets.child(shelf, STORAGE));
            folders.add(StorageTargets.child(StorageTargets.child(shelf, "Teny"), STORAGE));
        }
        folders.add(FileInbox.voices(context));
        folders.add(downloads(context));
        File selected = StorageTargets.folder(STORAGE, false);
        if (selected != null) folders.add(selected);
        for (File folder : folders) {
            // The suffix match ignores case, so NAME.TENY-VOICE is accepted, while hidden .pending
            // downloads never match; a missing or unreadable folder gives null from listFiles and
            // is skipped.
            File[] listed = folder.listFiles(file -> file.isFile()
                    && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(SUFFIX));
            if (listed != null) java.util.Collections.addAll(files, listed);
        }
        return new ArrayList<>(files);
    }

    /**
     * True only when the JSON base names the same package id and the package's own script_revision
     * is non-empty and equal to the JSON's; an empty revision on the package side never matches,
     * even when both sides are empty.
     */
    static boolean compatible(JSONObject base, TheatrePackage manifest) {
        return base != null && manifest.id.equals(base.optString("package_id"))
                && !manifest.manifest.optString("script_revision").isEmpty()
                && manifest.manifest.optString("script_revision")
                .equals(base.optString("script_revision"));
    }

    /**
     * A supplement manifest qualifies only with this exact schema string, standard_version 0.2.0
     * and a compatible base object; a missing base makes compatible return false.
     */
    static boolean supplement(JSONObject manifest, TheatrePackage base) {
        return SCHEMA.equals(manifest.optString("schema"))
                && "0.2.0".equals(manifest.optString("standard_version"))
                && compatible(manifest.optJSONObject("base"), base);
    }

    /**
     * Returns the highest-ordinal origin among three sources: the current entry's embedded voice,
     * the previous entry's embedded voice when both versions are equal, and every track of the
     * previous entry's voice packs built on the current non-empty script revision. With no
     * previous entry only the current embedded voice counts.
     */
    static VoiceOrigin caption(TheatreLibrary.Entry previous, TheatreLibrary.Entry current) {
        VoiceOrigin best = VoiceOrigin.read(current.metadata.optJSONObject("embedded_voice"));
        if (previous == null) return best;
        if (current.version.equals(previous.version)) {
            VoiceOrigin installed = VoiceOrigin.read(previous.metadata.optJSONObject("embedded_voice"));
            if (installed.ordinal() > best.ordinal()) best = installed;
        }
        String revision = current.metadata.optString("script_revision");
        JSONArray packs = previous.metadata.optJSONArray("voice_packs");
        for (int index = 0; packs != null && index < packs.length(); index++) {
            JSONObject pack = packs.optJSONObject(index);
            JSONObject base = pack == null ? null : pack.optJSONObject("base");
            if (base == null || revision.isEmpty() || !revision.equals(base.optString("script_revision"))) continue;
            JSONArray tracks = pack.optJSONArray("tracks");
            for (int track = 0; tracks != null && track < tracks.length(); track++) {
                VoiceOrigin origin = VoiceOrigin.read(tracks.optJSONObject(track));
                if (origin.ordinal() > best.ordinal()) best = origin;
            }
        }
        return best;
    }

    /**
     * Returns an empty list when offline. Each track of a compatible pack, in catalog entries with
     * this package's id, becomes one Offer, and a track whose Offer constructor throws is skipped.
     * A failure while reading the catalog ends the scan and returns the offers collected so far.
     */
    static List<Offer> offers(Context context, TheatrePackage base) {
        List<Offer> result = new ArrayList<>();
        if (!MediaNavigation.online(context)) return result;
        try {
            for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(context)) {
                if (!entry.id.equals(base.id)) continue;
                JSONArray packs = entry.metadata.optJSONArray("voice_packs");
                for (int index = 0; packs != null && index < packs.length(); index++) {
                    JSONObject pack = packs.optJSONObject(index);
                    if (pack == null || !compatible(pack.optJSONObject("base"), base)) continue;
                    JSONArray tracks = pack.optJSONArray("tracks");
                    for (int track = 0; tracks != null && track < tracks.length(); track++) {
                        try { result.add(new Offer(pack, tracks.getJSONObject(track))); }
                        catch (Exception ignored) { }
                    }
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Reads the credits file named by the supplement, resolved under root. An empty path or any
     * read or parse failure yields an empty map, so callers then find no origins.
     */
    static java.util.Map<String, VoiceOrigin> credits(File root, JSONObject supplement) {
        String path = supplement.optString("credits");
        if (!path.isEmpty()) {
            try { return credits(TheatrePackage.json(TheatrePackage.child(root, path))); }
            catch (Exception ignored) { }
        }
        return java.util.Collections.emptyMap();
    }
    
    /**
     * Maps each resource id to its origin; a later resource with the same id replaces an earlier
     * one.
     */
    private static java.util.Map<String, VoiceOrigin> credits(JSONObject manifest) {
        java.util.Map<String, VoiceOrigin> result = new java.util.HashMap<>();
        JSONArray voices = manifest.optJSONArray("resources");
        for (int index = 0; voices != null && index < voices.length(); index++) {
            JSONObject voice = voices.optJSONObject(index);
            if (voice != null) result.put(voice.optString("id"), VoiceOrigin.read(voice));
        }
        return result;
    }

    /**
     * A voice counts only if its credits_id has an origin and at least one of its cues is a file
     * cue pointing at a file resource with a non-empty path. Among those the highest ordinal wins,
     * starting from UNSPECIFIED. Voices that cannot raise the current best are skipped before
     * their cues are scanned.
     */
    static VoiceOrigin embeddedOrigin(JSONObject audio, JSONObject manifest) {
        if (audio == null || manifest == null) return VoiceOrigin.UNSPECIFIED;
        java.util.Map<String, VoiceOrigin> credits = credits(manifest);
        java.util.Set<String> files = new java.util.HashSet<>();
        JSONArray resources = audio.optJSONArray("resources");
        for (int index = 0; resources != null && index < resources.length(); index++) {
            JSONObject resource = resources.optJSONObject(index);
            if (resource != null && "file".equals(resource.optString("kind"))
                    && !resource.optString("path").isEmpty()) {
                files.add(resource.optString("id"));
            }
        }
        VoiceOrigin best = VoiceOrigin.UNSPECIFIED;
        JSONArray voices = audio.optJSONArray("voices");
        for (int index = 0; voices != null && index < voices.length(); index++) {
            JSONObject voice = voices.optJSONObject(index);
            if (voice == null) continue;
            VoiceOrigin origin = credits.get(voice.optString("credits_id"));
            if (origin == null || origin.ordinal() <= best.ordinal()) continue;
            JSONArray cues = voice.optJSONArray("cues");
            for (int cueIndex = 0; cues != null && cueIndex < cues.length(); cueIndex++) {
                JSONObject cue = cues.optJSONObject(cueIndex);
                if (cue != null && "file".equals(cue.optString("kind"))
                        && files.contains(cue.optString("resource_id"))) {
                    best = origin;
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Same as the four-argument form, without progress reporting.
     */
    static synchronized void download(Context context, TheatrePackage base, Offer offer) throws Exception {
        download(context, base, offer, null);
    }

    static synchronized void download(
            Context context,
            TheatrePackage base,
            Offer offer,
            BiConsumer<Long, Long> progress
    ) throws Exception {
        if (!MediaNavigation.online(context)) throw new IOException("Каталог сайта отключён.");
        File root = StorageTargets.enabled()
                ? StorageTargets.folder(STORAGE, true) : downloads(context);
        // A root that is null or cannot be created fails before any network access.
        if (root == null || !root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Не удалось сохранить озвучку.");
        }
        File target = StorageTargets.child(root, offer.pack + "@" + offer.version + SUFFIX);
        if (target.isFile()) return;
        // Bytes land first under a hidden random .pending name, so a half-written or rejected
        // download never carries the suffix that local scans for. The finally block deletes it on
        // every path; after a successful rename that delete finds nothing.
        File temp = StorageTargets.child(root, "." + UUID.randomUUID() + ".pending");
        HttpURLConnection connection = TheatreLibrary.connection("https://voices.example" + offer.path);
        // With redirects off, any redirect reaches the non-200 check and fails.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Сайт не отдал озвучку.");
            try (InputStream network = new ProgressInput(
                    connection.getInputStream(), offer.size, progress);
                 OutputStream output = StorageTargets.output(temp)) {
                byte[] data = new byte[32_768];
                long total = 0;
                int read;
                // Reads 32 KiB chunks and checks for interruption once per chunk. The loop stops
                // as soon as the running total exceeds the catalog size: with size 1000 and chunks
                // of 600, the second chunk fails at 1200. A short stream fails the equality check
                // after the loop.
                while ((read = network.read(data)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    total += read;
                    if (total > offer.size) throw invalid();
                    output.write(data, 0, read);
                }
                if (total != offer.size) throw invalid();
            }
            // The unpacked copy serves only validation and is erased whether or not it passes; the
            // downloaded archive itself is what gets installed.
            File extracted = TheatrePackage.unpack(context, StorageTargets.input(temp));
            try { validate(extracted, base, offer); }
            finally { TheatrePackage.erase(extracted); }
            // The rename runs only after validation, so the target name appears only for a checked
            // pack.
            if (!temp.renameTo(target)) {
                throw new IOException("Не удалось сохранить озвучку.");
            }
            // Remove older versions of the same pack that belong to this package.
            File[] old = root.listFiles(file -> {
                String name = file.getName();
                String prefix = offer.pack + "@";
                return name.startsWith(prefix) && name.endsWith(SUFFIX)
                        && TheatreLibrary.compareVersion(name.substring(
                        prefix.length(), name.length() - SUFFIX.length()), offer.version) < 0;
            });
            // Only names of the form pack@<version>.teny-voice whose version compares below the
            // new one are picked. Each is deleted only if its header still reads as a supplement
            // for this package, and a failure on one file does not stop the others.
            if (old != null) for (File file : old) {
                try {
                    if (supplement(TheatreAdmissionFiles.header(file), base)) file.delete();
                } catch (Exception ignored) { }
            }
        } finally { connection.disconnect(); temp.delete(); }
    }

    /**
     * Throws the invalid IOException, or a JSONException for a missing required key. It passes
     * only if the unpacked manifest is a supplement for base with the offer's pack id, version and
     * language, and the audio index passes the checks below.
     */
    private static void validate(File root, TheatrePackage base, Offer offer) throws Exception {
        JSONObject supplement = TheatrePackage.json(new File(root, "manifest.json"));
        if (!supplement(supplement, base)
                || !offer.pack.equals(supplement.getString("id"))
                || !offer.version.equals(supplement.getString("version"))
                || !offer.language.equalsIgnoreCase(supplement.getJSONObject("base").getString("language"))) {
            throw invalid();
        }
        JSONObject audio = TheatrePackage.json(TheatrePackage.child(root, supplement.getString("audio")));
        java.util.Map<String, File> files = new java.util.HashMap<>();
        java.util.Map<String, Long> durations = new java.util.HashMap<>();
        // Every file resource needs an existing non-empty file, a positive duration_ms and an id
        // not seen before; non-file resources are ignored.
        JSONArray resources = audio.getJSONArray("resources");
        for (int index = 0; index < resources.length(); index++) {
            JSONObject resource = resources.getJSONObject(index);
            if (!"file".equals(resource.optString("kind"))) continue;
            File file = TheatrePackage.child(root, resource.getString("path"));
            String id = resource.getString("id");
            long duration = resource.getLong("duration_ms");
            if (!file.isFile() || file.length() == 0 || duration <= 0
                    || files.put(id, file) != null) throw invalid();
            durations.put(id, duration);
        }
        java.util.Map<File, Long> fileDurations = new java.util.HashMap<>();
        java.util.Set<String> episodes = new java.util.HashSet<>();
        for (TheatrePackage.Episode episode : base.episodes) episodes.add(episode.id);
        java.util.Map<String, VoiceOrigin> credits = credits(root, supplement);
        JSONArray voices = audio.getJSONArray("voices");
        boolean selected = false;
        for (int voiceIndex = 0; voiceIndex < voices.length(); voiceIndex++) {
            JSONObject voice = voices.getJSONObject(voiceIndex);
            // The offered track must appear among the voices, in the offer's language, with the
            // origin its credits entry declares, or UNSPECIFIED when it has none. Every voice,
            // selected or not, still gets its cues checked.
            if (offer.track.equals(voice.getString("id"))) {
                if (!offer.language.equalsIgnoreCase(voice.getString("language"))
                        || offer.origin != credits.getOrDefault(voice.optString("credits_id"), VoiceOrigin.UNSPECIFIED)) throw invalid();
                selected = true;
            }
            JSONArray cues = voice.getJSONArray("cues");
            // Each voice needs at least one cue.
            if (cues.length() == 0) throw invalid();
            for (int cueIndex = 0; cueIndex < cues.length(); cueIndex++) {
                JSONObject cue = cues.getJSONObject(cueIndex);
                String resourceId = cue.optString("resource_id");
                File file = files.get(resourceId);
                long start = cue.optLong("start_ms");
                // Without end_ms a cue runs to its resource's declared duration_ms. For example, a
                // resource declared at 5000 with start_ms 1000 gives end 5000, which then fails if
                // the file really measures 4800 ms.
                long end = cue.optLong("end_ms", durations.getOrDefault(resourceId, 0L));
                // Each cue must be a file cue on a known resource, belong to one of the package's
                // episodes, and have 0 <= start < end and a non-negative at_ms.
                if (!"file".equals(cue.optString("kind")) || file == null
                        || !episodes.contains(cue.optString("episode_id"))
                        || start < 0 || end <= start || cue.optLong("at_ms") < 0) throw invalid();
                // Real durations are measured once per file and cached, since several cues may
                // share one file.
                if (!fileDurations.containsKey(file)) fileDurations.put(file, duration(file));
                if (end > fileDurations.get(file)) throw invalid();
            }
        }
        if (!selected) throw invalid();
    }

    /**
     * Reads the media duration in milliseconds. A null or non-numeric value makes parseLong throw,
     * which, like any other runtime failure of the retriever, becomes the invalid error. The
     * retriever is released on every path.
     */
    private static long duration(File file) throws IOException {
        MediaMetadataRetriever reader = new MediaMetadataRetriever();
        try {
            reader.setDataSource(file.getPath());
            return Long.parseLong(reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException error) {
            throw invalid();
        } finally { reader.release(); }
    }

    /**
     * Returns rather than throws, so callers write throw invalid() and the compiler sees the exit.
     */
    private static IOException invalid() {
        return new IOException("Озвучка не соответствует постановке или версии из каталога.");
    }
    
    static class Track {
        final String id;
        final String name;
        final String version;
        final VoiceOrigin origin;

        Track(String id, String name, String version, VoiceOrigin origin) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.origin = origin;
        }

        /**
         * Joins name, localized origin label and version; for example, name Night with version
         * 1.2.0 gives "Night · <origin label> · v1.2.0".
         */
        String label(Context context) {
            return name + " · " + UiTexts.text(context, origin.label) + " · v" + version;
        }
    }

    /**
     * Built from one catalog pack and one of its tracks, with an id of the form
     * supplement:<pack>/<track>. Any missing key throws from getString or getLong.
     */
    static final class Offer extends Track {
        final String pack;
        final String track;
        final String language;
        final long size;
        final String path;

        Offer(JSONObject pack, JSONObject track) throws Exception {
            super("supplement:" + pack.getString("id") + "/" + track.getString("id"),
                    track.getString("label"), pack.getString("version"), VoiceOrigin.read(track));
            this.pack = pack.getString("id");
            this.track = track.getString("id");
            this.language = pack.getJSONObject("base").getString("language");
            this.size = pack.getLong("size_bytes");
            this.path = pack.getString("download_url");
            // Pack ids are 1 to 96 characters and start with a lowercase letter or digit. version
            // is the field set by the Track constructor and must be three dot-separated numbers
            // without leading zeros, so 1.10.0 passes and 1.02.0 fails. download_url must equal
            // the path built from pack and version: pack night-cast at 1.0.3 needs
            // /theatre/voices/packs/night-cast/1.0.3.teny-voice. size must be positive, and the
            // language tag must yield a language.
            if (!this.pack.matches("[a-z0-9][a-z0-9_.-]{0,95}")
                    || !version.matches("(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*)){2}")
                    || !path.equals("/theatre/voices/packs/" + this.pack + "/"
                    + version + SUFFIX)
                    || size <= 0
                    || Locale.forLanguageTag(language).getLanguage().isEmpty()) {
                throw invalid();
            }
        }
    }

    private TheatreVoices() { }
}
