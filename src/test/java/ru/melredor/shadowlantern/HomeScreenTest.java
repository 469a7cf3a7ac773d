/*
 * Checks the home screen as the launcher starts it. Each portal must open its library with the
 * content kind, source and first-entry flag; on a TV configuration a return with homeOrigin
 * refocuses that portal; a resume card continues or restarts a saved film; news and update notices
 * come from the local server over stubs/data. home() waits until the AppUpdates and ProjectNews
 * checks finish before a test reads the screen, and the network tests save a LAN profile pointing
 * at that server first.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The home screen as the launcher opens it: portals, the resume grid, news and the update notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppUpdates and ProjectNews keep one static instance that outlives each test's application;
     * the network goes through an HTTP proxy on a closed local port unless a test starts the stand-in.
     */
    @Before public void freshClientsBehindAClosedProxy() throws Exception {
        fresh(app);
        closedProxy(app);
    }

    @Test public void launcherOpensTheHomeWhosePortalsEnterTheirLibraries() {
        MediaNavigation.remember(app, "slides", "device"); // slides were last opened from the device
        LanternActivity home = home().get();
        // Portals without a remembered source enter from catalog; slides enter from device because
        // of the remembered choice above.
        expectEntry(home, "film", "Диафильмы", CatalogActivity.class, "catalog");
        expectEntry(home, "slides", "Слайды", LocalLibraryActivity.class, "device");
        expectEntry(home, "theatre", "Театр теней", TheatreLibraryActivity.class, "catalog");
        expectEntry(home, "hands", "Тени руками", HandsLibraryActivity.class, "catalog");
    }

    @Test @Config(qualifiers = "ru-w960dp-h540dp-land-television")
    public void returningHomeOnTvFocusesTheOriginPortalAndOffersNoHomeAction() {
        ActivityController<LanternActivity> controller = home();
        LanternActivity home = controller.get();
        // On TV the header offers no home action, both at launch and after the return below.
        assertNull(content(home).findViewWithTag("header:home"));
        // newIntent delivers the return to the running activity rather than launching a new one.
        controller.newIntent(new Intent(home, LanternActivity.class).putExtra("homeOrigin", "theatre"));
        View portal = tagged(home, "home:section:theatre");
        // Focus lands only after the new intent is handled, so the test polls for it.
        waitFor(portal::isFocused);
        assertNull(content(home).findViewWithTag("header:home"));
    }

    @Test public void watchedFilmContinuesAtItsFrameOrStartsOver() throws Exception {
        File film = new File(app.getFilesDir(), "films/saved-fisherman");
        assertTrue(film.mkdirs());
        byte[] frame = Files.readAllBytes(Path.of("src/main/assets/theatre/cover.png"));
        // Eight identical frames named 001.img to 008.img; the lines of title.txt match the title,
        // key and kind passed to RecentPlayback below.
        for (int i = 1; i <= 8; i++) Files.write(new File(film, String.format("%03d.img", i)).toPath(), frame);
        Files.write(new File(film, "title.txt").toPath(),
                "Сказка о рыбаке\nlocal:fisherman\nfilm".getBytes(StandardCharsets.UTF_8));
        // The player was left on the fifth of eight frames (index 4).
        RecentPlayback.remember(app, "film", "Сказка о рыбаке", "local:fisherman", "local:fisherman",
                "", film.getPath(), 4, 8, 0L, false);

        LanternActivity home = home().get();
        View card = tagged(home, "home:resume:film");
        // The saved index 4 is shown one-based, as frame 5 of 8.
        assertNotNull(find(card, Pattern.quote("Сказка о рыбаке\nКадр 5 из 8")));
        // Continue sets EXTRA_RESUME to true and start over sets it to false, while both open the
        // same saved film.
        assertEquals(Boolean.TRUE, open(home, card, "Продолжить").getExtras().get(RecentPlayback.EXTRA_RESUME));
        assertEquals(Boolean.FALSE, open(home, card, "С начала").getExtras().get(RecentPlayback.EXTRA_RESUME));
    }

    @Test public void newsItemOnTheHomeOpensItsArticle() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            LanternActivity home = home().get();
            // The news card's tag is built from the item's id; clicking it must start
            // ProjectNewsActivity with that same id as newsId.
            waitFor(() -> content(home).findViewWithTag("home:news:2026-12-10-version-1-1") != null);
            // The news header counts two items, and the home-server catalogue entry carries the
            // new mark.
            assertNotNull(find(home, "Новости · 2"));
            assertNotNull(find(home, "Каталог на домашнем сервере · Новое"));
            tagged(home, "home:news:2026-12-10-version-1-1").performClick();
            Intent article = shadowOf(home).getNextStartedActivity();
            assertEquals(ProjectNewsActivity.class.getName(), article.getComponent().getClassName());
            assertEquals("2026-12-10-version-1-1", article.getStringExtra("newsId"));
        }
    }

    @Test public void updateNoticeOnTheHomeOpensTheUpdateDialog() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            LanternActivity home = home().get();
            waitFor(() -> content(home).findViewWithTag("home:update") != null);
            TextView notice = (TextView) tagged(home, "home:update");
            // The notice must show exactly AppUpdates' homeTitle, which for the served update
            // names version 1.1.
            assertEquals("Доступно обновление 1.1", AppUpdates.get(app).homeTitle());
            assertEquals(AppUpdates.get(app).homeTitle(), notice.getText().toString());
            notice.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Обновление приложения", shadowOf(dialog).getTitle().toString());
        }
    }

    /** Starts the app as the launcher does and lets its first news and update checks end. */
    private ActivityController<LanternActivity> home() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume; the wait after it lets both
        // background checks settle so every test reads a stable screen.
        ActivityController<LanternActivity> controller = Robolectric.buildActivity(LanternActivity.class, launcher).setup();
        waitFor(() -> !AppUpdates.get(app).busy() && !ProjectNews.get(app).busy());
        return controller;
    }

    /**
     * Clicks the portal and checks the started screen, the content kind, the library source and
     * that initialEntry is set.
     */
    private static void expectEntry(LanternActivity home, String kind, String title, Class<?> screen, String source) {
        View portal = tagged(home, "home:section:" + kind);
        assertNotNull(find(portal, title));
        portal.performClick();
        Intent entry = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), entry.getComponent().getClassName());
        assertEquals(kind, entry.getStringExtra("contentKind"));
        assertEquals(source, entry.getStringExtra("librarySource"));
        assertTrue(entry.getBooleanExtra("initialEntry", false));
    }

    /** Opens the resume card, picks a choice in its dialog and returns the film player's intent. */
    private static Intent open(LanternActivity home, View card, String choice) {
        card.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), choice).performClick();
        // The dialog must close on the choice before the player intent is read.
        assertFalse(dialog.isShowing());
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
        File film = new File(home.getFilesDir(), "films/saved-fisherman");
        // Both choices must hand the player the saved folder's name and its full path.
        assertEquals("saved-fisherman", player.getStringExtra("savedFilm"));
        assertEquals(film.getPath(), player.getStringExtra("savedFilmPath"));
        return player;
    }

    private void lan(String address) throws Exception {
        // Only the mode and address are set; the remaining profile fields stay empty, as in the
        // hands tests.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, address, "", "", ""));
    }
}
