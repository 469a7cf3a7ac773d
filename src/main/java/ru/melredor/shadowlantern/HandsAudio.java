package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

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

    static Map<String, List<TheatreCaptions.Cue>> captions(HandsPackage pack) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static JSONObject inline(HandsPackage pack) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static void extract(ZipFile zip, File directory, JSONObject manifest, JSONObject audio)
            throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static boolean compatible(JSONObject offer, HandsPackage pack) {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static JSONObject checkVoice(File voice) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static JSONObject voiceManifest(File voice) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    static Supplement supplement(Context context, File voice, HandsPackage pack) throws Exception {
        throw new UnsupportedOperationException("hands-data issue");
    }

    private HandsAudio() {}
}
