/*
 * Loads timed captions for one language of a theatre package. They come from three sources: the
 * locale's reading blocks with optional stress-mark pronunciation substitutions, WebVTT subtitle
 * tracks in that language, and each episode's plain text as a single legacy cue. All maps are
 * filled in the constructor and only read afterwards. Lookups for an episode prefer subtitles,
 * then reading blocks, then the legacy text.
 */
package ru.melredor.shadowlantern;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captions of a theatre package: reading blocks, WebVTT subtitles and legacy episode text.
 */
final class TheatreCaptions {
    /**
     * One timed caption with a half-open [start, end) interval in milliseconds; spoken is the text
     * with pronunciation replacements applied, and paragraphOffset is the codepoint index where
     * the block begins in its paragraph.
     */
    static final class Cue {
        final String id;
        final String text;
        final String spoken;
        final String paragraph;
        final int paragraphOffset;
        final long start;
        final long end;
        Cue(String id, String text, long start, long end) {
            // Subtitle and legacy cues speak exactly what they show and belong to no paragraph.
            this(id, text, text, "", 0, start, end);
        }
        Cue(String id, String text, String spoken, String paragraph, int offset, long start, long end) {
            this.id = id; this.text = text; this.spoken = spoken; this.paragraph = paragraph; paragraphOffset = offset; this.start = start; this.end = end;
        }
    }

    final String language;
    final String title;
    private final Map<String, List<Cue>> blocks = new HashMap<>();
    private final Map<String, List<Cue>> subtitles = new HashMap<>();
    private final Map<String, List<Cue>> legacy = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();

    TheatreCaptions(TheatrePackage pack, String preferred) throws Exception {
        // The language is chosen from the locale keys, with the manifest language, default "ru",
        // as the fallback.
        language = choose(pack.locales, preferred, pack.manifest.optString("language", "ru"));
        JSONObject locale = pack.locales == null ? null : pack.locales.optJSONObject(language);
        title = locale == null ? pack.title : locale.optString("title", pack.title);
        if (locale != null) readBlocks(locale, pronunciation(pack, language));
        JSONArray tracks = pack.manifest.optJSONArray("subtitle_tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Only tracks in the chosen language are loaded, compared case-insensitively; a later
            // track for the same episode replaces an earlier one.
            if (!language.equalsIgnoreCase(track.optString("language"))) continue;
            File vtt = TheatrePackage.child(pack.directory, track.getString("path"));
            try (InputStream input = new FileInputStream(vtt)) {
                subtitles.put(track.getString("episode_id"), parseVtt(TheatrePackage.text(input)));
            }
        }
        for (TheatrePackage.Episode episode : pack.episodes) {
            // A legacy cue spans the whole episode, from 0 to its duration.
            if (!episode.text.isEmpty()) legacy.put(episode.id, Collections.singletonList(new Cue(episode.id, episode.text, 0, episode.duration)));
        }
    }

