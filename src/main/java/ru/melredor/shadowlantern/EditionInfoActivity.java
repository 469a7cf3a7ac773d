/*
 * Shows one edition's details and copies from CatalogStore. In choose mode, picking a copy returns
 * its copy key as the result and finishes. Otherwise each copy offers play, resume, voiced,
 * archive-sound and save actions, plus a voice page. Pages are drawn by show() or voices(), and
 * redraw names whichever is current, so resume, worker results and transfer reports repaint that
 * page. A single worker loads the cover and refreshes voices. Downloads and the followed voice
 * transfer notify through observers that onDestroy removes.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The edition details and the choice of a copy. With "choose" it returns the chosen copy key to
 * the player that asked; otherwise it opens a copy itself, saves one offline and picks its voice.
 */
public final class EditionInfoActivity extends TvActivity {
    /**
     * Set from the intent, and never null after onCreate, so catalogue lookups always get a
     * string.
     */
    private String edition;
    /**
     * shown stays false until the first onResume, so that call does not redraw the page onCreate
     * has just drawn.
     */
    private boolean choose, shown;
    private FilmOpener opener;
    private OfflineDownloads downloads;
    private CoverGateway gateway;
    /**
     * Set on the UI thread by background(); while it is null, show() draws a placeholder.
     */
    private Bitmap cover;
    private TextView status;
    /** Draws the page now shown again: the details, or one copy's voices. */
    private Runnable redraw = this::show;
    /**
     * True only while voices() is the current page; the cover and download observers check it so
     * they do not replace that page.
     */
    private boolean voicePage;
    private VoiceTransfer observed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Posted: a transfer reports while it holds its lock, sometimes in the middle of acquire(). */
    private final Runnable transferChanged = () -> main.post(() -> {
        // redraw rather than show(), so the same copy's voice page is drawn again.
        if (voicePage && !isDestroyed()) redraw.run();
    });
    /**
     * Only the details page lists save states, so reports that arrive while the voice page is up
     * are ignored.
     */
    private final Runnable downloadsChanged = () -> {
        if (!voicePage && !isDestroyed()) show();
    };
    /**
     * One thread, so background() and each voiceWork() run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Known source codes map to a display name; any other value is returned unchanged, e.g. "xyz"
     * gives "xyz", and null gives null.
     */
    static String sourceName(String source) {
        return "gff".equals(source) ? "Госфильмофонд" : "rgdb".equals(source) ? "РГДБ / НЭБ.Дети"
                : "su".equals(source) ? "diafilmy.su" : source;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        edition = getIntent().getStringExtra("edition");
        if (edition == null) edition = "";
        choose = getIntent().getBooleanExtra("choose", false);
        // Opener messages go to the status line of whichever page is showing; the check covers the
        // time before a page exists.
        opener = new FilmOpener(this, message -> {
            if (status != null) status.setText(UiTexts.text(this, message));
        });
        downloads = OfflineDownloads.open(this);
        downloads.observe(downloadsChanged);
        gateway = new CoverGateway(getApplicationContext());
        // The page appears at once with a placeholder; the worker fills in the cover afterwards.
        show();
        worker.execute(this::background);
    }

