/*
 * Plays one audio source (a stream URL, a bundled asset path, a single local file or a folder of
 * tracks) and routes play, pause, seek, volume, shuffle and skip calls either to an ExoPlayer or,
 * for local FLAC with no device decoder, to platform MediaPlayer instances held by NativeFiles.
 * Both routes write the shared volatile fields (playing, status, currentPosition, currentIndex)
 * that other threads read. A main-thread monitor refreshes the position every 500 ms and reports a
 * stalled connection. Folder sources restore the last track and offset when built and store them
 * again in release, after which the control methods do nothing.
 */
package ru.melredor.shadowlantern;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/** One independent audio route: ExoPlayer, or the platform MediaPlayer for local FLAC. */
final class SoundChannel {
    private final Context context;
    /**
     * True when the source names a folder of tracks; it selects repeat-all playback and turns on
     * saving the track and offset in release.
     */
    private final boolean folder;
    /**
     * Receives the user-facing message from fail; it is not called once the channel is released.
     */
    private final Consumer<String> failure;
    /**
     * Null on the platform route, so every delegating method checks nativeFiles first.
     */
    private final ExoPlayer player;
    /**
     * Non-null exactly when the platform MediaPlayer route was chosen in the constructor.
     */
    private final NativeFiles nativeFiles;
    private final boolean localFile;
    private String trackTitle = "";
    /**
     * These fields are written on the main or playback thread and read elsewhere, so they are
     * volatile to keep readers current.
     */
    volatile boolean playing;
    /**
     * Absolute value of the first nonzero 16-bit sample that reached the sink; it stays 0 until
     * audible data arrives and is then never rescanned.
     */
    volatile int peakSample;
    /**
     * Running total of decoded PCM bytes passed through the tee; only the ExoPlayer route adds to
     * it.
     */
    volatile long pcmBytes;
    volatile long currentPosition;
    volatile int currentIndex;

    /**
     * Set on the first successful preparation, so the prepared callback runs once even when later
     * tracks prepare.
     */
    private boolean ready;
    private boolean released;
    private final String source;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final long opened = SystemClock.elapsedRealtime();
    /**
     * Start of the current wait in elapsed-realtime ms, with 0 meaning not waiting; it begins at
     * construction so the first connection is timed too.
     */
    private long bufferingSince = SystemClock.elapsedRealtime();
    volatile String status = "Подключение…";

