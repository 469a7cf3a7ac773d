/*
 * Plays one video at a time with ExoPlayer on a TextureView inside a black layer and reports
 * progress as JSON strings through the events consumer. Each entry point posts its work to the
 * main looper, and the player is built on that looper, so the fields and the player are only
 * touched there. Each open claims a token, calls that carry another token are ignored, and the
 * listener drops callbacks from a player that has since been replaced. view must run before open
 * because open binds picture to the player. PackageAudioBus is asked through beginVideo before
 * each play, and endVideo is called when a player is released.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveVideo {
    private final Activity activity;
    private final PackageAudioBus audio;
    private final Consumer<String> events;
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout layer;
    private TextureView picture;
    private ExoPlayer player;
    /**
     * -1 while no player is open; announced marks that video_ready was sent for the current
     * player, and finished stays true from the end of playback until a repeat or a release.
     */
    private int owner = -1;
    private boolean announced;
    private boolean finished;
    /**
     * Sends a position event every 750 ms while playing and stops rescheduling itself once the
     * player is gone or paused; onIsPlayingChanged starts it again.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) return;
            emit("video_position", "");
            main.postDelayed(this, 750);
        }
    };

    ArchiveVideo(Activity activity, PackageAudioBus audio, Consumer<String> events) {
        this.activity = activity;
        this.audio = audio;
        this.events = events;
    }

    /**
     * The layer and its children are hidden from accessibility; picture stays invisible until the
     * player is ready or a layout call places it, and every relayout refits the picture.
     */
    View view() {
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.BLACK);
        layer.setFocusable(false);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        picture = new TextureView(activity);
        picture.setVisibility(View.INVISIBLE);
        layer.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        picture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
        return layer;
    }

    void open(int token, String url, long position) {
        open(token, MediaItem.fromUri(Uri.parse(url)), position, null, true);
    }

    /**
     * Releasing first ends the previous player and its audio claim before a new one is built. The
     * media source defaults to NetworkAccess, audio focus is left to the bus (false), and a
     * negative start position is clamped to 0.
     */
    void open(int token, MediaItem item, long position, DataSource.Factory source, boolean captions) {
        main.post(() -> {
            release();
            owner = token;
            ExoPlayer.Builder builder = new ExoPlayer.Builder(activity).setLooper(main.getLooper());
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(
                source == null ? NetworkAccess.media(activity) : source));
            player = builder.build();
            player.setAudioAttributes(AudioAttributes.DEFAULT, false);
            captionTrack(captions);
            ElapsedListener listener = new ElapsedListener(player);
            player.addListener(listener);
            player.setVideoTextureView(picture);
            player.setMediaItem(item, Math.max(0, position));
            player.prepare();
        });
    }

    void captions(int token, boolean enabled) {
        main.post(() -> {
            if (player != null && token == owner) captionTrack(enabled);
        });
    }

    private void captionTrack(boolean enabled) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled).build());
    }

    /**
     * Values are fractions of the layer's size: a 1000×600 layer with left 0.1 and width 0.5 gives
     * a 100 px margin and a 500 px width. The call is dropped while the layer is unmeasured.
     */
    void layout(int token, float left, float top, float width, float height) {
        main.post(() -> {
            if (owner != token || layer == null || width <= 0 || height <= 0) return;
            int parentWidth = layer.getWidth();
            int parentHeight = layer.getHeight();
            if (parentWidth == 0 || parentHeight == 0) return;
            FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(parentWidth * width)),
                Math.max(1, Math.round(parentHeight * height)));
            size.leftMargin = Math.round(parentWidth * left);
            size.topMargin = Math.round(parentHeight * top);
            picture.setLayoutParams(size);
            picture.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Volume is set before the switch, so even an unknown command applies the muted state.
     */
    void control(int token, String command, long value, boolean muted) {
        main.post(() -> {
            if (player == null || token != owner) return;
            player.setVolume(muted ? 0 : 1);
            switch (command) {
                case "play" -> {
                    // A finished video only restarts through "repeat".
                    if (finished) {
                    } else if (audio.beginVideo(this::pauseNow)) player.play();
                    else emit("video_error", "Не удалось получить доступ к звуковому выходу.");
                }
                // Both pause and stop keep the player open, and the position is reported right
                // after.
                case "pause", "stop" -> {
                    pauseNow();
                    emit("video_position", "");
                }
                case "seek_to" -> seek(value);
                case "seek" -> seek(player.getCurrentPosition() + value);
                // Clears finished so that "play" works again afterwards; unlike "play", a refused
                // beginVideo sends no error here.
                case "repeat" -> {
                    finished = false;
                    player.seekTo(0);
                    if (audio.beginVideo(this::pauseNow)) player.play();
                }
                default -> {
                }
            }
        });
    }

    /**
     * Clamps to 0 and duration − 1, with no upper bound while the duration is unknown: duration
     * 10000 and target 12000 give 9999.
     */
    private void seek(long target) {
        long duration = player.getDuration();
        long end = duration == C.TIME_UNSET ? Long.MAX_VALUE : Math.max(0, duration - 1);
        player.seekTo(Math.min(end, Math.max(0, target)));
    }

    /**
     * Letterboxes by scaling around the centre: a 1000×500 view (ratio 2) with a 16:9 video gives
     * relative ≈ 0.889, so x scales by 0.889 and y stays 1.
     */
    private void fit() {
        if (player == null || picture == null || picture.getWidth() == 0 || picture.getHeight() == 0) return;
        VideoSize size = player.getVideoSize();
        if (size.width == 0 || size.height == 0) return;
        float width = picture.getWidth();
        float height = picture.getHeight();
        float video = size.width * size.pixelWidthHeightRatio / size.height;
        float relative = video / (width / height);
        Matrix matrix = new Matrix();
        matrix.setScale(Math.min(1, relative), Math.min(1, 1 / relative), width / 2, height / 2);
        picture.setTransform(matrix);
    }

    private void pauseNow() {
        if (player != null) player.pause();
    }

    void pause() { main.post(this::pauseNow); }

    /**
     * Returns 0 without a player and never a negative value.
     */
    long position() {
        return player == null ? 0 : Math.max(0, player.getCurrentPosition());
    }

    void close() { main.post(this::release); }

    /**
     * player is cleared before the old one is released, so callbacks from it fail the player ==
     * session checks; endVideo runs only if a player existed.
     */
    private void release() {
        main.removeCallbacks(clock);
        ExoPlayer old = player;
        player = null;
        owner = -1;
        announced = false;
        finished = false;
        if (old != null) {
            old.release();
            audio.endVideo();
        }
        if (picture != null) picture.setVisibility(View.INVISIBLE);
    }

    /**
     * Silent while no player exists; an unknown duration is negative and is reported as 0.
     */
    private void emit(String name, String value) {
        if (player == null) return;
        try {
            events.accept(new JSONObject()
                .put("event", name)
                .put("token", owner)
                .put("position_ms", Math.max(0, player.getCurrentPosition()))
                .put("duration_ms", Math.max(0, player.getDuration()))
                .put("message", value)
                .toString());
        } catch (JSONException ignored) {
        }
    }

    private final class ElapsedListener implements Player.Listener {
        private final ExoPlayer session;

        ElapsedListener(ExoPlayer session) { this.session = session; }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (player != session) return;
            // The picture is shown and video_ready sent only on the first ready state of each
            // player.
            if (state == Player.STATE_READY && !announced) {
                picture.setVisibility(View.VISIBLE);
                announced = true;
                emit("video_ready", "");
            }
            if (state == Player.STATE_ENDED && !finished) {
                finished = true;
                emit("video_finished", "");
            }
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            if (player != session) return;
            // Removing the clock before posting it keeps a single 750 ms chain running.
            main.removeCallbacks(clock);
            if (playing) main.post(clock);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo latest,
            int reason) {
            if (player == session && announced) emit("video_position", "");
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (player != session) return;
            // The error is sent before release because emit needs the player that release clears.
            emit("video_error", "Видео сейчас недоступно. Попробуйте другую копию.");
            release();
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (player == session) fit();
        }

        /**
         * Cue texts are joined with newlines; when no cue has text, an empty message is still
         * sent.
         */
        @Override
        public void onCues(CueGroup group) {
            if (player != session) return;
            StringBuilder text = new StringBuilder();
            for (Cue cue : group.cues) {
                if (cue.text == null) continue;
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            }
            emit("video_cues", text.toString());
        }
    }
}
