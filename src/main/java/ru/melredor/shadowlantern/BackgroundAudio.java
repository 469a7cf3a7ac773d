/*
 * Plays up to three sounds for a viewing session and reacts to audio focus changes. The sounds are
 * a looping background source chosen from preferences, a looping projector hum, and a one-stream
 * SoundPool of frame clicks. play() is the entry point: it matches the players to the current
 * item's settings, asks for focus once per session, and builds or releases each channel only when
 * needed. stop() tears everything down and gives focus back. Player failures go through failure()
 * and retry(), which re-run play() after a delay for https sources. The focused, ducked and error
 * fields are shared by all these paths, and each volume is the stored percentage scaled by 0.2
 * while ducked.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Owns the background loop, the projector hum and the frame-click pool, and
 * pauses or ducks them as audio focus changes.
 */
final class BackgroundAudio {
    private final Context context;
    private final SharedPreferences prefs;
    private final Runnable onError;
    private final AudioManager manager;
    private final AudioFocusRequest focus;
    private SoundChannel background, hum;
    private SoundPool clicks;
    private int clickId;
    private boolean clickReady;
    /**
     * keepFocus (set by videoFocus) keeps the session alive with nothing to play and turns off
     * clicks. requested records that focus was granted this session, so play() does not ask again.
     */
    private boolean focused, ducked, active, film, keepFocus, requested;
    /**
     * Runs before pausing or stopping on focus loss; it does nothing until videoFocus supplies a
     * callback.
     */
    private Runnable interrupted = () -> {};
    private String item = "";
    private String selection = "";
    /**
     * Counts delayed replays for retrySource and starts again from zero whenever play() picks a
     * different source.
     */
    private int retries;
    private String retrySource = "";
    /**
     * errorSource names the source whose failure set lastError, so a hum error can outlive changes
     * to the background.
     */
    private String lastError = "", errorSource = "";
    /**
     * Retry replays are posted here on the main looper; stop() removes any that are still pending.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private int playedClicks;

    BackgroundAudio(Context context, SharedPreferences preferences, Runnable failure) {
        this.context = context.getApplicationContext();
        prefs = preferences;
        onError = failure;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes())
                .setOnAudioFocusChangeListener(this::focusChanged).build();
    }

    /**
     * Marks the session as video-driven: play() then holds focus even with no sound selected,
     * frame clicks stay off, and callback hears about focus loss.
     */
    void videoFocus(Runnable callback) {
        keepFocus = true;
        interrupted = callback;
    }

