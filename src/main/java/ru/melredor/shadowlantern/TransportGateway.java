/*
 * Bridges a MediaSession to a JSON event stream. Transport callbacks and hardware media keys
 * become media_command events passed to the consumer, while JSON snapshots sent to state drive the
 * session's playback state, allowed actions and title. Commands are forwarded only while the app
 * is in the foreground, the last snapshot says active, and close has not run. state, foreground
 * and close post their work to the main looper, where the session callbacks also run, so those
 * updates change the flags and snapshot on one thread.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.function.Consumer;

import org.json.JSONObject;

final class TransportGateway {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaSession session;
    private final Consumer<String> events;
    private boolean foreground;
    private boolean active;
    private boolean closed;
    private JSONObject snapshot = new JSONObject();

    TransportGateway(Activity owner, Consumer<String> events) {
        this.events = events;
        session = new MediaSession(owner, "TenyPlayback");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Callbacks run on the main handler passed below; media button intents go through key
        // instead of the default dispatch.
        session.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                return event != null && key(event);
            }
            @Override public void onPlay() { command("play"); }
            @Override public void onPause() { command("pause"); }
            @Override public void onStop() { command("stop"); }
            @Override public void onSkipToNext() { command("skip_next"); }
            @Override public void onSkipToPrevious() { command("skip_previous"); }
            @Override public void onFastForward() { command("fast_forward"); }
            @Override public void onRewind() { command("rewind"); }
        }, main);
    }

    /**
     * Dropped unless foreground, active and not closed; a JSON failure is ignored.
     */
    private void command(String code) {
        if (!foreground || !active || closed) return;
        try { events.accept(new JSONObject().put("event", "media_command")
                .put("source", "session").put("code", code).toString()); }
        catch (Exception ignored) { }
    }

    /**
     * Returns false for non-media keys so the caller can handle them, and also while commands are
     * not accepted. Accepted keys are consumed on both down and up, but only the first ACTION_DOWN
     * of a press is sent. The token joins key code and down time, which stay the same for every
     * event of one press.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && code != KeyEvent.KEYCODE_MEDIA_PLAY
                && code != KeyEvent.KEYCODE_MEDIA_PAUSE
                && code != KeyEvent.KEYCODE_MEDIA_STOP
                && code != KeyEvent.KEYCODE_MEDIA_NEXT
                && code != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && code != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && code != KeyEvent.KEYCODE_MEDIA_REWIND) return false;
        if (!foreground || !active || closed) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            try { events.accept(new JSONObject().put("event", "media_command")
                    .put("source", "android").put("code", code)
                    .put("token", code + ":" + event.getDownTime()).toString()); }
            catch (Exception ignored) { }
        }
        return true;
    }

    /**
     * JSON that fails to parse leaves the previous snapshot and active flag in place.
     */
    void state(String json) {
        main.post(() -> {
            if (closed) return;
            try { snapshot = new JSONObject(json); active = snapshot.optBoolean("active"); apply(); }
            catch (Exception ignored) { }
        });
    }

    void foreground(boolean value) {
        main.post(() -> {
            if (closed) return;
            foreground = value;
            apply();
        });
    }

    private void apply() {
        // The session is active only while both flags hold.
        session.setActive(active && foreground);
        String status = snapshot.optString("status");
        // A missing or unknown status maps to paused; stopped and finished both map to stopped.
        int state = status.equals("playing") ? PlaybackState.STATE_PLAYING
                : status.equals("stopped") || status.equals("finished")
                ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_PAUSED;
        // Play, pause, stop and play-pause are always offered; next and fast forward need
        // can_next, previous and rewind need can_previous.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE;
        if (snapshot.optBoolean("can_next")) actions |= PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_FAST_FORWARD;
        if (snapshot.optBoolean("can_previous")) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_REWIND;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, snapshot.optLong("elapsed"), state == PlaybackState.STATE_PLAYING ? 1.0f : 0.0f)
                .build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, snapshot.optString("title"))
                .build());
    }

    /**
     * closed is set before release, so state or foreground tasks posted later return without
     * touching the released session.
     */
    void close() {
        main.post(() -> {
            closed = true;
            active = false;
            session.setActive(false);
            session.release();
        });
    }
}
