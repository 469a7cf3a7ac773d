/*
 * Reads theatre preferences from the "lantern" shared preferences, where keys take the form
 * theatre:<id>:<name> and an empty id maps to global. Each lookup tries the theatre's own key,
 * then the global one, and the typed helpers build on that string lookup.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

final class TheatreSettings {
    /**
     * Each choice pairs a stored id and a label with flags for package music and background.
     */
    enum Music {
        BOTH("both", "Музыка из пакета и фон", true, true),
        PACKAGE("package", "Только музыка из пакета", true, false),
        BACKGROUND("background", "Только фон", false, true),
        OFF("off", "Без музыки и фона", false, false);

        final String id;
        final String label;
        final boolean fromPackage;
        final boolean background;

        Music(String id, String label, boolean fromPackage, boolean background) {
            this.id = id;
            this.label = label;
            this.fromPackage = fromPackage;
            this.background = background;
        }
    }

    /**
     * E.g. key("", "light") gives theatre:global:light and key("abc", "light") gives
     * theatre:abc:light.
     */
    static String key(String theatreId, String name) {
        return "theatre:" + (theatreId.isEmpty() ? "global" : theatreId) + ":" + name;
    }

    // Per-theatre value first, then the global one; automatic voice download falls back to the shared setting.
    static String value(Context context, String theatreId, String name, String fallback) {
        SharedPreferences p = context.getSharedPreferences("lantern", 0);
        String exact = key(theatreId, name);
        // A per-theatre value wins only when it is actually stored; an empty id goes straight to
        // the global level.
        if (!theatreId.isEmpty() && p.contains(exact)) return p.getString(exact, fallback);
        // Without a per-theatre value this name skips the global key and reports the shared
        // theatre download setting.
        if (name.equals("voice_auto_download"))
            return String.valueOf(VoiceDownloads.enabled(context, "theatre"));
        return p.getString(key("", name), fallback);
    }

    static boolean flag(Context context, String theatreId, String name, boolean fallback) {
        // Any value other than exactly "true" reads as false.
        return "true".equals(value(context, theatreId, name, String.valueOf(fallback)));
    }

    static String light(Context context, TheatrePackage theatre) {
        String explicit = value(context, theatre.id, "light", "authored");
        // "authored", whether stored or defaulted, means the package's own defaultLight.
        return explicit.equals("authored") ? theatre.defaultLight : explicit;
    }

    static Music music(Context context, String theatreId) {
        String id = value(context, theatreId, "music_source", Music.BOTH.id);
        for (Music value : Music.values())
            if (value.id.equals(id)) return value;
        // An unknown stored id falls back to BOTH.
        return Music.BOTH;
    }

    private TheatreSettings() {
    }
}
