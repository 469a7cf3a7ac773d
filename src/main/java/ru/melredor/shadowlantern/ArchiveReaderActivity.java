/*
 * Shows a PDF filmstrip one page at a time as full-screen frames, with manual stepping, timed
 * auto-advance, narration, offline saving and a TV-style control menu. onCreate checks the intent,
 * restores the frame index and builds the views, then a single worker thread downloads the PDF and
 * opens a PdfRenderer before handing the page count back to the UI thread. render() decodes pages
 * on that worker and presents only the newest request, and schedule() re-arms the auto-advance
 * timer after each state change. The position, count, paused, panel and visible fields are shared
 * between these paths, and the closing flag makes worker callbacks that arrive after onDestroy do
 * nothing.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ArchiveReaderActivity extends AdaptiveActivity {
    /**
     * All PDF work runs on this one thread: download, opening, page decoding and the final close.
     * Tasks run one at a time in submission order, so the renderer is never used from two threads
     * at once, and the close queued in onDestroy runs after any decode already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance, so that observe in onResume and forget in onPause register and
     * remove the same listener object.
     */
    private final Runnable downloadChanged = this::updateDownload;
    private TextView heading;
    private TextView counter;
    private TextView loading;
    private PdfRenderer document;
    private LanternArt artwork;
    private SharedPreferences prefs;
    private String id;
    private String edition = "";

    private OfflineDownloads downloads;
    private OfflineDownloads.Job reportedDownload;
    /**
     * Reports a finished download job for this film once. It returns while the screen is hidden,
     * when there is no job, while the job is still running, or when this same job object was
     * already reported. An empty error string counts as success.
     */
    private void updateDownload() {
        if (!visible) return;
        OfflineDownloads.Job job = downloads.job(settingsKey());
        if (job == null || job.running || job == reportedDownload) return;
        reportedDownload = job;
        Toast.makeText(this, UiTexts.text(this, job.error.isEmpty()
                ? "Лента сохранена для просмотра без интернета."
                : job.error), Toast.LENGTH_SHORT).show();
    }
    private File pdf;
    private String title;
    /**
     * position is the zero-based frame index and count is the page count, which stays 0 until the
     * PDF opens. frameRequest numbers render requests. pendingMove holds the step of the last
     * move, which is passed to the artwork as the transition direction.
     */
    private int position, count, frameRequest, pendingMove;
    /**
     * panel is true while a menu overlay is open. closing is set in onDestroy so that late worker
     * callbacks return without touching the views.
     */
    private boolean auto, paused, visible, panel, pendingClick, closing;
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Auto-advance step. At the last frame, move turns auto mode off instead of wrapping around.
     */
    private final Runnable tick = () -> move(1);
    /**
     * Re-applies the theme every 30 seconds while visible by reposting itself. onPause removes it,
     * and the visible check stops a run that was already queued.
     */
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            applyTheme();
            clock.postDelayed(this, 30000);
        }
    };
    private Dialog menu;

    private FilmLibrary library;
    private FrameCache cache;
    private boolean resumeAfterSound;
    private FilmOpener copyOpener;
    private FilmVoicePackage.Base voiceBase;
    private FrameNarration narration;
    private VoiceProgressView voiceProgress;

    // Keeps narration in step with visibility, pause and menu state.
    private void mix() {
        // Narration is paused whenever the screen is hidden, the viewer is paused or a menu is
        // open.
        FrameNarration current = narration;
        if (current == null) return;
        current.pause(!visible || paused || panel);
        current.mix(visible, !visible || paused || panel, "film", settingsKey());
    }

    private CatalogStore.Item siteCopy() {
        return SiteFilmPackages.copy(this, getIntent().getStringExtra("copyKey"), false);
    }

    /**
     * When a site package copy is available, obtains it on the worker and replaces this activity
     * with the MediaShelf player at the current frame and pause state. It returns true as soon as
     * the work is queued. It returns false when no usable copy exists, so the caller can show its
     * own error.
     */
    private boolean fallback() {
        CatalogStore.Item copy = siteCopy();
        if (copy == null || !SiteFilmPackages.available(copy)) return false;
        // Taken on the UI thread now, so moves made during the download do not change the frame
        // handed over.
        int restored = position;
        worker.execute(() -> {
            try {
                FilmLibrary.Film film = SiteFilmPackages.obtain(this, copy, false, null);
                runOnUiThread(() -> {
                    if (closing) return;
                    startActivity(MediaShelf.open(this, film)
                            .putExtra("copyKey", copy.copyKey)
                            .putExtra("contentKind", copy.kind)
                            .putExtra("fallbackFrame", restored)
                            .putExtra("fallbackPaused", paused)
                            .putExtra("openWithFilmNarration",
                                    getIntent().getBooleanExtra("openWithFilmNarration", false)));
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!closing) {
                        // The handoff failed, so the error stays in the loading overlay over the
                        // viewport.
                        loading.setText(UiMessages.failure(error,
                                "Не удалось сохранить ленту."));
                        loading.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        return true;
    }

    private void applyTheme() {
        CinemaTheme.apply(this);
        header.setBackgroundColor(CinemaTheme.BACK);
        themeText(header);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        // The id must be exactly 36 characters of lowercase hex digits and hyphens, and a title
        // must be present. Otherwise the activity finishes before any setup, which lets the code
        // below assume that both are non-null.
        if (id == null || !id.matches("[0-9a-f-]{36}") || title == null) {
            finish();
            return;
        }
        edition = getIntent().getStringExtra("edition");
        if (edition == null) edition = EditionState.resolve(this, settingsKey());
        // A saved instance state takes priority. Without one, resumePlayback reads the frame
        // stored under "frame:neb:<id>", then "neb-frame:<id>", then 0. The value is not checked
        // here; it is clamped once the page count is known.
        if (saved != null) {
            position = saved.getInt("position");
        } else if (getIntent().getBooleanExtra("resumePlayback", false)) {
            position = prefs.getInt("frame:" + settingsKey(),
                    prefs.getInt("neb-frame:" + id, 0));
        }
        library = FilmLibrary.open(getFilesDir());
        library.setLimit(StoragePolicy.saved(prefs));
        library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
        cache = FrameCache.open(getCacheDir(), library);
        cache.setLimit(StoragePolicy.temporary(prefs));
        downloads = OfflineDownloads.open(this);
        // Any failure to read or parse the extra leaves voiceBase null. Later code treats null as
        // having no voice data: no per-frame narration and a plain PDF download.
        try {
            voiceBase = FilmVoicePackage.Base.available(new JSONObject(getIntent().getStringExtra("voiceBase")));
        } catch (Exception ignored) {
            // The voice base is optional.
        }
        // schedule is passed in so narration can re-arm auto-advance when it stops waiting. The
        // third callback offers a voice download or update, but only while the screen is visible,
        // not closing and no menu is open.
        narration = new FrameNarration(this, this::schedule,
                message -> Toast.makeText(
                        this, message, Toast.LENGTH_SHORT).show(), (voice, update) -> {
                    if (visible && !closing && !panel)
                        new AlertDialog.Builder(this).setTitle(UiTexts.text(this, "Озвучка диафильма"))
                                .setPositiveButton(UiTexts.text(this, update
                                        ? "Скачать обновление" : "Скачать озвучку"),
                                        (dialog, which) -> narration.download(voice))
                                .setNegativeButton(UiTexts.text(this, "Продолжить"), null).show();
                });
        narration.beginShow();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        artwork = new LanternArt(this, LanternArt.IMPORT, 0, 0);
        artwork.showPerforation(prefs.getBoolean("perforation", false));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        root.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(24, 6, 24, 6);
        HandheldUi.headerBack(this, header);
        heading = new TextView(this);
        heading.setText(title);
        heading.setSingleLine();
        heading.setTextSize(18);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        counter = new TextView(this);
        counter.setTextSize(15);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(counter);
        // On handheld devices a visible button opens the same menu that DPAD centre and Enter open
        // on TV.
        if (HandheldUi.enabled(this)) header.addView(button(this, UiTexts.text(this, "Управление"), this::viewerMenu));
        layout.addView(header, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout viewport = new FrameLayout(this);
        layout.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
        viewport.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        HandheldUi.viewer(artwork, this::viewerMenu, this::move);
        loading = new TextView(this);
        loading.setGravity(android.view.Gravity.CENTER);
        loading.setTextColor(0xffffefcc);
        loading.setTextSize(20);
        loading.setText("");
        viewport.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        // Hides the header when the film's "clean" flag is set. viewerMenu then passes finish as
        // the overlay's exit action, because the header's back control is not shown.
        updateHeader();
        voiceProgress = new VoiceProgressView(this, () -> narration.retry());
        voiceProgress.mount(root, 12);
        // Download progress for the voice base is bound only when a voice base was supplied.
        // Stream progress from narration is wired to the same view next.
        if (voiceBase != null) voiceProgress.bind(FilmVoices.get(this).transfer(voiceBase));
        narration.progress(voiceProgress::stream);

        setContentView(root);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HandheldUi.window(this, root, true);
        worker.execute(() -> {
            try {
                pdf = cache.downloadPdf(id);
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                        pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                // If the PdfRenderer constructor throws, the descriptor is closed here because no
                // renderer took ownership of it. On success the renderer owns it and closes it
                // when the renderer is closed.
                try {
                    document = new PdfRenderer(descriptor);
                } catch (Exception error) {
                    descriptor.close();
                    throw error;
                }
                int pages = document.getPageCount();
                runOnUiThread(() -> {
                    if (closing) return;
                    count = pages;
                    // Clamps the restored frame. For example, a stored 40 with 30 pages becomes
                    // 29. With 0 pages, min gives -1 and max lifts it to 0; openPage(0) then
                    // throws inside render, which shows the error or tries fallback.
                    position = Math.max(0, Math.min(position, pages - 1));
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (closing) return;
                    // A site package copy is tried before the error is shown.
                    if (fallback()) return;
                    loading.setText(UiMessages.failure(error,
                            "Не удалось открыть ленту."));
                    loading.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /** Also colours the film player's header. */
    static void themeText(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(CinemaTheme.TEXT);
            if (view.isFocusable()) {
                view.setBackground(CinemaTheme.card(view.hasFocus()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                themeText(((ViewGroup) view).getChildAt(index));
        }
    }
    private LinearLayout header;

    /**
     * A focusable text button whose card background follows focus changes, for DPAD navigation.
     */
    static TextView button(Activity activity, String text, Runnable action) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(0xffffefcc);
        button.setTextSize(15);
        button.setPadding(18, 14, 18, 14);
        button.setFocusable(true);
        HandheldUi.touchTarget(button);
        button.setBackground(CinemaTheme.card(false));
        button.setOnFocusChangeListener((target, focused)
                -> target.setBackground(CinemaTheme.card(focused)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Clamps the target to 0..count-1. At a boundary, for example position 29 of 30 with delta 1,
     * nothing moves: auto mode is switched off and schedule runs again. Otherwise narration for
     * the old frame stops, and pendingClick marks the move so the next frame gets a transition and
     * a click.
     */
    private void move(int delta) {
        if (count < 1) return;
        int target = Math.min(count - 1, Math.max(0, position + delta));
        if (target == position) {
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

    // Every request receives a sequence number before its bounded decode. Rapid key repeat therefore shows only the latest user position, while skipped decodings still recycle their bitmaps.
    private void render() {
        // The frame and request number are captured on the UI thread, so the worker decodes a
        // fixed page even if position changes meanwhile.
        int target = position, request = ++frameRequest;
        refreshLabel();
        // Auto-advance is held back while the decode runs. schedule re-arms it once the frame is
        // shown.
        clock.removeCallbacks(tick);
        worker.execute(() -> {
            Bitmap bitmap = null;
            try (PdfRenderer.Page page = document.openPage(target)) {
                // Scales the longer side to 1920 px. For example, a 612×792 page gives a scale of
                // about 2.424 and a 1484×1920 bitmap. Math.max keeps each side at least 1 px.
                int minimum = 1920, width = page.getWidth(), height = page.getHeight();
                float scale = minimum / (float) Math.max(width, height);
                bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
                // The page is drawn over white, so transparent areas of the page look like paper
                // rather than black.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (RuntimeException ignored) {
                // Broken pages remain in the explicit missing-frame state.
                if (bitmap != null) bitmap.recycle();
                bitmap = null;
            }
            Bitmap ready = bitmap;
            runOnUiThread(() -> {
                // A newer render or onDestroy has superseded this result. The bitmap is recycled
                // here because nothing else holds it.
                if (closing || request != frameRequest) {
                    if (ready != null) ready.recycle();
                    return;
                }
                if (ready != null) {
                    // Progress is stored only for frames that decoded. Reaching the last frame
                    // marks the edition as watched.
                    prefs.edit().putInt("frame:" + settingsKey(), target).apply();
                    if (target == count - 1) {
                        EditionState.watched(this, edition, settingsKey(), true);
                    }
                    // pendingClick is consumed here. The first render after loading, or a jump
                    // from the menu, gets transition 0 and no click, unlike user and auto moves.
                    boolean click = pendingClick;
                    pendingClick = false;
                    RecentPlayback.remember(this, "film", title, settingsKey(), edition,
                            getIntent().getStringExtra("copyKey"), null, target, count, 0L,
                            target == count - 1);
                    artwork.present(ready, target, pendingMove,
                            click ? PlaybackSettings.transition(prefs, settingsKey(), false) : 0,
                            click ? () -> narration.click(settingsKey()) : null);
                    pendingMove = 0;
                }
                // The failure text is always set, but the overlay is shown only when decoding
                // failed.
                loading.setText("Не удалось отобразить кадр.");
                loading.setVisibility(ready == null ? View.VISIBLE : View.GONE);
                if (ready != null) {
                    // Records the time the frame appeared. schedule subtracts the time elapsed
                    // since then, so the interval counts from display rather than from the
                    // request.
                    displayedAt = SystemClock.uptimeMillis();
                    mix();
                    // Per-frame narration is used only when the voice base's frame count matches
                    // the PDF page count, so frame indices line up.
                    if (voiceBase != null && voiceBase.frames == count) {
                        narration.show(voiceBase, target);
                    }
                    schedule();
                } else {
                    // On a failed frame the player tries to hand over to a site package copy. If
                    // none exists, the message stays visible.
                    fallback();
                }
            });
        });
    }

    private String favoriteName() {
        return EditionState.favorite(this, edition, settingsKey())
                ? "Убрать из избранного" : "В избранное";
    }

    /**
     * Toggles the favourite state. Turning it on also starts an offline download; turning it off
     * starts nothing.
     */
    private void favorite() {
        if (count == 0) {
            Toast.makeText(this, "Дождитесь загрузки ленты.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean enabled = !EditionState.favorite(this, edition, settingsKey());
        EditionState.favorite(this, edition, settingsKey(), enabled);
        if (enabled) download();
    }

    /**
     * Picks the download source in order: the site package copy if available, then the PDF with
     * the voice base when frame counts match, then the plain PDF. It then runs downloadChanged at
     * once so a job that has already finished is reported.
     */
    private void download() {
        if (pdf == null || count == 0) {
            Toast.makeText(this, "Лента ещё открывается. Попробуйте через несколько секунд.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        CatalogStore.Item site = siteCopy();
        if (site != null && SiteFilmPackages.available(site)) {
            downloads.downloadSite(this, site);
        } else if (voiceBase != null && voiceBase.frames == count) {
            try {
                downloads.downloadPdf(this, pdf, title, settingsKey(), voiceBase.json());
            } catch (Exception error) {
                Toast.makeText(this, "Не удалось сохранить озвучку.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            downloads.downloadPdf(pdf, title, settingsKey());
        }
        downloadChanged.run();
    }

    /**
     * Dismisses any menu and clears panel, then refreshes the header and the auto-advance timer.
     */
    private void closeMenu() {
        if (menu != null && menu.isShowing()) menu.dismiss();
        panel = false;
        updateHeader();
        schedule();
    }

    private void updateHeader() {
        header.setVisibility(PlaybackSettings.flag(prefs, settingsKey(), "clean", false)
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the control overlay. It pauses playback first and remembers whether playback was
     * running, so the Continue, Sound and restore paths can resume it. A second call while a panel
     * is open does nothing.
     */
    private void viewerMenu() {
        if (panel) return;
        boolean wasPlaying = !paused;
        paused = true;
        panel = true;
        mix();
        schedule();
        List actions = new ArrayList<>();
        MediaActions.steps(this, actions, "Предыдущий кадр", "Следующий кадр", this::move);
        // Restarts from the first frame. The direct render skips the pendingClick transition.
        actions.add(MediaActions.action("С начала", () -> {
            if (count > 0) {
                position = 0;
                render();
                resumePlayback();
            }
        }));
        actions.add(MediaActions.action(downloads.label(settingsKey()), this::download));
        actions.add(MediaActions.action(favoriteName(), this::favorite));
        actions.add(MediaActions.action("Настройки произведения", () ->
                startActivity(new Intent(this, PlaybackSettingsActivity.class)
                        .putExtra("item", settingsKey()).putExtra("title", title)
                        .putExtra("film", true))));
        // Edition details are offered only when an edition is known. The chosen copy comes back to
        // onActivityResult as request 61.
        if (!edition.isEmpty()) {
            actions.add(MediaActions.action("Сведения и копии", () ->
                    startActivityForResult(new Intent(this, EditionInfoActivity.class)
                            .putExtra("edition", edition).putExtra("choose", true), 61)));
        }
        actions.add(MediaActions.action("Общие настройки", () ->
                startActivity(new Intent(this, AppSettingsActivity.class)
                        .putExtra("contentKind", "film"))));
        actions.add(MediaActions.action("К списку произведений", this::finish));
        EnumMap transport = new EnumMap<>(TvInterfaceEngine.Transport.class);
        transport.put(TvInterfaceEngine.Transport.CONTINUE,
                MediaActions.action("Продолжить", this::resumePlayback));
        transport.put(TvInterfaceEngine.Transport.MODE,
                MediaActions.mode(auto, enabled -> {
                    auto = enabled;
                    prefs.edit().putBoolean(
                            PlaybackSettings.key(settingsKey(), "auto"), auto).apply();
                    refreshLabel();
                    schedule();
                }));
        transport.put(TvInterfaceEngine.Transport.AUDIO, MediaActions.action("Звук", () -> {
            JSONObject payload = new JSONObject();
            try {
                payload.put("id", settingsKey()).put("kind", "film");
                if (voiceBase != null) payload.put("voice_base", voiceBase.json());
            } catch (Exception ignored) { }
            // Playback resumes in onResume after the sound screen, but only if it was running
            // before the menu opened.
            resumeAfterSound = wasPlaying;
            startActivity(NativeOptionsActivity.intent(this, "sound", payload));
        }));
        transport.put(TvInterfaceEngine.Transport.PARAMETERS, MediaActions.action("Параметры",
                () -> bindMenu(MediaActions.show(this, "Параметры показа",
                        actions, null), null)));
        getIntent().putExtra("viewerTitle", title);
        // When the header is hidden, the overlay gets finish as its exit action.
        Dialog overlay = MediaActions.transport(this, transport,
                header.getVisibility() == View.GONE ? this::finish : null);
        bindMenu(overlay, this::resumePlayback);
        MediaActions.restorePriorPlayback(menu, wasPlaying);
    }

    /**
     * Stays paused while MediaActions still reports an open panel.
     */
    private void resumePlayback() {
        if (MediaActions.hasPanel(this)) return;
        paused = false;
        mix();
        schedule();
    }

    /**
     * The dismiss callback clears menu state only if this overlay is still the current menu, so
     * closing a dialog that was replaced does not unpause the viewer. The replacement callback
     * adopts the new dialog and keeps the panel state.
     */
    private void bindMenu(Dialog overlay, Runnable body) {
        menu = overlay;
        panel = true;
        MediaActions.bindTransport(overlay, () -> {
            if (menu == overlay) {
                menu = null;
                panel = false;
                mix();
                schedule();
            }
        }, body, replacement -> {
            menu = replacement;
            panel = true;
            mix();
            schedule();
        });
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // KEYCODE_MEDIA_PLAY_PAUSE through KEYCODE_MEDIA_FAST_FORWARD covers play/pause, stop,
        // next, previous, rewind and fast-forward. Key repeats and key-up events are consumed but
        // ignored.
        if (!panel && code >= KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && code <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_MEDIA_NEXT
                        || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                    move(1);
                else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || code == KeyEvent.KEYCODE_MEDIA_REWIND)
                    move(-1);
                else {
                    // Stop always pauses, and play/pause toggles the paused state.
                    paused = code == KeyEvent.KEYCODE_MEDIA_STOP
                            || (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                    && !paused);
                    mix();
                    schedule();
                }
            }
            return true;
        }
        if (!panel && (code == KeyEvent.KEYCODE_MEDIA_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                paused = code == KeyEvent.KEYCODE_MEDIA_PAUSE;
                mix();
                schedule();
            }
            return true;
        }
        // While a panel is open, and for all other keys, default dispatch runs so dialogs and
        // focus navigation receive the keys.
        if (panel || !(code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MENU)) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Left and up step back, right and down step forward. Centre, Enter and Menu open
                // the control overlay.
                move(code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP
                        ? -1 : 1);
            } else {
                viewerMenu();
            }
        }
        return true;
    }

    /**
     * Back closes an open menu through cancel, which runs bindMenu's dismiss handling, instead of
     * leaving the viewer.
     */
    @Override public void onBackPressed() {
        if (panel && menu != null) {
            menu.cancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("position", position);
        super.onSaveInstanceState(state);
    }

    // Key under which this film's settings and progress are stored.
    private String settingsKey() { return "neb:" + id; }

    /**
     * Shows a one-based counter, for example position 4 of 12 with auto mode on gives "5 / 12 ·
     * Авто". The label is empty before the PDF loads.
     */
    private void refreshLabel() {
        counter.setText(count > 0 ? (position + 1) + " / " + count
                + (auto ? "   ·   " + UiTexts.text(this, "Авто") : "") : "");
    }

    /**
     * Any previous tick is always removed first. A new tick is posted only when auto-advance can
     * proceed: visible, auto on, no menu, not paused, frames loaded, no error overlay and
     * narration not waiting. For example, with an 8 s interval and a frame shown 3 s ago, the
     * delay is 5000 ms; a negative delay becomes 0.
     */
    private void schedule() {
        clock.removeCallbacks(tick);
        if (visible && auto && !panel && !paused && count > 0
                && loading.getVisibility() != View.VISIBLE
                && !narration.waiting()) {
            clock.postDelayed(tick, Math.max(0, PlaybackSettings.interval(
                    prefs, settingsKey()) * 1000L - (SystemClock.uptimeMillis() - displayedAt)));
        }
    }

    private long displayedAt;

    /**
     * Settings are re-read here because the settings and sound screens opened from the menu may
     * have changed them. A menu that MediaActions no longer reports as open is closed.
     */
    @Override protected void onResume() {
        super.onResume();
        applyTheme();
        visible = true;
        clock.postDelayed(themeTick, 30000);
        downloads.observe(downloadChanged);
        downloadChanged.run();
        cache.setLimit(StoragePolicy.temporary(prefs));
        library.setLimit(StoragePolicy.saved(prefs));
        artwork.backdrop(PlaybackSettings.number(prefs, settingsKey(), "backdrop", 0));
        auto = PlaybackSettings.flag(prefs, settingsKey(), "auto", false);
        artwork.showPerforation(PlaybackSettings.flag(prefs, settingsKey(), "perforation", false));
        if (!MediaActions.hasPanel(this)) closeMenu();
        // Unpauses after returning from the sound screen, unless a panel is still open.
        if (resumeAfterSound) {
            resumeAfterSound = false;
            if (!panel) paused = false;
        }
        refreshLabel();
        mix();
        schedule();
    }

    /**
     * Stops the theme and auto-advance timers, stops download reports and pauses narration while
     * the screen is hidden.
     */
    @Override protected void onPause() {
        clock.removeCallbacks(themeTick);
        visible = false;
        downloads.forget(downloadChanged);
        clock.removeCallbacks(tick);
        if (narration != null) narration.pause(true);
        super.onPause();
    }

    /**
     * Handles a copy chosen from edition details (request 61). Any earlier opener is closed before
     * a new one opens the copy, and the new opener finishes this activity when it takes over.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 61 || result != RESULT_OK || data == null) return;
        try (CatalogStore store = new CatalogStore(this)) {
            CatalogStore.Item copy = store.copy(data.getStringExtra("copy"));
            if (copy != null) {
                if (copyOpener != null) copyOpener.close();
                copyOpener = new FilmOpener(this, message ->
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show(), this::finish);
                copyOpener.openCopy(copy);
            }
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть копию.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The renderer close is queued on the worker behind any pending decode, so a page is never
     * closed mid-render. shutdown lets queued tasks finish and accepts no new ones.
     */
    @Override protected void onDestroy() {
        MediaActions.release(this);
        if (copyOpener != null) copyOpener.close();
        closing = true;
        clock.removeCallbacks(tick);
        worker.execute(() -> {
            if (document != null) document.close();
        });
        worker.shutdown();
        if (voiceProgress != null) voiceProgress.close();
        if (narration != null) narration.close();
        super.onDestroy();
    }
}
