package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LanternActivity's film-player role (FilmPlayerActivity): a saved folder or package, or an
 * archive copy opened online, shown frame by frame. Frames, prefetch, offline saving and progress
 * go through PlaybackGateway, media buttons through TransportGateway's session, narration and the
 * background sound through FrameNarration and its audio bus. ArchiveReaderActivity is the viewer
 * it follows; the activity forwards its lifecycle, keys and results here.
 */
final class FilmPlayer {
    private final LanternActivity host;
    private final SharedPreferences prefs;
    /** Opens the work and decodes every frame in request order, so no frame meets a closed gateway. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PlaybackGateway gateway;
    private final int token;
    private final TransportGateway transport;
    private final OfflineDownloads downloads;
    private FrameNarration narration;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable tick = () -> move(1);
    private final Runnable downloadChanged = this::updateDownload;
    private final LanternArt artwork;
    private final LinearLayout header;
    private final TextView heading, counter, loading;
    private final VoiceProgressView voiceProgress;
    private String kind, title, key = "", edition;
    private FilmLibrary.Film saved;
    private ArchiveCatalog.Film online;
    private FilmVoicePackage.Base voiceBase;
    private int position, count, frameRequest, pendingMove;
    private boolean auto, paused, visible, panel, pendingClick, closing, resumeAfterSound;
    private long displayedAt;
    private Dialog menu;
    private FilmOpener copyOpener;
    private OfflineDownloads.Job reportedDownload;

    FilmPlayer(LanternActivity host, Bundle state) {
        this.host = host;
        Intent intent = host.getIntent();
        prefs = host.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        // The gateway names its cached frames by the token, so no open, also before a restart, reuses one.
        token = prefs.getInt("filmToken", 0) + 1;
        prefs.edit().putInt("filmToken", token).commit();
        kind = intent.getStringExtra("contentKind");
        edition = intent.getStringExtra("edition");
        paused = intent.getBooleanExtra("fallbackPaused", false);
        // Saved instance state wins; otherwise the start is decided once the work is open.
        position = state != null ? state.getInt("position") : -1;
        voiceBase = FilmVoicePackage.Base.available(json(intent.getStringExtra("voiceBase")));
        gateway = new PlaybackGateway(host);
        transport = new TransportGateway(host, this::command);
        downloads = OfflineDownloads.open(host);
        narration = new FrameNarration(host, this::schedule,
                message -> Toast.makeText(host, message, Toast.LENGTH_SHORT).show(), (voice, update) -> {
                    // Never over the viewer menu, nor while hidden or closing.
                    if (visible && !closing && !panel)
                        new AlertDialog.Builder(host).setTitle(UiTexts.text(host, "Озвучка диафильма"))
                                .setPositiveButton(UiTexts.text(host, update ? "Скачать обновление" : "Скачать озвучку"),
                                        (dialog, which) -> narration.download(voice))
                                .setNegativeButton(UiTexts.text(host, "Продолжить"), null).show();
                });
        narration.beginShow();

        FrameLayout root = new FrameLayout(host);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        root.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(24, 6, 24, 6);
        HandheldUi.headerBack(host, header);
        heading = new TextView(host);
        heading.setSingleLine();
        heading.setTextSize(18);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        counter = new TextView(host);
        counter.setTextSize(15);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(counter);
        if (HandheldUi.enabled(host))
            header.addView(ArchiveReaderActivity.button(host, UiTexts.text(host, "Управление"), this::viewerMenu));
        layout.addView(header, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout viewport = new FrameLayout(host);
        layout.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
        artwork = new LanternArt(host, LanternArt.IMPORT, 0, 0);
        viewport.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        HandheldUi.viewer(artwork, this::viewerMenu, this::move);
        loading = new TextView(host);
        loading.setGravity(Gravity.CENTER);
        loading.setTextColor(0xffffefcc);
        loading.setTextSize(20);
        viewport.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        voiceProgress = new VoiceProgressView(host, narration::retry);
        voiceProgress.mount(root, 12);
        narration.progress(voiceProgress::stream);
        host.setContentView(root);
        host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HandheldUi.window(host, root, true);
        worker.execute(this::open);
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception absent) {
            return null;
        }
    }

    /** Runs on the worker: finds the copy the intent names and opens it through the gateway. */
    private void open() {
        Intent intent = host.getIntent();
        try {
            JSONObject spec = new JSONObject();
            if (intent.hasExtra("onlineFilm")) {
                online = RemoteFilm.load(host, intent.getStringExtra("onlineFilm"));
                if (online == null) throw new IOException("Архивная копия недоступна. Откройте ленту из каталога ещё раз.");
                // The gateway finds the copy again in the catalogue by its edition and copy key.
                spec.put("kind", kind == null ? online.kind : kind).put("title", online.title)
                        .put("id", edition == null ? "" : edition).put("copy_key", intent.getStringExtra("copyKey"));
            } else {
                saved = savedFilm(intent);
                spec.put("kind", saved.kind).put("title", saved.title)
                        .put("id", saved.sourceKey != null ? saved.sourceKey : "local:" + saved.id)
                        .put("copies", new JSONArray().put(new JSONObject().put("path", saved.origin.getPath())));
            }
            // Claiming the token makes it the gateway's current one.
            gateway.cancel(token);
            JSONObject ready = gateway.open(spec, token);
            String resolved = edition != null ? edition : EditionState.resolve(host, ready.optString("key"));
            // A package's archive clips are read from its unpacked copy, which open() has just made.
            if (saved != null && saved.packaged) saved = FilmPackages.prepare(host, saved);
            FilmVoicePackage.Base base = voiceBase != null ? voiceBase
                    : FilmVoicePackage.Base.available(ready.optJSONObject("voice_base"));
            host.runOnUiThread(() -> {
                if (closing) return;
                kind = ready.optString("kind");
                title = ready.optString("title");
                key = ready.optString("key");
                count = ready.optInt("count");
                edition = resolved;
                voiceBase = base;
                if (voiceBase != null) voiceProgress.bind(FilmVoices.get(host).transfer(voiceBase));
                heading.setText(title);
                // Frames are counted from 0 here; the gateway's stored position from 1.
                if (position < 0) position = intent.getBooleanExtra(RecentPlayback.EXTRA_RESUME, false)
                        ? ready.optInt("position", 1) - 1 : intent.getIntExtra("fallbackFrame", 0);
                position = Math.max(0, Math.min(position, count - 1));
                settings();
                render();
            });
        } catch (Exception error) {
            host.runOnUiThread(() -> {
                if (closing) return;
                loading.setText(UiMessages.failure(error, "Не удалось открыть ленту."));
                loading.setVisibility(View.VISIBLE);
            });
        }
    }

