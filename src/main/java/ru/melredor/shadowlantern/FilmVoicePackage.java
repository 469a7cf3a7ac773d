/*
 * Validates a film voice package and exposes its base, tracks and per-frame speech or audio clips,
 * with all checks failing through the single exception from invalid(). read takes a zip archive:
 * it first checks every entry name is safe, unique and stored uncompressed, then loads the
 * manifest, the credits file and each track's frames file through readTrack. indexItem builds the
 * same object from an index JSON item whose tracks carry their mode directly and have no frames.
 * Both paths end in the private constructor, which checks the standard version, the three-part
 * version, the title, the base and that the default track exists.
 */
package ru.melredor.shadowlantern;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Film voice package, read either from a stored zip archive or from an index item. */
final class FilmVoicePackage {
    static final String SUFFIX = ".teny-film-voice";
    static final String SCHEMA = "teny-film-voice", STANDARD = "1.0.0";
    final String id, version, title, defaultTrack;
    final Base base;
    final List<Track> tracks;

    private FilmVoicePackage(JSONObject manifest, List<Track> loaded) throws Exception {
        // The standard must match exactly; any other value, such as a newer one, is rejected.
        if (!STANDARD.equals(required(manifest, "standard_version"))) throw invalid();
        id = identifier(manifest, "id"); version = required(manifest, "version");
        // Three dot-separated non-negative integers without leading zeros, so "1.10.0" passes and
        // "01.0.0" fails.
        if (!version.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) throw invalid();
        title = required(manifest, "title"); base = Base.read(manifest.getJSONObject("base"));
        defaultTrack = identifier(manifest, "default_track"); tracks = Collections.unmodifiableList(loaded);
        // This runs after tracks is assigned because track() searches that field; a default id
        // naming no loaded track is rejected.
        if (track(defaultTrack) == null) throw invalid();
    }
    /**
     * Linear search by id, returning null when nothing matches.
     */
    Track track(String value) { for (Track item : tracks) if (item.id.equals(value)) return item; return null; }

