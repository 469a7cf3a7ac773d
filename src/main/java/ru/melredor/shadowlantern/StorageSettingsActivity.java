/*
 * Builds a storage settings screen whose main page and subpages are redrawn into the inherited
 * rows through page, option and selectedOption. Choices are written to the "lantern" preferences
 * and applied at once to the film library, the frame cache or the cover downloads. A main-looper
 * handler polls CoverDownloads to keep the status text and the pause button current while the
 * screen is in the foreground. The subpage flag lets back return to the main page. A folder comes
 * either from the system tree picker (request 62) or from FolderPickerActivity (request 72), which
 * also serves as the fallback when the system picker fails.
 */
package ru.melredor.shadowlantern;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public final class StorageSettingsActivity extends ProtectedSettingsActivity {
    private SharedPreferences prefs;
    private FrameCache cache;
    private FilmLibrary library;
    private final Handler progressClock = new Handler(Looper.getMainLooper());
    /**
     * Set by onResume and cleared by onPause; the progress runnable stops reposting itself once
     * this is false.
     */
    private boolean foreground;
    /**
     * These point at views on the page now shown, or are null when that page has none, and the
     * runnable checks for null before writing.
     */
    private TextView coverStatus, coverButton;
    /**
     * coverPauseAction records what the cover button does when tapped (true pauses, false
     * resumes); subpage decides whether back redraws the main page or leaves.
     */
    private boolean coverPauseAction, subpage;
    // Refreshes the cover download status every second while downloads are active.
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the one-second loop; onResume starts it again.
            if (!foreground) return;
            if (coverStatus != null) coverStatus.setText(UiTexts.text(StorageSettingsActivity.this, CoverDownloads.status)
                + "\n" + mb(CoverDownloads.usedBytes()));
            // The label and coverPauseAction change together, so a tap always does what the
            // visible label says.
            if (coverButton != null) { coverPauseAction = CoverDownloads.busy; coverButton.setText(UiTexts.text(StorageSettingsActivity.this,
                coverPauseAction ? "Приостановить" : "Продолжить загрузку")); }
            // When nothing is busy, clearing or loading, the runnable refreshes once and stops;
            // the post calls elsewhere start it again.
            if (CoverDownloads.busy || CoverDownloads.clearing() || CoverDownloads.loading())
                progressClock.postDelayed(this, 1000);
        }
    };
    /**
     * Removing first keeps at most one chain queued, so repeated resumes do not stack into several
     * ticks per second.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; progressClock.removeCallbacks(progress); progressClock.post(progress); }
    @Override protected void onPause() { foreground = false; progressClock.removeCallbacks(progress); super.onPause(); }

	@Override
	public void onCreate(Bundle state) {
        super.onCreate(state);
        // The library gets its favorites before the cache is opened on top of it.
        prefs = getSharedPreferences("lantern", MODE_PRIVATE);
        library = FilmLibrary.open(getFilesDir());
        // An empty set is used when no favorites were ever stored.
        library.setFavorites(prefs.getStringSet("favorites", Collections.emptySet()));
        cache = FrameCache.open(getCacheDir(), library);
        show();
	}

    /**
     * Decimal megabytes with one digit, e.g. 1_500_000 bytes gives "1.5 " plus the unit;
     * Locale.ROOT keeps the dot separator in every locale.
     */
    private String mb(long bytes) { return String.format(Locale.ROOT, "%.1f ", bytes / 1_000_000d) + UiTexts.text(this, "МБ"); }
    private void show() {
        // Clearing subpage here makes back leave the activity from the main page.
        subpage = false;
        page("Память устройства", "Временные изображения и сохранённые ленты занимают разное место.");
        option("Флешка с произведениями", () -> startActivity(new Intent(this, UsbLibrarySettingsActivity.class)));
        FileStatus();
        thumbnails();
        // The label shows current use against the limit read from preferences; tapping opens the
        // limit page for the temporary cache.
        option(UiTexts.text(this, "Изображения и предзагрузка") + " · " + mb(cache.usedBytes()) + " / "
            + mb(StoragePolicy.temporary(prefs)), () -> limit(false));
        rows.addView(text("Обложки, кадры и оригинальная озвучка для быстрого просмотра. Могут удаляться автоматически.", 15));
        option("Очистить временный кэш", () -> { cache.clear(); show(); });
        // When StorageTargets.folder returns a "diafilms" folder, free space on the flash drive is
        // shown as the limit instead of the saved quota.
        option(UiTexts.text(this, "Сохранённые ленты") + " · " + mb(library.usedBytes()) + " / "
            + (StorageTargets.folder("diafilms", true) != null ? UiTexts.text(this, "свободное место флешки") : mb(StoragePolicy.saved(prefs))), () -> limit(true));
        rows.addView(text("Полные ленты для просмотра без интернета. Избранное защищено от автоматической очистки.", 15));
        option("Удалить скачанное, кроме избранного", () -> {
            // If clear throws, a toast explains the failure and the page is not redrawn.
            try { library.clear(); show(); }
            catch (Exception problem) { message(UiMessages.failure(problem, "Не удалось освободить место. Проверьте доступ к хранилищу.")); }
        });
        option(UiTexts.text(this, "Кэш открытой CBZ") + " · " + mb(FilmPackages.used(this)) + " / " + mb(FilmPackages.limit(this)), this::portable);
        rows.addView(text("Одна лента с флешки распаковывается во временный кэш. Следующая заменяет предыдущую. Сам CBZ остаётся на флешке.", 15));
        option(UiTexts.text(this, "Предзагрузка") + " · " + UiTexts.text(this, StoragePolicy.prefetchName(prefs)), this::prefetch);
    }

    private void FileStatus() {
        // Resetting both views keeps the progress runnable from writing to views left over from
        // the previous page.
        coverStatus = null; coverButton = null;
        File external = StorageTargets.external();
        boolean preference = StorageTargets.enabled();
        boolean removable = external != null;
        if (removable) rows.addView(text(UiTexts.text(this, "Папка") + " · " + (external instanceof DocumentPath ? "выбрана через Android" : external.getPath()), 14));
        // Three states: a resolved external target, flash preferred but unavailable, or plain
        // internal memory.
        option(UiTexts.text(this, "Хранилище") + " · " + UiTexts.text(this, removable ? "Флешка" : preference
            ? "Внутреннее · флешка недоступна" : "Внутреннее"), this::storage);
        rows.addView(text("На выбранной флешке хранятся обложки и скачанные ленты. Готовые CBZ видны "
            + "в разделе «На устройстве» и открываются без интернета.", 15));
        if (preference && !removable) rows.addView(text("Подключите прежнюю флешку. Новые загрузки пока "
            + "сохраняются во внутреннюю память.", 15));
        if (removable) rows.addView(text("Ленты на флешке ограничены её свободным местом. Готовые CBZ "
            + "не удаляются автоматически.", 15));
    }

    /**
     * Walks config.storage.fields in the UI plan for the entry with id filmThumbnails; if it is
     * absent, IllegalStateException is thrown and the page cannot be built.
     */
    private JSONObject thumbnailField() {
        for (JSONObject candidate : UiModel.objects(UiModel.array(UiModel.object(UiModel.object(
            UiModel.plan(this), "config"), "storage"), "fields"))) {
            if (candidate.optString("id").equals("filmThumbnails")) return candidate;
        }
        throw new IllegalStateException("Missing thumbnail setting");
    }

    private void thumbnails() {
        JSONObject field = thumbnailField();
        // The title falls back to the raw mode id when no listed value matches it.
        String selected = CoverDownloads.mode(), title = selected;
        for (JSONObject value : UiModel.objects(UiModel.array(field, "values"))) {
            if (selected.equals(value.optString("id"))) title = value.optString("title");
        }
        option(UiTexts.text(this, field.optString("label")) + " · "
            + UiTexts.text(this, title), this::thumbnailOptions).setTag("settings:property:filmThumbnails");
        coverStatus = text(UiTexts.text(this, CoverDownloads.status)
            + "\n" + mb(CoverDownloads.usedBytes()), 15);
        rows.addView(coverStatus);
        // The main page has no pause button, so the runnable updates only the status text here;
        // polling restarts so the text refreshes straight away.
        coverButton = null;
        progressClock.removeCallbacks(progress);
        progressClock.post(progress);
    }

    private void thumbnailOptions() {
        subpage = true;
        JSONObject field = thumbnailField();
        // On handheld layouts a compact_title is preferred and falls back to label when missing.
        page(HandheldUi.enabled(this)
            ? field.optString("compact_title", field.optString("label"))
            : field.optString("label"),
            "Сохранённые миниатюры открываются без сети. Выключение удаляет только "
            + "эти миниатюры.");
        for (JSONObject value : UiModel.objects(UiModel.array(field, "values"))) {
            selectedOption(value.optString("title"),
                CoverDownloads.mode().equals(value.optString("id")), () -> {
                    // After selecting, the subpage is rebuilt so the check mark and button states
                    // follow the new mode.
                    CoverDownloads.select(value.optString("id"));
                    thumbnailOptions();
                }).setTag("settings:filmThumbnails:" + value.optString("id"));
        }
        coverStatus = text(UiTexts.text(this, CoverDownloads.status)
            + "\n" + mb(CoverDownloads.usedBytes()), 15);
        rows.addView(coverStatus);
        coverPauseAction = CoverDownloads.busy;
        coverButton = option(coverPauseAction
            ? "Приостановить" : "Продолжить загрузку", () -> {
            // Polling restarts after the call so the label flips within a tick and the loop runs
            // again if downloads resume.
            if (coverPauseAction) CoverDownloads.pause(); else CoverDownloads.resume();
            progressClock.removeCallbacks(progress);
            progressClock.post(progress);
        });
        // In the "disabled" mode the button is turned off, dropped from focus and dimmed to half
        // opacity; the refresh button below follows the same rule.
        coverButton.setEnabled(!CoverDownloads.mode().equals("disabled"));
        coverButton.setFocusable(coverButton.isEnabled());
        coverButton.setAlpha(coverButton.isEnabled() ? 1f : .5f);
        TextView refresh = option("Обновить миниатюры", () -> {
            CoverDownloads.resume();
            progressClock.removeCallbacks(progress);
            progressClock.post(progress);
        });
        refresh.setEnabled(!CoverDownloads.mode().equals("disabled"));
        refresh.setFocusable(refresh.isEnabled());
        refresh.setAlpha(refresh.isEnabled() ? 1f : .5f);
        rows.addView(text("Отдельное хранилище. Очистка временного кэша сохраняет эти миниатюры.", 15));
        progressClock.removeCallbacks(progress);
        progressClock.post(progress);
    }

    private void storage() {
        subpage = true;
        page("Хранилище", "Выберите папку на флешке. Существующие файлы не переносятся и не удаляются.");
        option("Выбрать папку на флешке", this::nativeFolders);
        option("Выбрать папку через Android", () -> {
            // Read, write and persistable grants are requested so the chosen tree can be used
            // later.
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // If no activity handles the request or launching it is refused, the in-app folder
            // picker opens instead.
            try { startActivityForResult(request, 62); }
            catch (ActivityNotFoundException | SecurityException text) { nativeFolders(); }
        });
        selectedOption("Использовать внутреннюю память", !StorageTargets.enabled(), () -> {
            // Only the flag is cleared; stored tree and path remain, so the option below can
            // switch back.
            prefs.edit().putBoolean("externalStorage", false).apply(); show();
        });
        // Offered only when a tree URI or a path was stored earlier.
        if (!prefs.getString("storageTree", "").isEmpty() || !prefs.getString("storagePath", "").isEmpty()) {
            selectedOption("Снова использовать выбранную флешку", StorageTargets.enabled(), () -> {
                prefs.edit().putBoolean("externalStorage", true).apply();
                DocumentPath.invalidate(); show();
            });
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A successful result from the in-app picker only redraws the main page.
        if (request == 72 && result == RESULT_OK) { show(); return; }
        // Results of the system picker are ignored unless it succeeded and returned a URI.
        if (request != 62 || result != RESULT_OK || data == null || data.getData() == null) return;
        // The grant flags from the result go with the URI; if selection throws, the in-app picker
        // opens instead.
        try { StorageTargets.select(data.getData(), data.getFlags()); show(); }
        catch (RuntimeException text) { nativeFolders(); }
    }

    private void nativeFolders() { startActivityForResult(new Intent(this, FolderPickerActivity.class), 72); }

    private void portable() {
        subpage = true;
        page("Кэш открытой CBZ", "Место во внутренней памяти для одной распакованной ленты.");
        int[] limits = {25, 50, 100, 250, 500, 1000};
        // An unset preference counts as 100 MB; each lambda captures its own loop value.
        for (int megabytes : limits) selectedOption(megabytes + " МБ", prefs.getInt("portableCacheMb", 100) == megabytes,
            () -> { prefs.edit().putInt("portableCacheMb", megabytes).apply(); show(); });
        option("Очистить кэш CBZ", () -> { FilmPackages.clear(this); show(); });
    }

    private void prefetch() {
        subpage = true;
        page("Предзагрузка ленты", "Заполняет временный кэш. Для постоянной копии выберите «Скачать офлайн» в меню просмотра.");
        String[] labels = {"Выключена", "После пяти разных кадров", "Сразу при начале просмотра"};
        for (int value = 0; value < labels.length; value++) {
            // A per-iteration copy is needed because the lambda cannot capture the changing loop
            // index; the stored prefetchMode is the label index 0, 1 or 2.
            int selected = value;
            selectedOption(labels[value], StoragePolicy.prefetch(prefs) == value,
                () -> { prefs.edit().putInt("prefetchMode", selected).apply(); show(); });
        }
    }

    private void limit(boolean saved) {
        subpage = true;
        page(saved ? "Место для сохранённых лент" : "Размер временного кэша",
            saved ? "Избранное не удаляется при уменьшении лимита."
            : "Обложки, предзагруженные кадры и оригинальная озвучка. Сохранённые ленты остаются на месте.");
        int[] limits = {25, 50, 100, 250, 500, 1000};
        for (int megabytes : limits) {
            // Computed as long for comparison with the policy byte values, e.g. 250 becomes
            // 250_000_000.
            long bytes = megabytes * 1_000_000L;
            String label = megabytes == 1000 ? "1 ГБ" : megabytes + " МБ";
            selectedOption(label, (saved ? StoragePolicy.saved(prefs) : StoragePolicy.temporary(prefs)) == bytes, () -> {
                // A saved limit below the favorites' size is refused before anything is stored,
                // e.g. favorites of 120 MB block the 100 MB choice.
                if (saved && library.favoriteBytes() > bytes) { message("Избранное занимает больше этого лимита."); return; }
                // The preference is written before the new limit is applied to the library or
                // cache.
                prefs.edit().putInt(saved ? "savedCacheMb" : "tempCacheMb", megabytes).apply();
                if (saved) {
                    library.setLimit(bytes);
                    // Trimming after setLimit frees space at once; a failure only shows a toast
                    // and the page is still redrawn.
                    try { library.trim(); }
                    catch (Exception problem) { message(UiMessages.failure(problem, "Не удалось освободить место. Проверьте доступ к хранилищу.")); }
                } else cache.setLimit(bytes);
                show();
            });
        }
    }

    private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
	@Override public void onBackPressed() {
        // On a subpage, back redraws the main page instead of closing the activity.
        if (subpage) { show(); return; }
        super.onBackPressed();
    }
}
