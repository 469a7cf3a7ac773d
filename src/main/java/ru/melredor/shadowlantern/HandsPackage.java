/*
 * Opens a hands archive and checks all of it before any of it is used. The constructor inspects
 * the zip directory and checks the manifest's schema and kind. It then loads each bank figure from
 * its local release and checks scenes, timeline, recording chapters and every step's or cue's
 * referenced members. A member path is resolved by prefix against either the package zip or a
 * figure release's zip, so member, input and bitmap serve both. The object owns the package zip
 * and every release it opened: close releases them, and open does so itself when construction
 * throws. Every check rejects the package through require's IOException, which names the failing
 * key.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One ".teny-hands" archive and the checks shared by the hands classes. */
final class HandsPackage implements Closeable {
    static final String[] PLAY_MODES = {"learn", "watch", "hands_view", "rehearse", "live"};
    /** Relation id in a cue's notation → label, translated through UiTexts by the caller. */
    static final Map<String, String> NOTATION_RELATIONS = Map.of(
            "touch", "Фигуры касаются",
            "overlap", "Тени перекрываются",
            "apart", "Фигуры расходятся");

    /**
     * Both values are compared with equals in supports, so any other schema or standard version,
     * even a newer patch, is refused rather than read.
     */
    private static final String SCHEMA = "teny-hands-1", STANDARD = "1.0.0";
    /**
     * MAX_MEMBERS caps the entry count in inspectDirectory; IMAGE_BYTES (16,777,216) is the byte
     * limit handed to HandsStore.read for one image member.
     */
    private static final int MAX_MEMBERS = 10000, IMAGE_BYTES = 16 * 1024 * 1024;
    /**
     * Longest accepted image side in pixels; the 1920 cover limit applies only in verifyImage,
     * while bitmap checks every image against 4096.
     */
    private static final int IMAGE_PIXELS = 4096, COVER_PIXELS = 1920;
    /**
     * 1 GiB cap on the sum of the uncompressed sizes the zip directory declares.
     */
    private static final long MAX_UNPACKED = 1024L * 1024 * 1024;

    /** update may throw, and callers use that to cancel the check. */
    interface Progress {
        /**
         * Both are byte counts from verify: total is the sum of declared member sizes, done the
         * bytes actually read so far.
         */
        void update(long done, long total) throws IOException;
    }

    final Entry entry;
    final JSONObject manifest;
    final ZipFile zip;
    /**
     * steps holds the lesson's "steps" or the show's "cues" array; scenes is the path document's
     * scene list, or empty when the manifest has no "path".
     */
    final JSONArray steps, scenes;
    /**
     * Null when the manifest has no "timeline".
     */
    final HandsTimeline performance;
    final JSONObject recording;
    /**
     * Keyed by step id; only steps whose demo is a JSON object get an entry.
     */
    final Map<String, HandsTimeline> demonstrations = new HashMap<>();
    /**
     * The lesson or score document, or for a show without a score an object holding just an empty
     * "cues" array.
     */
    final JSONObject instructions;
    /** The bank's releases by figure id; their members are addressed with HandsFigure.prefix. */
    private final Map<String, HandsFigure> figures;