    /** The cover, and a fresh list of film voices when a copy has a voice base. */
    private void background() {
        boolean voiced = false;
        String thumbnail = edition, kind = "film";
        try (CatalogStore store = new CatalogStore(this)) {
            CatalogStore.Item item = store.get(edition);
            if (item != null) {
                thumbnail = item.thumbnailKey();
                kind = item.kind;
            }
            // voiced becomes true as soon as one copy has a catalogue voice base; |= keeps it true
            // for the later copies.
            for (CatalogStore.Item copy : store.copies(edition)) voiced |= FilmVoices.catalogBase(copy) != null;
        } catch (Exception unavailable) {
            // An unreadable catalogue skips both the cover and the voice refresh; show() already
            // reports the failure on the page.
            return;
        }
        Bitmap image = FilmShelfActivity.cover(gateway,
                FilmShelfActivity.coverItem(this, edition, kind, thumbnail, null), gateway.advance());
        // The cover is stored even when the voice page is up, so returning to the details draws
        // it.
        if (image != null) runOnUiThread(() -> {
            cover = image;
            if (!voicePage && !isDestroyed()) show();
        });
        if (voiced) {
            try {
                // When refresh returns false, nothing is redrawn.
                if (!FilmVoices.get(this).refresh(false)) return;
            } catch (Exception unavailable) {
                return;
            }
            runOnUiThread(() -> {
                // Redraws the current page, so an open voice page lists the refreshed packages.
                if (!isDestroyed()) redraw.run();
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();
        opener.resume();
        // Back from a player: favourites, history and saves may have changed.
        if (shown) redraw.run();
        shown = true;
    }

    @Override protected void onDestroy() {
        opener.close();
        downloads.forget(downloadsChanged);
        // Detaches the transfer observer, so no report reaches a destroyed page.
        follow(null);
        // shutdownNow interrupts the running task; its posted results check isDestroyed first.
        worker.shutdownNow();
        gateway.advance();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back on the voice page returns to the details instead of leaving.
        if (voicePage) show();
        else super.onBackPressed();
    }

    private void show() {
        // Page state is reset before the catalogue is read, so even the error pages leave the
        // voice mode and drop the transfer observer.
        voicePage = false;
        redraw = this::show;
        follow(null);
        CatalogStore.Item first;
        List<CatalogStore.Item> copies;
        CatalogStore.About about;
        Set<String> topics;
        // All four reads share one store; any failure shows the error page instead of a partial
        // one.
        try (CatalogStore store = new CatalogStore(this)) {
            first = store.get(edition);
            copies = store.copies(edition);
            about = store.about(edition);
            topics = store.topics(edition);
        } catch (Exception error) {
            page("Сведения и копии", UiMessages.failure(error, "Не удалось открыть каталог."));
            return;
        }
        if (first == null) {
            page("Сведения и копии", "Издания нет в каталоге.");
            return;
        }
        contentPage(first.title, FilmShelfActivity.line(List.of(first.year, about.author, about.artist)), true);
        // The status line is created again on each page and takes the opener's messages.
        status = text("", 15);
        rows.addView(status);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        if (cover != null) image.setImageBitmap(cover);
        else image.setImageDrawable(new CoverPlaceholder());
        rows.addView(image, new android.widget.LinearLayout.LayoutParams(dp(320), dp(180)));
        if (!topics.isEmpty()) {
            List<String> titles = new ArrayList<>();
            for (String topic : topics)
                titles.add(CatalogResources.get(this).rubricTitle(first.kind, CatalogScope.rubrics(
                        CatalogScope.forKind(this, first.kind)).id(topic), topic));
            rows.addView(contentText(UiTexts.text(this, "Рубрики") + ": " + String.join(" · ", titles), 15));
        }
        if (!about.description.isEmpty()) rows.addView(contentText(about.description, 15));
        if (!choose) {
            // True when the first copy's playback key or the edition key is in the favourites.
            // Removing drops the edition key and then, through EditionState, every copy's key in
            // the active catalogue. E.g. copies A and B: adding stores A, B and the edition;
            // removing clears all three.
            boolean favourite = EditionState.favorite(this, edition, first.playbackKey());
            option(favourite ? "Убрать из избранного" : "В избранное", () -> {
                // Every copy joins the favourites, so a saved one of them is kept from eviction.
                if (favourite) EditionState.favorite(this, edition, first.playbackKey(), false);
                else for (CatalogStore.Item copy : copies) EditionState.favorite(this, edition, copy.playbackKey(), true);
                show();
            }).setTag("edition:favourite");
            SharedPreferences scope = CatalogScope.forKind(this, first.kind);
            boolean kids = CatalogPreferences.kidsIncludes(scope, edition, topics);
            // Each toggle flips the stored inclusion and redraws the page, so the label shows the
            // new value.
            option(UiTexts.text(this, "В детской подборке") + " · " + UiTexts.text(this, kids ? "Да" : "Нет"), () -> {
                CatalogPreferences.kidsInclude(scope, edition, !kids);
                show();
            }).setTag("edition:kids");
        }
        rows.addView(text(choose ? "Выберите копию" : "Копии", 20));
        // A copy counts as stored when the library finds its playback key.
        FilmLibrary library = FilmLibrary.open(getFilesDir());
        for (CatalogStore.Item copy : copies) copy(copy, library.find(copy.playbackKey()));
    }

    private void copy(CatalogStore.Item copy, FilmLibrary.Film stored) {
        // The label is built from the source, the frame count, video, voice, the recording and the
        // save state, e.g. "Кадров: 42".
        FilmVoicePackage.Base voice = FilmVoices.catalogBase(copy);
        boolean recording = ArchiveFilmSound.recording(copy) != null;
        String key = copy.playbackKey();
        List<String> parts = new ArrayList<>();
        parts.add(UiTexts.text(this, sourceName(copy.source)));
        try {
            // An empty playback string counts as an empty object, which adds neither frames nor
            // video. Malformed JSON skips only those two parts.
            JSONObject playback = copy.playback.isEmpty() ? new JSONObject() : new JSONObject(copy.playback);
            JSONArray frames = playback.optJSONArray("frames");
            if (frames != null && frames.length() > 0)
                parts.add(UiTexts.text(this, "Кадров: " + frames.length()));
            if (!playback.optString("video").isEmpty()) parts.add(UiTexts.text(this, "Видео"));
        } catch (Exception unreadable) {
            // The copy is listed without its frame count.
        }
        if (voice != null) parts.add(UiTexts.text(this, "Озвучка"));
        if (recording) parts.add(UiTexts.text(this, ArchiveFilmSound.LABEL));
        boolean site = SiteFilmPackages.available(copy);
        // The save state appears for a stored copy or one with a job; otherwise the offline offer
        // appears only for a site package.
        if (stored != null || downloads.job(key) != null) parts.add(UiTexts.text(this, downloads.label(key)));
        else if (site) parts.add(UiTexts.text(this, "Можно скачать офлайн"));
        String label = FilmShelfActivity.line(parts);
        // Choose mode gives each copy a single option and returns early, so no play actions are
        // drawn.
        if (choose) {
            option(label, () -> {
                setResult(RESULT_OK, new Intent().putExtra("copy", copy.copyKey));
                finish();
            }).setTag("edition:copy:" + copy.copyKey);
            return;
        }
        TextView heading = contentText(label, 17);
        heading.setTag("edition:copy:" + copy.copyKey);
        rows.addView(heading);
        // The resume option appears only when RecentPlayback finds a position for this copy.
        RecentPlayback.Resume resume = RecentPlayback.resumeFilm(this, copy, stored);
        if (resume != null) option(UiTexts.text(this, "Продолжить") + " · " + resume.positionLabel(this),
                () -> opener.resumeCopy(copy)).setTag("edition:resume:" + copy.copyKey);
        option("Смотреть", () -> opener.openCopy(copy)).setTag("edition:open:" + copy.copyKey);
        if (voice != null) {
            option("Смотреть с озвучкой", () -> opener.openVoicedCopy(copy)).setTag("edition:voiced:" + copy.copyKey);
            option("Выбрать озвучку", () -> voices(copy, voice)).setTag("edition:voices:" + copy.copyKey);
        }
        if (recording) option("Смотреть с оригинальным звуком", () -> opener.openArchiveCopy(copy))
                .setTag("edition:archive:" + copy.copyKey);
        // Only a copy the site packed can be saved from here; the players save the others.
        if (site && stored == null) option(downloads.label(key), () -> {
            downloads.downloadSite(this, copy);
            // Redraws so the option's label follows the new download job.
            show();
        }).setTag("edition:save:" + copy.copyKey);
    }

    /** One copy's voices: the choice for its voice base, each package's download or removal. */
    private void voices(CatalogStore.Item copy, FilmVoicePackage.Base base) {
        // Page state is set first, so redraw repaints this copy's voices after a choice, a removal
        // or a transfer report.
        voicePage = true;
        redraw = () -> voices(copy, base);
        FilmVoices voices = FilmVoices.get(this);
        VoiceTransfer transfer = voices.transfer(base);
        contentPage(UiTexts.text(this, "Озвучка"), copy.title, false);
        // Following starts before the note is read, so a change after this point still repaints
        // the page.
        follow(transfer);
        status = text(transfer.note(this), 15);
        rows.addView(status);
        String selection = voices.selection(base);
        // The three fixed choices are marked by comparing the stored selection string.
        selectedOption("Как в общих настройках", selection.equals(FilmVoices.INHERIT),
                () -> select(base, FilmVoices.INHERIT));
        selectedOption("Автоматически", selection.equals(FilmVoices.AUTO), () -> select(base, FilmVoices.AUTO));
        selectedOption("Без озвучки", selection.equals(FilmVoices.OFF), () -> select(base, FilmVoices.OFF));
        for (FilmVoices.Choice choice : voices.options(base)) {
            // A choice counts as owned when it is ready or has a source; otherwise its label adds
            // "скачать".
            boolean owned = choice.ready != null || choice.source != null;
            String name = choice.track.label + " · " + UiTexts.text(this, choice.label()) + " · " + choice.pack.version;
            selectedOption(owned ? name : name + " · " + UiTexts.text(this, "скачать"),
                    selection.equals(choice.reference()), () -> {
                        // The selection is stored before the download starts. Failures come from
                        // another thread and are toasted on the UI thread.
                        voices.select(base, choice.reference());
                        // A voice that is only in the catalogue is downloaded and prepared.
                        if (!owned) voices.acquire(choice, true, failure -> runOnUiThread(() ->
                                Toast.makeText(this, UiTexts.text(this, failure), Toast.LENGTH_LONG).show()));
                        redraw.run();
                    }).setTag("edition:voice:" + choice.reference());
            // Removal is offered for a ready or installed voice, and installation when there is a
            // source. A voice that is only in the catalogue gets neither.
            if (choice.ready != null || voices.installed(choice))
                option(UiTexts.text(this, "Удалить озвучку") + " · " + choice.track.label, () -> voiceWork(() -> voices.remove(choice)))
                        .setTag("edition:voice-remove:" + choice.reference());
            else if (choice.source != null)
                option(UiTexts.text(this, "Сохранить озвучку на устройство") + " · " + choice.track.label,
                        () -> voiceWork(() -> voices.install(choice.source))).setTag("edition:voice-install:" + choice.reference());
        }
        option("Смотреть с озвучкой", () -> opener.openVoicedCopy(copy)).setTag("edition:voiced:" + copy.copyKey);
    }

    private void select(FilmVoicePackage.Base base, String value) {
        FilmVoices.get(this).select(base, value);
        redraw.run();
    }

    /**
     * Unlike Runnable, VoiceWork lets its body throw checked exceptions, which voiceWork turns
     * into a message.
     */
    private interface VoiceWork { void run() throws Exception; }

    /** Installs or removes a voice package off the main thread, then shows the voices again. */
    private void voiceWork(VoiceWork work) {
        worker.execute(() -> {
            // An empty failure means the work succeeded; it is copied into message for the posted
            // lambda.
            String failure = "";
            try {
                work.run();
            } catch (Exception error) {
                failure = UiMessages.failure(error, "Не удалось изменить озвучку.");
            }
            String message = failure;
            runOnUiThread(() -> {
                // The worker can finish after the activity is gone, so nothing is shown then.
                if (isDestroyed()) return;
                if (!message.isEmpty()) Toast.makeText(this, UiTexts.text(this, message), Toast.LENGTH_LONG).show();
                redraw.run();
            });
        });
    }

    /** The voice page follows one transfer's state; any other page none. */
    private void follow(VoiceTransfer transfer) {
        // The previous transfer is forgotten first, so at most one transfer holds transferChanged.
        if (observed != null) observed.forget(transferChanged);
        observed = transfer;
        if (transfer != null) transfer.observe(transferChanged);
    }
}