    /**
     * A block names a paragraph by id and a codepoint range within it; a missing paragraph aborts
     * the whole constructor with an IOException.
     */
    private void readBlocks(JSONObject locale, Map<String, Map<Integer, String>> pronunciation) throws Exception {
        Map<String, String> paragraphs = new HashMap<>();
        JSONArray paragraphArray = locale.getJSONArray("paragraphs");
        for (int i = 0; i < paragraphArray.length(); i++) {
            JSONObject item = paragraphArray.getJSONObject(i);
            paragraphs.put(item.getString("id"), item.getString("text"));
        }
        JSONArray episodes = locale.getJSONArray("episodes");
        for (int e = 0; e < episodes.length(); e++) {
            JSONObject episode = episodes.getJSONObject(e);
            String id = episode.getString("episode_id");
            titles.put(id, episode.optString("title", id));
            List<Cue> cues = new ArrayList<>();
            JSONArray values = episode.getJSONArray("blocks");
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String paragraphId = item.getString("paragraph_id");
                String paragraph = paragraphs.get(paragraphId);
                if (paragraph == null) throw new IOException("В подстрочнике отсутствует абзац.");
                int fromCodepoint = item.getInt("start"), toCodepoint = item.getInt("end");
                // Codepoint offsets are turned into char indexes because a surrogate pair takes
                // two chars; after one emoji at the start, codepoint 1 is char 2.
                int from = paragraph.offsetByCodePoints(0, fromCodepoint), to = paragraph.offsetByCodePoints(0, toCodepoint);
                long start = item.getLong("at_ms");
                String visible = paragraph.substring(from, to);
                Map<Integer, String> replacements = pronunciation.getOrDefault(paragraphId, Collections.emptyMap());
                StringBuilder spoken = new StringBuilder();
                // Replacement keys are codepoint indexes into the whole paragraph, not into the
                // block. For a block spanning codepoints 10..15, a key of 12 replaces only the
                // third codepoint of the block.
                for (int source = fromCodepoint; source < toCodepoint; source++) {
                    int codepoint = paragraph.codePointAt(from);
                    String replacement = replacements.get(source);
                    if (replacement != null && allowedPronunciation(codepoint, replacement)) spoken.append(replacement);
                    else spoken.appendCodePoint(codepoint);
                    from += Character.charCount(codepoint);
                }
                // The end is at_ms plus read_ms, so at_ms 4000 and read_ms 2500 give a cue from
                // 4000 to 6500.
                cues.add(new Cue(item.getString("id"), visible, spoken.toString().trim(), paragraphId, fromCodepoint, start, start + item.getLong("read_ms")));
            }
            // If the same episode id appears twice, the later list of blocks replaces the earlier
            // one.
            blocks.put(id, cues);
        }
    }

    /**
     * The manifest language is first matched against the locale keys with an empty default, and if
     * nothing matches, the case-insensitively first key is used. That result then serves as the
     * default when the preferred language is matched; without locales the manifest language is
     * returned.
     */
    private static String choose(JSONObject locales, String preferred, String fallback) {
        if (locales == null) return fallback;
        List<String> names = new ArrayList<>();
        Iterator<String> keys = locales.keys();
        while (keys.hasNext()) names.add(keys.next());
        String chosen = HandsInstructionText.choose(fallback, "", names);
        if (chosen.isEmpty() && !names.isEmpty()) {
            names.sort(String.CASE_INSENSITIVE_ORDER);
            chosen = names.get(0);
        }
        return HandsInstructionText.choose(preferred, chosen.isEmpty() ? fallback : chosen, names);
    }

    List<Cue> blocks(String episodeId) {
        return blocks.getOrDefault(episodeId, Collections.emptyList());
    }

    /**
     * Spoken texts of the listed blocks are joined with single spaces in the order of blockIds;
     * ids with no matching block are skipped.
     */
    String phrase(String episodeId, JSONArray blockIds) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < blockIds.length(); i++) {
            String id = blockIds.optString(i);
            for (Cue cue : blocks(episodeId)) if (cue.id.equals(id)) {
                if (result.length() != 0) result.append(' ');
                result.append(cue.spoken);
                break;
            }
        }
        return result.toString();
    }

    String title(TheatrePackage.Episode episode) {
        return titles.getOrDefault(episode.id, episode.title);
    }

    /**
     * Only subtitles or reading blocks count here, not legacy text, so an episode with neither
     * gives 0.
     */
    long readingEnd(String episodeId) {
        long end = 0;
        for (Cue cue : subtitles.getOrDefault(episodeId, blocks(episodeId))) end = Math.max(end, cue.end);
        return end;
    }

    String at(TheatrePackage.Episode episode, long ms) {
        Cue cue = cue(episode, ms);
        return cue == null ? "" : cue.text;
    }

    List<Cue> readable(TheatrePackage.Episode episode) {
        List<Cue> cues = subtitles.getOrDefault(episode.id, blocks(episode.id));
        return cues.isEmpty() ? legacy.getOrDefault(episode.id, Collections.emptyList()) : cues;
    }

    /**
     * Legacy text returns its single cue at any time. Otherwise the first cue whose interval holds
     * ms wins, so with cues 0–2000 and 2000–5000, ms 2000 gives the second. A gap between cues
     * gives null.
     */
    Cue cue(TheatrePackage.Episode episode, long ms) {
        List<Cue> cues = subtitles.getOrDefault(episode.id, blocks(episode.id));
        if (cues.isEmpty()) return legacy.get(episode.id) == null ? null : legacy.get(episode.id).get(0);
        for (Cue cue : cues) if (cue.start <= ms && ms < cue.end)
            return cue;
        Cue last = cues.get(cues.size() - 1);
        // Past the end of the reading blocks the last block stays shown; subtitles do not linger.
        if (!subtitles.containsKey(episode.id) && ms >= last.end) return last;
        return null;
    }

    /**
     * Replacements are used only when the schema is "teny-pronunciation-1" and the package id,
     * version and script revision all match the manifest. Any error while reading empties the
     * result, so blocks fall back to their plain text.
     */
    private static Map<String, Map<Integer, String>> pronunciation(TheatrePackage pack, String language) {
        Map<String, Map<Integer, String>> result = new HashMap<>();
        if (!pack.manifest.has("pronunciation")) return result;
        try {
            JSONObject root = TheatrePackage.json(TheatrePackage.child(pack.directory, pack.manifest.getString("pronunciation")));
            if (!root.getString("schema").equals("teny-pronunciation-1") || !root.getString("package_id").equals(pack.id) || !root.getString("package_version").equals(pack.manifest.getString("version")) || !root.getString("script_revision").equals(pack.manifest.getString("script_revision"))) return result;
            JSONArray paragraphs = root.getJSONObject("locales").optJSONArray(language);
            for (int i = 0; paragraphs != null && i < paragraphs.length(); i++) {
                JSONObject item = paragraphs.getJSONObject(i);
                JSONArray values = item.getJSONArray("replacements");
                Map<Integer, String> replacements = new HashMap<>();
                for (int j = 0; j < values.length(); j++) {
                    JSONObject value = values.getJSONObject(j);
                    int start = value.getInt("start");
                    // Only replacements covering exactly one codepoint are kept.
                    if (value.getInt("end") == start + 1) replacements.put(start, value.getString("value"));
                }
                result.put(item.getString("paragraph_id"), replacements);
            }
        } catch (Exception ignored) {
            result.clear();
        }
        return result;
    }

    /**
     * Only the listed vowels may change. The replacement must be the same vowel followed by a
     * combining acute accent (U+0301), or е or Е turned into ё or Ё, with or without that accent.
     */
    private static boolean allowedPronunciation(int codepoint, String replacement) {
        char letter = (char) codepoint;
        if ("аеёиоуыэюяАЕЁИОУЫЭЮЯ".indexOf(codepoint) < 0) return false;
        return replacement.equals(letter + "\u0301") || (letter == 'е' && (replacement.equals("ё") || replacement.equals("ё\u0301"))) || (letter == 'Е' && (replacement.equals("Ё") || replacement.equals("Ё\u0301")));
    }

    /**
     * Matches a "start --> end" line and ignores any cue settings after the end time.
     */
    private static final Pattern VTT_TIME = Pattern.compile("(\\S+)\\s+-->\\s+(\\S+).*");

    /**
     * Blocks are split at blank lines. In each block the first timing line starts a cue, the line
     * before it becomes the id, and all following lines form the text. A header block without a
     * timing line, a timing line with no text after it, unparseable times, or an end not after the
     * start all yield no cue.
     */
    static List<Cue> parseVtt(String text) {
        List<Cue> cues = new ArrayList<>();
        for (String raw : text.replace("\r", "").split("\\n\\s*\\n")) {
            String[] lines = raw.split("\n");
            for (int i = 0; i + 1 < lines.length; i++) {
                Matcher time = VTT_TIME.matcher(lines[i]);
                if (!time.matches()) continue;
                try {
                    long start = milliseconds(time.group(1)), end = milliseconds(time.group(2));
                    String displayText = String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length));
                    if (end > start) cues.add(new Cue(i == 0 ? "" : lines[i - 1], displayText, start, end));
                } catch (NumberFormatException ignored) {
                }
                break;
            }
        }
        return cues;
    }

    /**
     * Each field before the last is folded in base 60, and the last field holds seconds with a
     * fraction. "01:02.500" gives 1 × 60000 + 2500 = 62500, and "1:00:00.000" gives 60 × 60000 =
     * 3600000.
     */
    private static long milliseconds(String value) {
        String[] parts = value.split(":");
        long seconds = 0;
        for (int i = 0; i < parts.length - 1; i++) seconds = seconds * 60 + Long.parseLong(parts[i]);
        return seconds * 60_000L + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1_000);
    }
}
