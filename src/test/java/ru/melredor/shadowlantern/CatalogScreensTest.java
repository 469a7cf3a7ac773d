package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The catalogue screen and the edition details, entered from the home portals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class,
        CatalogScreensTest.ShadowClipLength.class})
public class CatalogScreensTest {
    private static final File SERVER_CATALOGUE = new File("stubs/data/lantern.example/catalog/catalog.sqlite");
    private static final List<String> FILMS = List.of("Ворона и лисица", "Гуси-лебеди", "Как ёжик зиму встречал",
            "Колобок", "Лиса и журавль", "Мартышка и очки", "Ночная смена", "Повесть о старом городе", "Стрекоза и муравей");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's singletons keep an earlier test's application; the network goes through an HTTP
     * proxy on a closed local port unless a test starts the stand-in.
     */
    @Before public void freshAppBehindAClosedProxy() throws Exception {
        fresh(app, "FilmLibrary.instance", "OfflineDownloads.instance", "FilmVoices.shared", "CatalogUpdates.instance");
        closedProxy(app);
    }

    @Test public void catalogueListsTheBundledEditions() {
        CatalogActivity films = catalog("film").get();
        assertEquals(FILMS, titles(films));
        assertEquals("1960 · Русская народная сказка", line(films, "Лиса и журавль"));
        // The status line is the catalogue check's: this one failed behind the closed proxy.
        assertEquals(CatalogUpdates.get(app).status(), ((TextView) tagged(films, "library:status")).getText().toString());
        assertEquals(List.of("Времена года", "Крепости Древней Руси", "Птицы наших лесов"), titles(catalog("slides").get()));
    }

    @Test public void kidsSectionAndARubricFromTheGridNarrowTheList() {
        CatalogActivity films = catalog("film").get();
        tagged(films, "library:choice:kids").performClick();
        waitForCards(films);
        assertEquals(List.of("Ворона и лисица", "Гуси-лебеди", "Колобок", "Лиса и журавль", "Мартышка и очки",
                "Стрекоза и муравей"), titles(films));
        // Within the kids section the grid offers the kids rubrics alone.
        GridView rubrics = rubrics(films);
        assertEquals(2, rubrics.getCount());
        pick(rubrics, "poetry");
        waitForCards(films);
        assertEquals(List.of("Ворона и лисица", "Мартышка и очки", "Стрекоза и муравей"), titles(films));

        tagged(films, "library:choice:all_works").performClick();
        waitForCards(films);
        pick(rubrics(films), "history");
        waitForCards(films);
        assertEquals(List.of("Повесть о старом городе"), titles(films));
        tagged(films, "library:condition:topic").performClick();
        waitForCards(films);
        assertEquals(FILMS, titles(films));
    }

    @Test public void searchFindsAnEditionByItsTitle() {
        CatalogActivity films = catalog("film").get();
        tagged(films, "library:search").performClick();
        ShadowActivity.IntentForResult request = shadowOf(films).getNextStartedActivityForResult();
        assertEquals(LibrarySearchActivity.REQUEST, request.requestCode);
        LibrarySearchActivity search = Robolectric.buildActivity(LibrarySearchActivity.class, request.intent).setup().get();
        ((EditText) tagged(search, "search:query")).setText("журавль");
        click(search, "Найти");
        shadowOf(films).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitForCards(films);
        assertEquals(List.of("Лиса и журавль"), titles(films));
    }

