/*
 * Drives the theatre library end to end in Russian, always entering it through the home's theatre
 * portal and, when a catalogue is needed, pointing NetworkAccess at a LAN StandInServer serving
 * stubs/data. Tests read what the screen holds through the activity's private fields, the "all"
 * rows, "view" and "score", and poll with waitFor until background answers land. Once play()
 * pauses the choreographer, frames and stage ticks happen only when advance or settle step the
 * main looper in 16 ms slices. Before and after every test, the shared TheatreUpdates is closed
 * and replaced, and the network goes behind a closed proxy, so no worker or client leaks between
 * tests.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The theatre library and its stage, entered from the home portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = TheatreDataTest.ShadowWavLength.class)
public class TheatreScreensTest {
    /**
     * The built-in production, which the library lists as location "builtin" even without a
     * catalogue.
     */
    private static final String ID = "zhuravl-i-tsaplya";
    private final Application app = RuntimeEnvironment.getApplication();

    /** TheatreUpdates' worker, besides the home's clients, outlives each test's application. */
    @Before @After public void freshAppBehindAClosedProxy() throws Exception {
        // ShadowChoreographer.setPaused is static, so a pause left by play() would otherwise carry
        // into the next test.
        ShadowChoreographer.setPaused(false);
        // The static "shared" instance is closed before fresh resets it, so its worker stops
        // instead of running on against another application.
        TheatreUpdates theatre = ReflectionHelpers.getStaticField(TheatreUpdates.class, "shared");
        if (theatre != null) theatre.close();
        fresh(app, "TheatreUpdates.shared");
        closedProxy(app);
    }

    @Test public void libraryListsTheBuiltInProductionAndTheCatalogueOnes() throws Exception {
        // Turning adults on is what lets "shinel" into the list, as the adults-option test below
        // shows.
        app.getSharedPreferences("lantern", 0).edit().putBoolean(TheatrePolicy.ADULTS_ENABLED, true).commit();
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreLibraryActivity library = library();
            // The expected order puts the built-in production before the catalogue one.
            waitFor(() -> ids(library).equals(List.of(ID, "shinel")));
            JSONObject builtIn = row(library, ID), catalogue = row(library, "shinel");
            // The built-in row keeps its own version 1.0.0 and carries the catalogue's newer 1.1.0
            // as a separate "available_update" object.
            assertEquals("builtin 1.0.0", builtIn.getString("location") + " " + builtIn.getString("version"));
            assertEquals("1.1.0", builtIn.getJSONObject("available_update").getString("version"));
            assertEquals("catalog", catalogue.getString("location"));
        }
    }

    @Test public void adultsOptionOfTheTheatreCatalogueSettingsShowsAndHidesTheAdultProduction() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            CatalogSettingsActivity settings = Robolectric.buildActivity(CatalogSettingsActivity.class,
                    new Intent(app, CatalogSettingsActivity.class).putExtra("contentKind", "theatre")).setup().get();
            // The row's label names the current state, so clicking "Выкл." turns adults on, and
            // each library built afterwards reads the new value.
            click(settings, "Постановки для взрослых · Выкл\\.");
            TheatreLibraryActivity shown = library();
            waitFor(() -> ids(shown).equals(List.of(ID, "shinel")));
            click(settings, "Постановки для взрослых · Вкл\\.");
            TheatreLibraryActivity hidden = library();
            // The update offer on the built-in row shows the catalogue has answered, so the
            // missing "shinel" is a real filtering result and not an early read.
            waitFor(() -> row(hidden, ID).has("available_update"));
            assertEquals(List.of(ID), ids(hidden));
        }
    }

    @Test public void builtInProductionPlaysItsEpisodesWithCaptionsVoiceAndMusic() throws Exception {
        // Continuous mode lets episodes follow each other without a key, which is why 5500 ms more
        // reach episode 1.
        app.getSharedPreferences("lantern", 0).edit().putString("theatre:global:mode", "continuous").commit();
        TheatreLibraryActivity library = library();
        TheatreView view = play(library, ID);
        // One second on the paused clock, stepped as 63 frames of 16 ms, lets the first caption
        // and both audio channels start.
        advance(1000);
        assertEquals("Жил-был журавль, и задумал он жениться.", caption(library));
        Map<String, ?> bus = channels(library);
        // The bus's channels are read reflectively; each one keeps the file it plays in a "path"
        // field.
        assertTrue(((String) ReflectionHelpers.getField(bus.get("voice"), "path")).endsWith("audio/voice-1.ogg"));
        assertTrue(((String) ReflectionHelpers.getField(bus.get("music"), "path")).endsWith("audio/theme.mp3"));
        advance(5500);
        assertEquals(1, view.episode);
        // DPAD_LEFT on the stage steps back one episode.
        key(library, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, view.episode);
    }

    @Test public void productionIsDownloadedUpdatedAndRemovedFromItsCard() throws Exception {
        app.getSharedPreferences("lantern", 0).edit().putBoolean(TheatrePolicy.ADULTS_ENABLED, true).commit();
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreLibraryActivity library = library();
            waitFor(() -> ids(library).contains("shinel"));
            open(library, "shinel");
            click(library, "Скачать офлайн");
            // A finished download turns the row's location from "catalog" to "saved".
            waitFor(() -> "saved".equals(row(library, "shinel").optString("location")));

            library.onBackPressed();
            open(library, ID);
            // The button label carries the catalogue version; after the update, the row shows a
            // saved copy at 1.1.0.
            click(library, "Обновить до версии 1.1.0");
            waitFor(() -> "saved 1.1.0".equals(row(library, ID).optString("location") + " " + row(library, ID).optString("version")));
            // The remove button is only waited for once the update has landed, as it appears only
            // then.
            waitFor(() -> find(library, "Удалить с устройства") != null);
            click(library, "Удалить с устройства");
            // Removing the saved copy falls back to the built-in one, and downloaded() then
            // returns null even for an Entry made from the id alone.
            waitFor(() -> "builtin".equals(row(library, ID).optString("location")));
            assertNull(TheatreLibrary.downloaded(app, new TheatreLibrary.Entry(new JSONObject().put("id", ID))));
        }
    }

    @Test public void voiceAddOnIsDownloadedAndThePlayUsesIt() throws Exception {
        // The add-on id, which the card tags with the prefix "theatre:voice:".
        String addOn = "supplement:zhuravl-i-tsaplya-chtec/reader";
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreLibraryActivity library = library();
            // The card is opened only after the catalogue has answered, shown by the update offer,
            // so the add-on's voice option can appear.
            waitFor(() -> row(library, ID) != null && row(library, ID).has("available_update"));
            open(library, ID);
            waitFor(() -> content(library).findViewWithTag("theatre:voice:" + addOn) != null);
            ((View) content(library).findViewWithTag("theatre:voice:" + addOn)).performClick();
            // The choice is stored per production in TheatreSettings under "voice_choice".
            waitFor(() -> addOn.equals(TheatreSettings.value(app, ID, "voice_choice", "")));
        }
        // A new library is built after the server is closed, so the play has to use the add-on as
        // stored on the device; its voice channel plays a .wav file.
        TheatreLibraryActivity library = library();
        play(library, ID);
        advance(1000);
        TheatreScore score = ReflectionHelpers.getField(library, "score");
        assertEquals(addOn, score.selected().id);
        assertTrue(((String) ReflectionHelpers.getField(channels(library).get("voice"), "path")).endsWith(".wav"));
    }

    @Test public void lastProductionShowsInTheHomeResumeGridAndResumes() throws Exception {
        TheatreLibraryActivity library = library();
        play(library, ID);
        // Moving to the second scene before leaving makes the resume card read "Сцена 2 из 2".
        key(library, KeyEvent.KEYCODE_DPAD_RIGHT);
        library.onBackPressed();

        LanternActivity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        View card = content(home).findViewWithTag("home:resume:theatre");
        assertNotNull(find(card, "Журавль и цапля\nСцена 2 из 2"));
        card.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "Продолжить" in the card's dialog starts the library with an intent that opens the stage
        // at the saved scene.
        find(dialog.getWindow().getDecorView(), "Продолжить").performClick();
        Intent resumed = shadowOf(home).getNextStartedActivity();
        TheatreLibraryActivity again = Robolectric.buildActivity(TheatreLibraryActivity.class, resumed).setup().get();
        // The choreographer is still paused from play(), so settle steps frames until the stage
        // view exists.
        settle(() -> ReflectionHelpers.getField(again, "view") != null);
        TheatreView view = ReflectionHelpers.getField(again, "view");
        assertEquals(1, view.episode);
    }

    @Test public void favouritesSourceListsOnlyTheProductionsMarkedOnTheirCards() throws Exception {
        app.getSharedPreferences("lantern", 0).edit().putBoolean(TheatrePolicy.ADULTS_ENABLED, true).commit();
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreLibraryActivity library = library();
            open(library, "shinel");
            // Marking the production a favourite on its card sets the row's "favorite" flag.
            click(library, "В избранное");
            waitFor(() -> row(library, "shinel").optBoolean("favorite"));
            library.onBackPressed();
            ((View) content(library).findViewWithTag("library:menu")).performClick();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("library:source:favorites").performClick();
            TheatreLibraryActivity favourites = Robolectric.buildActivity(TheatreLibraryActivity.class,
                    shadowOf(library).getNextStartedActivity()).setup().get();
            // Only the marked production is listed; the built-in one is not.
            waitFor(() -> ids(favourites).equals(List.of("shinel")));
        }
    }

    /** The theatre portal of the home, and the library it starts. */
    private TheatreLibraryActivity library() {
        // The home's theatre section must start TheatreLibraryActivity, and the library returned
        // here has already filled its grid at least once.
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        content(home).findViewWithTag("home:section:theatre").performClick();
        Intent entry = shadowOf(home).getNextStartedActivity();
        assertEquals(TheatreLibraryActivity.class.getName(), entry.getComponent().getClassName());
        TheatreLibraryActivity library = Robolectric.buildActivity(TheatreLibraryActivity.class, entry).setup().get();
        waitFor(() -> grid(library) != null && grid(library).getCount() > 0);
        return library;
    }

    private static GridView grid(Activity library) {
        return (GridView) content(library).findViewWithTag("library:grid");
    }

    private static List<String> ids(Activity library) {
        List<String> ids = new ArrayList<>();
        GridView grid = grid(library);
        // A missing grid gives an empty list rather than an exception, so waitFor keeps polling
        // while the screen is rebuilt.
        for (int i = 0; grid != null && i < grid.getCount(); i++) ids.add(((JSONObject) grid.getItemAtPosition(i)).optString("id"));
        return ids;
    }

    /** The production's row as the screen holds it now, on the library or on its card. */
    private static JSONObject row(TheatreLibraryActivity library, String id) {
        // "all" holds every row, including ones the grid filter hides.
        List<JSONObject> rows = ReflectionHelpers.getField(library, "all");
        for (JSONObject row : rows) if (row.optString("id").equals(id)) return row;
        return null;
    }

    private static void open(TheatreLibraryActivity library, String id) {
        waitFor(() -> ids(library).contains(id));
        GridView grid = grid(library);
        int position = ids(library).indexOf(id);
        // performItemClick needs an item view, so one is built from the adapter; the position also
        // serves as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static TheatreView play(TheatreLibraryActivity library, String id) {
        open(library, id);
        // "Смотреть" is the card's play button, waited for because the card fills in after
        // opening.
        waitFor(() -> find(library, "Смотреть") != null);
        // From here on the frames, the stage's ticks among them, come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        click(library, "Смотреть");
        settle(() -> content(library).findViewWithTag("theatre:stage") != null);
        // The stage view is the activity's private "view" field.
        return ReflectionHelpers.getField(library, "view");
    }

    /** waitFor for a paused choreographer: the clock moves a frame at a time, so layouts pending on it let the looper go on. */
    private static void settle(BooleanSupplier done) {
        // Wall-clock limit of 10 seconds, while each round moves the paused clock by one 16 ms
        // frame.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance(16);
        }
    }

    private static void advance(long ms) {
        // Time moves in whole 16 ms slices, so an amount that is not a multiple rounds up: 1000 ms
        // runs 63 slices, which is 1008 ms.
        for (long done = 0; done < ms; done += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    private static String caption(Activity library) {
        return ((TextView) content(library).findViewWithTag("theatre:caption")).getText().toString();
    }

    /** The audio bus's open channels, by name. */
    private static Map<String, ?> channels(TheatreLibraryActivity library) {
        TheatreScore score = ReflectionHelpers.getField(library, "score");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(score, "player"), "channels");
    }

    private static void key(Activity activity, int code) {
        // Both halves of the press are sent, then the main looper is idled so that work posted by
        // the handlers runs before the test checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private void lan(String address) throws Exception {
        // A LAN profile with only the server's address; the other three fields are empty.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, address, "", "", ""));
    }
}
