/*
 * Routes JSON audio commands to per-channel ExoPlayer instances, a background SoundChannel and a
 * single-stream SoundPool click, and reports outcomes as JSON strings through the events Consumer.
 * accept, background and the other posted entry points run on the main-looper Handler, and the
 * focus listener and player callbacks run there too, so the channel map and flags are shared on
 * one thread; beginVideo and endVideo run on the caller's thread. Audio focus is requested lazily
 * when something is about to play. Focus loss pauses everything and emits audio_interrupted, and
 * abandonIfSilent releases focus once no channel, background or video remains. close marks the bus
 * closed, after which later posted commands do nothing.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keyed ExoPlayer channels plus background and click state; posted Runnables and main-looper
 * callbacks mutate all of it.
 */
final class PackageAudioBus {
    private final Activity host;
    /**
     * Sink for outgoing JSON event strings: audio_ready, audio_buffering, audio_ended, audio_error
     * and audio_interrupted.
     */
    private final Consumer<String> events;
    private final AudioManager manager;
    private final AudioFocusRequest focus;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one Channel per id, and apply limits ids to music, voice, film_voice and hum;
     * an entry is replaced, not duplicated, when path or owner changes.
     */
    private final Map<String, Channel> channels = new HashMap<>();
    /**
     * Whether focus is currently held; set from requestAudioFocus results and the focus listener,
     * and cleared on loss or abandon.
     */
    private boolean focused;
    /**
     * Set only by close; afterwards accept, click, prepareClick and beginVideo return early, and
     * player state callbacks are ignored.
     */
    private boolean closed;
    private SoundPool clicks;
    private int clickId;
    /**
     * Becomes true only when the load listener reports status 0 for the current pool, so click
     * does nothing until the sample has loaded.
     */
    private boolean clickReady;
    private SoundChannel background;
    /**
     * Source of the current background, compared against each newly resolved source to decide
     * whether the SoundChannel must be rebuilt; empty means no background.
     */
    private String backgroundSource = "";
    /**
     * Position saved by stopBackground and reapplied on the next ready callback, so a resumed
     * background continues where it stopped; reset to 0 when the source changes.
     */
    private long backgroundOffset;
    /**
     * True while a film or slides scope uses a non-zero background mode; in that state music
     * commands release the music channel instead of playing it.
     */
    private boolean externalMusic;
    /**
     * Pause callback of the active video; while it is set, abandonIfSilent keeps focus.
     */
    private Runnable pauseVideo;

    PackageAudioBus(Activity host, Consumer<String> events) {
        this.host = host;
        this.events = events;
        manager =
                (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested as GAIN with media/music attributes; the listener runs on main, the
        // same thread as the posted commands.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new android.media.AudioAttributes
                        .Builder()
                        .setUsage(android.media.AudioAttributes
                                .USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes
                                .CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Permanent and transient loss are handled alike: each channel is marked not
                    // desired so a later STATE_READY cannot restart it, and the host is told
                    // through audio_interrupted. Other changes, such as duck requests, are
                    // ignored.
                    if (change ==
                            AudioManager.AUDIOFOCUS_LOSS ||
                            change ==
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        focused = false;

                        for (Channel channel :
                                channels.values()) {
                            channel.desiredPlaying = false;
                            channel.player.pause();
                        }

                        if (background != null) {
                            background.pause();
                        }

                        if (pauseVideo != null) {
                            pauseVideo.run();
                        }

                        events.accept(
                                "{\"event\":\"audio_interrupted\"}"
                        );
                    } else if (change ==
                            AudioManager
                                    .AUDIOFOCUS_GAIN) {
                        // Regaining focus only restores the flag; paused players stay paused until
                        // a later command plays them.
                        focused = true;
                    }
                }, main).build();
    }