    /**
     * The mode comes from the item's own "mode" field rather than being derived, and duplicate
     * track ids are rejected.
     */
    static FilmVoicePackage indexItem(JSONObject index) throws Exception {
        List<Track> loaded = new ArrayList<>(); JSONArray rawTracks = index.getJSONArray("tracks"); Set<String> ids = new HashSet<>();
        for (int i = 0; i < rawTracks.length(); i++) {
            JSONObject rawTrack = rawTracks.getJSONObject(i);
            Track track = new Track(rawTrack, required(rawTrack, "mode"), Collections.emptyList(), VoiceOrigin.read(rawTrack));
            if (!ids.add(track.id)) throw invalid();
            loaded.add(track);
        }
        return new FilmVoicePackage(index, loaded);
    }
    static FilmVoicePackage read(File source) throws Exception {
        try (ZipFile zip = new ZipFile(source)) {
            Set<String> names = new HashSet<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement(); String name = entry.getName();
                // Directory names end with '/', which is stripped so safePath does not see an
                // empty last segment; for example "audio/" becomes "audio", which also collides
                // with a file named "audio".
                if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
                // Every entry must be STORED, that is uncompressed, and a repeated name fails.
                if (!safePath(name) || !names.add(name) || entry.getMethod() != ZipEntry.STORED) throw invalid();
            }
            JSONObject manifest = json(zip, "manifest.json");
            if (!SCHEMA.equals(manifest.optString("schema"))) throw invalid();
            Base base = Base.read(manifest.getJSONObject("base"));
            // The credits path is named by the manifest, and that file must state the package
            // author and license.
            JSONObject voices = json(zip, required(manifest, "credits")); required(voices, "package_author"); required(voices, "package_license");
            JSONObject credits = voices.getJSONObject("resources"); JSONArray rawTracks = manifest.getJSONArray("tracks");
            List<Track> loaded = new ArrayList<>(); Set<String> ids = new HashSet<>();
            for (int i = 0; i < rawTracks.length(); i++) {
                // Ids are checked for duplicates before the track's frames are read.
                JSONObject track = rawTracks.getJSONObject(i); if (!ids.add(identifier(track, "id"))) throw invalid();
                loaded.add(readTrack(zip, base, track, credits));
            }
            return new FilmVoicePackage(manifest, loaded);
        }
    }
    private static Track readTrack(ZipFile zip, Base base, JSONObject raw, JSONObject credits) throws Exception {
        // Each track's frames file must list exactly one frame per base frame.
        JSONArray frames = json(zip, required(raw, "frames")).getJSONArray("frames");
        if (frames.length() != base.frames) throw invalid();
        List<Frame> loaded = new ArrayList<>(); boolean hasAudio = false, hasText = false, hasSpeech = false;
        for (int i = 0; i < frames.length(); i++) {
            // Frames must be numbered consecutively from 1, so element i must carry i + 1.
            JSONObject frame = frames.getJSONObject(i); if (integer(frame, "frame") != i + 1) throw invalid();
            boolean silent = frame.has("silent") && Boolean.TRUE.equals(frame.get("silent"));
            // A silent frame may have neither text nor audio, any other frame needs at least one
            // of them, and a "silent" key whose value is anything but true fails.
            if (silent == (frame.has("text") || frame.has("audio")) || frame.has("silent") != silent) throw invalid();
            String text = frame.has("text") ? required(frame, "text") : "";
            // tts_text is only allowed alongside non-blank display text.
            if (frame.has("tts_text") && text.isEmpty()) throw invalid();
            // The spoken string is tts_text when given, otherwise the display text; hasSpeech
            // records whether any frame has text and therefore needs a text credit.
            hasSpeech |= !text.isEmpty(); String speech = frame.has("tts_text") ? required(frame, "tts_text") : text; Clip clip = null;
            if (frame.has("audio")) {
                JSONObject audio = frame.getJSONObject("audio"); String path = required(audio, "path");
                long start = integer(audio, "start_ms"), end = integer(audio, "end_ms");
                String lower = path.toLowerCase(Locale.ROOT);
                // Because && binds tighter than ||, this rejects a path that ends in neither .wav
                // nor .mp3, a negative start, or an empty or reversed range such as start 500, end
                // 500.
                if (!lower.endsWith(".wav") && !lower.endsWith(".mp3") || start < 0 || start >= end) throw invalid();
                requireEntry(zip, path); clip = new Clip(path, start, end); hasAudio = true;
            } else if (!silent) hasText = true;
            loaded.add(new Frame(speech, clip));
        }
        // A track whose frames are all silent is rejected.
        if (!hasAudio && !hasText) throw invalid();
        if (hasSpeech) credit(credits, required(raw, "text_credit_id"), false);
        VoiceOrigin origin = VoiceOrigin.UNSPECIFIED;
        if (hasAudio) {
            String reference = required(raw, "audio_credit_id"); credit(credits, reference, true);
            origin = VoiceOrigin.read(credits.getJSONObject(reference));
        }
        // Audio plus text-only frames gives "mixed", audio alone gives "recorded", and no audio
        // gives "text".
        return new Track(raw, hasAudio ? (hasText ? "mixed" : "recorded") : "text", loaded, origin);
    }
    /**
     * Every credit needs an author, source and license; audio credits must also give a method of
     * "recorded" or "synthesized".
     */
    private static void credit(JSONObject credits, String id, boolean requireMethod) throws Exception {
        JSONObject value = credits.getJSONObject(id); required(value, "author"); required(value, "source"); required(value, "license");
        if (requireMethod) { String method = required(value, "method"); if (!method.equals("recorded") && !method.equals("synthesized")) throw invalid(); }
    }
    static ZipEntry requireEntry(ZipFile zip, String path) throws IOException {
        ZipEntry entry = safePath(path) ? zip.getEntry(path) : null;
        // The path is checked with safePath before lookup, and a size of zero or less, including
        // an unknown size of -1, counts as missing.
        if (entry == null || entry.isDirectory() || entry.getSize() <= 0) throw invalid(); return entry;
    }
    private static JSONObject json(ZipFile zip, String path) throws Exception {
        try (InputStream input = zip.getInputStream(requireEntry(zip, path))) { return new JSONObject(TheatrePackage.text(input)); }
    }
    static boolean safePath(String value) {
        if (value.isEmpty() || value.indexOf('\\') >= 0 || value.indexOf(':') >= 0 || value.indexOf('\0') >= 0) return false;
        // The split limit of -1 keeps trailing empty segments, so "a/", "/a" and "a//b" fail along
        // with "." and ".." segments.
        for (String part : value.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) return false; return true;
    }
    /**
     * Only values that org.json stored as Integer are accepted, so fractions or strings fail.
     */
    private static int integer(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof Integer)) throw invalid(); return (Integer) value; }
    /**
     * Missing keys fail through JSONObject.get; the value must be a string that is not blank after
     * trimming, and it is returned untrimmed.
     */
    static String required(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof String) || ((String) value).trim().isEmpty()) throw invalid(); return (String) value; }
    /**
     * Between 1 and 96 characters, starting with a lowercase letter or digit and continuing with
     * those or '.', '_', '-'.
     */
    static String identifier(JSONObject object, String key) throws Exception { String value = required(object, key); if (!value.matches("[a-z0-9][a-z0-9._-]{0,95}")) throw invalid(); return value; }
    static IOException invalid() { return new IOException("Некорректный пакет озвучки диафильма."); }
    static final class Base {
        final String edition, copy, sequence; final int frames;
        private Base(String edition, String copy, String sequence, int frames) { this.edition = edition; this.copy = copy; this.sequence = sequence; this.frames = frames; }
        static Base read(JSONObject object) throws Exception {
            if (object == null) return null;
            // Null input yields a null base, and the frame count must be at least 1.
            Base base = new Base(required(object, "edition_id"), required(object, "copy_key"), required(object, "sequence_id"), integer(object, "frame_count"));
            if (base.frames < 1) throw invalid(); return base;
        }
        /**
         * Returns null instead of throwing when the base is absent or invalid.
         */
        static Base available(JSONObject object) { try { return read(object); } catch (Exception ignored) { return null; } }
        JSONObject json() throws JSONException { return new JSONObject().put("edition_id", edition).put("copy_key", copy).put("sequence_id", sequence).put("frame_count", frames); }
        @Override public boolean equals(Object other) { if (!(other instanceof Base)) return false; Base base = (Base) other; return frames == base.frames && edition.equals(base.edition) && copy.equals(base.copy) && sequence.equals(base.sequence); }
        @Override public int hashCode() { return Objects.hash(edition, copy, sequence, frames); }
    }
    static final class Track {
        final String id, language, label, mode; final VoiceOrigin origin; final List<Frame> frames;
        Track(JSONObject object, String mode, List<Frame> frames, VoiceOrigin origin) throws Exception {
            id = identifier(object, "id"); language = required(object, "language");
            // Locale.Builder throws on a malformed tag, and a tag with no language subtag is also
            // rejected, while "ru" passes.
            if (new Locale.Builder().setLanguageTag(language).build().getLanguage().isEmpty()) throw invalid();
            label = required(object, "label"); this.mode = mode;
            if (!mode.equals("recorded") && !mode.equals("text") && !mode.equals("mixed")) throw invalid(); this.frames = Collections.unmodifiableList(frames); this.origin = origin;
        }
        /**
         * A "mixed" track does not count as recorded.
         */
        boolean hasRecording() { return mode.equals("recorded"); }
    }
    static final class Clip {
        final String path; final long start, end; Clip(String path, long start, long end) { this.path = path; this.start = start; this.end = end; }
        JSONObject json() throws Exception { return new JSONObject().put("path", path).put("start_ms", start).put("end_ms", end); }
    }
    static final class Frame {
        final String speech; final Clip audio; Frame(String speech, Clip audio) { this.speech = speech; this.audio = audio; }
        /**
         * A frame is silent only when it has neither spoken text nor a clip.
         */
        boolean silent() { return speech.isEmpty() && audio == null; }
    }
}
