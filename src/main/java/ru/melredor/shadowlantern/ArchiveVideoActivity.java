/*
 * Plays one archive video full-screen. It resolves the embedded page URL from the intent to an HLS
 * playlist on a worker thread, opens it in an ArchiveVideo player, and reacts to the JSON events
 * the player sends back. A generation counter ties each async result and player event to the
 * session that started it, and opening, stopping and destroying all advance it so older callbacks
 * drop out. Position and finished state are written to shared preferences and recent playback on
 * pause, stop and finish. Remote keys, gestures and a transport dialog all drive the same play,
 * pause, seek and stop methods.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class ArchiveVideoActivity extends TvActivity {
    private ArchiveVideo video;
    private PackageAudioBus audio;
    private FilmOpener copyOpener;
    private TextView status;
    private Dialog controls;
    /**
     * Single thread, so stream resolutions run one at a time off the UI thread; onDestroy shuts it
     * down and interrupts any running task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Uri stream;
    private String item;
    private String title;
    private String edition;
    private long position;
    /**
     * Session token, advanced by resolveStream, openPlayable, stop and onDestroy; results and
     * events carrying an older value are ignored.
     */
    private int generation;
    private boolean ready;
    /**
     * The wish to play, kept while the player is not ready or the activity is hidden; it starts
     * true so the first video_ready starts playback.
     */
    private boolean playRequested = true;
    private boolean finished;
    private boolean stopped;
    private boolean visible;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        item = getIntent().getStringExtra("item");
        title = getIntent().getStringExtra("title");
        edition = getIntent().getStringExtra("edition");
        if (item == null) item = "";
        if (edition == null) edition = EditionState.resolve(this, item);
        // Saved state wins over the resume flag; resume reads the key that remember writes, and
        // with neither source playback starts at 0.
        if (saved != null) {
            position = saved.getLong("position");
        } else if (getIntent().getBooleanExtra("resumePlayback", false)) {
            position = getSharedPreferences("lantern", MODE_PRIVATE).getLong("video:" + item, 0L);
        }
        if (saved != null) playRequested = saved.getBoolean("playing");
        // The audio bus gets a listener that ignores every message; it is used here only to
        // publish the background record.
        audio = new PackageAudioBus(this, message -> {});
        video = new ArchiveVideo(this, audio, this::event);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        root.setFocusableInTouchMode(true);
        root.addView(video.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        status = text("", 20);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(0xffffffff);
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        HandheldUi.overlayBack(this, root);
        setContentView(root);
        root.requestFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HandheldUi.window(this, root, true);
        // Each gesture step is ten seconds, so a step count of -2 passes -20000 to seek.
        HandheldUi.viewer(root, this::showControls, steps -> seek(steps * 10000L));
        resolveStream();
    }

    private void resolveStream() {
        String embedded = getIntent().getStringExtra("video");
        // The captured token lets a later resolve, open or destroy invalidate this result before
        // it reaches the UI thread.
        int token = ++generation;
        worker.execute(() -> {
            try {
                // Any failure, including a missing video extra or a rejected source, ends in the
                // catch below and shows the generic message.
                Uri resolved = resolve(new URL(embedded));
                runOnUiThread(() -> {
                    if (generation != token || isDestroyed()) return;
                    openPlayable(resolved);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation == token && !isDestroyed()) {
                        failed("Видео сейчас недоступно. Попробуйте другую копию.");
                    }
                });
            }
        });
    }

    void openPlayable(Uri value) {
        stream = value;
        ready = false;
        stopped = false;
        // Advanced again here so player events carry the token of this open rather than of the
        // resolve that led to it.
        int token = ++generation;
        video.open(token, value.toString(), position);
    }

    private void event(String json) {
        try {
            JSONObject event = new JSONObject(json);
            // Events from superseded playback sessions are ignored.
            if (event.getInt("token") != generation || isDestroyed()) return;
            // Events without position_ms keep the last known position.
            position = event.optLong("position_ms", position);
            String name = event.getString("event");
            if ("video_ready".equals(name)) {
                ready = true;
                status.setText("");
                // Auto-play needs the activity in front, playback wanted and no dialog open;
                // otherwise onResume or Continue starts it later.
                if (visible && playRequested && controls == null) play();
            } else if ("video_finished".equals(name)) {
                finished = true;
                playRequested = false;
                EditionState.watched(this, edition, item, true);
                // remember runs after finished is set, so the stored resume position becomes 0.
                remember();
                syncBackground();
            } else if ("video_error".equals(name)) {
                failed(event.optString("message"));
            }
        } catch (JSONException ignored) {
        }
    }

    private void play() {
        // Does nothing after the video has finished; the restart action clears finished first.
        if (MediaActions.hasPanel(this) || finished) return;
        playRequested = true;
        // After stop the player is closed, so play reopens the resolved stream at the saved
        // position, or resolves again if nothing was resolved yet.
        if (stopped) {
            Uri value = stream;
            if (value == null) {
                stopped = false;
                resolveStream();
            } else {
                openPlayable(value);
            }
        } else if (ready) {
            video.control(generation, "play", 0, false);
        }
        syncBackground();
    }

    private void pause() {
        playRequested = false;
        if (ready) video.control(generation, "pause", 0, false);
        syncBackground();
    }

    private void stop() {
        // Reads the position before ready is cleared; the generation bump makes events from the
        // closing player stale.
        if (ready) position = video.position();
        playRequested = false;
        ready = false;
        stopped = true;
        ++generation;
        video.close();
        remember();
        syncBackground();
    }

    private void seek(long target) {
        // Seeks before the player is ready are dropped rather than queued.
        if (ready) video.control(generation, "seek", target, false);
    }

    private void failed(String message) {
        ready = false;
        status.setText(UiTexts.text(this, message));
    }

    /**
     * Paused when playback is not wanted or the screen is hidden; stop is set when stopped,
     * finished or hidden.
     */
    private void syncBackground() {
        try {
            audio.background(new JSONObject()
                    .put("id", item)
                    .put("kind", "film")
                    .put("paused", !playRequested || !visible)
                    .put("stop", stopped || finished || !visible)
                    .toString());
        } catch (JSONException ignored) {
        }
    }

    private void remember() {
        getSharedPreferences("lantern", MODE_PRIVATE).edit()
                .putLong("video:" + item, finished ? 0 : position)
                .apply();
        // Stores position and finished state together with the copyKey extra from the launching
        // intent.
        RecentPlayback.remember(this, "film", title, item, edition,
                getIntent().getStringExtra("copyKey"), null, 0, 1, position, finished);
    }

    private void showControls() {
        if (controls != null) return;
        // Captured before pause clears playRequested, so restorePriorPlayback knows whether
        // playback was running when the dialog opened.
        boolean returnPlayback = playRequested && !finished;
        pause();
        Map transport = new EnumMap<>(TvInterfaceEngine.Transport.class);
        if (!finished) transport.put(TvInterfaceEngine.Transport.CONTINUE,
                MediaActions.action("Продолжить", this::play));
        List actions = new ArrayList<>();
        MediaActions.steps(this, actions, "На 10 секунд назад", "На 10 секунд вперёд",
                steps -> seek(steps * 10000L));
        // Restart uses the player's repeat command when ready; otherwise it reopens the stream,
        // and because position is reset first the open starts at 0.
        actions.add(MediaActions.action("С начала", () -> {
            finished = false;
            playRequested = true;
            position = 0;
            if (ready) video.control(generation, "repeat", 0, false);
            else if (stream != null) openPlayable(stream);
        }));
        actions.add(MediaActions.action("Настройки произведения",
                () -> startActivity(new Intent(this, PlaybackSettingsActivity.class)
                        .putExtra("item", item)
                        .putExtra("title", title)
                        .putExtra("film", true)
                        .putExtra("isVideo", true))));
        // Only offered when an edition is known; request code 61 is the one onActivityResult
        // checks.
        if (!edition.isEmpty()) {
            actions.add(MediaActions.action("Сведения и копии",
                    () -> startActivityForResult(new Intent(this, EditionInfoActivity.class)
                            .putExtra("edition", edition)
                            .putExtra("choose", true), 61)));
        }
        transport.put(TvInterfaceEngine.Transport.PARAMETERS,
                MediaActions.action("Параметры", () -> bind(MediaActions.show(this,
                        "Параметры показа", actions, null), null)));
        getIntent().putExtra("viewerTitle", title);
        // Closing the transport dialog through its follow action resumes playback.
        bind(MediaActions.transport(this, transport), this::play);
        MediaActions.restorePriorPlayback(controls, returnPlayback);
    }

    private void bind(Dialog dialog, Runnable follow) {
        controls = dialog;
        MediaActions.bindTransport(dialog, () -> {
            // Only the dismissed dialog clears the field, so a newer dialog stored through the
            // last callback stays current.
            if (controls == dialog) controls = null;
        }, follow, value -> controls = value);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a dialog open, keys go to normal dispatch so the dialog receives them.
        if (controls != null) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        Runnable transport;
        switch (code) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                transport = this::showControls;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                transport = () -> seek(-10000);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                transport = () -> seek(10000);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                transport = this::play;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                transport = this::pause;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                transport = playRequested ? this::pause : this::play;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                transport = this::stop;
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Mapped keys are always consumed, but act once per press: holding right seeks 10000 ms
        // only once, and the key-up does nothing.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) transport.run();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (controls != null) controls.cancel();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Only restarts a player that is ready and was playing before the pause.
        if (ready && playRequested) play();
    }

    @Override
    protected void onPause() {
        visible = false;
        // Position and resume data are refreshed only when a player exists; otherwise the last
        // known position stands.
        if (ready) {
            position = video.position();
            video.pause();
            remember();
        }
        syncBackground();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        // Reads the live player position when ready, since the field may lag behind playback.
        saved.putLong("position", ready ? video.position() : position);
        saved.putBoolean("playing", playRequested);
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onActivityResult(int requestCode, int code, Intent result) {
        super.onActivityResult(requestCode, code, result);
        // A chosen copy opens through FilmOpener, which is kept so onDestroy can close it.
        if (requestCode == 61 && code == RESULT_OK && result != null) {
            try (CatalogStore store = new CatalogStore(this)) {
                CatalogStore.Item copy = store.copy(result.getStringExtra("copy"));
                if (copy != null) {
                    copyOpener = new FilmOpener(this, status::setText, this::finish);
                    copyOpener.openCopy(copy);
                }
            } catch (Exception error) {
                failed("Не удалось открыть копию.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Advancing first makes any pending resolve result or player event stale before resources
        // are released.
        ++generation;
        if (controls != null) controls.dismiss();
        if (copyOpener != null) copyOpener.close();
        if (video != null) video.close();
        if (audio != null) audio.close();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Rejects sources that ArchiveCatalog does not accept, then keeps the path and query after the
     * /iframe/feed prefix and appends it to the host's media path, so /iframe/feed/abc?x=1 becomes
     * /media/abc?x=1.
     */
    static Uri resolve(URL value) throws Exception {
        if (!ArchiveCatalog.officialVideo(value)) throw new IOException("Этот источник видео не поддерживается.");
        String reference = value.getFile().substring("/iframe/feed".length());
        HttpURLConnection connection = NetworkAccess.open(new URL("https://bl.webcaster.pro/media" + reference));
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        // A redirect is not followed, so it fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        byte[] body;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Video service unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 262144 bytes before each write: with 260000 bytes held, a
                    // further 4096-byte read gives 264096 and throws.
                    if (output.size() + read > 256 * 1024) throw new IOException("Video response too large");
                    output.write(buffer, 0, read);
                }
                body = output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
        XmlPullParser parser = Xml.newPullParser();
        // Document type declarations are not processed.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new ByteArrayInputStream(body), null);
        // The first track element that passes the checks is returned; rejected tracks are skipped,
        // and a document with none ends in the exception below.
        for (int node; (node = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (node == XmlPullParser.START_TAG && "track".equals(parser.getName())) {
                URL track = new URL(parser.nextText().trim());
                // Only HLS playlists served over plain HTTPS from the video host are accepted.
                if ("https".equals(track.getProtocol()) && "bl.webcaster.pro".equals(track.getHost())
                        && (track.getPort() == -1 || track.getPort() == 443)
                        && track.getUserInfo() == null && track.getPath().endsWith(".m3u8")) {
                    return Uri.parse(track.toString());
                }
            }
        }
        throw new IOException("Video playlist missing");
    }
}