    /** The saved folder or package: by its path, or by its id in the library and on the USB drive. */
    private FilmLibrary.Film savedFilm(Intent intent) throws Exception {
        String path = intent.getStringExtra("savedFilmPath");
        FilmLibrary.Film film = null;
        if (path == null) {
            List<FilmLibrary.Film> films = new ArrayList<>(FilmLibrary.open(host.getFilesDir()).list());
            films.addAll(MediaShelf.usbFilms(host));
            for (FilmLibrary.Film listed : films)
                if (listed.id.equals(intent.getStringExtra("savedFilm"))) film = listed;
        } else {
            File file = MediaShelf.resolve(host, path);
            film = file == null ? null : file.isFile() ? FilmPackages.read(file) : FilmLibrary.readSaved(file);
        }
        if (film == null) throw new IOException("Накопитель извлечён или сохранённая копия недоступна.");
        return film;
    }

    private boolean slides() {
        return "slides".equals(kind);
    }

    private void move(int delta) {
        if (count < 1) return;
        int target = Math.min(count - 1, Math.max(0, position + delta));
        if (target == position) {
            // An end of the film stops the automatic showing.
            if (auto) {
                auto = false;
                refreshLabel();
            }
            schedule();
            return;
        }
        narration.stop();
        position = target;
        pendingMove = delta;
        pendingClick = true;
        render();
    }

