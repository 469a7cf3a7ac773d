/*
 * Tests Hands packages through HandsStore, HandsUpdates, CatalogResources and HandsAudio: the
 * bundled lessons and show are installed on first listing, the catalogue refreshes from a
 * StandInServer in LAN mode, an update fetches a missing figure, and imports find figures beside
 * the file. Damaged or mismatched packages are made by repack, which rewrites a package as a
 * stored zip with fresh sizes and CRCs, so the zip itself reads and only the store's own checks
 * can refuse it. Each refusal is asserted by its exact IOException message.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Hands packages, figures and voices: the bundled content, the stand-in's catalogues, imports and voices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // shadow images are checked for alpha, which the legacy decoder drops
public class HandsDataTest {
    /**
     * The catalogue tree the server serves; its packs and voices are also read directly.
     */
    private static final File HANDS = new File("stubs/data/hands-catalog.example/theatre/hands");
    private static final File GOOSE = new File("stubs/data/figures.example/theatre/hands/bank/packs/goose-1.0.0.teny-figure");
    /**
     * The voice key the player is told to use for the show.
     */
    private static final String CHILD = "supplement:meeting-golos/child";
    /**
     * Ignores progress reports.
     */
    private static final HandsStore.Progress QUIET = (step, done, total) -> {};
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Robolectric's StatFs reports no free space until told otherwise. */
    @Before public void freeSpace() {
        // Gives the hands directory 100,000 blocks of total, free and available space.
        ShadowStatFs.registerStats(new File(app.getFilesDir(), "hands"), 100_000, 100_000, 100_000);
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private final HandsStore store = new HandsStore(app);

    @Test public void bundledLessonsAndShowInstallOnFirstListingAndOpen() throws Exception {
        List<String> listed = new ArrayList<>();
        // Listing is what installs the bundled packages; the expected order is lessons by key,
        // then the show.
        for (HandsPackage.Entry entry : store.installed()) listed.add(entry.key() + " " + entry.title);
        assertEquals(List.of("lesson:lesson-bird Птица", "lesson:lesson-dog Собака", "lesson:lesson-hare Заяц",
                "show:meeting Встреча"), listed);
        assertTrue(new File(app.getFilesDir(), "hands/built-in/shows/meeting-1.0.0.teny-hands").isFile());
        assertTrue(new File(app.getFilesDir(), "hands-figures/hare-1.0.0.teny-figure").isFile());

        // Lessons open in "learn" mode, the show in "watch" mode.
        Activity lesson = open(store.find("lesson", "lesson-hare", ""), "learn");
        waitFor(() -> find(lesson, "Сложи руки") != null);
        Activity show = open(store.find("show", "meeting", ""), "watch");
        // The scene is found by its content description, not by its text.
        waitFor(() -> described(show, "Сцена театра теней"));
    }

    @Test public void catalogueRefreshesFromTheStandInAndADownloadFetchesTheMissingFigure() throws Exception {
        try (StandInServer server = lan()) {
            store.refresh(true);
            HandsStore.Work meeting = null;
            // Finds the show in the library built from the refreshed catalogue, with its local and
            // offered versions.
            for (HandsStore.Work work : store.library(true)) if (work.entry().key().equals("show:meeting")) meeting = work;
            assertEquals("1.0.0", meeting.local.version);
            assertEquals("1.1.0", meeting.offer.version);
            assertTrue(meeting.update());

            AtomicReference<Exception> failure = new AtomicReference<>();
            // The listener marks the end and keeps the error, if any; a null error after finishing
            // means success.
            boolean[] finished = {false};
            Consumer<Exception> listener = error -> { failure.set(error); finished[0] = true; };
            HandsUpdates.observe(listener);
            try {
                HandsUpdates.start(app, meeting.offer);
                waitFor(() -> finished[0]);
            } finally {
                // Removed in finally so the listener does not outlive this test.
                HandsUpdates.forget(listener);
            }
            assertNull(failure.get());
            assertEquals("1.1.0", store.find("show", "meeting", "").version);
            // The goose is in no asset: it came from the figure bank.
            assertTrue(new File(app.getFilesDir(), "hands-figures/goose-1.0.0.teny-figure").isFile());
        }
    }

    @Test public void aCollectionsPartDetailsStayWithItsMembersAndAreNotRemembered() throws Exception {
        CatalogResources resources = CatalogResources.get(app);
        // Part 1 of 3 of an ordered collection, remembered for show:meeting.
        JSONObject part = new JSONObject().put("id", "seasons").put("mode", "ordered").put("part_number", 1).put("part_count", 3);
        resources.rememberCatalogCollections("hands", "show:meeting", new JSONArray().put(part));
        // A copy asking as part 2 still gets the collection's mode, while the part number stays
        // with its member and is absent at the top level.
        JSONObject later = resources.collection("hands", new JSONObject(part.toString()).put("part_number", 2));
        assertEquals("ordered", later.optString("mode"));
        assertEquals(1, later.getJSONObject("members").getJSONObject("show:meeting").optInt("part_number"));
        assertFalse(later.has("part_number"));
    }

    @Test public void damagedOrMismatchedPackagesAreRefusedWithTheCodesMessage() throws Exception {
        store.installed();
        File show = new File(app.getFilesDir(), "hands/built-in/shows/meeting-1.0.0.teny-hands");
        // The timeline names a pose the package lacks, and the message names it.
        File pose = repack(show, "timeline.json", text -> text.replace("\"ears-down\"", "\"ears-flat\""));
        refused("Пакет не прошёл проверку: pose_id ears-flat", () -> store.importFile(pose, null, QUIET));
        // A manifest with an unknown schema is refused with its own message.
        File schema = repack(show, "manifest.json", text -> text.replace("teny-hands-1", "teny-hands-2"));
        refused("Эта версия формата постановки не поддерживается.", () -> store.importFile(schema, null, QUIET));
        // A changed byte in a stored caption: only the whole-archive check reads it.
        File damaged = repack(show, "", text -> text);
        byte[] bytes = Files.readAllBytes(damaged.toPath());
        // ISO-8859-1 maps each byte to one character, so the string index of the caption's UTF-8
        // bytes is their byte offset in the stored archive; the byte after that start is
        // incremented.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf(new String(
                "птица!\n".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)) + 1]++;
        Files.write(damaged.toPath(), bytes);
        refused("Пакет не прошёл проверку: файл captions/greeting.ru.vtt", () -> store.importFile(damaged, null, QUIET));

        try (StandInServer server = lan()) {
            // The catalogue promises a version the archive does not hold.
            JSONObject catalogue = new JSONObject(Files.readString(new File(HANDS, "catalog.json").toPath()));
            // The first item promises 1.2.0, while the archive holds another version.
            catalogue.getJSONArray("items").getJSONObject(0).put("version", "1.2.0");
            HandsPackage.Entry offer = HandsStore.catalogue(catalogue.toString().getBytes(StandardCharsets.UTF_8)).get(0);
            refused("Пакет не прошёл проверку: выпуск не совпадает с каталогом", () -> store.download(offer, QUIET));
        }
        // After every refusal the installed show is still 1.0.0.
        assertEquals("1.0.0", store.find("show", "meeting", "").version);
    }

    @Test public void importFromAFileFindsItsFiguresBesideIt() throws Exception {
        File shelf = folder.newFolder("shelf");
        File pack = new File(shelf, "meeting-1.1.0.teny-hands");
        Files.copy(new File(HANDS, "packs/meeting-1.1.0.teny-hands").toPath(), pack.toPath());
        // With no figures folder beside the package, the import fails on the goose figure.
        refused("Нужна фигура goose 1.0.0.", () -> store.importFile(Uri.fromFile(pack), QUIET));
        assertTrue(new File(shelf, "figures").mkdir());
        Files.copy(GOOSE.toPath(), new File(shelf, "figures/goose-1.0.0.teny-figure").toPath());
        // With figures/goose-1.0.0.teny-figure beside it, the same file imports as 1.1.0.
        assertEquals("1.1.0", store.importFile(Uri.fromFile(pack), QUIET).version);
        assertEquals("1.1.0", store.find("show", "meeting", "").version);
    }

    @Test public void voicePackageIsCheckedAndSupplementsTheShowsScore() throws Exception {
        try (StandInServer server = lan()) {
            // The player asks for the voice, finds the catalogue's offer and downloads it.
            app.getSharedPreferences("lantern", 0).edit().putBoolean("autoVoice:hands", true)
                    .putString("handsVoice", CHILD).commit();
            open(store.find("show", "meeting", ""), "watch");
            SharedPreferences playback = app.getSharedPreferences("hands-playback", 0);
            // The chosen voice is kept per show and version in the "hands-playback" preferences.
            waitFor(() -> CHILD.equals(playback.getString("voice:show:meeting:1.0.0", "")));
            assertTrue(new File(app.getFilesDir(), "hands-voices/meeting-golos-1.0.0.teny-voice").isFile());
        }
        File voice = new File(HANDS, "voices/meeting-golos-1.0.0.teny-voice");
        // A cue now points at a resource the voice package lacks.
        File silent = repack(voice, "audio.json", text -> text.replace("\"resource_id\": \"greeting-voice\"", "\"resource_id\": \"missing\""));
        refused("Пакет не прошёл проверку: cues", () -> {
            try (InputStream input = new FileInputStream(silent)) { store.installVoice(input, null, null, QUIET); }
        });
        // A voice for another script revision supplements nothing.
        File other = repack(voice, "manifest.json", text -> text.replace("meeting-1", "meeting-2"));
        try (HandsPackage show = HandsPackage.open(store.find("show", "meeting", "").file, app)) {
            // A voice whose manifest names meeting-2 returns no supplement for this show.
            assertNull(HandsAudio.supplement(app, other, show));
        }
    }

    private Activity open(HandsPackage.Entry entry, String mode) {
        return Robolectric.buildActivity(HandsPlaybackActivity.class,
                HandsPlaybackActivity.open(app, entry, mode, "", "", "", false)).setup().get();
    }

    private StandInServer lan() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"));
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
        return server;
    }

    private static boolean described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        content(activity).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    private static void refused(String message, ThrowingRunnable action) {
        // The message must match exactly, not just start the same.
        assertEquals(message, assertThrows(IOException.class, action).getMessage());
    }

    /** A stored (uncompressed) copy of the archive with one member's text changed. */
    private File repack(File source, String member, UnaryOperator<String> change) throws Exception {
        File target = folder.newFile();
        try (ZipFile zip = new ZipFile(source); ZipOutputStream output = new ZipOutputStream(new FileOutputStream(target))) {
            // Stored entries need their size and CRC set before putNextEntry, so each is computed
            // from the final bytes below.
            output.setMethod(ZipOutputStream.STORED);
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                // Only the named member is changed; every other member is copied byte for byte.
                if (entry.getName().equals(member))
                    data = change.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                ZipEntry copy = new ZipEntry(entry.getName());
                CRC32 crc = new CRC32();
                crc.update(data);
                copy.setSize(data.length);
                copy.setCrc(crc.getValue());
                output.putNextEntry(copy);
                output.write(data);
                output.closeEntry();
            }
        }
        return target;
    }
}
