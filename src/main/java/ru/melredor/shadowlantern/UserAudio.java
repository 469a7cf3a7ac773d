/*
 * Supported music formats come from a bundled JSON profile. values() exposes its string arrays,
 * accepts() checks a file name's extension against the extensions list, and picker() builds a
 * document-open intent limited to the profile's mime_types. The profile is parsed once and cached
 * in a static field behind a synchronized loader.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserAudio {
    private static JSONObject profile;

    /**
     * A missing asset, bad JSON or a schema other than teny-user-audio-1 all surface as
     * IllegalStateException; nothing is cached then, so the next call reads the asset again.
     */
    private static synchronized JSONObject profile(Context context) {
        if (profile == null) {
            try (InputStream stream = context.getAssets().open("ui/user-audio.json")) {
                JSONObject parsed = new JSONObject(TheatrePackage.text(stream));
                if (!parsed.optString("schema").equals("teny-user-audio-1")) {
                    throw new IllegalStateException("User audio profile");
                }
                profile = parsed;
            } catch (Exception missing) {
                throw new IllegalStateException("В установке нет описания форматов музыки.", missing);
            }
        }
        return profile;
    }

    static String[] values(Context context, String field) {
        // An absent field yields an empty array rather than null.
        JSONArray source = profile(context).optJSONArray(field);
        String[] values = new String[source == null ? 0 : source.length()];
        for (int index = 0; index < values.length; index++) {
            values[index] = source.optString(index);
        }
        return values;
    }

    static boolean accepts(Context context, String name) {
        int point = name == null ? -1 : name.lastIndexOf('.');
        if (point < 0) return false;
        // Takes the text after the last dot, lowercased: "Song.Tar.MP3" gives "mp3", and a name
        // ending in a dot gives an empty extension.
        String extension = name.substring(point + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList(values(context, "extensions")).contains(extension);
    }

    static Intent picker(Context context) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, values(context, "mime_types"))
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private UserAudio() {}
}