    /**
     * The order is required: the directory is inspected before any member is read, and bank
     * figures are loaded before cover, steps and poses are checked, since member and pose look
     * them up. figures is the map open passes in, so releases added before a failure are still
     * closed there.
     */
    private HandsPackage(File file, Context context, ZipFile zip, Map<String, HandsFigure> figures)
            throws Exception {
        this.zip = zip;
        this.figures = figures;
        inspectDirectory(zip);
        manifest = HandsFigure.read(zip, "manifest.json");
        if (!supports(manifest.optString("schema"), manifest.optString("standard_version")))
            throw new IOException("Эта версия формата постановки не поддерживается.");
        boolean lesson = HandsStore.LESSON.equals(string(manifest, "kind"));
        // lesson is true only for the lesson kind; any other kind has to be the show kind.
        require(lesson || HandsStore.SHOW.equals(manifest.getString("kind")), "kind");
        JSONArray bank = array(manifest, "bank");
        for (JSONObject use : objects(bank)) {
            String figureId = id(use, "figure_id"), figureVersion = version(use, "version");
            // A figure id listed twice is refused, because the map would keep only one of the two
            // releases.
            require(!figures.containsKey(figureId), "bank.figure_id");
            // Only local copies: fetching a missing figure is the installer's job.
            File release = HandsFigure.available(context, figureId, figureVersion);
            if (release == null) throw HandsFigure.missing(use);
            figures.put(figureId, HandsFigure.read(release, figureId, figureVersion));
        }
        // Only checks that the cover member exists; the Entry takes its cover from HandsPortable.
        member(string(manifest, "cover"));
        scenes = manifest.has("path") ? scenes(manifest) : new JSONArray();
        // Built after scenes, because the timeline receives the scene list.
        performance = manifest.has("timeline") ? timeline(manifest, scenes) : null;
        recording = manifest.optJSONObject("recording");
        // A "recording" that is present but not an object gives null from optJSONObject, and this
        // line refuses it instead of treating it as absent.
        require(recording != null || !manifest.has("recording"), "recording");
        if (recording != null) {
            member(string(recording, "video"));
            if (recording.has("hands_view")) member(string(recording, "hands_view"));
            // The player seeks by chapters and reads the first one, so there is at least one.
            JSONArray chapters = recording.getJSONArray("chapters");
            require(chapters.length() > 0, "recording.chapters");
            for (JSONObject chapter : objects(chapters)) {
                // start_ms must be a JSON integer of at least 0.
                number(chapter, "start_ms", 0, Long.MAX_VALUE);
                // Each chapter has to name a scene from the path; with no path the scene list is
                // empty, so any chapter fails.
                require(index(scenes, string(chapter, "scene_id")) >= 0, "chapters.scene_id");
            }
        }
        // A show has to have something to play, a timeline or a recording; a lesson may have
        // neither.
        require(lesson || performance != null || recording != null, "timeline / recording");
        // A lesson's steps live in its lesson document, a show's cues in its optional score.
        String section = lesson ? "steps" : "cues";
        // A lesson always reads its "lesson" document; a show without "score" gets {"cues": []},
        // so validation and the step loop run unchanged.
        instructions = lesson || manifest.has("score")
                ? document(manifest, lesson ? "lesson" : "score")
                : new JSONObject().put(section, new JSONArray());
        HandsInstructionText.validate(instructions, section);
        steps = instructions.getJSONArray(section);
        Set<String> ids = new HashSet<>();
        for (JSONObject step : objects(steps)) {
            String stepId = id(step, "id");
            // A repeated id fails as "steps.id" or "cues.id".
            require(ids.add(stepId), section + ".id");
            JSONArray poses = array(step, "pose_ids");
            for (int i = 0; i < poses.length(); i++)
                require(pose(step.optString("figure_id"), poses.optString(i)) != null, "pose_ids");
            // The three images are optional; when given, each must carry a listed extension and
            // exist as a member.
            path(step, "hands", false, ".png", ".jpg", ".jpeg");
            path(step, "shadow", false, ".png");
            path(step, "diagram", false, ".png", ".jpg", ".jpeg");
            // A demo is a recorded video member or a timeline of its own, read like the show's.
            Object demo = step.opt("demo");
            if (demo instanceof JSONObject)
                demonstrations.put(stepId, timeline((JSONObject) demo, scenes((JSONObject) demo)));
            else if (demo != null) member(string(step, "demo"));
            String scene = step.optString("scene_id"), episode = step.optString("episode_id");
            if (!scene.isEmpty()) require(index(scenes, scene) >= 0, "scene_id");
            // An episode needs the performance timeline; with a scene it must belong to that
            // scene, without one it only has to exist.
            if (!episode.isEmpty()) require(performance != null && (scene.isEmpty()
                    ? performance.index(episode) >= 0 : performance.belongsTo(episode, scene)),
                    "episode_id");
        }
        // Author, cover, titles and modes are read the way the USB listing reads them.
        Entry listed = HandsPortable.entry(file);
        // The manifest is copied through toString, so putting HandsPortable's titles changes only
        // the copy. Duration is 0 without a timeline, and url and required are "" for an installed
        // package.
        entry = new Entry(new JSONObject(manifest.toString()).put("titles", listed.titles),
                listed.author, listed.cover, performance == null ? 0 : performance.duration, bank,
                listed.modes, file, file.length(), "", "");
    }

    /**
     * Catches Error as well, so the zip and any releases opened so far are closed on every
     * failure; a failure while closing is attached as suppressed and the original is rethrown.
     */
    static HandsPackage open(File file, Context context) throws Exception {
        ZipFile zip = new ZipFile(file);
        Map<String, HandsFigure> figures = new LinkedHashMap<>();
        try {
            return new HandsPackage(file, context, zip, figures);
        } catch (Exception | Error failure) {
            try {
                close(zip, figures);
            } catch (IOException closing) {
                failure.addSuppressed(closing);
            }
            throw failure;
        }
    }

