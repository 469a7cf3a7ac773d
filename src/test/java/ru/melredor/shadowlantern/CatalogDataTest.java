package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The bundled catalogue, its listings and updates, and the saved cover thumbnails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class CatalogDataTest {
    private static final File SERVER_CATALOGUE = new File("stubs/data/lantern.example/catalog/catalog.sqlite");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void bundledCatalogueInstallsOnFirstUseAndAStagedNewerOneIsEntered() throws Exception {
        try (CatalogStore store = new CatalogStore(app)) {
            assertEquals("Лиса и журавль", store.get("edition-000001").title);
            assertNull(store.get("edition-000013"));
        }
        assertEquals("20261101000000", CatalogFiles.revision(CatalogFiles.active(app)));
        stageServerCatalogue();
        assertTrue(CatalogFiles.enter(app));
        try (CatalogStore store = new CatalogStore(app)) {
            assertEquals("Три поросёнка", store.get("edition-000013").title);
        }
        // An older or equal catalogue is never entered again.
        stageServerCatalogue();
        assertFalse(CatalogFiles.enter(app));
    }

    @Test public void listingsFollowSectionTopicSearchAndHiddenRubrics() throws Exception {
        SharedPreferences films = CatalogScope.forKind(app, "film");
        try (CatalogStore store = new CatalogStore(app)) {
            assertEquals(List.of("000009", "000008", "000005", "000002", "000001", "000004", "000011", "000010", "000003"),
                    keys(store.list("all_works", "", "")));
            // Kids: the kids topics (fairy tales, verse and fables), never an adult rubric.
            assertEquals(List.of("000009", "000008", "000002", "000001", "000004", "000003"), keys(store.list("kids", "", "")));
            assertEquals(List.of("000010"), keys(store.list("topics", "История", "")));
            assertEquals(List.of("000001", "000003"), keys(store.list("with_sound", "", "")));
            assertEquals(List.of("000009", "000004", "000003"), keys(store.list("all_works", "", "Крылов")));
            assertEquals(List.of("000001"), keys(store.list("all_works", "", "лиса и")));
            assertTrue(store.visible("archive:su-1001"));

            films.edit().putStringSet(CatalogPreferences.HIDDEN, Set.of("fairy-tales")).commit();
            assertEquals(List.of("000009", "000005", "000004", "000011", "000010", "000003"), keys(store.list("all_works", "", "")));
            // A hidden edition is hidden by its edition key and by any copy's playback key.
            assertFalse(store.visible("edition-000001"));
            assertFalse(store.visible("archive:2001"));
            // The slides keep their own rubric choice.
            try (CatalogStore slides = new CatalogStore(app, true)) {
                assertEquals(List.of("000007", "000012", "000006"), keys(slides.list("all_works", "", "")));
            }
        }
    }

    @Test public void favouritesSurviveACatalogueUpdate() throws Exception {
        CatalogFiles.ensure(app);
        EditionState.favorite(app, "edition-000001", "archive:su-1001", true);
        stageServerCatalogue();
        CatalogFiles.enter(app);
        // The other copy of the favourite edition is kept as a favourite by the film library too.
        FilmLibrary library = FilmLibrary.open(app.getFilesDir());
        library.setFavorites(app.getSharedPreferences("lantern", 0).getStringSet("favorites", Set.of()));
        FilmLibrary.Film copy = new FilmLibrary.Film(new File(app.getFilesDir(), "films/gff"), "Лиса и журавль", new File[0], "archive:2001");
        assertTrue(library.favorite(copy));
        assertTrue(EditionState.favorite(app, "edition-000001", "archive:2001"));
    }

    @Test public void coverThumbnailsDownloadAreCountedClearedPausedAndResumed() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
            Files.copy(SERVER_CATALOGUE.toPath(), CatalogFiles.active(app).toPath());
            app.getSharedPreferences("lantern", 0).edit().putString("filmThumbnails", "enabled").commit();
            CoverDownloads.pause();
            CoverDownloads.catalogueChanged(); // paused: nothing is fetched
            assertEquals(0, CoverDownloads.usedBytes());

            StorageSettingsActivity storage = Robolectric.buildActivity(StorageSettingsActivity.class).setup().get();
            ((View) content(storage).findViewWithTag("settings:property:filmThumbnails")).performClick();
            click(storage, "Продолжить загрузку");
            waitFor(() -> !CoverDownloads.busy && CoverDownloads.status.equals("Миниатюры сохранены."));
            File[] saved = new File(app.getFilesDir(), "cover-thumbnails").listFiles();
            assertEquals(10, saved.length); // every film edition of the catalogue
            long total = 0;
            for (File file : saved) total += file.length();
            assertEquals(total, CoverDownloads.usedBytes());
            assertNotNull(CoverDownloads.thumbnail("edition-000001"));
            assertNull(CoverDownloads.thumbnail("edition-000006")); // slides have none
            // The page's once-a-second status tick shows the end of the download.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertNotNull(find(storage, "Миниатюры сохранены\\.\n.*"));

            ((View) content(storage).findViewWithTag("settings:filmThumbnails:disabled")).performClick();
            waitFor(() -> !CoverDownloads.clearing());
            assertEquals(0, CoverDownloads.usedBytes());
            assertNull(CoverDownloads.thumbnail("edition-000001"));
        }
    }

    private void stageServerCatalogue() throws Exception {
        File download = new File(app.getCacheDir(), "catalog-download.sqlite");
        Files.copy(SERVER_CATALOGUE.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CatalogFiles.stage(app, download, "20261201000000", NetworkAccess.scope());
    }

    private static List<String> keys(List<CatalogStore.Item> items) {
        List<String> keys = new ArrayList<>();
        for (CatalogStore.Item item : items) keys.add(item.key.substring("edition-".length()));
        return keys;
    }
}