    /** Only the latest request is shown, so a held key skips the frames it passed. */
    private void render() {
        int target = position, request = ++frameRequest;
        refreshLabel();
        clock.removeCallbacks(tick);
        worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(gateway.frame(token, target, request).getString("path"));
            } catch (Exception unreadable) {
                // Shown as the missing-frame state below.
            }
            Bitmap ready = bitmap;
            host.runOnUiThread(() -> {
                if (closing || request != frameRequest) {
                    if (ready != null) ready.recycle();
                    return;
                }
                if (ready != null) {
                    remember(target);
                    boolean click = pendingClick;
                    pendingClick = false;
                    artwork.present(ready, target, pendingMove,
                            click ? PlaybackSettings.transition(prefs, key, slides()) : 0,
                            click ? () -> narration.click(key) : null);
                    pendingMove = 0;
                    gateway.seen(token, target);
                }
                loading.setText(UiTexts.text(host, "Не удалось отобразить кадр."));
                loading.setVisibility(ready == null ? View.VISIBLE : View.GONE);
                if (ready != null) {
                    displayedAt = SystemClock.uptimeMillis();
                    mix();
                    narrate(target);
                }
                schedule();
            });
        });
    }

    /** Progress is kept only for frames that were shown, so a broken frame keeps the last good one. */
    private void remember(int index) {
        boolean last = index == count - 1;
        try {
            gateway.history(new JSONObject().put("key", key).put("index", index)
                    .put("id", edition.isEmpty() ? key : edition));
        } catch (Exception ignored) {
            // RecentPlayback below still keeps the row.
        }
        RecentPlayback.remember(host, kind, title, key, edition, host.getIntent().getStringExtra("copyKey"),
                saved == null ? null : saved.origin.getPath(), index, count, 0L, last);
        if (last) EditionState.watched(host, edition, key, true);
    }

    /** The archive's own clip when it is the chosen source, else the voice package's frame. */
    private void narrate(int index) {
        if (saved != null && saved.hasArchiveAudio()
                && ArchiveFilmSound.preferred(host, saved.archiveSoundId(), false, voiceBase)) {
            narration.showArchive(saved, index);
        } else if (online != null && host.getIntent().getBooleanExtra(FilmOpener.EXTRA_ARCHIVE_SOUND, false)
                && online.archiveAudio.length == count
                && ArchiveFilmSound.preferred(host, online.id, false, voiceBase)) {
            narration.showArchive(online, index);
        } else if (voiceBase != null && voiceBase.frames == count) {
            narration.show(voiceBase, index);
        }
    }

    /** Narration, background sound and the media session follow visibility, pause and the menu. */
    private void mix() {
        if (count == 0) return;
        boolean held = !visible || paused || panel;
        narration.pause(held);
        narration.mix(visible, held, kind, key);
        try {
            transport.state(new JSONObject().put("active", true).put("status", held ? "paused" : "playing")
                    .put("title", title).put("can_next", position < count - 1)
                    .put("can_previous", position > 0).toString());
        } catch (Exception ignored) {
            // The session keeps its last state.
        }
    }

    private void schedule() {
        clock.removeCallbacks(tick);
        // Automatic showing waits for the menu, a pause, a missing frame and the frame's narration.
        if (visible && auto && !panel && !paused && count > 0
                && loading.getVisibility() != View.VISIBLE && !narration.waiting()) {
            clock.postDelayed(tick, Math.max(0, PlaybackSettings.interval(prefs, key) * 1000L
                    - (SystemClock.uptimeMillis() - displayedAt)));
        }
    }

    private void refreshLabel() {
        counter.setText(count > 0 ? (position + 1) + " / " + count
                + (auto ? "   ·   " + UiTexts.text(host, "Авто") : "") : "");
    }

    /** The per-work settings, read again whenever the screen returns. */
    private void settings() {
        header.setVisibility(PlaybackSettings.flag(prefs, key, "clean", false) ? View.GONE : View.VISIBLE);
        artwork.backdrop(PlaybackSettings.number(prefs, key, "backdrop", 0));
        artwork.showPerforation(!slides() && PlaybackSettings.flag(prefs, key, "perforation", false));
        auto = PlaybackSettings.flag(prefs, key, "auto", false);
        refreshLabel();
        mix();
        schedule();
    }

    private void updateDownload() {
        if (!visible) return;
        OfflineDownloads.Job job = downloads.job(key);
        // Each finished job is told once.
        if (job == null || job.running || job == reportedDownload) return;
        reportedDownload = job;
        Toast.makeText(host, UiTexts.text(host, job.error.isEmpty()
                ? "Лента сохранена для просмотра без интернета." : job.error), Toast.LENGTH_SHORT).show();
    }

    private void download() {
        if (count == 0) {
            Toast.makeText(host, UiTexts.text(host, "Лента ещё открывается. Попробуйте через несколько секунд."),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        worker.execute(() -> {
            try {
                gateway.save(token);
                host.runOnUiThread(downloadChanged);
            } catch (Exception error) {
                host.runOnUiThread(() -> Toast.makeText(host,
                        UiMessages.failure(error, "Не удалось сохранить ленту."), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private String favoriteName() {
        return EditionState.favorite(host, edition, key) ? "Убрать из избранного" : "В избранное";
    }

    private void favorite() {
        boolean enabled = !EditionState.favorite(host, edition, key);
        EditionState.favorite(host, edition, key, enabled);
        if (enabled) download();
    }

    private void viewerMenu() {
        // Nothing to act on before the work is open.
        if (panel || count == 0) return;
        boolean wasPlaying = !paused;
        paused = true;
        panel = true;
        mix();
        schedule();
        List<MediaActions.Action> actions = new ArrayList<>();
        MediaActions.steps(host, actions, "Предыдущий кадр", "Следующий кадр", this::move);
        actions.add(MediaActions.action("С начала", () -> {
            position = 0;
            render();
            resumePlayback();
        }));
        actions.add(MediaActions.action(online != null ? downloads.label(online) : downloads.label(key), this::download));
        actions.add(MediaActions.action(favoriteName(), this::favorite));
        actions.add(MediaActions.action("Настройки произведения", () ->
                host.startActivity(new Intent(host, PlaybackSettingsActivity.class).putExtra("item", key)
                        .putExtra("title", title).putExtra("film", true).putExtra("contentKind", kind))));
        if (!edition.isEmpty()) {
            actions.add(MediaActions.action("Сведения и копии", () ->
                    host.startActivityForResult(new Intent(host, EditionInfoActivity.class)
                            .putExtra("edition", edition).putExtra("choose", true), 61)));
        }
        actions.add(MediaActions.action("Общие настройки", () ->
                host.startActivity(new Intent(host, AppSettingsActivity.class).putExtra("contentKind", kind))));
        actions.add(MediaActions.action("К списку произведений", host::finish));
        EnumMap<TvInterfaceEngine.Transport, MediaActions.Action> roles = new EnumMap<>(TvInterfaceEngine.Transport.class);
        roles.put(TvInterfaceEngine.Transport.CONTINUE, MediaActions.action("Продолжить", this::resumePlayback));
        roles.put(TvInterfaceEngine.Transport.MODE, MediaActions.mode(auto, enabled -> {
            auto = enabled;
            prefs.edit().putBoolean(PlaybackSettings.key(key, "auto"), auto).apply();
            refreshLabel();
            schedule();
        }));
        roles.put(TvInterfaceEngine.Transport.AUDIO, MediaActions.action("Звук", () -> {
            JSONObject work = new JSONObject();
            try {
                work.put("id", key).put("kind", kind);
                if (voiceBase != null) work.put("voice_base", voiceBase.json());
            } catch (Exception ignored) {
                // The page opens for the work without its voice.
            }
            resumeAfterSound = wasPlaying;
            host.startActivity(NativeOptionsActivity.intent(host, "sound", work));
        }));
        roles.put(TvInterfaceEngine.Transport.PARAMETERS, MediaActions.action("Параметры",
                () -> bindMenu(MediaActions.show(host, "Параметры показа", actions, null), null)));
        host.getIntent().putExtra("viewerTitle", title);
        bindMenu(MediaActions.transport(host, roles, header.getVisibility() == View.GONE ? host::finish : null),
                this::resumePlayback);
        MediaActions.restorePriorPlayback(menu, wasPlaying);
    }

    private void resumePlayback() {
        // Another open panel keeps the film paused.
        if (MediaActions.hasPanel(host)) return;
        paused = false;
        mix();
        schedule();
    }

    private void bindMenu(Dialog overlay, Runnable body) {
        menu = overlay;
        panel = true;
        MediaActions.bindTransport(overlay, () -> {
            // A panel already replaced by another leaves the newer one's state alone.
            if (menu == overlay) {
                menu = null;
                panel = false;
                mix();
                schedule();
            }
        }, body, null);
    }

    /** Media buttons, from the keys below or from the session, as TransportGateway reports them. */
    private void command(String json) {
        if (panel) return;
        JSONObject event = json(json);
        int code = event.optInt("code");
        String name = event.optString("code");
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || name.equals("skip_next") || name.equals("fast_forward")) {
            move(1);
        } else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS || code == KeyEvent.KEYCODE_MEDIA_REWIND
                || name.equals("skip_previous") || name.equals("rewind")) {
            move(-1);
        } else {
            // Stop and pause hold the film; play-pause toggles.
            paused = code == KeyEvent.KEYCODE_MEDIA_STOP || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || name.equals("stop") || name.equals("pause")
                    || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !paused;
            mix();
            schedule();
        }
    }

    /** True when the player took the key; the rest go to the activity's own dispatch. */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        // Media keys, repeats and key-ups included, go to the session so the system does not act on them too.
        if (!panel && (code >= KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && code <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            transport.key(event);
            return true;
        }
        // With a menu open the dialog handles navigation.
        if (panel || !(code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MENU)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_MENU)
                viewerMenu();
            else
                move(code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
        }
        return true;
    }

    /** Back closes an open menu before it leaves the film. */
    boolean back() {
        if (!panel || menu == null) return false;
        menu.cancel();
        return true;
    }

    void save(Bundle state) {
        state.putInt("position", position);
    }

    void resume() {
        CinemaTheme.apply(host);
        header.setBackgroundColor(CinemaTheme.BACK);
        ArchiveReaderActivity.themeText(header);
        visible = true;
        transport.foreground(true);
        downloads.observe(downloadChanged);
        downloadChanged.run();
        // Returning from a settings screen leaves panel set though no panel is open.
        if (!MediaActions.hasPanel(host)) {
            if (menu != null && menu.isShowing()) menu.dismiss();
            panel = false;
        }
        if (resumeAfterSound) {
            resumeAfterSound = false;
            if (!panel) paused = false;
        }
        if (count > 0) settings();
    }

    void pause() {
        visible = false;
        transport.foreground(false);
        downloads.forget(downloadChanged);
        clock.removeCallbacks(tick);
        // Hidden, the film holds its narration and its background sound stops.
        mix();
    }

    void result(int code, int result, Intent data) {
        // 61 is "Сведения и копии": the chosen copy opens in place of this one.
        if (code != 61 || result != android.app.Activity.RESULT_OK || data == null) return;
        try (CatalogStore store = new CatalogStore(host)) {
            CatalogStore.Item copy = store.copy(data.getStringExtra("copy"));
            if (copy != null) {
                if (copyOpener != null) copyOpener.close();
                copyOpener = new FilmOpener(host, message ->
                        Toast.makeText(host, message, Toast.LENGTH_SHORT).show(), host::finish);
                copyOpener.openCopy(copy);
            }
        } catch (Exception error) {
            Toast.makeText(host, UiTexts.text(host, "Не удалось открыть копию."), Toast.LENGTH_SHORT).show();
        }
    }

    void close() {
        MediaActions.release(host);
        if (copyOpener != null) copyOpener.close();
        // Frames still in flight drop their result from here on.
        closing = true;
        clock.removeCallbacks(tick);
        worker.execute(gateway::close);
        worker.shutdown();
        transport.close();
        voiceProgress.close();
        narration.close();
    }
}