    private JSONArray scenes(JSONObject owner) throws Exception {
        // The path document is read from the package zip; scene ids must be unique.
        JSONArray result = document(owner, "path").getJSONArray("scenes");
        Set<String> ids = new HashSet<>();
        for (JSONObject scene : objects(result)) {
            require(ids.add(id(scene, "id")), "scenes.id");
            // Called only to require a non-empty title.
            string(scene, "title");
        }
        return result;
    }

    private HandsTimeline timeline(JSONObject owner, JSONArray pathScenes) throws Exception {
        // A missing hands_view flag reads as false.
        return new HandsTimeline(this, pathScenes, owner, owner.optBoolean("hands_view"));
    }

    JSONObject document(JSONObject owner, String key) throws Exception {
        // The document is always read from the package's own zip, not from a figure release.
        return HandsFigure.read(zip, string(owner, key));
    }

    JSONObject pose(String figureId, String poseId) {
        // An unknown figure id gives null; otherwise the release's poses map answers.
        HandsFigure figure = figures.get(figureId);
        return figure == null ? null : figure.poses.get(poseId);
    }

    JSONObject pose(String figureId, String poseId, String language) {
        HandsFigure figure = figures.get(figureId);
        return figure == null ? null : figure.pose(poseId, language);
    }

    /** "" for an absent optional path; otherwise the path, once its member is found. */
    String path(JSONObject pose, String key, boolean required, String... extensions)
            throws IOException {
        String value = pose.optString(key);
        // optString gives "" for a missing key. A required path that is empty goes on and fails
        // the extension check, because "" ends with none of them.
        if (value.isEmpty() && !required) return "";
        require(Arrays.stream(extensions).anyMatch(value::endsWith), key);
        member(value);
        return value;
    }

    /** The release whose prefix starts the path, or null for the package's own members. */
    private HandsFigure figure(String path) {
        // Releases are tried in bank order, as the map is a LinkedHashMap, and the first matching
        // prefix wins.
        for (HandsFigure figure : figures.values()) if (path.startsWith(figure.prefix)) return figure;
        return null;
    }

    private ZipFile archive(String path) {
        HandsFigure figure = figure(path);
        return figure == null ? zip : figure.zip;
    }

    Bitmap bitmap(String path, int size) throws IOException {
        // An empty path returns null without touching any archive; size is the target for the
        // longer side.
        if (path.isEmpty()) return null;
        return bitmap(archive(path), member(path), size);
    }

    ZipEntry member(String path) throws IOException {
        HandsFigure figure = figure(path);
        // The prefix is stripped and the rest is looked up inside that release.
        if (figure != null) return figure.member(path.substring(figure.prefix.length()));
        // An unsafe path is treated as a missing member.
        ZipEntry found = safePath(path) ? zip.getEntry(path) : null;
        require(found != null && !found.isDirectory(), "файл " + path);
        return found;
    }

    InputStream input(String path) throws IOException {
        // The caller closes the stream.
        return archive(path).getInputStream(member(path));
    }

    /** HandsStream takes the member back from the path without its leading slash. */
    Uri uri(String member) {
        return new Uri.Builder().scheme("hands").path(member).build();
    }

    /** The cue of that episode, else the scene's first cue, else "". */
    String cueAt(String sceneId, String episodeId) {
        // first keeps the scene's first cue in array order. An episode match returns at once. For
        // cues a(s1) and b(s1, e2): cueAt("s1", "e2") gives "b", cueAt("s1", "e9") gives "a", and
        // cueAt("s2", "e2") gives "".
        String first = "";
        for (int i = 0; i < steps.length(); i++) {
            JSONObject cue = steps.optJSONObject(i);
            if (!sceneId.equals(cue.optString("scene_id"))) continue;
            if (!episodeId.isEmpty() && episodeId.equals(cue.optString("episode_id")))
                return cue.optString("id");
            if (first.isEmpty()) first = cue.optString("id");
        }
        return first;
    }

    JSONObject instructions(String language) throws Exception {
        // The section is picked by kind, as in the constructor, and entry.language is passed
        // along.
        return HandsInstructionText.view(instructions,
                HandsStore.LESSON.equals(entry.kind) ? "steps" : "cues", language, entry.language);
    }

    List<String> instructionLanguages() {
        return HandsInstructionText.languages(instructions, entry.language);
    }

