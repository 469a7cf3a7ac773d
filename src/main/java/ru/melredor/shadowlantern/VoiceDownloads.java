/*
 * Per-kind auto-download flags for voice tracks, stored in the lantern preferences under
 * "autoVoice:<kind>", with a fallback to older settings while a kind has no flag yet.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

final class VoiceDownloads {
    static final String[] KINDS = {"film", "theatre", "hands"};

    static boolean enabled(Context context, String kind) {
        SharedPreferences values = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        String key = "autoVoice:" + kind;
        // An explicit per-kind value wins. Otherwise film reads its own boolean, and every other
        // kind reads the theatre setting, stored as a string, where anything but "true" counts as
        // off.
        if (values.contains(key)) return values.getBoolean(key, false);
        if (kind.equals("film")) return values.getBoolean("filmVoiceAutoDownload", false);
        return Boolean.parseBoolean(values.getString(TheatreSettings.key("", "voice_auto_download"), "false"));
    }

    static void enabled(Context context, String kind, boolean enabled) {
        // Only the kinds in KINDS are accepted; the setter writes only the new per-kind key.
        if (!Arrays.asList(KINDS).contains(kind)) throw new IllegalArgumentException(kind);
        context.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                .putBoolean("autoVoice:" + kind, enabled).apply();
    }

    static String title(String kind) {
        if (kind.equals("hands")) return "Тени руками";
        if (kind.equals("theatre")) return "Театр теней";
        return "Диафильмы";
    }

    private VoiceDownloads() {
    }
}
