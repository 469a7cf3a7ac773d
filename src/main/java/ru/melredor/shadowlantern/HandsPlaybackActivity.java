/*
 * Shows one hand-shadow package, or a bundled script, either as step-by-step instruction pages or
 * as timed playback. Playback draws an episode timeline with HandsSceneView, driven by a clock
 * that re-posts itself, or it plays a video through ExoPlayer. onCreate opens the package on the
 * single worker thread, unpacks any audio into a temporary cache folder and builds a TheatreScore,
 * then hands everything back to the UI thread and calls startPackage. Position, view, language,
 * voice and step choices are kept in the "hands-playback" preferences under prefixes of key, and
 * global "lantern" settings supply the defaults. Voice downloads, image decoding and the final
 * cleanup in onDestroy all go through the same serial worker.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandsPlaybackActivity extends TvActivity {

    /**
     * Runs in submission order, so package opening, voice discovery and downloads, bitmap
     * decoding, next-part lookup and the final release never overlap one another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * With the default sizeOf each entry counts as one, so this holds up to 12 decoded bitmaps,
     * keyed by the image name inside the package.
     */
    private final LruCache<String, Bitmap> instructionImages = new LruCache<>(12);

    private HandsStore store;
    private SharedPreferences progress;
    private HandsPackage content;
    private HandPlay script;
    private TheatreScore audio;
    private File audioFiles;
    /**
     * Caption cues per language tag. An empty map hides the subtitle strip and every
     * caption-related action.
     */
    private Map<String, List<TheatreCaptions.Cue>> captions = Collections.emptyMap();
    /**
     * Pagination cache: measuredPages belongs to measuredCaption at measuredWidth and
     * measuredLineHeight, and captionPages rebuilds it when any of the three changes.
     */
    private List<CharSequence> measuredPages = Collections.emptyList();
    private TheatreCaptions.Cue measuredCaption;
    private int measuredWidth;
    private int measuredLineHeight;
    /**
     * Cue picked by turnCaption that overrides the time-based caption, with manualPage as the page
     * within it. play, seek and a change of scene clear it.
     */
    private TheatreCaptions.Cue manualCaption;
    private int manualPage;
    private String captionsLanguage;
    /**
     * Either "auto", which resolves to the UI language, or an explicit language tag chosen by the
     * user.
     */
    private String textSelection = "auto";
    /**
     * Prefix for every progress entry: "markdown:" plus the script name for scripts, otherwise the
     * entry key, ":" and the version. It stays null until loading finishes, and save does nothing
     * while it is null.
     */
    private String key;
    private String mode;
    private String collection;
    private String legacyPath = "";
    private int step;
    private boolean hands;
    private boolean showText;
    private boolean teaching;
    /**
     * True when the activity is recreated or the intent asks to resume. startPackage then uses the
     * saved view, episode and position instead of starting from zero.
     */
    private boolean restorePlayback;
    /**
     * True between onResume and onPause. updateClock stops when this is false, or when
     * explicitlyPaused or stopped is set.
     */
    private boolean resumed;
    private boolean explicitlyPaused;
    private boolean stopped;
    /**
     * When true, the clock runs on across episode boundaries. When false, it halts at the end of
     * each episode.
     */
    private boolean continuous;
    private boolean music = true;
    private boolean playing;
    private boolean demo;
    /**
     * Guards that keep automaticVoice and changeVoice from starting a second discovery or transfer
     * while one is in progress.
     */
    private boolean discoveringVoices;
    private boolean transferring;
    private VoiceTransfer voiceTransfer;
    private VoiceProgressView voiceProgress;

    private HandsSceneView projection;
    private HandsTimeline timeline;
    /**
     * Index of the shown episode, kept within first..last. A demo of a single episode narrows both
     * bounds to that one index.
     */
    private int current;
    private int first;
    private int last;
    /**
     * Milliseconds into the current episode, between 0 and that episode's duration.
     */
    private long time;
    /**
     * Uptime at which timeline position 0 would have started, so the current position is now minus
     * anchor. play recomputes it whenever playback starts.
     */
    private long anchor;
    private TextView subtitle;
    private ExoPlayer recording;
    private Dialog controls;
    private final Runnable frame = this::updateClock;

    /**
     * Every value is stored as an extra and read back through extra(). "next" tells the page
     * whether a following part exists, which enables the next-part actions.
     */
    static Intent open(Context context, HandsPackage.Entry entry, String mode,
                       String collection, String step, String pose, boolean next) {
        return new Intent(context, HandsPlaybackActivity.class)
                .putExtra("kind", entry.kind).putExtra("id", entry.id)
                .putExtra("version", entry.version).putExtra("mode", mode)
                .putExtra("collection", collection).putExtra("step", step)
                .putExtra("pose", pose).putExtra("next", next);
    }

    /**
     * Carries only the "script" extra, which sends onCreate down the synchronous script branch.
     */
    static Intent markdown(Context context, String script) {
        return new Intent(context, HandsPlaybackActivity.class).putExtra("script", script);
    }

    /**
     * Includes the version, so marks made on one version don't count for another. Example: key
     * "k", version "3", step "s1" gives "done:k:3:s1".
     */
    static String completedKey(HandsPackage.Entry entry, String step) {
        return "done:" + entry.key() + ":" + entry.version + ":" + step;
    }

    static String title(String mode) {
        return switch (mode) {
            case "learn" -> "Учиться";
            case "watch" -> "Смотреть";
            case "hands_view" -> "Как работают руки";
            case "rehearse" -> "Как сыграть самому";
            case "live" -> "Живой показ";
            default -> "Открыть";
        };
    }

    /**
     * Missing extras come back as "", so callers compare strings without null checks.
     */
    private String extra(String key) {
        var value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new HandsStore(this);
        progress = getSharedPreferences("hands-playback", MODE_PRIVATE);
        // A non-null saved state means the activity was recreated. Either that or the intent flag
        // makes startPackage restore the saved position.
        restorePlayback = state != null
            || getIntent().getBooleanExtra("resumePlayback", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().hasExtra("script")) {
            var name = extra("script");
            // No early break, so if ids repeat, the last match in the list wins.
            for (var candidate : HandPlay.list(this))
                if (candidate.id.equals(name)) script = candidate;
            if (script == null) {
                unavailable("Сценарий недоступен.");
                return;
            }
            mode = "live";
            key = "markdown:" + name;
            teaching = true;
            // Clamps the saved step into the scene range. Example: a saved 9 with 4 scenes gives
            // 3.
            step = Math.min(script.scenes.size() - 1, Math.max(0, progress.getInt(key, 0)));
            showStep();
            return;
        }
        mode = extra("mode");
        collection = extra("collection");
        // Shows the mode title as a placeholder page while the worker opens the package.
        page(title(mode), "");
        worker.execute(() -> {
            HandsPackage opened = null;
            TheatreScore score = null;
            File sound = null;
            try {
                var entry = store.find(extra("kind"), extra("id"), extra("version"));
                // Reported like any other failure: the catch below turns the message into the
                // unavailable page and releases what was opened.
                if (entry == null)
                    throw new IOException("Локальная копия пакета недоступна.");
                opened = HandsPackage.open(entry.file, this);
                // The mode is checked after opening, so the catch still closes the opened package
                // when the mode is missing.
                if (!entry.modes.contains(mode))
                    throw new IOException("Этот режим отсутствует в пакете.");
                var voiceKey = entry.key() + ":" + entry.version;
                var loadedCaptions = Collections.<String, List<TheatreCaptions.Cue>>emptyMap();
                if (opened.performance != null) {
                    loadedCaptions = HandsAudio.captions(opened);
                    // Audio is unpacked only when the manifest declares audio or a script
                    // revision. Otherwise score stays null, and sound actions and voice discovery
                    // are disabled.
                    if (opened.manifest.has("audio") || opened.manifest.has("script_revision")) {
                        var manifest = HandsAudio.inline(opened);
                        // A fresh temporary folder under the cache directory, which release erases
                        // after use.
                        sound = Files.createTempDirectory(getCacheDir().toPath(), "hands-sound-").toFile();
                        HandsAudio.extract(opened.zip, sound, opened.manifest, manifest);
                        // The voice comes from the per-package choice if one is saved, otherwise
                        // from the global handsVoice setting, otherwise "auto".
                        score = new TheatreScore(this, sound, opened, manifest,
                            progress.getString("voice:" + voiceKey,
                                getSharedPreferences("lantern", MODE_PRIVATE)
                                    .getString("handsVoice", "auto")));
                    }
                }
                // Effectively final copies so the lambda can capture them.
                var pack = opened;
                var theatre = score;
                var folder = sound;
                var captioned = loadedCaptions;
                runOnUiThread(() -> {
                    // If the activity ended while loading, nothing is adopted and the new
                    // resources are released at once.
                    if (isFinishing() || isDestroyed()) {
                        release(pack, theatre, folder);
                        return;
                    }
                    content = pack;
                    audio = theatre;
                    audioFiles = folder;
                    key = voiceKey;
                    captions = captioned;
                    voiceTransfer = store.voiceTransfer(pack.entry);
                    // Connecting only happens after the lifecycle check, so a score is never
                    // attached to a finished activity.
                    if (theatre != null) theatre.connect(HandsPlaybackActivity.this);
                    startPackage();
                    automaticVoice();
                });
            } catch (Exception error) {
                // If UiMessages.failure returns null, the generic message below is used instead.
                var failure = UiMessages.failure(error,
                    "Не удалось открыть постановку. Пакет недоступен или не читается.");
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed())
                        unavailable(failure == null
                            ? "Не удалось открыть постановку." : failure);
                });
                release(opened, score, sound);
            } catch (Error error) {
                release(opened, score, sound);
                throw error;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Lets the score pick up settings that may have changed in another screen. Voice discovery
        // is tried again on every resume.
        if (audio != null) audio.settingsChanged();
        automaticVoice();
    }

    /**
     * Looks for a newer voice in the background and, when one matches the requested track, starts
     * its download through changeVoice. All of these must hold: the package is loaded, audio
     * exists, no discovery or transfer is running, hands downloads are enabled and the device is
     * online.
     */
    private void automaticVoice() {
        if (content == null || audio == null || discoveringVoices || transferring
            || !VoiceDownloads.enabled(this, "hands")
            || !MediaNavigation.online(this)) return;
        var requested = progress.getString("voice:" + key,
            getSharedPreferences("lantern", MODE_PRIVATE).getString("handsVoice", "auto"));
        if (requested.equals("off")) return;
        discoveringVoices = true;
        worker.execute(() -> {
            // A failed refresh is ignored, so the offers come from whatever the store already
            // holds.
            try {
                store.refresh(false);
            } catch (Exception ignored) {
            }
            var offers = store.voiceOffers(content);
            runOnUiThread(() -> {
                discoveringVoices = false;
                // Checked again on return because the activity, a transfer or the setting may have
                // changed while the worker ran.
                if (isFinishing() || isDestroyed() || transferring
                    || !VoiceDownloads.enabled(this, "hands")) return;
                var selected = audio.selected();
                // With "auto", the wanted track is the currently selected one. If nothing is
                // selected, the empty string accepts any track.
                var requestedTrack = requested.equals("auto")
                    ? (selected == null ? "" : selected.id) : requested;
                JSONObject best = null;
                var bestTrack = "";
                var label = "";
                // Newest offer in the audio's language that carries the wanted track
                for (var offer : offers) {
                    var language = offer.optJSONObject("base");
                    if (language == null
                        || !language.optString("language").equalsIgnoreCase(audio.language()))
                        continue;
                    try {
                        for (var track : HandsPackage.objects(offer.getJSONArray("tracks"))) {
                            var candidate = "supplement:" + offer.optString("id")
                                + "/" + track.optString("id");
                            if (!requestedTrack.isEmpty()
                                && !candidate.equals(requestedTrack)) continue;
                            // Because && binds tighter than ||, the first matching track is kept,
                            // and a later offer replaces it only when it has the same track id and
                            // a newer version. Example: offers at versions 1 and 2 both carrying
                            // supplement:a/x end with version 2 chosen.
                            if (best == null || candidate.equals(bestTrack)
                                && HandsPackage.compare(offer.optString("version"),
                                best.optString("version")) > 0) {
                                best = offer;
                                bestTrack = candidate;
                                label = track.optString("label", offer.optString("id"));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (best == null) return;
                var target = best.optString("version");
                var installed = audio.voices().get(bestTrack);
                // Compares the offer version with the installed one, using "" when the track isn't
                // installed. An empty command means nothing needs downloading.
                var action = VoiceTransfer.command(target,
                    installed == null ? "" : installed.version);
                if (!action.isEmpty())
                    changeVoice(bestTrack, best, label, playing);
            });
        });
    }

    private void startPackage() {
        // The per-package language choice wins over the global handsTextLanguage setting.
        textSelection = progress.getString("language:" + key,
            getSharedPreferences("lantern", MODE_PRIVATE)
                .getString("handsTextLanguage", "auto"));
        // These three modes show instruction pages. All other modes play the timeline or the
        // video.
        teaching = Arrays.asList("learn", "rehearse", "live").contains(mode);
        if (teaching) {
                var defaultStep = 0;
                // An explicit "step" extra wins. Otherwise the step saved for this mode is used.
                // Either way it is clamped to the last step.
                var explicitStep = HandsPackage.index(content.steps,
                    extra("step"));
                if (explicitStep < 0)
                    defaultStep = progress.getInt(key + ":" + mode, 0);
                else defaultStep = explicitStep;
                step = Math.max(0, Math.min(content.steps.length() - 1, defaultStep));
            showStep();
            return;
        }
        // Restored playback reuses the saved view, which is "hands_view" or "watch". Otherwise the
        // requested mode decides.
        var view = restorePlayback
            ? progress.getString("view:" + key, mode) : mode;
        hands = "hands_view".equals(view);
        // Only a fresh "watch" opening applies the global default that starts in hands view.
        if (!restorePlayback && mode.equals("watch")
            && getSharedPreferences("lantern", MODE_PRIVATE)
                .getString("handsViewDefault", "show").equals("hands")) hands = true;
        // Falls back to the plain view when the package has no hands_view mode.
        if (hands && !content.entry.modes.contains("hands_view")) hands = false;
        showText = progress.getBoolean("text:" + key,
            getSharedPreferences("lantern", MODE_PRIVATE).getBoolean("handsShowText", true));
        // Uses the entry language when captions include it or there are none. Otherwise it takes
        // the first key in the map's iteration order.
        var captionDefault = captions.containsKey(content.entry.language)
            || captions.isEmpty() ? content.entry.language : captions.keySet().iterator().next();
        captionsLanguage = HandsInstructionText.choose(requestedTextLanguage(),
            captionDefault, captions.keySet());
        continuous = progress.getBoolean("auto:" + key, getSharedPreferences("lantern", MODE_PRIVATE)
            .getBoolean("handsContinuous", true));
        music = progress.getBoolean("music:" + key, getSharedPreferences("lantern", MODE_PRIVATE)
            .getBoolean("handsMusic", true));
        if (content.performance != null) {
            timeline = content.performance;
            first = 0;
            last = timeline.episodes.length - 1;
            // Saved values are clamped. Example: a saved time of 99000 in a 60000 ms episode
            // restores as 60000, the end of that episode.
            current = restorePlayback
                ? Math.max(0, Math.min(last, progress.getInt("action:" + key, 0))) : 0;
            time = restorePlayback
                ? Math.max(0, Math.min(timeline.episodes[current].duration,
                progress.getLong("time:" + key, 0))) : 0;
            digitalScreen();
            play();
        } else {
            // Packages without a performance timeline play the recording's "hands_view" or "video"
            // path through ExoPlayer.
            legacyPath = content.recording.optString(hands ? "hands_view" : "video");
            legacyScreen(restorePlayback ? progress.getLong("recording:" + key, 0) : 0, true);
        }
    }

    /**
     * Builds the timeline screen: the projection and the hand panel side by side in weights 7:4,
     * with an optional caption strip and hint below. Hiding the panel with GONE gives the
     * projection the full width.
     */
    private void digitalScreen() {
        projection = new HandsSceneView(this, content, timeline);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        var frame = new LinearLayout(this);
        frame.addView(projection, new LinearLayout.LayoutParams(0, -1, 7));
        frame.addView(projection.handPanel(), new LinearLayout.LayoutParams(0, -1, 4));
        projection.handPanel().setVisibility(hands ? View.VISIBLE : View.GONE);
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        subtitle = captionArea();
        if (!demo && !captions.isEmpty()) {
            // On handheld screens the strip is at least two caption lines plus 4 dp tall, so a
            // two-line page always fits.
            var minimum = dp(HandheldUi.compact(this) ? 56 : 72);
            if (HandheldUi.enabled(this))
                minimum = Math.max(minimum, subtitle.getLineHeight() * 2 + dp(4));
            root.addView(subtitle, new LinearLayout.LayoutParams(-1, minimum));
            HandheldUi.viewer(subtitle, null, this::turnCaption);
            // Pagination depends on width, so a width change re-presents the caption and
            // captionPages re-measures it.
            subtitle.addOnLayoutChangeListener((source, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                if (projection != null && subtitle == source
                    && right - left != oldRight - oldLeft) present();
            });
        }
        // The key hint appears only on non-handheld screens, and only while the handsClean setting
        // is off.
        if (!HandheldUi.enabled(this)
            && !getSharedPreferences("lantern", MODE_PRIVATE)
            .getBoolean("handsClean", false)) {
            var help = new TextView(this);
            help.setText(UiTexts.text(this, "ОК — управление · ↑ ↓ — сцена · ← → — текст"));
            help.setTextColor(CinemaTheme.MUTED);
            help.setTextSize(14);
            help.setGravity(Gravity.RIGHT);
            root.addView(help, new LinearLayout.LayoutParams(-1, dp(24)));
        }
        fullscreen(root);
        present();
    }

    private TextView captionArea() {
        var label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(20);
        // Two lines here matches the maxLines that captionPages passes to splitLines, so each page
        // fits without being cut off.
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(32), 0, dp(32), 0);
        return label;
    }

    private void legacyScreen(long position, boolean playWhenReady) {
        // Releases any previous player first, so only one ExoPlayer exists at a time.
        closeRecording();
        var surface = new SurfaceView(this);
        var stack = new LinearLayout(this);
        stack.setBackgroundColor(Color.BLACK);
        stack.addView(surface, new LinearLayout.LayoutParams(-1, -1));
        fullscreen(stack);
        recording = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(HandsStream.factory(content)))
            .build();
        recording.setVideoSurfaceView(surface);
        recording.setMediaItem(MediaItem.fromUri(content.uri(legacyPath)),
            Math.max(0, position));
        recording.prepare();
        recording.setPlayWhenReady(playWhenReady);
    }

    /**
     * Wraps a screen in a black frame, replaces the voice-progress overlay, and wires clicks and
     * the handheld viewer callbacks to menu and move.
     */
    private void fullscreen(View root) {
        // The old overlay is closed before a new one is mounted, so only the latest stack shows
        // transfer progress.
        if (voiceProgress != null) voiceProgress.close();
        FrameLayout stack = new FrameLayout(this);
        stack.setBackgroundColor(Color.BLACK);
        stack.addView(root, new FrameLayout.LayoutParams(-1, -1));
        if (HandheldUi.enabled(this)) HandheldUi.overlayBack(this, stack);
        voiceProgress = new VoiceProgressView(this, this::menu);
        voiceProgress.mount(stack,
            Math.round(72 * getResources().getDisplayMetrics().density));
        voiceProgress.bind(voiceTransfer);
        setContentView(stack);
        HandheldUi.window(this, stack, true);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnClickListener(view -> menu());
        HandheldUi.viewer(root, this::menu, this::move);
    }

    /**
     * Advances the timeline clock and reschedules itself: every animation frame while playing,
     * every 80 ms while waiting. It stops rescheduling at the end of the timeline or when paused,
     * stopped or not resumed.
     */
    private void updateClock() {
        if (projection == null || explicitlyPaused || stopped || !resumed) return;
        if (!playing) {
            present();
            if (!atEnd()) projection.postDelayed(frame, 80);
            return;
        }
        var position = SystemClock.uptimeMillis() - anchor;
        var episode = timeline.episodes[current];
        var sceneId = episode.scene;
        // Example: episodes at offsets 0 (5000 ms) and 5000 (3000 ms), with position 6200. In
        // continuous mode this moves to episode 1 with time 1200. Without it, time clamps to 5000
        // in episode 0 and the clock halts.
        while (continuous
            && position >= episode.offset + episode.duration && current < last)
            episode = timeline.episodes[++current];
        if (!sceneId.equals(episode.scene)) manualCaption = null;
        time = Math.min(episode.duration, position - episode.offset);
        // Reaching the episode end stops the clock and saves. With continuous off, the polling
        // branch above then keeps presenting.
        if (time >= episode.duration) {
            playing = false;
            save();
        }
        present();
        if (playing) projection.postOnAnimation(frame);
        else if (!atEnd()) projection.postDelayed(frame, 80);
    }

    private void present() {
        projection.frame(current, time, atEnd());
        if (audio != null && !demo) {
            // Audio is also paused while a media panel is shown. Speech stops when stopped or at
            // the end. Music also stops when turned off.
            var paused = explicitlyPaused || stopped || !resumed
                || MediaActions.hasPanel(this);
            audio.tick(current, time, paused, stopped || atEnd(),
                stopped || atEnd() || !music);
            audio.background(paused, stopped || atEnd());
        }
        presentCaption();
    }

    /**
     * Picks the cue and its page and writes the text only when it differs, which avoids needless
     * relayout. With text hidden, the strip is cleared.
     */
    private void presentCaption() {
        if (demo || captions.isEmpty()) return;
        var global = timeline.episodes[current].offset + time;
        var caption = showText
            ? (manualCaption == null ? captionAt(global) : manualCaption) : null;
        var page = 0;
        CharSequence text = "";
        if (caption != null) {
            var pages = captionPages(caption);
            // Page choice: timed cues page by playback time. A manual page is clamped to the last
            // page in case re-measuring reduced the page count. A negative page leaves the strip
            // empty.
            page = manualCaption == null
                ? TheatreTypography.pageAt(caption, global, pages.size())
                : Math.min(manualPage, pages.size() - 1);
            if (page >= 0) text = pages.get(page);
        }
        if (!TextUtils.equals(text, subtitle.getText())) subtitle.setText(text);
    }

    /**
     * Relies on cues being sorted by start. Returns the first cue whose [start, end) range holds
     * the time, and stops early at the first cue that starts later. Example: with cues [0,2000)
     * and [3000,5000), time 2500 gives null.
     */
    private TheatreCaptions.Cue captionAt(long global) {
        for (var caption : captions.getOrDefault(captionsLanguage,
            Collections.<TheatreCaptions.Cue>emptyList())) {
            if (caption.start > global) return null;
            if (global < caption.end) return caption;
        }
        return null;
    }

    private List<CharSequence> captionPages(TheatreCaptions.Cue caption) {
        var width = subtitle.getWidth()
            - subtitle.getPaddingLeft() - subtitle.getPaddingRight();
        var lineHeight = subtitle.getLineHeight();
        // The caption is compared by identity, so only the exact same cue object reuses the cached
        // pages.
        if (measuredCaption != caption || measuredWidth != width
            || measuredLineHeight != lineHeight) {
            measuredCaption = caption;
            measuredWidth = width;
            measuredLineHeight = lineHeight;
            measuredPages = TheatreTypography.splitLines(caption.text,
                subtitle, width, subtitle.getMaxLines());
        }
        return measuredPages;
    }

    /**
     * Steps through caption pages and cues within the current scene, by +1 or -1. It first flips
     * pages of the active cue, then moves to the neighbouring cue, and past the last cue it moves
     * to the next scene.
     */
    private void turnCaption(int direction) {
        if (projection == null || demo || !showText) return;
        var displayed = current;
        var closing = current;
        var scene = timeline.episodes[current].scene;
        // Widens from the current episode to the run of adjacent episodes that share its scene,
        // within first..last. The scene's time span is then taken from that run.
        while (displayed > first && scene.equals(timeline.episodes[displayed - 1].scene))
            --displayed;
        while (closing < last && scene.equals(timeline.episodes[closing + 1].scene))
            ++closing;
        var start = timeline.episodes[displayed].offset;
        var end = timeline.episodes[closing].offset + timeline.episodes[closing].duration;
        var global = timeline.episodes[this.current].offset + time;
        List<TheatreCaptions.Cue> scenario = new ArrayList<>();
        for (var candidate : captions.getOrDefault(captionsLanguage,
            Collections.<TheatreCaptions.Cue>emptyList())) {
            // Cues that start at or after the scene's end stop the scan. Only non-empty cues that
            // overlap the span are kept.
            if (candidate.start >= end) break;
                if (candidate.end > start && !candidate.text.isEmpty())
                    scenario.add(candidate);
        }
        if (scenario.isEmpty()) return;
        var active = manualCaption == null ? captionAt(global) : manualCaption;
        var item = scenario.indexOf(active);
        var selectedPage = -1;
        // With no active cue in the list, it searches from the matching end: forward for the first
        // cue starting at or after now, backward for the last cue starting at or before now.
        if (item < 0) {
            item = direction > 0 ? 0 : scenario.size() - 1;
            while (item >= 0 && item < scenario.size()) {
                var cueStart = scenario.get(item).start;
                if (direction > 0 ? cueStart >= global : cueStart <= global) break;
                item += direction;
            }
        } else {
            var pages = captionPages(active).size();
            var current = manualCaption == null
                ? TheatreTypography.pageAt(active, global, pages)
                : Math.min(manualPage, pages - 1);
            // Example: the active cue is item 1 of 3 and shows page 1 of 2. Moving +1 gives page
            // 2, which is out of range, so the choice becomes item 2 at page 0.
            var next = current + direction;
            if (next >= 0 && next < pages) selectedPage = next;
            else item += direction;
        }
        // Running off the front does nothing. Running off the end moves to the next scene.
        if (item < 0) return;
        if (item >= scenario.size()) {
            move(1);
            return;
        }
        manualCaption = scenario.get(item);
        // An unchosen page starts at the first page going forward and at the last page going
        // backward.
        manualPage = selectedPage >= 0 ? selectedPage
            : (direction > 0 ? 0 : captionPages(manualCaption).size() - 1);
        presentCaption();
    }

    private boolean isPlaying() {
        // The video reports its play-when-ready flag. The timeline reports whether the clock is
        // running.
        return recording == null ? playing : recording.getPlayWhenReady();
    }

    private boolean atEnd() {
        // True only when the last episode has run to its full duration.
        return current == last && time >= timeline.episodes[current].duration;
    }

    private void restart() {
        if (recording != null) recording.seekTo(0);
        else seek(first, 0);
        play();
    }

    /**
     * Starts the video or the timeline clock. It does nothing while a media panel is shown, when
     * already playing, or at the very end.
     */
    private void play() {
        if (MediaActions.hasPanel(this)) return;
        if (recording != null) {
            recording.play();
            return;
        }
        if (projection == null) return;
        if (playing || atEnd()) return;
        explicitlyPaused = false;
        stopped = false;
        // At an episode end with continuous mode now on, playback goes on from the next episode.
        while (continuous && current < last && time >= timeline.episodes[current].duration) {
            ++current;
            time = 0;
        }
        // Without continuous mode, a finished episode stays put. The clock isn't started, but
        // polling keeps the screen and audio presented.
        if (time >= timeline.episodes[current].duration) {
            present();
            projection.removeCallbacks(frame);
            projection.postDelayed(frame, 80);
            return;
        }
        manualCaption = null;
        // Example: offset 5000, time 1200 and uptime 100000 give anchor 93800. updateClock then
        // computes position 6200 = offset + time.
        anchor = SystemClock.uptimeMillis() - timeline.episodes[current].offset - time;
        playing = true;
        updateClock();
    }

    private void pause() {
        // Set even when nothing is playing, which stops the polling loop. onPause relies on this,
        // so playback stays paused after returning.
        explicitlyPaused = true;
        if (recording != null) recording.pause();
        if (!playing) {
            if (projection != null) {
                projection.removeCallbacks(frame);
                present();
            }
            return;
        }
        playing = false;
        if (projection != null) {
            projection.removeCallbacks(frame);
            present();
        }
        // Saves only when the clock was actually running. The early return above skips it.
        save();
    }

    private void seek(int episode, long positionTime) {
        // Pausing first keeps a pending clock tick from overwriting the new position.
        pause();
        manualCaption = null;
        // The episode is clamped to first..last, but the time is not, so callers pass a position
        // within that episode.
        current = Math.max(first, Math.min(last, episode));
        time = positionTime;
        if (audio != null && !demo) audio.reset();
        present();
        save();
    }

    /**
     * Resumes after moving unless the user paused or stopped playback.
     */
    private void move(int delta) { moveScene(delta, !explicitlyPaused && !stopped); }

    private void moveScene(int delta, boolean resume) {
        // The video jumps to a neighbouring chapter's start_ms, with the index clamped to the
        // chapter list.
        if (recording != null) {
            if (demo) return;
            var chapters = content.recording.optJSONArray("chapters");
            var index = Math.max(0, Math.min(chapters.length() - 1,
                recordingChapter() + delta));
            recording.seekTo(chapters.optJSONObject(index).optLong("start_ms"));
            return;
        }
        if (projection == null) return;
        var identifier = timeline.episodes[current].scene;
        var target = current;
        // The empty loop skips the rest of the current scene in the given direction. The second
        // loop rewinds to the first episode of the scene it lands on. Example: scenes A,A,B,B,C.
        // From index 3 with -1 it lands on 1, then rewinds to 0.
        while ((target += delta) >= first && target <= last
            && identifier.equals(timeline.episodes[target].scene));
        if (target < first || target > last) return;
        identifier = timeline.episodes[target].scene;
        while (target > first && timeline.episodes[target - 1].scene.equals(identifier))
            --target;
        seek(target, 0);
        if (resume) play();
    }

    private void moveLesson(int delta) {
        // Counts scenes of the script or steps of the package. Moves outside 0..total-1 are
        // ignored.
        var total = script == null ? content.steps.length() : script.scenes.size();
        var next = step + delta;
        if (next < 0 || next >= total) return;
        // Leaving a demo tears down its player and projection before the next step page replaces
        // it.
        if (demo) {
            pause();
            closeRecording();
            projection = null;
            demo = false;
        }
        step = next;
        save();
        showStep();
    }

    private void menu() {
        if (projection == null && recording == null) return;
        if (controls != null && controls.isShowing()) return;
        // Whether to resume is decided before pause, which changes explicitlyPaused. Timeline
        // playback that was merely waiting, not paused, stopped or ended, also counts as
        // resumable.
        var wasPlaying = isPlaying();
        var resume = wasPlaying || projection != null && !explicitlyPaused
            && !stopped && !atEnd();
        pause();
        var actions = new EnumMap<TvInterfaceEngine.Transport, MediaActions.Action>
            (TvInterfaceEngine.Transport.class);
        // A finished presentation turns the continue action into restart.
        var finished = projection != null ? atEnd() : recording.getPlaybackState() == Player.STATE_ENDED;
        actions.put(TvInterfaceEngine.Transport.CONTINUE, finished
            ? MediaActions.action("С начала", this::restart)
            : MediaActions.action("Продолжить", this::play));
        var rehearsalStep = rehearsalStep();
        // The rehearse action appears only when the current spot maps to a rehearsal cue. It opens
        // a new activity in "rehearse" mode at that cue.
        if (!rehearsalStep.isEmpty())
            actions.put(TvInterfaceEngine.Transport.REHEARSE,
                MediaActions.action(title("rehearse"), () -> {
                    save();
                    startActivity(open(this, content.entry, "rehearse",
                        collection, rehearsalStep, "", hasNext()));
                }));
        if (projection != null && !demo)
            actions.put(TvInterfaceEngine.Transport.MODE,
                MediaActions.mode(continuous, value -> {
                    continuous = value;
                    progress.edit().putBoolean("auto:" + key, continuous).apply();
                }));
        // The view toggle is offered when the timeline has a hands view, or, for the video, when
        // not in a demo and the recording has a hands_view path.
        if (projection != null ? timeline.handsView
            : !demo && content.recording.has("hands_view"))
            actions.put(TvInterfaceEngine.Transport.VIEW, MediaActions.state(
                title("hands_view"), hands, () -> switchView(resume)));
        if (!demo && !captions.isEmpty())
            actions.put(TvInterfaceEngine.Transport.TEXT,
                MediaActions.state("Подстрочник", showText, () -> {
                    showText = !showText;
                    progress.edit().putBoolean("text:" + key, showText).apply();
                    present();
                    if (resume) play();
                }));
        var sound = MediaActions.action("Звук", () ->
            bind(MediaActions.sound(this, () -> soundActions(resume), voiceTransfer), null));
        // The sound entry stays in the menu but is disabled in demos and when the package has no
        // audio.
        sound.enabled = !demo && audio != null;
        actions.put(TvInterfaceEngine.Transport.AUDIO, sound);
        actions.put(TvInterfaceEngine.Transport.PARAMETERS,
            MediaActions.action("Параметры", () -> parameters(resume)));
        getIntent().putExtra("viewerTitle", content.entry.title);
        bind(MediaActions.transport(this, actions), this::play);
        MediaActions.restorePriorPlayback(controls, resume);
    }

    /**
     * On the timeline only the hand panel is shown or hidden. The video is rebuilt at the same
     * position from the other path, because the two views are separate files.
     */
    private void switchView(boolean resume) {
        hands = !hands;
        if (projection != null) {
            projection.handPanel().setVisibility(hands ? View.VISIBLE : View.GONE);
            present();
            if (resume) play();
        } else {
            var position = recording.getCurrentPosition();
            legacyPath = content.recording.optString(hands ? "hands_view" : "video");
            legacyScreen(position, resume);
        }
        save();
    }

    /**
     * An empty result means no rehearsal cue, which hides the rehearse action. It also comes back
     * empty in demos and when the package lacks the rehearse mode.
     */
    private String rehearsalStep() {
        if (demo || !content.entry.modes.contains("rehearse")) return "";
        if (projection != null) {
            var episode = timeline.episodes[current];
            return content.cueAt(episode.scene, episode.id);
        }
        var chapter = content.recording.optJSONArray("chapters")
            .optJSONObject(recordingChapter());
        return content.cueAt(chapter.optString("scene_id"), "");
    }

    /**
     * Returns the last chapter whose start_ms is at or before the video position, assuming starts
     * ascend. Example: starts 0, 30000, 60000 at position 45000 give 1.
     */
    private int recordingChapter() {
        var chapters = content.recording.optJSONArray("chapters");
        var position = recording.getCurrentPosition();
        var chapter = 0;
        while (chapter + 1 < chapters.length()
            && chapters.optJSONObject(chapter + 1).optLong("start_ms") <= position)
            ++chapter;
        return chapter;
    }

    private void parameters(boolean resume) {
        List<MediaActions.Action> actions = new ArrayList<>();
        MediaActions.steps(this, actions, "Предыдущая сцена", "Следующая сцена", this::move);
        if (!demo && showText && !captions.isEmpty())
            MediaActions.steps(this, actions, "Предыдущий подстрочник",
                "Следующий подстрочник", this::turnCaption);
        actions.add(MediaActions.action("С начала", this::restart));
        if (projection != null && !demo)
            actions.add(MediaActions.action("Сцены", this::scenes));
        if (!demo && captions.size() > 1)
            actions.add(MediaActions.action("Язык подстрочника", () -> captionChoices(resume)));
        if (!demo && hasNext())
            actions.add(MediaActions.action("Следующая часть", this::openNext));
        bind(MediaActions.show(this, "Параметры показа", actions, null), null);
    }

    /**
     * Lists one entry per run of adjacent episodes that share a scene, pointing at the first
     * episode of each run.
     */
    private void scenes() {
        List<MediaActions.Action> actions = new ArrayList<>();
        for (var index = 0; index < timeline.episodes.length; ++index) {
            var identifier = timeline.episodes[index].scene;
            if (index > 0 && timeline.episodes[index - 1].scene.equals(identifier)) continue;
            var episode = index;
            actions.add(MediaActions.contentAction(HandsPackage.named(content.scenes,
                identifier).optString("title"), () -> {
                seek(episode, 0);
                play();
            }));
        }
        bind(MediaActions.show(this, "Сцены", actions, null), null);
    }

    private void captionChoices(boolean resume) {
        List<MediaActions.Action> actions = new ArrayList<>();
        // Auto resolves from the UI language against the caption languages, using the same default
        // rule as startPackage.
        actions.add(MediaActions.action(UiTexts.text(this, "Автоматически")
            + (textSelection.equals("auto") ? "  ✓" : ""), () -> {
            textSelection = "auto";
            var defaultLanguage = captions.containsKey(content.entry.language) || captions.isEmpty()
                ? content.entry.language : captions.keySet().iterator().next();
            captionsLanguage = HandsInstructionText.choose(UiTexts.language(this),
                defaultLanguage, captions.keySet());
            manualCaption = null;
            progress.edit().putString("language:" + key, "auto").apply();
            present();
            if (resume) play();
        }));
        for (String language : captions.keySet())
            actions.add(MediaActions.action(Locale.forLanguageTag(language).getDisplayLanguage(
                Locale.forLanguageTag(UiTexts.language(this))), () -> {
            textSelection = language;
            captionsLanguage = language;
            manualCaption = null;
            progress.edit().putString("language:" + key, language).apply();
            present();
            if (resume) play();
        }));
        bind(MediaActions.show(this, "Язык подстрочника", actions, null), resume ? this::play : null);
    }

    /**
     * Builds the sound submenu. While a transfer is busy, download entries are left out. Tracks
     * whose command is empty need no action and are skipped.
     */
    private List<MediaActions.Action> soundActions(boolean resume) {
        if (demo || audio == null) return Collections.emptyList();
        List<MediaActions.Action> actions = new ArrayList<>();
        if (audio.hasMusic())
            actions.add(MediaActions.action(music ? "Отключить сопровождение" : "Включить сопровождение",
                () -> {
                music = !music;
                progress.edit().putBoolean("music:" + key, music).apply();
                present();
                if (resume) play();
            }));
        if (!audio.voices().isEmpty())
            actions.add(MediaActions.action("Без озвучки", () -> changeVoice("off", null, "", resume)));
        for (var option : audio.voices().values())
            actions.add(MediaActions.action(option.label(this)
                + (audio.selected() == option ? "  ✓" : ""), () ->
                changeVoice(option.id, null, "", resume)));
        // When there are no voices and no offers, a disabled note explains why. Its wording
        // depends on being online without a saved hands catalog file.
        if (audio.voices().isEmpty() && store.voiceOffers(content).isEmpty())
            actions.add(MediaActions.disabled("Озвучка · " + UiTexts.text(this,
                UiMessages.narrationNote(MediaNavigation.online(this)
                    && !new File(getFilesDir(), NetworkAccess.scoped("hands-catalog.json")).isFile()
                    ? UiMessages.Narration.UNCHECKED : UiMessages.Narration.NONE))));
        actions.add(MediaActions.child("Фоновая музыка", () -> {
            audio.settingsChanged();
            startActivity(new Intent(this, PlaybackSettingsActivity.class)
                .putExtra("film", false).putExtra("item", "hands:" + content.entry.id)
                .putExtra("title", content.entry.title));
        }));
        actions.add(MediaActions.child("Громкость речи", () -> startActivity(NativeOptionsActivity.intent(
            this, "speech_volume", voiceSettingsWork()))));
        if (voiceTransfer.busy()) return actions;
        for (var offer : store.voiceOffers(content)) {
            var base = offer.optString("id");
            var version = offer.optString("version");
            List<JSONObject> descriptors;
            try {
                descriptors = HandsPackage.objects(offer.getJSONArray("tracks"));
            } catch (Exception ignored) {
                continue;
            }
            var storedVersion = store.voiceVersion(offer);
            for (var descriptor : descriptors) {
                var option = "supplement:" + base + "/"
                    + descriptor.optString("id");
                var installed = audio.voices().get(option);
                var action = VoiceTransfer.command(version, installed == null ? "" : installed.version);
                if (action.isEmpty()) continue;
                var optionLabel = descriptor.optString("label", base);
                var track = new TheatreVoices.Track(option, optionLabel, version,
                    VoiceOrigin.read(descriptor));
                // If a stored copy is at least as new as the offer, the entry switches to it
                // without downloading, because the offer argument is null.
                if (!storedVersion.isEmpty() && HandsPackage.compare(storedVersion, version) >= 0) {
                    var stored = new TheatreVoices.Track(option, optionLabel,
                        storedVersion, track.origin);
                    actions.add(MediaActions.action(stored.label(this) + " · "
                        + UiTexts.text(this, "Сохранена"),
                        () -> changeVoice(option, null, "", resume)));
                    continue;
                }
                actions.add(MediaActions.action(track.label(this) + " · "
                    + UiTexts.text(this, action), () ->
                    changeVoice(option, offer, optionLabel, resume)));
            }
        }
        return actions;
    }

    /**
     * put throws only for invalid values. The checked exception is wrapped so the menu lambda
     * needn't declare it.
     */
    private JSONObject voiceSettingsWork() {
        var work = new JSONObject();
        try {
            return work.put("kind", "hands").put("id", content.entry.id);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Switches to a voice, downloading the offer first when one is given. Only one switch runs at
     * a time. The new score is built on the worker over the same unpacked audio folder, then
     * swapped in on the UI thread.
     */
    private void changeVoice(String voice, JSONObject offer, String label, boolean resume) {
        if (transferring) return;
        var download = offer == null ? null
            : voiceTransfer.start(label, offer.optString("version"), true, true);
        // A transfer that could not be started abandons the switch before transferring is set.
        if (offer != null && download == null) return;
        transferring = true;
        // During a download, playback resumes at once, and progress shows in the overlay rather
        // than blocking the screen.
        if (download != null && resume) play();
        worker.execute(() -> {
            try {
                    if (download != null) store.downloadVoice(content, offer, (stage, completed, total) -> {
                        if ("Проверка пакета".equals(stage))
                            voiceTransfer.preparing(download);
                        else voiceTransfer.progress(download, completed, total);
                    });
                var manifest = HandsAudio.inline(content);
                var score = new TheatreScore(this, audioFiles, content, manifest, voice);
                // After a download, the new score must have selected the requested voice at no
                // older a version than was downloaded. Otherwise it is closed and the switch
                // counts as a failure.
                if (download != null && (score.selected() == null
                    || !voice.equals(score.selected().id)
                    || HandsPackage.compare(score.selected().version, download.version) < 0)) {
                    score.close();
                    throw new IOException("Не удалось открыть озвучку.");
                }
                runOnUiThread(() -> {
                    transferring = false;
                    if (isFinishing() || isDestroyed()) {
                        score.close();
                        if (download != null)
                            voiceTransfer.finish(download, "Озвучка готова.", null);
                        return;
                    }
                    // replaceVoice returns packages that are no longer needed. They are erased on
                    // the worker after the swap.
                    var obsolete = audio.replaceVoice(score);
                    progress.edit().putString("voice:" + key, voice).apply();
                    audio.reset();
                    present();
                    if (download != null)
                        voiceTransfer.finish(download, "Озвучка готова.", null);
                    else if (resume) play();
                    worker.execute(() -> obsolete.forEach(TheatrePackage::erase));
                });
            } catch (Exception error) {
                // Download failures are reported through the transfer. Failed plain switches get a
                // toast instead and resume playback.
                if (download != null)
                    voiceTransfer.finish(download, "Не удалось открыть озвучку.", null);
                runOnUiThread(() -> {
                    transferring = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (download == null) {
                        toast("Не удалось открыть озвучку.");
                        if (resume) play();
                    }
                });
            }
        });
    }

    /**
     * controls always tracks the latest dialog. The dismiss callback clears it only if it still
     * holds that same dialog, so closing an older dialog cannot clear a newer one.
     */
    private void bind(Dialog next, Runnable resume) {
        controls = next;
        MediaActions.bindTransport(next, () -> {
            if (controls == next) controls = null;
        }, resume, dialog -> controls = dialog);
    }

    /**
     * Rebuilds the instruction page for the current step. Script scenes show direction and text.
     * Package steps show their instruction plus mode-specific notes, images, assignments and
     * notation.
     */
    private void showStep() {
        if (script != null) {
            var scene = script.scenes.get(step);
            contentPage(scene.name, script.title + " · "
                + (step + 1) + " / " + script.scenes.size(), false);
            if (!scene.direction.isEmpty()) rows.addView(contentText(scene.direction, 19));
            rows.addView(contentText(scene.text, 23));
            stepCommands(script.scenes.size(), false);
            startOfPage();
            return;
        }
        var instructions = displayedInstructions();
        // Lesson packages keep steps under "steps", other kinds under "cues". Paging and the step
        // count use content.steps.
        var item = instructions.optJSONArray(content.entry.kind.equals("lesson") ? "steps" : "cues")
            .optJSONObject(step);
        var learning = "learn".equals(mode);
        contentPage(item.optString("title"), content.entry.title(requestedTextLanguage())
            + " · " + (step + 1) + " / " + content.steps.length(), false);
        // The first step opens with either the objective and equipment list (learn) or the setup
        // and performer count.
        if (step == 0) {
            var opening = instructions.optString(learning ? "objective" : "setup");
            if (!opening.isEmpty()) rows.addView(contentText(opening, 18));
            if (learning) {
                var equipment = instructions.optJSONArray("equipment");
                for (var index = 0; equipment != null && index < equipment.length(); ++index)
                    rows.addView(contentText(equipment.optString(index), 18));
            } else rows.addView(text(UiTexts.text(this, "Исполнители") + " · "
                + content.instructions.optInt("performers"), 18));
        }
        rows.addView(contentText(item.optString("instruction"), 21));
        if (learning) {
            addImages(item);
            lessonNote("Что должно получиться", item.optString("success"));
            lessonNote("Если нужно поправить", item.optString("correction"));
        } else {
            for (String key : new String[]{"line", "success", "correction", "operator_note"}) {
                var value = item.optString(key);
                if (!value.isEmpty()) rows.addView(contentText(value, 19));
            }
        }
        // Live mode shows text only. Rehearse shows per-performer assignments when the step names
        // them and a performance exists. Other modes show pose images, then any notation.
        if (!mode.equals("live")) {
            if ("rehearse".equals(mode) && item.has("assignments")
                && content.performance != null) showAssignments(item);
            else if (!learning) addImages(item);
            var notation = item.optJSONObject("notation");
            if (notation != null) addNotation(notation);
        }
        stepCommands(content.steps.length(),
            !mode.equals("live") && (item.has("demo") || item.has("episode_id")));
        startOfPage();
    }

    private void lessonNote(String title, String value) {
        if (value.isEmpty()) return;
        rows.addView(text(title, 17));
        rows.addView(contentText(value, 19));
    }

    /**
     * For each assignment whose node exists in the performance, it samples that node at the
     * episode start and at episode.action. One image set is shown when both poses match, otherwise
     * start and end poses sit side by side.
     */
    private void showAssignments(JSONObject steps) {
        var performance = content.performance;
        var index = performance.index(steps.optString("episode_id"));
        if (index < 0) return;
        var episode = performance.episodes[index];
        var assignments = steps.optJSONArray("assignments");
        for (var offset = 0; assignments != null && offset < assignments.length(); ++offset) {
            var assignment = assignments.optJSONObject(offset);
            var node = Arrays.asList(performance.nodeIds)
                .indexOf(assignment.optString("node_id"));
            // Unknown nodes are skipped, as are poses missing in the requested language below.
            if (node < 0) continue;
            float[] scratch = new float[8];
            var start = episode.sample(node, 0, scratch);
            var end = episode.sample(node, episode.action, scratch);
            var startPose = content.pose(start.figure, start.id,
                requestedTextLanguage());
            var endPose = content.pose(end.figure, end.id, requestedTextLanguage());
            if (startPose == null || endPose == null) continue;
            rows.addView(text(assignment.optInt("performer") + " · " + start.label
                + " · " + UiTexts.text(this, handLabel(startPose)), 21));
            if (start.id.equals(end.id)) addImages(startPose);
            else {
                var images = new LinearLayout(this);
                for (var pose : new JSONObject[]{startPose, endPose}) {
                    var item = new LinearLayout(this);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.addView(text(UiTexts.text(this, pose == startPose
                        ? "Начальная поза" : "Конечная поза") + " · "
                        + pose.optString("title"), 16));
                    addImages(pose, item, dp(126));
                    images.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
                }
                rows.addView(images);
            }
            rows.addView(contentText(startPose.optString("grip"), 18));
            rows.addView(contentText(startPose.optString("orientation"), 18));
        }
    }

    /**
     * Each notation track shows its performer, the first and last key poses and the end pose's
     * images. Relations appear only for names listed in NOTATION_RELATIONS, with at_ms shown in
     * seconds to one decimal, e.g. 2500 as 2.5 with the locale's separator.
     */
    private void addNotation(JSONObject notation) {
        var lines = notation.optJSONArray("tracks");
        for (var index = 0; lines != null && index < lines.length(); ++index) {
            var line = lines.optJSONObject(index);
            var keys = line.optJSONArray("keys");
            if (keys == null || keys.length() == 0) continue;
            var start = content.pose(line.optString("figure_id"),
                keys.optJSONObject(0).optString("pose_id"), requestedTextLanguage());
            var end = content.pose(line.optString("figure_id"),
                keys.optJSONObject(keys.length() - 1).optString("pose_id"),
                requestedTextLanguage());
            if (start == null || end == null) continue;
            var title = line.optInt("performer") + " · "
                + start.optString("figure_title");
            rows.addView(text(title, 20));
            rows.addView(text(start.optString("title") + " → "
                + end.optString("title"), 18));
            addImages(end);
        }
        var relations = notation.optJSONArray("relations");
        for (var index = 0; relations != null && index < relations.length(); ++index) {
            var relation = relations.optJSONObject(index);
            var name = HandsPackage.NOTATION_RELATIONS.get(relation.optString("relation"));
            if (name == null) continue;
            rows.addView(text(String.format(Locale.forLanguageTag(UiTexts.language(this)),
                "%.1f · %s", relation.optLong("at_ms") / 1000.0, UiTexts.text(this, name)), 18));
        }
    }

    /**
     * Picks a pose for the item. If the item is the step named in the intent, the intent's pose is
     * used. Otherwise the first pose_ids entry is used, and failing that the item itself. A
     * resolved pose also adds its hand label and its grip and orientation text.
     */
    private void addImages(JSONObject item) {
        var poses = item.optJSONArray("pose_ids");
        var requested = poses == null ? "" : poses.optString(0);
        var pose = item.optString("id").equals(extra("step"))
            ? content.pose(item.optString("figure_id"), extra("pose"),
                requestedTextLanguage()) : null;
        if (pose == null && !requested.isEmpty())
            pose = content.pose(item.optString("figure_id"), requested,
                requestedTextLanguage());
        if (pose == null) pose = item;
        addImages(pose, rows, dp(HandheldUi.compact(this) ? 128 : 188));
        if (pose != item) {
            var label = handLabel(pose);
            if (!label.isEmpty()) rows.addView(text(label, 18));
            // In learn mode the step's own first pose already matches its instruction, so its grip
            // and orientation are left out.
            if ("learn".equals(mode) && pose.optString("id").equals(requested)) return;
            for (String key : new String[]{"grip", "orientation"}) {
                var value = pose.optString(key);
                // Text identical to the instruction, ignoring surrounding spaces, is not repeated.
                if (!value.isEmpty()
                    && !value.trim().equals(item.optString("instruction").trim()))
                    rows.addView(contentText(value, 18));
            }
        }
    }

    /**
     * More than one entry means both hands. A single entry other than "left" is labelled as the
     * right hand.
     */
    private static String handLabel(JSONObject pose) {
        var hands = pose.optJSONArray("hands_used");
        if (hands == null || hands.length() == 0) return "";
        if (hands.length() > 1) return "Обе руки";
        return hands.optString(0).equals("left") ? "Левая рука" : "Правая рука";
    }

    /**
     * Adds one column per present "hands", "shadow" or "diagram" image. Cache misses decode on the
     * worker and are set only if the view is still attached, so a page rebuilt meanwhile ignores
     * late bitmaps. An empty row is not added.
     */
    private void addImages(JSONObject pose, LinearLayout target, int size) {
        var row = new LinearLayout(this);
        for (String key : new String[]{"hands", "shadow", "diagram"}) {
            var name = pose.optString(key);
            if (name.isEmpty()) continue;
            var image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            var cached = instructionImages.get(name);
            if (cached != null) image.setImageBitmap(cached);
            else worker.execute(() -> {
                try {
                    var bitmap = content.bitmap(name, 360);
                    if (bitmap == null) return;
                    instructionImages.put(name, bitmap);
                    runOnUiThread(() -> {
                        if (!isDestroyed() && image.isAttachedToWindow())
                            image.setImageBitmap(bitmap);
                    });
                } catch (IOException ignored) {
                }
            });
            image.setContentDescription(UiTexts.text(this, key.equals("hands") ? "Руки"
                : key.equals("shadow") ? "Тень" : "Схема"));
            if (key.equals("shadow")) image.setBackgroundColor(0xfff4ead3);
            var imageLayout = new LinearLayout(this);
            imageLayout.setOrientation(LinearLayout.VERTICAL);
            imageLayout.addView(image, new LinearLayout.LayoutParams(-1, size));
            var label = text(key.equals("hands") ? "Руки" : key.equals("shadow")
                ? "Тень" : "Схема", 16);
            label.setGravity(Gravity.CENTER);
            imageLayout.addView(label);
            row.addView(imageLayout, new LinearLayout.LayoutParams(0, -2, 1));
        }
        if (row.getChildCount() > 0) target.addView(row);
    }

    /**
     * Adds the step's commands: demo, next or finishing actions, previous, the
     * instruction-language picker and the white field.
     */
    private void stepCommands(int steps, boolean canDemo) {
        if (canDemo) option("Повторить движение", this::startDemo);
        if (step + 1 < steps)
            option("learn".equals(mode) ? "Готово, дальше" : "Дальше",
                () -> { completeStep(); moveLesson(1); });
        else {
            if ("learn".equals(mode))
                option("Готово", () -> { completeStep(); finish(); });
            option("С начала", () -> { step = 0; save(); showStep(); });
            if (hasNext()) option("Следующая часть", this::openNext);
        }
        if (step > 0) option("Предыдущий шаг", () -> moveLesson(-1));
        // The language picker appears only with more than one instruction language. Its label
        // comes from the UI plan's field for handsTextLanguage when present.
        if (content != null && content.instructionLanguages().size() > 1) {
            JSONObject choice = null;
            for (var item : UiModel.objects(UiModel.array(UiModel.object(UiModel.object(
                UiModel.plan(this), "config"), "playback_hands"), "fields")))
                if (item.optString("native_key").equals("handsTextLanguage")) choice = item;
            var label = choice == null ? "Язык текста"
                : choice.optString("label", "Язык текста");
            var language = Locale.forLanguageTag(instructionLanguage());
            var value = (textSelection.equals("auto")
                ? UiTexts.text(this, "Автоматически") + " · " : "")
                + language.getDisplayName(language);
            var option = option(UiTexts.text(this, label) + " · " + value,
                this::instructionChoices);
            // instructionChoices finds this tag after rebuilding the page, to return focus to the
            // picker.
            option.setTag("hands:instruction-language");
            if (choice != null) UiModel.trace(option, this, "settings", "property_editor");
        }
        if (HandsFieldActivity.enabled(this))
            option("Белое поле", () -> startActivity(
                new Intent(this, HandsFieldActivity.class)));
    }

    private String requestedTextLanguage() {
        return textSelection.equals("auto") ? UiTexts.language(this) : textSelection;
    }

    /**
     * Resolves the requested language against the languages the package provides, falling back to
     * the entry language.
     */
    private String instructionLanguage() {
        return HandsInstructionText.choose(requestedTextLanguage(),
            content.entry.language, content.instructionLanguages());
    }

    /**
     * Turns a failure to read the translated instructions into an unchecked exception, so page
     * building doesn't handle it.
     */
    private JSONObject displayedInstructions() {
        try {
            return content.instructions(instructionLanguage());
        } catch (Exception error) {
            throw new IllegalStateException("Не читается проверенный перевод учебного текста.", error);
        }
    }

    private void instructionChoices() {
        List<MediaActions.Action> actions = new ArrayList<>();
        List<String> values = new ArrayList<>();
        values.add("auto");
        values.addAll(content.instructionLanguages());
        // "auto" is listed first. The checkmark compares ignoring case, matching tag spelling
        // differences.
        for (var value : values) {
            var language = Locale.forLanguageTag(value);
            var label = value.equals("auto") ? UiTexts.text(this, "Автоматически")
                : language.getDisplayName(language);
            actions.add(MediaActions.action(label
                + (textSelection.equalsIgnoreCase(value) ? "  ✓" : ""), () -> {
                textSelection = value;
                progress.edit().putString("language:" + key, value).apply();
                showStep();
                var target = getWindow().getDecorView()
                    .findViewWithTag("hands:instruction-language");
                // Posting defers focus until the rebuilt page is laid out. Handheld screens skip
                // refocusing.
                if (target != null && !HandheldUi.enabled(this))
                    target.post(target::requestFocus);
            }));
        }
        MediaActions.show(this, UiTexts.text(this, "Язык текста"), actions, null);
    }

    /**
     * Records completion only in learn mode, under completedKey for the step's id.
     */
    private void completeStep() {
        if (!"learn".equals(mode) || content == null) return;
        var item = content.steps.optJSONObject(step);
        progress.edit().putBoolean(completedKey(content.entry,
            item.optString("id")), true).apply();
    }

    /**
     * Plays the current step's demonstration. A dedicated demonstration timeline is played whole.
     * Failing that, the step's single performance episode is used. Failing that, the step's "demo"
     * video is played.
     */
    private void startDemo() {
        var item = content.steps.optJSONObject(step);
        timeline = content.demonstrations.get(item.optString("id"));
        demo = true;
        if (timeline == null && item.has("episode_id")) {
            timeline = content.performance;
            first = timeline.index(item.optString("episode_id"));
            last = first;
        } else if (timeline == null) {
            legacyPath = item.optString("demo");
            legacyScreen(0, true);
            return;
        } else {
            first = 0;
            last = timeline.episodes.length - 1;
        }
        current = first;
        time = 0;
        // Demos always run continuously in the timeline's own view. demo suppresses save, so these
        // settings aren't stored.
        hands = timeline.handsView;
        continuous = true;
        digitalScreen();
        play();
    }

    private boolean hasNext() { return getIntent().getBooleanExtra("next", false); }

    /**
     * Looks up the next part on the worker, then reopens the library on that entry and closes this
     * activity.
     */
    private void openNext() {
        worker.execute(() -> {
            try {
                var next = HandsStore.next(store.library(MediaNavigation.online(this)),
                    content.entry, collection);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (next == null) {
                        toast("Следующая часть недоступна.");
                        return;
                    }
                    startActivity(new Intent(this, HandsLibraryActivity.class)
                        .putExtra("handsShelf", next.entry().kind)
                        .putExtra("handsCollection", collection)
                        .putExtra("handsOpen", next.entry().key()));
                    finish();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> toast("Не удалось открыть следующую часть."));
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controls != null && controls.isShowing()) return super.dispatchKeyEvent(event);
        var code = event.getKeyCode();
        var viewing = projection != null || recording != null;
        Runnable command = teaching
            ? code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_NEXT
            ? () -> moveLesson(1)
            : code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS
            ? () -> moveLesson(-1) : null : null;
        if (command == null && viewing)
            command = MediaActions.theatreStep(code, this::move, this::turnCaption);
        if (command == null && viewing)
            command = switch (code) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> isPlaying() ? this::pause : this::play;
            case KeyEvent.KEYCODE_MEDIA_PLAY -> this::play;
            case KeyEvent.KEYCODE_MEDIA_PAUSE -> this::pause;
            // stopped is set before pausing, so updateClock and the audio treat this as a stop
            // rather than a pause.
            case KeyEvent.KEYCODE_MEDIA_STOP -> () -> {
                stopped = true;
                pause();
                if (audio != null) audio.reset();
            };
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_MENU -> this::menu;
            default -> null;
        };
        if (command == null) return super.dispatchKeyEvent(event);
        // Only the first key-down runs the command. Repeats and key-ups are still consumed, so the
        // default handling never sees them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            command.run();
        return true;
    }

    @Override public void onBackPressed() {
        // Back inside a demo returns to the step page instead of leaving the activity.
        if (demo) {
            pause();
            closeRecording();
            projection = null;
            demo = false;
            showStep();
            return;
        }
        save();
        super.onBackPressed();
    }

    @Override protected void onPause() {
        resumed = false;
        // pause sets explicitlyPaused, so playback stays paused after the activity comes back.
        pause();
        save();
        super.onPause();
    }

    /**
     * Saves progress for whichever screen is active. Nothing is saved while loading or in a demo.
     * Scripts store the step under key, and teaching modes store it under key plus mode. Playback
     * stores position and view and updates the recent-playback record.
     */
    private void save() {
        if (key == null || demo) return;
        if (script != null) {
            progress.edit().putInt(key, step).apply();
            return;
        }
        if (teaching) {
            progress.edit().putInt(key + ":" + mode, step).apply();
            return;
        }
        if (recording != null) {
            var position = recording.getCurrentPosition();
            progress.edit().putLong("recording:" + key, position)
                .putString("view:" + key, hands ? "hands_view" : "watch").apply();
            RecentPlayback.rememberHands(this, content.entry, collection, 1, 1,
                0, position, recording.getPlaybackState() == Player.STATE_ENDED);
            return;
        }
        if (projection == null) return;
        progress.edit().putInt("action:" + key, current)
            .putLong("time:" + key, time)
            .putString("view:" + key, hands ? "hands_view" : "watch").apply();
        var episode = timeline.episodes[current];
        // Scene numbers are 1-based. If the scene isn't found, index -1 yields 0.
        var scene = HandsPackage.index(content.scenes, episode.scene) + 1;
        RecentPlayback.rememberHands(this, content.entry, collection, scene,
            content.scenes.length(), episode.offset + time, 0, atEnd());
    }

    private void closeRecording() {
        if (recording == null) return;
        recording.release();
        recording = null;
    }

    private void unavailable(String message) { page("Тени руками", message); }
    private void toast(String value) {
        Toast.makeText(this, UiTexts.text(this, value), Toast.LENGTH_SHORT).show();
    }

    @Override protected void onDestroy() {
        if (voiceProgress != null) voiceProgress.close();
        closeRecording();
        if (audio != null) audio.close();
        // Release is queued on the worker, so it runs after any pending task that still uses the
        // package. shutdown lets queued tasks finish but accepts no new ones.
        worker.execute(() -> release(content, null, audioFiles));
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Closes the score, then the package, then erases the unpacked folder. Any argument may be
     * null, and a failed package close is ignored so the folder is still erased.
     */
    private static void release(HandsPackage pack, TheatreScore score, File files) {
        if (score != null) score.close();
        if (pack != null) {
            try {
                pack.close();
            } catch (IOException ignored) {
            }
        }
        if (files != null) TheatrePackage.erase(files);
    }
}