    @Test public void stagedCatalogueAppliesOnEntryAndRubricSettingsOnReturn() throws Exception {
        File download = new File(app.getCacheDir(), "catalog-download.sqlite");
        Files.copy(SERVER_CATALOGUE.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CatalogFiles.stage(app, download, "20261201000000", NetworkAccess.scope());
        ActivityController<CatalogActivity> controller = catalog("film");
        assertTrue(titles(controller.get()).contains("Три поросёнка"));
        // Fairy tales hidden in the settings while the screen waits underneath.
        controller.pause();
        CatalogScope.forKind(app, "film").edit().putStringSet(CatalogPreferences.HIDDEN, Set.of("fairy-tales")).commit();
        controller.resume();
        waitForCards(controller.get());
        assertEquals(List.of("Ворона и лисица", "Как ёжик зиму встречал", "Мартышка и очки", "Ночная смена",
                "Повесть о старом городе", "Стрекоза и муравей"), titles(controller.get()));
    }

    @Test public void cardsOpenThePlayerTheReaderOrTheVideoByTheirCopy() {
        ActivityController<CatalogActivity> controller = catalog("film");
        // A diafilmy.su copy with its narration plays in the film player.
        Intent player = open(controller, "Лиса и журавль");
        assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("su-1001", player.getStringExtra("onlineFilm"));
        assertEquals("su:1001", player.getStringExtra("copyKey"));
        assertTrue(player.getBooleanExtra(FilmOpener.EXTRA_ARCHIVE_SOUND, false));
        // An archive (rgdb) copy opens in the PDF reader, a video copy in the video screen.
        Intent reader = open(controller, "Колобок");
        assertEquals(ArchiveReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("e1b93bbb-d21f-520e-a617-d016010c476b", reader.getStringExtra("id"));
        Intent video = open(controller, "Как ёжик зиму встречал");
        assertEquals(ArchiveVideoActivity.class.getName(), video.getComponent().getClassName());
    }

    @Test public void withSoundNarrowsToTheArchiveNarrationAndOpensWithIt() {
        ActivityController<CatalogActivity> controller = catalog("film");
        CatalogActivity films = controller.get();
        tagged(films, "library:choice:with_sound").performClick();
        waitForCards(films);
        assertEquals(List.of("Лиса и журавль", "Стрекоза и муравей"), titles(films));
        tagged(films, "library:filters").performClick();
        click(films, "Оригинал");
        click(films, "Готово");
        waitForCards(films);
        assertEquals(List.of("Лиса и журавль"), titles(films));
        assertTrue(line(films, "Лиса и журавль").endsWith("Оригинал"));
        assertTrue(open(controller, "Лиса и журавль").getBooleanExtra(FilmOpener.EXTRA_ARCHIVE_SOUND, false));
    }

    @Test public void editionInfoListsTheCopiesAndReturnsTheChosenOneToTheReader() throws Exception {
        try (StandInServer server = lan(app)) {
            ActivityController<CatalogActivity> controller = catalog("film");
            Intent opened = open(controller, "Колобок");
            ArchiveReaderActivity reader = Robolectric.buildActivity(ArchiveReaderActivity.class, opened).setup().get();
            waitFor(() -> find(reader, "1 / 4.*") != null);
            // The reader's menu: "Параметры", then "Сведения и копии".
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            choose("Параметры");
            choose("Сведения и копии");
            ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
            shadowOf(reader).clearNextStartedActivities();
            assertEquals(61, asked.requestCode);
            EditionInfoActivity info = Robolectric.buildActivity(EditionInfoActivity.class, asked.intent).setup().get();
            assertNotNull(find(info, "Колобок"));
            assertNotNull(find(info, "РГДБ / НЭБ.Дети"));
            tagged(info, "edition:copy:su:1002").performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
            assertEquals("su:1002", shadowOf(info).getResultIntent().getStringExtra("copy"));
            // The reader opens the chosen copy: the diafilmy.su gallery in the film player.
            shadowOf(reader).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
            waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
            Intent player = shadowOf(reader).getNextStartedActivity();
            assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("su-1002", player.getStringExtra("onlineFilm"));
            assertEquals("su:1002", player.getStringExtra("copyKey"));
        }
    }

    @Test public void editionIsSavedOfflineAndThenShowsAsSaved() throws Exception {
        try (StandInServer server = lan(app)) {
            ActivityController<CatalogActivity> controller = catalog("film");
            EditionInfoActivity info = details(controller.get(), "Мартышка и очки");
            String copy = "rgdb:366938d5-75ec-55ff-af48-4d392513624f";
            controller.pause();
            ((TextView) tagged(info, "edition:save:" + copy)).performClick();
            waitFor(() -> ((TextView) tagged(info, "edition:copy:" + copy)).getText().toString().endsWith("Сохранено офлайн"));
            controller.resume();
            waitFor(() -> line(controller.get(), "Мартышка и очки").endsWith("Сохранено офлайн"));
            // Opened again, the edition plays its saved copy.
            Intent player = open(controller, "Мартышка и очки");
            assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertNotNull(player.getStringExtra("savedFilm"));
        }
    }

    @Test public void voiceChosenForAnEditionIsWhatThePlayerPlays() throws Exception {
        try (StandInServer server = lan(app)) {
            EditionInfoActivity info = details(catalog("film").get(), "Стрекоза и муравей");
            tagged(info, "edition:voices:gff:2002").performClick();
            String reference = "strekoza-i-muravej:ru-reader@1.0.0";
            waitFor(() -> content(info).findViewWithTag("edition:voice:" + reference) != null);
            tagged(info, "edition:voice:" + reference).performClick();
            FilmVoicePackage.Base base;
            try (CatalogStore store = new CatalogStore(app)) {
                base = FilmVoices.catalogBase(store.copy("gff:2002"));
            }
            assertEquals(reference, FilmVoices.get(app).selection(base));
            waitFor(() -> FilmVoices.get(app).ready(base) != null);
            assertNotNull(FilmVoices.clip(FilmVoices.get(app).ready(base), 0));
            tagged(info, "edition:voiced:gff:2002").performClick();
            waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
            Intent player = shadowOf(info).getNextStartedActivity();
            assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertTrue(player.getBooleanExtra(FilmOpener.EXTRA_WITH_SOUND, false));
            assertEquals(base, FilmVoicePackage.Base.available(new org.json.JSONObject(player.getStringExtra("voiceBase"))));
        }
    }

    // --- helpers ---

    /** Robolectric's media reader knows no files; the stand-in's voice clips last 900 ms. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowClipLength extends ShadowMediaMetadataRetriever {
        @Implementation @Override protected String extractMetadata(int key) {
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "900" : null;
        }
    }

    /** The stand-in home server in LAN mode, with its catalogue as the active one. */
    static StandInServer lan(Application app) throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"));
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
        Files.copy(SERVER_CATALOGUE.toPath(), CatalogFiles.active(app).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return server;
    }

    /** Opens the card and returns what it started; the screen comes back to the front after. */
    static Intent open(ActivityController<? extends Activity> controller, String title) {
        Activity library = controller.get();
        press(library, title, false);
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
        controller.pause().resume();
        return shadowOf(library).getNextStartedActivity();
    }

    /** The card's long press: the edition details it starts, built. */
    private static EditionInfoActivity details(Activity library, String title) {
        press(library, title, true);
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(EditionInfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditionInfoActivity.class, started).setup().get();
    }

    /** A row of the latest player panel. */
    private static void choose(String row) {
        TextView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Pattern.quote(row));
        assertNotNull("no row " + row, view);
        view.performClick();
        waitFor(() -> true);
    }

    // --- helpers of both library tests ---

    /** The home portal of a kind, entered; its screen is built once its first cards are listed. */
    private ActivityController<CatalogActivity> catalog(String kind) {
        Intent entry = portal(kind);
        assertEquals(CatalogActivity.class.getName(), entry.getComponent().getClassName());
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class, entry).setup();
        waitForCards(controller.get());
        return controller;
    }