    /**
     * Returns at once if a pool exists or the bus is closed. Loading is asynchronous, so
     * clickReady flips later from the listener.
     */
    void prepareClick() {
        if (clicks != null || closed) {
            return;
        }

        clicks = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new android.media
                        .AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes
                                .USAGE_MEDIA)
                        .build())
                .build();

        clicks.setOnLoadCompleteListener((pool,
                id, status) -> {
            // Compares against the field so that a callback from a pool that has since been
            // released cannot set clickReady.
            if (pool == clicks) {
                clickReady = status == 0;
            }
        });

        // If the asset cannot be opened, the IOException is swallowed and clickReady stays false,
        // so clicks stay silent.
        try (AssetFileDescriptor asset = host.getAssets()
                .openFd("audio/frame-click.wav")) {
            clickId = clicks.load(asset, 1);
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs on main; any exception, including a JSON parse failure, becomes audio_error with
     * channel and owner taken from the message when it parsed, and empty strings otherwise.
     */
    void accept(String payload) {
        main.post(() -> {
            if (closed) {
                return;
            }

            JSONObject message = null;

            try {
                message = new JSONObject(payload);
                apply(message);
            } catch (Exception exception) {
                event("audio_error",
                        message == null
                                ? ""
                                : message.optString("channel"),
                        message == null
                                ? ""
                                : message.optString("owner"),
                        UiMessages.failure(exception,
                                "Не удалось включить звук.")
                );
            }
        });
    }

    /**
     * Handles stop, pause and state for one channel. Example:
     * {"channel":"voice","command":"state","path":"/x.m4a","position_ms":1500} builds a voice
     * player seeked to 1500 ms and plays it if focus is granted.
     */
    private void apply(JSONObject message)
            throws Exception {
        // A missing channel defaults to music; a missing command makes getString throw, which
        // accept reports as audio_error.
        String id = message.optString("channel", "music");
        String command = message.getString("command");

        if (!Arrays.asList("music", "voice",
                "film_voice", "hum").contains(id)) {
            throw new IllegalArgumentException(
                    "Unknown audio channel"
            );
        }

        // While external music is active, every music command, state included, releases any music
        // channel and returns without an event.
        if (id.equals("music") && externalMusic) {
            Channel channel = channels.remove(id);

            if (channel != null) {
                channel.player.release();
            }

            return;
        }

        Channel channel = channels.get(id);

        if (command.equals("stop")) {
            if (channel != null) {
                channel.player.release();
                channels.remove(id);
            }

            // Removing the last channel may release focus, provided no background or video still
            // holds it.
            abandonIfSilent();
            return;
        }

        if (command.equals("pause")) {
            if (channel != null) {
                // Clearing desiredPlaying keeps the ready listener from resuming the player after
                // it rebuffers.
                channel.desiredPlaying = false;
                channel.player.pause();
            }

            return;
        }

        if (!command.equals("state")) {
            throw new IllegalArgumentException(
                    "Unknown audio command"
            );
        }

        String path = message.getString("path");
        File file = new File(path);
        // The projector hum is the only bundled asset path accepted here.
        boolean asset = path.equals(
                "asset:///audio/projector.m4a"
        );
        // Only a film_voice with archive_clip set is checked with ArchiveFilmSound; new URL throws
        // on a non-URL path, which ends in audio_error.
        boolean archive = id.equals("film_voice") &&
                message.optBoolean("archive_clip") &&
                ArchiveFilmSound.isClip(new URL(path));

        // Plain paths must name an existing file; archive clips, the hum asset and content URIs
        // skip the check because File cannot test them.
        if (!archive && !asset &&
                !path.startsWith("content://") &&
                !file.isFile()) {
            throw new IOException(
                    "Prepared audio file is unavailable"
            );
        }

        boolean paused = message.optBoolean("paused");
        // Negative positions clamp to 0, and a missing position_ms also yields 0.
        long target = Math.max(0,
                message.optLong("position_ms"));
        // Owner defaults to the path, so repeated commands with the same path and no owner reuse
        // one player.
        String owner = message.optString("owner", path);
        // A new player is built only when the channel is new or its path or owner differs;
        // otherwise the existing one is resynced, its volume set, and it is played or paused.
        boolean recreate = channel == null ||
                !path.equals(channel.path) ||
                !owner.equals(channel.owner);

        if (recreate) {
            if (channel != null) {
                channel.player.release();
            }

            channel = new Channel();
            channel.path = path;
            channel.owner = owner;
            // The main looper keeps player callbacks on the thread that owns the channel map.
            ExoPlayer.Builder builder =
                    new ExoPlayer.Builder(host)
                            .setLooper(main.getLooper());

            // Archive clips load through a media source factory from NetworkAccess; other sources
            // use the default.
            if (archive) {
                builder.setMediaSourceFactory(
                        new DefaultMediaSourceFactory(
                                NetworkAccess.media(host)
                        )
                );
            }

            channel.player = builder.build();
            // Voice ids are tagged as speech, music and hum as music; the false flag leaves focus
            // handling to this class rather than ExoPlayer.
            channel.player.setAudioAttributes(
            new androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(id.endsWith("voice") ?
                            C.AUDIO_CONTENT_TYPE_SPEECH :
                            C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
            false
            );
            // Captured so listeners can tell whether their player is still the one mapped to the
            // id; callbacks from replaced players return early.
            Channel owned = channel;
            channel.player.addListener(
                    new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(
                                int state) {
                            if (closed ||
                                    channels.get(id) !=
                                            owned) {
                                return;
                            }

                            if (state ==
                                    Player.STATE_READY) {
                                // Playback starts only at READY, and only if the command still
                                // wants it and focus is held; audio_ready is emitted on each
                                // transition into READY.
                                if (owned.desiredPlaying &&
                                        focused) {
                                    owned.player.play();
                                }

                                event("audio_ready",
                                        id, owned.owner,
                                        "");
                            } else if (state ==
                                    Player.STATE_BUFFERING &&
                                    archive) {
                                // Buffering is reported only for network archive clips.
                                event(
                                        "audio_buffering",
                                        id,
                                        owned.owner, ""
                                );
                            } else if (state ==
                                    Player.STATE_ENDED) {
                                event("audio_ended",
                                        id, owned.owner,
                                        "");
                            }
                        }

                        @Override
                        public void onPlayerError(
                                PlaybackException error) {
                            // Errors from a replaced player are dropped; otherwise the host gets
                            // audio_error with the channel's owner.
                            if (channels.get(id) !=
                                    owned) {
                                return;
                            }

                            event("audio_error", id,
                                    owned.owner,
                                    "Не удалось " +
                                            "воспроизвести " +
                                            "звук.");
                        }
                    }
            );
            // Archive, asset and content paths are parsed as URIs; plain paths become file URIs.
            MediaItem.Builder item =
                    new MediaItem.Builder()
                            .setUri(archive || asset ||
                                    path.startsWith(
                                            "content://"
                                    ) ?
                                    Uri.parse(path) :
                                    Uri.fromFile(file));

            // The clip starts at start_ms and ends at end_ms or at the end of the source; for
            // example, start_ms 2000 and end_ms 5000 give a 3 s window, and position_ms counts
            // from the window start.
            if (message.has("start_ms")) {
                item.setClippingConfiguration(
                        new MediaItem
                                .ClippingConfiguration
                                .Builder()
                                .setStartPositionMs(
                                        message.optLong(
                                                "start_ms"
                                        ))
                                .setEndPositionMs(
                                        message.optLong(
                                                "end_ms",
                                                C.TIME_END_OF_SOURCE
                                        ))
                                .build());
            }

            // Registered before prepare so the listeners' map check sees this player as current.
            channels.put(id, channel);
            channel.player.setMediaItem(item.build());
            channel.player.seekTo(target);
            channel.player.prepare();

            // Looping is set only when the player is created; a later state command on a reused
            // player does not change it.
            if (message.optBoolean("loop")) {
                channel.player.setRepeatMode(
                        Player.REPEAT_MODE_ONE
                );
            }
        } else if (message.has("position_ms") &&
                !message.optBoolean("loop") &&
                Math.abs(channel.player
                        .getCurrentPosition() - target) >
                        200) {
            // Resync only when drift exceeds the tolerance
            channel.player.seekTo(target);
        }

        channel.target = target;
        // Gain is clamped to [0,1] with default 1; for example, 1.4 becomes 1 and -0.2 becomes 0.
        channel.player.setVolume((float) Math.max(0,
                Math.min(1,
                        message.optDouble("gain", 1))));
        // Recorded before play so that a player still preparing starts itself on READY.
        channel.desiredPlaying = !paused;

        if (paused) {
            channel.player.pause();
            return;
        }

        // If focus is denied, audio_error is sent but desiredPlaying stays true, so the player can
        // still start from a later READY once focus returns.
        if (!focused) {
            focused = manager.requestAudioFocus(focus) ==
                    AudioManager
                            .AUDIOFOCUS_REQUEST_GRANTED;
        }

        if (focused) {
            channel.player.play();
        } else {
            event("audio_error", id, owner,
                    "Не удалось получить доступ к " +
                            "звуковому выходу."
            );
        }
    }

    private void error(String code, String text) {
        try {
            events.accept(new JSONObject()
                    .put("event", "audio_error")
                    .put("code", code)
                    .put("message",
                            text == null ? code : text)
                    .toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds the event, channel, owner and message fields; a JSONException from put is swallowed,
     * so the event is dropped.
     */
    private void
    event(String type, String id,
            String owner, String text) {
        try {
            events.accept(new JSONObject()
                    .put("event", type)
                    .put("channel", id)
                    .put("owner", owner)
                    .put("message", text)
                    .toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Focus is released only when it is held and no channel, background or video remains.
     */
    private void abandonIfSilent() {
        if (channels.isEmpty() && background == null &&
                pauseVideo == null && focused) {
            manager.abandonAudioFocusRequest(focus);
            focused = false;
        }
    }

    /**
     * Resolves the background mode for the id from the "lantern" preferences, rebuilds the
     * SoundChannel when the source changes, applies volume, shuffle and pause, and finally drives
     * the hum channel through apply.
     */
    void
    background(String payload) {
        main.post(() -> {
            try {
                JSONObject json = new JSONObject(payload);
                String id = json.optString("id");
                String kind = json.optString("kind");

                // theatre and hands ids are namespaced by kind; for example, kind hands with id 7
                // becomes hands:7.
                if (kind.equals("theatre") ||
                        kind.equals("hands")) {
                    id = kind + ":" + id;
                }

                // Only film and slides scopes can take over music and enable the hum.
                boolean scoped =
                        kind.equals("film") ||
                                kind.equals("slides");
                SharedPreferences settings = host
                        .getSharedPreferences(
                                "lantern",
                                Context.MODE_PRIVATE
                        );
                int mode = PlaybackSettings.mode(
                        settings, id, scoped
                );
                String source = "";

                // Mode 1 is the bundled rain asset and modes 2 and 3 come from stored settings;
                // any other mode leaves the source empty, so no background is created.
                if (mode == 1) {
                    source = "audio/rain.mp3";
                } else if (mode == 2) {
                    source = PlaybackSettings.radio(
                            settings, id, scoped
                    );
                } else if (mode == 3) {
                    source = PlaybackSettings.music(
                            settings, id, scoped
                    );
                }

                // Non-scoped kinds always clear externalMusic, so a later call from another kind
                // lets music commands through again.
                externalMusic = mode != 0 && scoped;

                if (externalMusic) {
                    Channel musicChannel =
                            channels.remove("music");

                    if (musicChannel != null) {
                        musicChannel.player.release();
                    }
                }

                // A changed source discards the old SoundChannel and its saved offset; the same
                // source keeps the player and its position.
                if (!source.equals(backgroundSource)) {
                    if (background != null) {
                        background.release();
                    }

                    background = null;
                    backgroundSource = source;
                    backgroundOffset = 0L;
                }

                boolean stop = json.optBoolean("stop");
                boolean paused =
                        json.optBoolean("paused") ||
                                json.optBoolean("muted");

                // Stop keeps backgroundSource, so the saved offset survives and a later call with
                // the same source resumes from it.
                if (stop) {
                    stopBackground();
                    return;
                }

                if (background == null && !source.isEmpty()) {
                    // Bundled, content and file sources are flagged; anything else, such as a
                    // radio URL, is passed with the flag false.
                    boolean asset =
                            source.startsWith("audio/") ||
                                    source.startsWith(
                                            "content://"
                                    ) ||
                                    source.startsWith(
                                            "file://"
                                    );
                    boolean shuffle =
                            mode == 3 &&
                                    PlaybackSettings
                                            .musicFolder(
                                                    settings,
                                                    id, scoped
                                            );
                    // A one-element array lets the ready callback compare its own instance with
                    // background and ignore callbacks from replaced channels.
                    SoundChannel[] created =
                            new SoundChannel[1];
                    String loaded = source;
                    String owner = id;
                    Runnable ready = () -> {
                        SoundChannel current = created[0];

                        if (current == null ||
                                current != background) {
                            return;
                        }

                        // The saved offset is reapplied only when the id does not use a music
                        // folder; folder sources start fresh.
                        if (backgroundOffset > 0 &&
                                !PlaybackSettings.musicFolder(
                                        settings, owner,
                                        scoped
                                )) {
                            current.seekTo(
                                    backgroundOffset
                            );
                        }

                        event("audio_ready",
                                "background",
                                loaded, "");
                    };
                    // Failures are reported only while this source is still the current background
                    // source.
                    Consumer<String> failed = text -> {
                        if (loaded.equals(backgroundSource)) {
                            event("audio_error",
                                    "background",
                                    loaded, text);
                        }
                    };
                    background = created[0] =
                            new SoundChannel(
                                    host, loaded, asset,
                                    shuffle, ready, failed
                            );
                }

                // The volume setting is a percentage with default 25; duck scales it by a quarter,
                // so 25 becomes 0.25 and then 0.0625.
                float volume = PlaybackSettings.number(
                        settings, id,
                        "backgroundVolume", 25
                ) / 100f;

                if (json.optBoolean("duck")) {
                    volume *= .25f;
                }

                if (background != null) {
                    background.setVolume(volume);
                    background.shuffle(
                            PlaybackSettings
                                    .musicShuffle(
                                            settings, id,
                                            scoped
                                    )
                    );

                    // muted acts like paused; the background starts only if focus is held or
                    // granted.
                    if (paused) {
                        background.pause();
                    } else if (focus()) {
                        background.start();
                    }
                }

                // Hum goes through apply with position 0 and loop, or as stop when the scope or
                // hum flag is absent. Its gain is projectorVolume divided by 100, default 0.2. The
                // path and owner stay the same, so later calls reuse the player, and loop skips
                // the resync.
                boolean hum = scoped &&
                        json.optBoolean("hum");
                apply(new JSONObject()
                        .put("channel", "hum")
                        .put("command",
                                hum ? "state" : "stop")
                        .put("path",
                                "asset:///audio/projector.m4a")
                        .put("gain",
                                PlaybackSettings.number(
                                        settings, id,
                                        "projectorVolume", 20
                                ) / 100.0)
                        .put("position_ms", 0)
                        .put("loop", true)
                        .put("paused", paused));
            } catch (Exception exception) {
                // Any failure, including one from the hum apply, is reported against the current
                // background source.
                event("audio_error", "background",
                        backgroundSource,
                        UiMessages.failure(exception,
                                "Не удалось включить" +
                                        " фоновый звук.")
                );
            }
        });
    }

    /**
     * Returns true at once when focus is already held; otherwise it requests focus and records the
     * result.
     */
    private boolean focus() {
        if (!focused) {
            focused = manager.requestAudioFocus(focus) ==
                    AudioManager
                            .AUDIOFOCUS_REQUEST_GRANTED;
        }

        return focused;
    }

    /**
     * Runs on the calling thread, not posted. Returns false when closed or when focus is denied;
     * otherwise it stores the callback that focus loss will run.
     */
    boolean beginVideo(Runnable pause) {
        if (closed || !focus()) {
            return false;
        }

        pauseVideo = pause;
        return true;
    }

    /**
     * Clearing the callback lets focus go once nothing else plays.
     */
    void endVideo() {
        pauseVideo = null;
        abandonIfSilent();
    }

    /**
     * Volume is clamped to [0,1] and used for both sides at priority 1, with no loop and normal
     * rate; the click is dropped when closed, not loaded or denied focus.
     */
    void click(float volume) {
        main.post(() -> {
            if (closed || !clickReady || !focus()) {
                return;
            }

            float gain = Math.max(0, Math.min(1, volume));
            clicks.play(clickId, gain, gain, 1, 0, 1);
        });
    }

    /**
     * Saves the background position before release for a later resume, and also releases the hum,
     * which follows the background.
     */
    private void stopBackground() {
        if (background != null) {
            backgroundOffset =
                    background.getCurrentPosition();
            background.release();
            background = null;
        }

        Channel hum = channels.remove("hum");

        if (hum != null) {
            hum.player.release();
        }
    }

    /**
     * Full reset: forgets the source, the offset and external-music mode, then releases focus if
     * nothing else holds it.
     */
    void stopShow() {
        main.post(() -> {
            stopBackground();
            backgroundSource = "";
            backgroundOffset = 0;
            externalMusic = false;
            abandonIfSilent();
        });
    }

    /**
     * Like stopShow, but keeps externalMusic and focus; the cleared source forces the next
     * background call to build a new SoundChannel.
     */
    void retryBackground() {
        main.post(() -> {
            stopBackground();
            backgroundSource = "";
            backgroundOffset = 0;
        });
    }

    /**
     * Pauses without releasing focus; clearing desiredPlaying keeps READY callbacks from resuming
     * channels.
     */
    void pauseAll() {
        main.post(() -> {
            for (Channel channel :
                    channels.values()) {
                channel.desiredPlaying = false;
                channel.player.pause();
            }

            if (background != null) {
                background.pause();
            }
        });
    }

    /**
     * Because this is posted, commands queued earlier still run first. Afterwards closed blocks
     * later commands, and focus is abandoned whether or not it was held.
     */
    void close() {
        main.post(() -> {
            closed = true;
            stopBackground();

            if (clicks != null) {
                clicks.release();
                clicks = null;
            }

            for (Channel channel :
                    channels.values()) {
                channel.player.release();
            }

            channels.clear();
            manager.abandonAudioFocusRequest(focus);
            focused = false;
        });
    }

    /**
     * Per-id player state: path and owner decide whether the player is reused, and desiredPlaying
     * records the last requested play state.
     */
    private static final class Channel {
        ExoPlayer player;
        String path;
        String owner;
        long target;
        boolean desiredPlaying;
    }
}