    /**
     * Does nothing outside an active session. Full loss ends the session through stop(). Transient
     * loss pauses but keeps the players. Gain restores full volume and resumes. A can-duck loss
     * lowers volume to 20%.
     */
    private void focusChanged(int change) {
        if (!active) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            interrupted.run();
            stop();
            return;
        }
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            interrupted.run();
            // Pause instead of releasing so the loops can resume in place.
            focused = false;
            pause(background);
            pause(hum);
            if (clicks != null) clicks.autoPause();
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focused = true;
            ducked = false;
            volumes(1f);
            start(background);
            start(hum);
            if (clicks != null) clicks.autoResume();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            ducked = true;
            volumes(.2f);
        }
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Can be called again at any time, because each step only builds or releases what changed.
     * Mode 1 selects "rain", which becomes the asset audio/rain.mp3. Modes 2 and 3 take a radio or
     * music source from settings, and any other mode gives "", meaning no background loop.
     */
    void play(boolean viewing, boolean cinema, String value) {
        active = viewing;
        film = cinema;
        item = value;
        int mode = PlaybackSettings.mode(prefs, value, cinema);
        boolean projector = PlaybackSettings.flag(prefs, value, "projectorHum", false);
        boolean click = cinema && !keepFocus
                && PlaybackSettings.flag(prefs, value, "frameClick", false);
        String next = mode == 1 ? "rain"
                : mode == 2 ? PlaybackSettings.radio(prefs, value, cinema)
                : mode == 3 ? PlaybackSettings.music(prefs, value, cinema) : "";
        // Retries are tied to one source, so switching sources gives the new one a fresh two
        // retries.
        if (!next.equals(retrySource)) {
            retrySource = next;
            retries = 0;
            lastError = "";
        }
        // With no sound configured and no video holding focus, release everything, including
        // focus.
        if (!viewing || (next.isEmpty() && !projector && !click && !keepFocus)) {
            stop();
            return;
        }
        // If focus is refused, the error is recorded and reported before any player is built.
        if (!requested) {
            if (manager.requestAudioFocus(focus)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                lastError = "Звук занят другим приложением.";
                onError.run();
                return;
            }
            focused = true;
            requested = true;
        }
        // The background is rebuilt only when the selection changes. Old errors are cleared here
        // unless they came from the hum, which is handled separately below.
        if (!next.equals(selection)) {
            if (!errorSource.equals("audio/projector.m4a")) {
                lastError = "";
                errorSource = "";
            }
            if (background != null) background.release();
            background = null;
            selection = next;
            if (!next.isEmpty()) {
                background = player(next.equals("rain")
                        ? "audio/rain.mp3" : next, true);
            }
        }
        if (projector && hum == null) {
            hum = player("audio/projector.m4a", true);
        } else if (!projector && hum != null) {
            hum.release();
            hum = null;
        }
        if (!projector && errorSource.equals("audio/projector.m4a")) {
            lastError = "";
            errorSource = "";
        }
        // The click loads asynchronously. clickReady is set only for the current pool (status 0
        // means success), so a late callback from a released pool cannot mark a new one ready.
        if (click && clicks == null) {
            clicks = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(attributes()).build();
            clicks.setOnLoadCompleteListener((pool, id, status) -> {
                if (pool == clicks) clickReady = status == 0;
            });
            try (AssetFileDescriptor audio =
                         context.getAssets().openFd("audio/frame-click.wav")) {
                clickId = clicks.load(audio, 1);
            } catch (IOException e) {
                onError.run();
            }
        } else if (!click && clicks != null) {
            clicks.release();
            clicks = null;
            clickReady = false;
        }
        // Shuffle is applied on every call, so a preference change takes effect without rebuilding
        // the channel.
        if (background != null) {
            background.shuffle(PlaybackSettings.musicShuffle(prefs, value, cinema));
        }
        // Volume is applied again because the stored percentages may have changed since the last
        // call.
        volumes(ducked ? .2f : 1f);
    }

    private SoundChannel player(String source, boolean loop) {
        final SoundChannel[] created = new SoundChannel[1];
        try {
            created[0] = new SoundChannel(
                    context, source, loop && (source.startsWith("audio/")
                    || source.startsWith("content://") || source.startsWith("file://")),
                    (source.startsWith("content://") || source.startsWith("file://"))
                            && PlaybackSettings.musicFolder(prefs, item, film),
                    () -> {
                        SoundChannel active = created[0];
                        if (active == null || (active != background && active != hum))
                            return;
                        if (source.equals(errorSource)) {
                            lastError = "";
                            errorSource = "";
                        }
                        retries = 0;
                        volumes(ducked ? .2f : 1f);
                        if (focused) active.start();
                    }, message -> {
                SoundChannel active = created[0];
                if (active != null) failure(active, source, message);
            });
            return created[0];
        } catch (IOException | RuntimeException e) {
            selection = "";
            errorSource = source;
            lastError = UiMessages.failure(e, "Не удалось запустить звук.");
            retry(source);
            return null;
        }
    }

    /**
     * Ignores channels that have already been replaced. Detaching the failed channel lets the next
     * play() rebuild it: the cleared selection triggers the background branch, and a null hum
     * triggers the projector branch.
     */
    private void failure(SoundChannel failed, String source, String message) {
        if (failed != background && failed != hum) return;
        if (failed == background) {
            background = null;
            selection = "";
        }
        if (failed == hum) hum = null;
        failed.release();
        errorSource = source;
        lastError = message;
        Log.w("LanternAudio", message);
        retry(source);
    }

    void nextTrack() {
        if (background != null) background.next();
    }

    String errorText() {
        return lastError.isEmpty() ? "Не удалось включить звук." : lastError;
    }

    /**
     * Builds two lines, background then hum, each with its status and volume percent (defaults 25
     * and 20). With no background loop, it shows the last error instead of "off" when one exists.
     */
    String status() {
        String loopStatus = background == null
                ? (lastError.isEmpty() ? "выключен" : lastError) : background.status;
        StringBuilder text = new StringBuilder("Фон · ").append(loopStatus)
                .append(" · ").append(PlaybackSettings.number(
                        prefs, item, "backgroundVolume", 25)).append("%\n")
                .append("Гул · ").append(hum == null ? "выключен" : hum.status)
                .append(" · ").append(PlaybackSettings.number(
                        prefs, item, "projectorVolume", 20)).append("%");
        return text.toString();
    }

    /**
     * Only https sources are retried while active. retries++ < 2 holds for 0 and 1, so two replays
     * run 1500 ms apart and the third failure reaches onError. Other sources report at once.
     */
    private void retry(String source) {
        if (active && source.startsWith("https://") && retries++ < 2) {
            clock.postDelayed(() -> {
                if (active) play(true, film, item);
            }, 1500);
        } else if (active) {
            onError.run();
        }
    }

    /**
     * Level is projectorVolume/100 times the duck factor: 20 gives 0.2, or 0.04 while ducked.
     * SoundPool.play returns 0 when it fails, so playedClicks counts only clicks that started.
     */
    void frameChanged() {
        if (film && !keepFocus && active && focused
                && PlaybackSettings.flag(prefs, item, "frameClick", false)
                && clicks != null && clickReady) {
            float level = PlaybackSettings.number(prefs, item, "projectorVolume", 20) / 100f
                    * (ducked ? .2f : 1f);
            if (clicks.play(clickId, level, level, 1, 0, 1f) != 0) playedClicks++;
        }
    }

    /**
     * Example: backgroundVolume 25 while ducked gives 0.25 × 0.2 = 0.05.
     */
    private void volumes(float multiplier) {
        volume(background, PlaybackSettings.number(
                prefs, item, "backgroundVolume", 25) / 100f * multiplier);
        volume(hum, PlaybackSettings.number(
                prefs, item, "projectorVolume", 20) / 100f * multiplier);
    }

    /**
     * This helper and the two below skip null channels and swallow IllegalStateException, so a
     * player in the wrong state cannot break focus handling.
     */
    private static void volume(SoundChannel player, float value) {
        if (player == null) return;
        try {
            player.setVolume(value);
        } catch (IllegalStateException e) {
            // Ignored.
        }
    }

    private static void pause(SoundChannel player) {
        if (player == null) return;
        try {
            player.pause();
        } catch (IllegalStateException e) {
            // Ignored.
        }
    }

    private static void start(SoundChannel player) {
        if (player == null) return;
        try {
            player.start();
        } catch (IllegalStateException e) {
            // Ignored.
        }
    }

    /**
     * Pending retries are removed first so a posted replay cannot restart the session. The flags
     * are reset so the next play() asks for focus again. lastError and errorSource are left as
     * they are.
     */
    void stop() {
        clock.removeCallbacksAndMessages(null);
        retries = 0;
        retrySource = "";
        active = false;
        focused = ducked = requested = false;
        selection = "";
        if (background != null) background.release();
        background = null;
        if (hum != null) hum.release();
        hum = null;
        if (clicks != null) clicks.release();
        clicks = null;
        clickReady = false;
        manager.abandonAudioFocusRequest(focus);
    }

}