    static Intent portal(String kind) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class, launcher).setup().get();
        tagged(home, "home:section:" + kind).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static GridView grid(Activity library) { return (GridView) tagged(library, "library:grid"); }

    /** Waits until the library's grid shows cards or says it has none. */
    static void waitForCards(Activity library) {
        waitFor(() -> grid(library).getCount() > 0 || tagged(library, "library:empty").isShown());
    }

    static List<String> titles(Activity library) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(library);
        for (int i = 0; i < grid.getCount(); i++) titles.add(((FilmShelfActivity.Card) grid.getItemAtPosition(i)).title);
        return titles;
    }

    /** The second line the card shows. */
    static String line(Activity library, String title) {
        int position = position(library, title);
        ViewGroup cell = (ViewGroup) grid(library).getAdapter().getView(position, null, grid(library));
        return ((TextView) cell.getChildAt(2)).getText().toString();
    }

    /** Opens the card, or with a long press its details. */
    static void press(Activity library, String title, boolean details) {
        GridView grid = grid(library);
        int position = position(library, title);
        View cell = grid.getAdapter().getView(position, null, grid);
        if (details) grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
        else grid.performItemClick(cell, position, position);
    }

    private static int position(Activity library, String title) {
        int position = titles(library).indexOf(title);
        assertTrue("no card " + title, position >= 0);
        return position;
    }

    /** The rubric grid that the "Рубрики" choice opens. */
    private static GridView rubrics(Activity library) {
        tagged(library, "library:choice:topics").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (GridView) dialog.getWindow().getDecorView().findViewWithTag("catalog-choice:grid");
    }

    private static void pick(GridView rubrics, String id) {
        for (int i = 0; i < rubrics.getCount(); i++) {
            if (!((CatalogChoices.Item) rubrics.getItemAtPosition(i)).id.equals(id)) continue;
            rubrics.performItemClick(rubrics.getAdapter().getView(i, null, rubrics), i, i);
            return;
        }
        throw new AssertionError("no rubric " + id);
    }
}