    private final Runnable monitor = new Runnable() {
        @Override public void run() {
            if (released) {
                return;
            }
            // Caches the position so getCurrentPosition can answer off the main thread without
            // touching the player.
            currentPosition = nativeFiles != null
                    ? nativeFiles.position()
                    : player.getCurrentPosition();
            // The platform route updates currentIndex itself in NativeFiles.next, so only
            // ExoPlayer is polled.
            if (nativeFiles == null) {
                currentIndex = player.getCurrentMediaItemIndex();
            }
            // Give up once buffering has lasted longer than 25 seconds.
            if (bufferingSince > 0
                    && SystemClock.elapsedRealtime() - bufferingSince > 25_000) {
                // A timeout does not reschedule, so the monitor stops polling for this channel
                // after reporting it.
                fail("Источник звука не ответил. Можно повторить.");
            } else {
                main.postDelayed(this, 500);
            }
        }
    };
    /**
     * Plays a list of local items one MediaPlayer at a time, replacing the player on every track
     * change and keeping the requested volume, seek and play state in fields so they can be
     * applied once the asynchronous prepare finishes.
     */
    private static final class NativeFiles {
        final SoundChannel owner;
        final List<MediaItem> items;
        final boolean loop;
        final Runnable prepared;
        long pending;
        boolean shuffled;
        MediaPlayer current;
        boolean loaded;
        boolean wantsPlay;
        float level = 1f;
        /**
         * For folders, the saved track URI under "track:" plus source picks the start index, and
         * its offset is kept in pending until prepare completes; an unmatched URI starts at index
         * 0.
         */
        NativeFiles(SoundChannel owner, List<MediaItem> items, boolean loop,
                Runnable prepared) throws IOException {
            this.owner = owner;
            this.items = items;
            this.loop = loop;
            this.prepared = prepared;
            if (owner.folder) {
                SharedPreferences preferences = owner.context.getSharedPreferences(
                        "music-position", Context.MODE_PRIVATE);
                String saved = preferences.getString("track:" + owner.source, "");
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).localConfiguration.uri
                            .toString().equals(saved)) {
                        owner.currentIndex = index;
                        pending = Math.max(0, preferences.getLong(
                                "at:" + owner.source, 0));
                        break;
                    }
                }
            }
            // Opening here means a data-source failure escapes the constructor as IOException.
            open();
        }
        /**
         * The index lives on the owner so the monitor and callers read the same value.
         */
        MediaItem item() {
            return items.get(owner.currentIndex);
        }
        /**
         * Each call discards the previous MediaPlayer and starts an asynchronous prepare, marking
         * the channel as connecting until the prepared listener clears bufferingSince.
         */
        void open() throws IOException {
            close();
            loaded = false;
            owner.playing = false;
            // Restarting the timer lets the monitor fail a prepare that never completes.
            owner.bufferingSince = SystemClock.elapsedRealtime();
            owner.status = "Подключение…";
            MediaPlayer player = new MediaPlayer();
            current = player;
            MediaItem item = item();
            owner.trackTitle = item.mediaMetadata.title == null
                    ? "" : item.mediaMetadata.title.toString();
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setVolume(level, level);
            // Loops a single file when looping was requested, or a folder holding exactly one
            // track; with three folder tracks looping is off and completion advances instead.
            player.setLooping(loop && !owner.folder
                    || owner.folder && items.size() == 1);
            player.setOnPreparedListener(mediaPlayer -> {
                // Callbacks from a player that open has since replaced are ignored by this
                // identity check.
                if (owner.released || mediaPlayer != current) {
                    return;
                }
                loaded = true;
                owner.bufferingSince = 0;
                // Applies a restored or early seek that arrived before the player could accept it.
                if (pending > 0) {
                    mediaPlayer.seekTo(pending,
                            MediaPlayer.SEEK_CLOSEST);
                    pending = 0;
                }
                if (!owner.ready) {
                    owner.ready = true;
                    prepared.run();
                }
                // Starts or pauses according to the last play request made while loading.
                play(wantsPlay);
            });
            player.setOnCompletionListener(mediaPlayer -> {
                if (owner.released || mediaPlayer != current) {
                    return;
                }
                // In a folder, completion moves on to the next track; otherwise the channel just
                // stops.
                if (owner.folder) {
                    next();
                } else {
                    owner.playing = false;
                    owner.status = "Готов";
                }
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (!owner.released && mediaPlayer == current) {
                    loaded = false;
                    owner.playing = false;
                    owner.bufferingSince = 0;
                    owner.fail("Не удалось воспроизвести аудиофайл.");
                }
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener.
                return true;
            });
            try {
                player.setDataSource(owner.context, item.localConfiguration.uri);
                player.prepareAsync();
            } catch (IOException | RuntimeException error) {
                close();
                throw error;
            }
        }
        /**
         * Before loading finishes this reports the pending seek target, so a seek issued early is
         * visible at once.
         */
        long position() {
            return loaded && current != null
                    ? current.getCurrentPosition() : pending;
        }
        void volume(float value) {
            level = value;
            if (current != null) {
                current.setVolume(value, value);
            }
        }
        /**
         * Stores the target when not loaded; prepare then applies it, otherwise it is applied now
         * and cleared.
         */
        void seek(long value) {
            pending = value;
            if (loaded && current != null) {
                current.seekTo(value, MediaPlayer.SEEK_CLOSEST);
                pending = 0;
            }
        }
        /**
         * Records the request even when not loaded, and the status string is only changed once
         * start or pause really ran.
         */
        void play(boolean value) {
            wantsPlay = value;
            if (!loaded || current == null) {
                return;
            }
            if (value) {
                current.start();
            } else {
                current.pause();
            }
            owner.playing = value;
            owner.status = value
                    ? "Играет"
                            + (owner.trackTitle.isEmpty()
                                    ? "" : " · " + owner.trackTitle)
                    : "Пауза";
        }
        /**
         * Shuffle picks any index except the current one: with 4 items at index 2, nextInt(3)
         * gives 0 to 2, so the index becomes 3, 4 or 5 modulo 4, that is 3, 0 or 1; without
         * shuffle it steps forward and wraps.
         */
        void next() {
            if (items.size() < 2) {
                return;
            }
            owner.currentIndex = (shuffled
                    ? owner.currentIndex + 1
                            + new Random().nextInt(items.size() - 1)
                    : owner.currentIndex + 1) % items.size();
            // Clears any pending offset so the new track starts at its beginning.
            pending = 0;
            try {
                open();
            } catch (IOException error) {
                owner.playing = false;
                owner.fail("Аудиофайл недоступен. Подключите носитель или выберите файл заново.");
            }
        }
        /**
         * Resets before releasing and nulls current, so later identity checks in listeners fail
         * for the old player.
         */
        void close() {
            loaded = false;
            if (current != null) {
                current.reset();
                current.release();
                current = null;
            }
        }
    }
    /**
     * Walks the cause chain and returns the message for the first recognised network error,
     * falling back to a generic message when none matches.
     */
    private static String problem(Throwable error) {
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof HttpDataSource.InvalidResponseCodeException) {
                return "Сервер станции вернул HTTP " + ((HttpDataSource.InvalidResponseCodeException) cursor)
                        .responseCode
                        + ".";
            }
            if (cursor instanceof SSLException) {
                return "Не удалось установить защищённое соединение со станцией.";
            }
            if (cursor instanceof UnknownHostException) {
                return "Не найден адрес радиостанции.";
            }
            if (cursor instanceof SocketTimeoutException) {
                return "Радиостанция не отвечает. Можно повторить.";
            }
        }
        return "Не удалось воспроизвести звук.";
    }

    /**
     * Sets status before notifying so the callback sees the failure text; after release nothing is
     * reported.
     */
    private void fail(String message) {
        if (released) {
            return;
        }
        status = message;
        failure.accept(message);
    }
    /**
     * Throws IOException when a folder cannot be listed or a platform-route file cannot be opened.
     */
    SoundChannel(Context context, String source, boolean loop, boolean folder, Runnable prepared,
            Consumer<String> failure) throws IOException {
        this.context = context;
        this.source = source;
        this.folder = folder;
        // Folder sources are expanded to their track list here; other sources leave items null.
        List<MediaItem> items = folder ? MusicFolder.tracks(context, Uri.parse(source))
                : null;
        this.failure = failure;
        localFile = source.startsWith("content://")
                || source.startsWith("file://");
        // Local FLAC files play through the platform MediaPlayer when the
        // device lists no FLAC decoder; everything else uses ExoPlayer.
        if (localFile && needsPlatformFlac(context, source, items)) {
            player = null;
            // A single file is wrapped as a one-item list so NativeFiles handles both cases alike.
            nativeFiles = new NativeFiles(this, items == null
                    ? Collections.singletonList(MediaItem.fromUri(source))
                    : items, loop, prepared);
            main.post(monitor);
            return;
        }
        nativeFiles = null;
        // Media loads use the data-source factory supplied by NetworkAccess.
        DefaultDataSource.Factory dataFactory = NetworkAccess.media(context);
        // Builds a custom audio sink so decoded PCM passes through a tee that feeds pcmBytes and
        // peakSample.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
            @Override protected AudioSink buildAudioSink(Context renderContext,
                    boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                TeeAudioProcessor processor = new TeeAudioProcessor(
                        new TeeAudioProcessor.AudioBufferSink() {
                    @Override public void flush(int sampleRate, int channelCount,
                            int encoding) {
                    }
                    // Runs on the playback thread for every PCM buffer before it reaches the sink.
                    @Override public void handleBuffer(ByteBuffer buffer) {
                        pcmBytes += buffer.remaining();
                        if (peakSample != 0) {
                            return;
                        }
                        // A read-only view is scanned so the original buffer keeps its position
                        // for the sink; samples are read as 16-bit little-endian.
                        ByteBuffer samples = buffer.asReadOnlyBuffer()
                                .order(ByteOrder.LITTLE_ENDIAN);
                        while (samples.remaining() >= 2) {
                            int value = Math.abs(samples.getShort());
                            if (value > 0) {
                                peakSample = value;
                                return;
                            }
                        }
                    }
                });
                // Float output is turned off, matching the 16-bit reading in handleBuffer.
                return new DefaultAudioSink.Builder(renderContext)
                        .setEnableFloatOutput(false)
                        .setAudioProcessors(new AudioProcessor[] { processor })
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .build();
            }
        };
        // The player runs on the main looper; buffering keeps 5 to 16 s of data and resumes after
        // 350 ms buffered at start or 900 ms after a rebuffer.
        player = new ExoPlayer.Builder(context, renderers)
                .setLooper(main.getLooper())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(5_000, 16_000, 350, 900).build())
                .build();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        // The player itself does not manage audio focus.
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                false);
        // Video is disabled, and offload too, since offloaded audio is not decoded to PCM in the
        // app and the tee would never see it.
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                        .setAudioOffloadPreferences(
                                new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                                        .setAudioOffloadMode(TrackSelectionParameters
                                                .AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                                        .build())
                        .build());
        // Folders repeat the whole list, looping sources repeat the one item, and anything else
        // plays once.
        player.setRepeatMode(folder ? Player.REPEAT_MODE_ALL
                : loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.addListener(new Player.Listener() {
            // The pause text is only set in STATE_READY, so buffering keeps the connecting status
            // instead.
            @Override public void onIsPlayingChanged(boolean value) {
                playing = value;
                if (value) {
                    status = "Играет" + (trackTitle.isEmpty() ? ""
                            : " · " + trackTitle);
                    bufferingSince = 0;
                } else if (!released && player.getPlaybackState() == Player.STATE_READY) {
                    status = "Пауза";
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (released) {
                    return;
                }
                if (state == Player.STATE_READY) {
                    bufferingSince = 0;
                }
                // Only the first READY runs prepared; later READY states just clear the buffering
                // timer.
                if (state == Player.STATE_READY && !ready) {
                    ready = true;
                    status = "Готов";
                    prepared.run();
                } else if (state == Player.STATE_BUFFERING) {
                    status = "Подключение…";
                    if (bufferingSince == 0) {
                        bufferingSince = SystemClock.elapsedRealtime();
                    }
                } else if (state == Player.STATE_ENDED && !loop) {
                    if (localFile) {
                        status = "Готов";
                    } else {
                        fail("Станция завершила эфир.");
                    }
                }
            }
            // Keeps the index and title in step when ExoPlayer moves between folder tracks.
            @Override public void onMediaItemTransition(MediaItem mediaItem,
                    int reason) {
                currentIndex = player.getCurrentMediaItemIndex();
                trackTitle = mediaItem == null || mediaItem.mediaMetadata.title == null
                        ? "" : mediaItem.mediaMetadata.title.toString();
                if (playing) {
                    status = "Играет" + (trackTitle.isEmpty() ? ""
                            : " · " + trackTitle);
                }
            }
            // Local failures get a fixed message; network failures are classified by problem.
            @Override public void onPlayerError(PlaybackException error) {
                fail(localFile
                        ? "Аудиофайл недоступен. Подключите носитель или выберите файл заново."
                        : problem(error));
            }
        });
        // Restores the saved track and offset; an unmatched URI leaves playback at the first
        // track.
        if (folder) {
            player.setMediaItems(items);
            SharedPreferences positions = context.getSharedPreferences(
                    "music-position", Context.MODE_PRIVATE);
            String saved = positions.getString("track:" + source, "");
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).localConfiguration.uri
                        .toString().equals(saved)) {
                    player.seekTo(index, Math.max(0,
                            positions.getLong("at:" + source, 0)));
                    break;
                }
            }
        } else {
            // Sources starting with audio/ are treated as bundled asset paths.
            String value = source.startsWith("audio/")
                    ? "asset:///" + source : source;
            player.setMediaItem(MediaItem.fromUri(value));
        }
        // Preparing starts loading; posting the monitor starts the 500 ms polling loop.
        player.prepare();
        main.post(monitor);
    }

    boolean isPlaying() {
        return playing;
    }

    /**
     * On the main thread the player is read directly; elsewhere the value is the last one the
     * monitor cached, up to about 500 ms old.
     */
    long getCurrentPosition() {
        if (Looper.myLooper() == main.getLooper()) {
            return nativeFiles != null
                    ? nativeFiles.position() : player.getCurrentPosition();
        }
        return currentPosition;
    }

    void setVolume(float value) {
        if (!released) {
            // Clamps to the 0 to 1 range, so 1.4 becomes 1 and -0.2 becomes 0.
            value = Math.max(0f, Math.min(1f, value));
            if (nativeFiles != null) {
                nativeFiles.volume(value);
            } else {
                player.setVolume(value);
            }
        }
    }

    void shuffle(boolean value) {
        if (!released) {
            if (nativeFiles != null) {
                nativeFiles.shuffled = value;
            } else {
                player.setShuffleModeEnabled(value);
            }
        }
    }

    /**
     * On the ExoPlayer route a skip only happens when another item exists; with repeat-all set for
     * folders the last track wraps to the first.
     */
    void next() {
        if (!released) {
            if (nativeFiles != null) {
                nativeFiles.next();
            } else if (player.hasNextMediaItem()) {
                player.seekToNextMediaItem();
            }
        }
    }

    void start() {
        if (!released) {
            if (nativeFiles != null) {
                nativeFiles.play(true);
            } else {
                player.play();
            }
        }
    }

    void seekTo(long value) {
        if (!released) {
            if (nativeFiles != null) {
                nativeFiles.seek(Math.max(0, value));
            } else {
                player.seekTo(Math.max(0, value));
            }
        }
    }

    void pause() {
        if (!released) {
            if (nativeFiles != null) {
                nativeFiles.play(false);
            } else {
                player.pause();
            }
        }
    }

    /**
     * The track and offset are saved before released is set and the player freed, because the
     * position is still read from the live player.
     */
    void release() {
        if (released) {
            return;
        }
        MediaItem item = nativeFiles != null
                ? nativeFiles.item() : player.getCurrentMediaItem();
        // Nothing is saved before the first preparation, so an unfinished load cannot overwrite a
        // stored position.
        if (folder && ready && item != null) {
            context.getSharedPreferences("music-position",
                    Context.MODE_PRIVATE).edit()
                    .putString("track:" + source,
                            item.localConfiguration.uri.toString())
                    .putLong("at:" + source,
                            Math.max(0, getCurrentPosition())).apply();
        }
        released = true;
        playing = false;
        main.removeCallbacks(monitor);
        if (nativeFiles != null) {
            nativeFiles.close();
        } else {
            player.release();
        }
    }

    boolean platformLocal() {
        return nativeFiles != null;
    }

    /**
     * Returns true when any checked item looks like FLAC, by name or content MIME type, and the
     * device lists no FLAC decoder.
     */
    private static boolean needsPlatformFlac(Context context, String source,
            List<MediaItem> items) {
        List<MediaItem> checked = items == null
                ? Collections.singletonList(MediaItem.fromUri(source))
                : items;
        boolean flac = false;
        for (MediaItem item : checked) {
            Uri uri = item.localConfiguration.uri;
            String name = item.mediaMetadata.title == null
                    ? uri.toString() : item.mediaMetadata.title.toString();
            // The |= keeps flac true once any item matches, and later items skip the MIME lookup.
            flac |= name.toLowerCase(Locale.ROOT).endsWith(".flac");
            if (!flac && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try {
                    String type = context.getContentResolver().getType(uri);
                    flac = "audio/flac".equals(type)
                            || "audio/x-flac".equals(type);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (!flac) {
            return false;
        }
        // Probes for a regular decoder able to handle 44.1 kHz stereo FLAC; a null result means
        // none is available.
        try {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findDecoderForFormat(MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_FLAC, 44_100, 2)) == null;
        } catch (RuntimeException ignored) {
            // If the codec query itself throws, the platform route is chosen.
            return true;
        }
    }


}
