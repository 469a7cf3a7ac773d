/*
 * Builds the caption and score objects for a theatre package, picking the text and voice languages
 * from per-theatre settings, and checks that an input file unpacks into a package that opens. The
 * setting "auto" means the UI language for text and the manifest language for voice.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;

final class TheatrePreparation {

    private TheatrePreparation() {
    }

    /**
     * A stored value other than "auto" is returned as is; e.g. voice_language left at "auto" in a
     * manifest with no language gives "ru".
     */
    private static String language(Context c, TheatrePackage pack, String key) {
        String manifest = pack.manifest.optString("language", "ru");
        String value = TheatreSettings.value(c, pack.id, key, "auto");
        if (value.equals("auto")) return key.equals("text_language") ? UiTexts.language(c) : manifest;
        return value;
    }

    static TheatreCaptions text(Context c, TheatrePackage pack) throws Exception {
        return new TheatreCaptions(pack, language(c, pack, "text_language"));
    }

    static TheatreScore score(Context c, TheatrePackage pack) throws Exception {
        // Offer keys always contain "/", so a stored "auto" matches none and TheatreScore falls
        // back to its default voice.
        return score(c, pack, TheatreSettings.value(c, pack.id, "voice_choice", "auto"));
    }

    static TheatreScore score(Context c, TheatrePackage pack, String voice) throws Exception {
        TheatreCaptions captions = new TheatreCaptions(pack, language(c, pack, "voice_language"));
        return new TheatreScore(c, pack, captions, voice);
    }

    // Checks that the package unpacks and opens, then removes the unpacked copy.
    static void prepare(Context c, File input) throws Exception {
        File directory = TheatrePackage.unpack(c, StorageTargets.input(input));
        // The erase in finally also runs when opening fails, so no unpacked copy is left behind.
        try {
            new TheatrePackage(directory).close();
        } finally {
            TheatrePackage.erase(directory);
        }
    }
}
