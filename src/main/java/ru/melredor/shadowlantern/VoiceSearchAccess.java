/*
 * Decides whether voice search can be offered, either through a recognizer activity started with
 * an explicit intent or through the SpeechRecognizer service. Both paths are refused while the
 * system microphone is muted. The service path also needs either the RECORD_AUDIO grant or no
 * stored record that the user denied it. available() is true if either path works.
 */
package ru.melredor.shadowlantern;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

final class VoiceSearchAccess {
    private static final String DENIED = "voiceMicrophoneDenied";

    /** Explicit intent for a usable speech recognition activity, or null if none can be started. */
    static Intent activity(Context context) {
        if (blocked(context)) return null;
        Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager packages = context.getPackageManager();
        ResolveInfo resolved = packages.resolveActivity(request, PackageManager.MATCH_DEFAULT_ONLY);
        // The default handler must be exported, not suspended, enabled at both component and
        // application level, and not guarded by a permission this app lacks; any failed check
        // returns null.
        ActivityInfo info = resolved == null ? null : resolved.activityInfo;
        // 0x40000000 marks a suspended application
        if (info == null
                || !info.exported
                || (info.applicationInfo.flags & 0x40000000) != 0
                || !enabled(packages.getComponentEnabledSetting(new ComponentName(info.packageName, info.name)),
                info.enabled)
                || !enabled(packages.getApplicationEnabledSetting(info.packageName),
                info.applicationInfo.enabled)) return null;
        if (info.permission != null && context.checkSelfPermission(info.permission)
                != PackageManager.PERMISSION_GRANTED) return null;
        return request.setComponent(new ComponentName(info.packageName, info.name));
    }

    static boolean service(Context context) {
        // A microphone permission that is still pending counts as usable until
        // microphonePermission records a denial.
        return !blocked(context)
                && SpeechRecognizer.isRecognitionAvailable(context)
                && (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                || !context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                        .getBoolean(DENIED, false));
    }

    static boolean available(Context context) {
        return activity(context) != null || service(context);
    }

    static void microphonePermission(Context context, boolean granted) {
        context.getSharedPreferences("lantern", Context.MODE_PRIVATE).edit()
                .putBoolean(DENIED, !granted).apply();
    }

    private static boolean blocked(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the microphone is not treated as muted.
        return audio != null && audio.isMicrophoneMute();
    }

    /**
     * A component counts as enabled when it is explicitly enabled, or left at default while its
     * manifest says enabled; disabled states return false.
     */
    private static boolean enabled(int setting, boolean manifest) {
        return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && manifest);
    }

    private VoiceSearchAccess() {
    }
}
