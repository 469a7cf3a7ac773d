/*
 * Plans and drives voice and music playback for a theatre or hands package. The constructor reads
 * the audio manifest's resources, gathers voice offers from the package and from local supplement
 * packages, picks one, and turns its file cues into per-episode recordings; it also precomputes
 * package and scene clocks. After connect creates the audio bus, callers feed tick with the
 * current episode and time. tick finds the active voice recording and music assignment and sends
 * JSON state or stop commands only when the owner, pause state or gain changes, using the owner
 * fields to remember what was last sent. close releases the bus and erases the supplement
 * directories the score still owns.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheatreScore implements AutoCloseable {

    /**
     * Episode id, scene and duration in milliseconds, copied from either package type so the rest
     * of the class works with one shape.
     */
    private static final class Span {
        final String id;
        final String scene;
        final long duration;

        Span(String id, String scene, long duration) {
            this.id = id;
            this.scene = scene;
            this.duration = duration;
        }
    }

    /**
     * An audio file on disk with its declared length in milliseconds, which is the default end for
     * cues and music.
     */
    private static final class Resource {
        final File path;
        final long duration;

        Resource(File path, long duration) {
            this.path = path;
            this.duration = duration;
        }
    }

    /**
     * A voice offer: its track, its cue list, and the audio manifest and directory its resource
     * ids resolve against, which differ from the score's own for supplements.
     */
    private static final class Variant {
        final TheatreVoices.Track track;
        final JSONArray cues;
        final JSONObject audio;
        final File directory;

        Variant(TheatreVoices.Track track, JSONArray cues, JSONObject audio, File directory) {
            this.track = track;
            this.cues = cues;
            this.audio = audio;
            this.directory = directory;
        }
    }

    /**
     * A voice cue placed on an episode: time is where it begins in the episode, and start and end
     * bound the clip within the source file.
     */
    private static final class Recording {
        final String id;
        final Resource source;
        final long time;
        final long start;
        final long end;
        final boolean required;

        Recording(String id, Resource source, long time, long start, long end, boolean required) {
            this.id = id;
            this.source = source;
            this.time = time;
            this.start = start;
            this.end = end;
            this.required = required;
        }

        /**
         * Episode time at which the clip ends; e.g. time 2000, start 500, end 3500 gives 5000.
         */
        long finish() {
            return time + end - start;
        }
    }

    private final File directory;
    private final String showId;
    private final Span[] episodes;
    /**
     * Recordings per episode id in cue order; each starts no earlier than the previous one in that
     * episode finishes.
     */
    private final Map<String, List<Recording>> recordings = new HashMap<>();
    private final Map<String, Resource> resources;
    private final JSONArray assignments;
    private final Map<String, TheatreVoices.Track> voices = new LinkedHashMap<>();
    private final Set<String> languages = new LinkedHashSet<>();
    private String language;
    private final List<File> supplements = new ArrayList<>();
    /**
     * packageClock[i] is the summed duration of all earlier episodes; sceneClock[i] sums only the
     * unbroken run of earlier episodes in the same scene directly before i.
     */
    private final long[] packageClock;
    private final long[] sceneClock;
    private final Context settingsContext;
    private PackageAudioBus player;
    private TheatreVoices.Track selected;
    /**
     * Empty when nothing is playing on the voice channel, otherwise the owner of the last state
     * command sent; musicOwner works the same way for music.
     */
    private String voiceOwner = "";
    private final boolean hands;
    private String musicOwner = "";
    private long lastMusicPosition;
    private double lastMusicGain;
    private boolean voicePaused;
    private boolean musicPaused;
    /**
     * Null means the last background state is unknown, so the next background call always sends.
     */
    private Boolean backgroundPaused;
    private Boolean backgroundStopped;

    TheatreScore(Context context, TheatrePackage pack, TheatreCaptions captions,
            String voiceChoice) throws Exception {
        this(context, pack.directory, pack.manifest, pack.audio,
                java.util.Arrays.stream(pack.episodes).map(episode -> new Span(
                        episode.id, episode.scene, episode.duration)).toArray(Span[]::new),
                captions.language, voiceChoice, pack, null);
    }

    TheatreScore(Context context, File directory, HandsPackage hands,
            JSONObject audio, String voiceChoice) throws Exception {
        this(context, directory, hands.manifest, audio,
                java.util.Arrays.stream(hands.performance.episodes).map(episode -> new Span(
                        episode.id, episode.scene, episode.duration)).toArray(Span[]::new),
                hands.entry.language, voiceChoice, null, hands);
    }

    // Collects the voice offers, picks one and precomputes the package and scene clocks.
    private TheatreScore(Context context, File directory, JSONObject manifest, JSONObject audio,
            Span[] episodes, String language, String voiceChoice, TheatrePackage theatre,
            HandsPackage hands) throws Exception {
        this.directory = directory;
        this.episodes = episodes;
        this.language = language;
        settingsContext = context.getApplicationContext();
        showId = manifest.getString("id");
        this.hands = hands != null;
        assignments = audio.optJSONArray("music");
        resources = resources(directory, audio);
        Map<String, Variant> offers = new LinkedHashMap<>();
        variants(offers, audio, directory, showId, manifest.getString("version"),
                TheatreVoices.credits(directory, manifest));
        String defaultVoice = "";
        // For hands packages the default is the first package voice whose language matches and
        // that has an offer; if none matches it stays empty, and offers.get("") then finds
        // nothing.
        if (this.hands) {
            JSONArray voices = audio.optJSONArray("voices");
            for (int i = 0; voices != null && i < voices.length(); i++) {
                JSONObject voice = voices.getJSONObject(i);
                String id = showId + "/" + voice.getString("id");
                if (language.equalsIgnoreCase(voice.getString("language"))
                        && offers.containsKey(id)) {
                    defaultVoice = id;
                    break;
                }
            }
            addHandVoices(context, hands, offers);
        } else addSupplements(context, theatre, offers);
        for (Variant offer : offers.values()) this.voices.put(offer.track.id, offer.track);
        Variant chosen = offers.get(voiceChoice);
        // An unknown choice falls back to the default, which for theatre packages is the first
        // offer in insertion order; "off" leaves selected null and plans no recordings.
        if (chosen == null && !voiceChoice.equals("off")) chosen = this.hands
                ? offers.get(defaultVoice) : offers.values().stream().findFirst().orElse(null);
        if (chosen != null) {
            selected = chosen.track;
            plan(chosen);
        }
        packageClock = new long[episodes.length];
        sceneClock = new long[episodes.length];
        // Example: durations 1000, 2000, 500 with scenes A, A, B give packageClock 0, 1000, 3000
        // and sceneClock 0, 1000, 0.
        for (int i = 1; i < episodes.length; i++) {
            Span previous = episodes[i - 1];
            packageClock[i] = packageClock[i - 1] + previous.duration;
            if (episodes[i].scene.equals(previous.scene)) sceneClock[i] = sceneClock[i - 1]
                    + previous.duration;
        }
    }

    /**
     * Maps resource ids to existing files: "file" entries resolve inside the directory and other
     * kinds go through ScoreAudio.prepareUnpacked; entries that throw IOException or do not end up
     * as a file are dropped.
     */
    private static Map<String, Resource> resources(File directory, JSONObject audio)
            throws Exception {
        Map<String, Resource> result = new HashMap<>();
        JSONArray values = audio.optJSONArray("resources");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            try {
                File path = "file".equals(value.optString("kind"))
                    ? TheatrePackage.child(directory, value.getString("path"))
                    : ScoreAudio.prepareUnpacked(directory, value);
                if (path.isFile()) result.put(value.getString("id"),
                        new Resource(path, value.getLong("duration_ms")));
            } catch (IOException ignored) {
            }
        }
        // An id with no file of its own borrows the resource of its fallback_resource_id if that
        // id is already in the map; putIfAbsent keeps ids that have their own file.
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            Resource fallback = result.get(value.optString("fallback_resource_id"));
            if (fallback != null) result.putIfAbsent(value.getString("id"), fallback);
        }
        return result;
    }

    // Offers are keyed by package id and voice id; a newer version replaces an older one.
    private void variants(Map<String, Variant> offers, JSONObject audio, File directory,
            String packageId, String version, Map<String, VoiceOrigin> credits) throws Exception {
        JSONArray values = audio.optJSONArray("voices");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            String language = value.getString("language");
            JSONArray cues = value.getJSONArray("cues");
            // Only voices with at least one file cue count, and these record their language even
            // when the voice itself is then skipped.
            boolean hasFileCue = false;
            for (int j = 0; j < cues.length(); j++)
                if ("file".equals(cues.getJSONObject(j).optString("kind"))) {
                    hasFileCue = true;
                    break;
                }
            if (hasFileCue) {
                languages.add(language);
                // Theatre packages keep only voices in the score's language; hands packages keep
                // all of them.
                if (!hands && !this.language.equalsIgnoreCase(language)) continue;
                String id = packageId + "/" + value.getString("id");
                Variant prior = offers.get(id);
                // An equal or older version keeps the offer seen first.
                if (prior == null || TheatreLibrary.compareVersion(version, prior.track.version) > 0)
                    offers.put(id, new Variant(new TheatreVoices.Track(id,
                            value.optString("narrator", value.getString("id")), version,
                            credits.getOrDefault(value.optString("credits_id"),
                                VoiceOrigin.UNSPECIFIED)), cues, audio, directory));
            }
        }
    }

    // Unpacks local voice packages that supplement this theatre and adds their voices.
    private void addSupplements(Context context, TheatrePackage theatre,
            Map<String, Variant> offers) {
        for (File file : TheatreVoices.local(context)) {
            File directory = null;
            try {
                JSONObject manifest = TheatreAdmissionFiles.header(file);
                if (!TheatreVoices.supplement(manifest, theatre)) continue;
                directory = TheatrePackage.unpack(context, StorageTargets.input(file));
                JSONObject audio = TheatrePackage.json(TheatrePackage.child(directory,
                        manifest.getString("audio")));
                // Works on a copy so a failure partway through leaves offers untouched; the merged
                // result is committed only after every step succeeded.
                Map<String, Variant> found = new LinkedHashMap<>(offers);
                variants(found, audio, directory, "supplement:" + manifest.getString("id"),
                        manifest.getString("version"), TheatreVoices.credits(directory, manifest));
                offers.putAll(found);
                supplements.add(directory);
                // Clearing directory hands ownership to supplements, so the finally block erases
                // only directories of files that failed after unpacking.
                directory = null;
            } catch (Exception ignored) {
            } finally {
                if (directory != null) TheatrePackage.erase(directory);
            }
        }
    }

    /**
     * Same as addSupplements for hands packages, but only when the manifest has script_revision;
     * HandsAudio.supplement returns null for local voices that do not apply.
     */
    private void addHandVoices(Context context, HandsPackage hands, Map<String, Variant> offers) {
        if (!hands.manifest.has("script_revision")) return;
        for (File source : HandsStore.localVoices(context)) {
            File directory = null;
            try {
                HandsAudio.Supplement supplement = HandsAudio.supplement(context, source, hands);
                if (supplement == null) continue;
                directory = supplement.directory;
                Map<String, Variant> found = new LinkedHashMap<>(offers);
                variants(found, supplement.audio, directory,
                        "supplement:" + supplement.manifest.getString("id"),
                        supplement.manifest.getString("version"),
                        TheatreVoices.credits(directory, supplement.manifest));
                offers.putAll(found);
                supplements.add(directory);
                directory = null;
            } catch (Exception ignored) {
            } finally {
                if (directory != null) TheatrePackage.erase(directory);
            }
        }
    }

    /**
     * Turns the chosen offer's file cues into Recordings, skipping cues with an unknown resource
     * or with end not after start.
     */
    private void plan(Variant selection) throws Exception {
        // Supplement voices resolve their resource ids in their own directory and audio manifest.
        Map<String, Resource> sourceResources = selection.directory.equals(directory)
                ? resources : resources(selection.directory, selection.audio);
        Map<String, Long> finish = new HashMap<>();
        for (int i = 0; i < selection.cues.length(); i++) {
            JSONObject cue = selection.cues.getJSONObject(i);
            if (!"file".equals(cue.optString("kind"))) continue;
            Resource resource = sourceResources.get(cue.optString("resource_id"));
            if (resource == null) continue;
            long start = cue.optLong("start_ms");
            // A missing end_ms means the clip plays to the resource's end.
            long end = cue.optLong("end_ms", resource.duration);
            if (end <= start) continue;
            String episode = cue.getString("episode_id");
            // Cues in one episode never overlap: a cue at 1000 after one finishing at 4000 is
            // pushed to 4000; skipped cues do not advance finish.
            long time = Math.max(cue.optLong("at_ms"), finish.getOrDefault(episode, 0L));
            Recording recording = new Recording(cue.getString("id"), resource, time, start, end,
                    cue.optBoolean("required", true));
            recordings.computeIfAbsent(episode, ignored -> new ArrayList<>()).add(recording);
            finish.put(episode, recording.finish());
        }
    }

    Map<String, TheatreVoices.Track> voices() {
        return Collections.unmodifiableMap(voices);
    }
    boolean hasMusic() { return assignments != null && assignments.length() > 0; }
    java.util.Set<String> voiceLanguages() {
        return java.util.Collections.unmodifiableSet(languages);
    }
    String language() {
        return language;
    }
    TheatreVoices.Track selected() { return selected; }

    // Takes over the voice data of another score; returns the supplement directories no longer owned.
    List<File> replaceVoice(TheatreScore source) {
        // Stopping the voice and clearing its owner makes the next tick send the new recording
        // with a seek.
        stop("voice");
        voiceOwner = "";
        recordings.clear();
        recordings.putAll(source.recordings);
        voices.clear();
        voices.putAll(source.voices);
        languages.clear();
        languages.addAll(source.languages);
        language = source.language;
        selected = source.selected;
        List<File> previous = new ArrayList<>(supplements);
        supplements.clear();
        supplements.addAll(source.supplements);
        // Clearing the source list moves ownership here, so closing the source does not erase
        // directories this score now uses.
        source.supplements.clear();
        return previous;
    }

    /**
     * Until this is called, tick and background return at once and stop commands are not sent.
     */
    void connect(android.app.Activity activity) {
        player = new PackageAudioBus(activity, message -> { });
    }

    /**
     * Forgets the last background state so the next background call is sent even if the values are
     * unchanged.
     */
    void settingsChanged() {
        backgroundPaused = null;
        backgroundStopped = null;
    }

    /**
     * Sends only when paused or stop differs from what was last sent.
     */
    void background(boolean paused, boolean stop) {
        if (player == null || (Objects.equals(backgroundPaused, paused)
                && Objects.equals(backgroundStopped, stop))) return;
        backgroundPaused = paused;
        backgroundStopped = stop;
        try {
            player.background(new JSONObject().put("id", showId)
                    .put("kind", hands ? "hands" : "theatre").put("paused", paused)
                    .put("stop", stop).toString());
        } catch (org.json.JSONException ignored) {
        }
    }

    /**
     * Latest finish among the episode's required recordings, or 0 when there are none; optional
     * recordings do not extend it.
     */
    long voiceEnd(String episodeId) {
        long result = 0L;
        for (Recording recording : recordings.getOrDefault(episodeId, Collections.emptyList())) {
            if (recording.required) result = Math.max(result, recording.finish());
        }
        return result;
    }

    /**
     * Picks the first recording covering episodeTime, sends a voice state only for a new recording
     * or a pause change, then updates music; exceptions inside the try are ignored.
     */
    void tick(int episodeIndex, long episodeTime, boolean paused, boolean muteVoice,
            boolean muteMusic) {
        if (player == null) return;
        Span span = episodes[episodeIndex];
        try {
            Recording voice = null;
            if (!muteVoice) for (Recording recording :
                    recordings.getOrDefault(span.id, Collections.emptyList())) {
                // The interval is half-open, so at exactly finish() the recording is over.
                if (episodeTime >= recording.time && episodeTime < recording.finish()) {
                    voice = recording;
                    break;
                }
            }
            if (voice == null) {
                if (!voiceOwner.isEmpty()) {
                    stop("voice");
                    voiceOwner = "";
                }
            } else {
                String owner = span.id + ":" + voice.id;
                if (!owner.equals(voiceOwner) || paused != voicePaused) {
                    // A position is sent only when switching recordings, as the offset into the
                    // clip; e.g. episodeTime 5200 in a recording at time 5000 sends 200. A pause
                    // toggle alone keeps the player's own position.
                    boolean seek = !owner.equals(voiceOwner);
                    JSONObject command = state("voice", owner, voice.source.path, paused, 1)
                            .put("start_ms", voice.start).put("end_ms", voice.end);
                    if (seek) command.put("position_ms", episodeTime - voice.time);
                    player.accept(command.toString());
                    voiceOwner = owner;
                    voicePaused = paused;
                }
            }
            music(episodeIndex, episodeTime, paused, muteMusic);
        } catch (Exception ignored) {
        }
    }

    /**
     * Scopes are searched episode, then scene, then package, so the most specific active
     * assignment wins; within a scope the first match in array order wins.
     */
    private void music(int episodeIndex, long episodeTime, boolean paused, boolean disabled)
            throws Exception {
        for (String scope : new String[] { "episode", "scene", "package" }) {
            for (int i = 0; !disabled && assignments != null && i < assignments.length(); i++) {
                JSONObject assignment = assignments.getJSONObject(i);
                if (!scope.equals(assignment.optString("scope"))) continue;
                Span span = episodes[episodeIndex];
                if (scope.equals("episode") && !span.id.equals(assignment.optString("scope_id")))
                    continue;
                if (scope.equals("scene") && !span.scene.equals(assignment.optString("scope_id")))
                    continue;
                // The time on the scope's clock: episode time, plus the preceding same-scene run
                // for scene, plus all earlier episodes for package.
                long global = episodeTime + (scope.equals("package") ? packageClock[episodeIndex]
                        : scope.equals("scene") ? sceneClock[episodeIndex] : 0);
                long at = assignment.optLong("at_ms");
                long until = assignment.optLong("until_ms", Long.MAX_VALUE);
                if (global < at || global >= until) continue;
                Resource resource = resources.get(assignment.optString("resource_id"));
                // An active assignment with a missing resource or mode "silence" mutes music
                // instead of falling through to a broader scope.
                if (resource == null || "silence".equals(assignment.optString("mode"))) {
                    silenceMusic();
                    return;
                }
                long sourceStart = assignment.optLong("start_ms");
                long sourceEnd = assignment.optLong("end_ms", resource.duration);
                // E.g. start_ms 0, at_ms 10000 and global 12500 give position 2500.
                long position = sourceStart + global - at;
                if ("loop".equals(assignment.optString("repeat"))) {
                    long loopStart = assignment.optLong("loop_start_ms", sourceStart);
                    long loopEnd = assignment.optLong("loop_end_ms", sourceEnd);
                    // E.g. a loop from 1000 to 5000 with position 6500 wraps to 1000 + 5500 % 4000
                    // = 2500.
                    if (position >= loopEnd && loopEnd > loopStart)
                        position = loopStart + ((position - loopStart)
                                % (loopEnd - loopStart));
                }
                // Past the clip end music is silenced rather than handed to a broader scope.
                if (position >= sourceEnd) {
                    silenceMusic();
                    return;
                }
                double gain = assignment.optDouble("gain", 1);
                long fadeIn = assignment.optLong("fade_in_ms");
                long fadeOut = assignment.optLong("fade_out_ms");
                // Fade-in rises linearly from at_ms, e.g. 500 ms into a 2000 ms fade gives a
                // quarter of the gain; fade-out applies only with an explicit until_ms.
                if (fadeIn > 0) gain *= Math.min(1.0, (double) (global - at) / fadeIn);
                if (fadeOut > 0 && until != Long.MAX_VALUE)
                    gain *= Math.min(1.0, (double) (until - global) / fadeOut);
                String owner = assignment.getString("id");
                // A seek is sent for a new owner or when the position is more than 40 ms behind
                // the last one; forward drift is left to the player, and gain changes up to 0.025
                // are not re-sent.
                boolean seek = !owner.equals(musicOwner) || position + 40 < lastMusicPosition;
                if (seek || paused != musicPaused || Math.abs(gain - lastMusicGain) > 0.025) {
                    JSONObject command = state("music", owner, resource.path, paused, gain);
                    if (seek) command.put("position_ms", position);
                    player.accept(command.toString());
                    musicOwner = owner;
                    musicPaused = paused;
                    lastMusicGain = gain;
                }
                // Stored on every call, even when nothing is sent, so the backward check compares
                // consecutive ticks.
                lastMusicPosition = position;
                return;
            }
        }
        silenceMusic();
    }

    /**
     * Sends stop only if music was playing, so repeated calls send nothing.
     */
    private void silenceMusic() {
        if (!musicOwner.isEmpty()) {
            stop("music");
            musicOwner = "";
        }
    }

    /**
     * Voice gain is also scaled by the per-show voice volume setting, a percentage defaulting to
     * 100; e.g. 80 turns gain 1 into 0.8.
     */
    private JSONObject state(String channel, String owner, File path, boolean paused, double gain)
            throws Exception {
        if (channel.endsWith("voice")) {
            gain *= PlaybackSettings.number(settingsContext.getSharedPreferences(
                    "lantern", 0), (hands ? "hands:" : "theatre:") + showId,
                    hands ? "handsVoiceVolume" : "theatreVoiceVolume", 100) / 100.0;
        }
        return new JSONObject().put("command", "state").put("channel", channel)
                .put("owner", owner).put("path", path.getAbsolutePath())
                .put("paused", paused).put("gain", gain);
    }

    /**
     * channel is placed into the JSON text unescaped; the calls here pass only "voice" or "music".
     */
    private void stop(String channel) {
        if (player != null) player.accept("{\"command\":\"stop\",\"channel\":\"" + channel + "\"}");
    }

    /**
     * Voice is stopped unconditionally and music only if playing; cleared owners make the next
     * tick re-send state with a seek.
     */
    void reset() {
        stop("voice");
        silenceMusic();
        voiceOwner = "";
    }

    @Override
    public void close() {
        if (player != null) player.close();
        for (File directory : supplements) TheatrePackage.erase(directory);
    }
}