    /**
     * Reads every member against its CRC (ZipFile checks none for stored members) and decodes
     * the package's own images. Figure images were decoded when the releases were saved.
     */
    void verify(Progress progress) throws Exception {
        // Declared sizes are summed before reading so progress has its total; inspectDirectory
        // already refused negative sizes.
        List<? extends ZipEntry> members = Collections.list(zip.entries());
        long total = 0, done = 0;
        for (ZipEntry member : members) total += member.getSize();
        // One 64 KiB buffer is reused for every member.
        byte[] buffer = new byte[65536];
        for (ZipEntry member : members) {
            CRC32 crc = new CRC32();
            try (InputStream input = zip.getInputStream(member)) {
                for (int count; (count = input.read(buffer)) != -1; ) {
                    crc.update(buffer, 0, count);
                    done += count;
                    // A throwing update ends the check mid-member, and the try closes the stream.
                    progress.update(done, total);
                }
            }
            // Compared only after the whole member has been read.
            require(crc.getValue() == member.getCrc(), "файл " + member.getName());
        }
        // The cover is opened from the package zip and must fit 1920 pixels.
        verifyImage(zip, member(entry.cover), true, false);
        for (JSONObject step : objects(steps)) for (String key : new String[] {"hands", "shadow", "diagram"}) {
            String path = step.optString(key);
            // Each step image is decoded from the archive that holds it; shadows must also have
            // alpha.
            if (!path.isEmpty()) verifyImage(archive(path), member(path), false, key.equals("shadow"));
        }
    }

    @Override public void close() throws IOException {
        close(zip, figures);
    }

    private static void close(ZipFile zip, Map<String, HandsFigure> figures) throws IOException {
        try {
            // The finally closes the package zip even when a release's close throws.
            for (HandsFigure figure : figures.values()) figure.close();
        } finally {
            zip.close();
        }
    }

    static void require(boolean ok, String what) throws IOException {
        // Every validation failure becomes this IOException carrying the key or member name.
        if (!ok) throw new IOException("Пакет не прошёл проверку: " + what);
    }

    static String string(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        // A number, null or "" fails, because only a non-empty String passes.
        require(value instanceof String && !((String) value).isEmpty(), key);
        return (String) value;
    }

    /** Same identifier rule as the voice packs, so ids are safe in file names and paths. */
    static String id(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        // For example, "fox-1.2" passes, while "Fox", "-fox" or any id longer than 96 characters
        // fails.
        require(value.matches("[a-z0-9][a-z0-9._-]{0,95}"), key);
        return value;
    }

    static String version(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        // Three numeric parts without leading zeros: "1.0.0" and "10.2.3" pass, while "01.0.0" and
        // "1.0" fail.
        require(value.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"), key);
        return value;
    }

    static String language(JSONObject object, String key) throws IOException {
        String value = string(object, key);
        try {
            // The builder is used only to test the tag: "ru" and "en-US" pass, and "en_US" throws.
            new Locale.Builder().setLanguageTag(value);
        } catch (IllformedLocaleException wrong) {
            require(false, key);
        }
        return value;
    }

    /** Only JSON integers count: 1.5 and "1" are rejected like a missing value. */
    static long number(JSONObject object, String key, long min, long max) throws IOException {
        Object value = object.opt(key);
        // JSONObject parsing yields Integer or Long for integral literals, so a Double or a String
        // fails.
        require(value instanceof Integer || value instanceof Long, key);
        long number = ((Number) value).longValue();
        require(number >= min && number <= max, key);
        return number;
    }

    static JSONArray array(JSONObject object, String key) throws IOException {
        // A missing key gives an empty array, but a present non-array value, including JSON null,
        // fails.
        if (!object.has(key)) return new JSONArray();
        Object value = object.opt(key);
        require(value instanceof JSONArray, key);
        return (JSONArray) value;
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>(array.length());
        // A non-object element throws JSONException, so the whole array is rejected.
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    static int index(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Non-object items are skipped and the first matching id wins.
            if (item != null && id.equals(item.optString("id"))) return i;
        }
        return -1;
    }

    /** An unknown id gives an empty object, so callers can read optional fields directly. */
    static JSONObject named(JSONArray array, String id) {
        int position = index(array, id);
        return position < 0 ? new JSONObject() : array.optJSONObject(position);
    }

    /** The rule ScoreAudio.entry applies to member paths. */
    static boolean safePath(String path) {
        // "a/b.png" passes, while "", "/a", "a\\b", "c:x" and "a/../b" are refused.
        return !(path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")
                || Arrays.asList(path.split("/")).contains(".."));
    }

    static boolean supports(String schema, String standardVersion) {
        return SCHEMA.equals(schema) && STANDARD.equals(standardVersion);
    }

    static int compare(String a, String b) {
        return TheatreLibrary.compareVersion(a, b);
    }

    /** Runs before any member is read, so a hostile directory is refused as a whole. */
    static void inspectDirectory(ZipFile zip) throws IOException {
        // The count is checked before any entry is walked.
        require(zip.size() <= MAX_MEMBERS, "число файлов в архиве");
        Set<String> names = new HashSet<>();
        long unpacked = 0;
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            // Duplicate names are refused, because getEntry would reach only one of them.
            require(safePath(name) && names.add(name), "файл " + name);
            // A size of -1 means unknown and would make the unpacked total meaningless.
            require(entry.getSize() >= 0, "размер " + name);
            unpacked += entry.getSize();
            // Checked after each entry, so the loop stops at the first entry that passes 1 GiB.
            require(unpacked <= MAX_UNPACKED, "распакованный размер архива");
        }
    }

    static Bitmap bitmap(ZipFile zip, ZipEntry entry, int size) throws IOException {
        return decode(zip, entry, IMAGE_PIXELS, size);
    }

    /** Shadows need alpha, because the scene uses it as coverage. */
    static void verifyImage(ZipFile zip, ZipEntry entry, boolean cover, boolean shadow)
            throws IOException {
        // Decoding at target 256 keeps memory low; a 4096-pixel side gives sample size 16.
        Bitmap image = decode(zip, entry, cover ? COVER_PIXELS : IMAGE_PIXELS, 256);
        try {
            require(!shadow || image.hasAlpha(), "прозрачность " + entry.getName());
        } finally {
            // The bitmap serves only the check, so it is freed whatever the outcome.
            image.recycle();
        }
    }

    /**
     * Bounds are decoded first, so oversized images are refused without allocating pixels. The
     * sample size is the power of two that brings the longer side near size, as in HandsStore.cover.
     */
    private static Bitmap decode(ZipFile zip, ZipEntry entry, int limit, int size)
            throws IOException {
        byte[] bytes;
        try (InputStream input = zip.getInputStream(entry)) {
            // The member is held in memory because it is decoded twice, once for bounds and once
            // for pixels.
            bytes = HandsStore.read(input, IMAGE_BYTES);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A non-positive width or height means the data did not decode as an image.
        require(options.outWidth > 0 && options.outHeight > 0
                && options.outWidth <= limit && options.outHeight <= limit,
                "изображение " + entry.getName());
        // For 3000x2000 at size 256: 3000/256 is 11, highestOneBit gives 8, and the decode is
        // 375x250. A side smaller than size gives 0, so max lifts the sample size to 1.
        options.inSampleSize = Math.max(1,
                Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / size));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // The full decode can still fail after the bounds pass.
        require(bitmap != null, "изображение " + entry.getName());
        return bitmap;
    }

    /** A catalogue offer or an installed package, as the library lists it. */
    static final class Entry {
        final String kind, id, title, version, language, author, cover, url, required;
        final String next, scriptRevision;
        final long duration, size;
        final File file;
        final Set<String> modes;
        final JSONArray bank, collections, voiceOffers;
        /**
         * May be null when the item has no titles object.
         */
        private final JSONObject titles;

        /** required is "" for a supported format, otherwise the text naming the missing support. */
        Entry(JSONObject item, String author, String cover, long duration, JSONArray bank,
                Set<String> modes, File file, long size, String url, String required)
                throws IOException {
            // kind, id, version and language are validated, so an invalid one throws and no Entry
            // exists.
            kind = string(item, "kind");
            id = id(item, "id");
            version = version(item, "version");
            language = language(item, "language");
            titles = item.optJSONObject("titles");
            // Falls back to the item's plain "title" when titles has no match.
            title = TheatreLibrary.Entry.translated(titles, language, item.optString("title"));
            this.author = author;
            this.cover = cover;
            this.duration = duration;
            this.bank = bank;
            this.modes = modes;
            this.file = file;
            this.size = size;
            this.url = url;
            this.required = required;
            next = item.optString("next");
            scriptRevision = item.optString("script_revision");
            // Optional lists: a broken one leaves the offer usable without it.
            JSONArray found = item.optJSONArray("collections");
            // A missing value or one that is not an array becomes an empty list.
            collections = found == null ? new JSONArray() : found;
            found = item.optJSONArray("voice_packs");
            voiceOffers = found == null ? new JSONArray() : found;
        }

        String title(String language) {
            // The fallback is the title chosen at construction.
            return TheatreLibrary.Entry.translated(titles, language, title);
        }

        String key() {
            // Joining kind and id keeps the same id under two kinds distinct, for example "k:fox".
            return kind + ":" + id;
        }

        JSONObject collection(String id) {
            int position = index(collections, id);
            // Unlike named, an unknown id gives null here.
            return position < 0 ? null : collections.optJSONObject(position);
        }
    }
}
