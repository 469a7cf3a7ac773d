/*
 * Robolectric tests run the theatre catalogue, copies, updates, voice add-ons, timeline posing and
 * settings against a StandInServer process that serves stubs/data. Before reaching the server,
 * each test switches the app to LAN mode at the server's address. TheatreUpdates and the admission
 * job report through a string-event callback: record parses each event into the events list, and
 * await polls that list for an event by name and id. The shared TheatreUpdates instance is closed
 * and cleared around every test. ShadowWavLength answers media duration queries from the WAV
 * header, which the voice timings depend on.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** The theatre's catalogue, copies, updates and voice add-ons against the stand-in home server of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = TheatreDataTest.ShadowWavLength.class)
public class TheatreDataTest {
    /**
     * The asset name carries version 1.0.0 of the built-in production that ID names.
     */
    private static final String ID = "zhuravl-i-tsaplya", ASSET = "theatre/zhuravl-i-tsaplya-1.0.0.teny";
    /**
     * The server's theatre folder, used to copy the 1.1.0 package in directly, bypassing the
     * updater.
     */
    private static final File SERVER = new File("stubs/data/hands-catalog.example/theatre");
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events may be appended while await iterates, so the list is copy-on-write.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** TheatreUpdates keeps one static instance that would outlive each test's application. */
    @Before @After public void forgetUpdates() {
        // The private static field is read by reflection. It is closed and set to null so that the
        // next get builds an instance on the current application.
        TheatreUpdates shared = ReflectionHelpers.getStaticField(TheatreUpdates.class, "shared");
        if (shared != null) shared.close();
        ReflectionHelpers.setStaticField(TheatreUpdates.class, "shared", null);
    }

    @Test public void appStartRefreshesTheCatalogueAndUpdatesTheBuiltInProduction() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            // Automatic updates let the app start download the newer version.
            app.getSharedPreferences("theatre-updates", 0).edit().putBoolean("automatic", true).commit();
            TheatreUpdates.get(app).observe(this::record);
            // Building LanternActivity is the app start that triggers the refresh.
            Robolectric.buildActivity(LanternActivity.class).setup();
            JSONObject changed = await("theatre_packages_changed", ID);
            assertEquals("1.1.0", changed.getString("version"));
            File active = new File(TheatreLibrary.packs(app), ID + "-1.1.0.teny");
            assertEquals(active.getPath(), changed.getString("active_path"));
            // downloaded() resolves an entry holding only the id to the active 1.1.0 file.
            assertEquals(active, TheatreLibrary.downloaded(app, new TheatreLibrary.Entry(new JSONObject().put("id", ID))));
            // The catalogue offers ID at 1.1.0 and "shinel", while the built-in list still holds
            // 1.0.0.
            assertEquals(List.of(ID + " 1.1.0", "shinel 1.0.0"), versions(TheatreLibrary.catalog(app)));
            assertEquals(List.of(ID + " 1.0.0"), versions(TheatreLibrary.builtins(app)));
            // The catalogue is kept for the home server's network scope only.
            lan("http://127.0.0.1:9");
            assertEquals(List.of(), TheatreLibrary.catalog(app));
        }
    }

    @Test public void manualDownloadActivatesAndDamagedOrMismatchedFilesAreRefused() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreUpdates updates = TheatreUpdates.get(app);
            updates.observe(this::record);
            // Fetching the catalogue reports a change with an empty id, which the next line
            // awaits.
            updates.catalogue();
            await("theatre_packages_changed", "");
            updates.manual(new JSONObject().put("id", ID).put("version", "1.1.0"));
            String active = await("theatre_packages_changed", ID).getString("active_path");
            assertEquals(new File(TheatreLibrary.packs(app), ID + "-1.1.0.teny").getPath(), active);
            // "theatre-managed" maps each id to the path of its active package.
            assertEquals(active, app.getSharedPreferences("theatre-managed", 0).getString(ID, ""));
            assertEquals(List.of(ID + " 1.1.0"), versions(TheatreLibrary.saved(app)));

            // The catalogue promises a version the site does not serve yet, and a package that is no zip.
            File cached = new File(app.getFilesDir(), NetworkAccess.scoped("theatre-catalog.json"));
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
            JSONArray items = catalogue.getJSONArray("items");
            // Item 0 is then asked for manually at 1.2.0. Item 1 ("shinel") is the one the gateway
            // opens from its cover address.
            items.getJSONObject(0).put("version", "1.2.0");
            items.getJSONObject(1).put("download_url", items.getJSONObject(1).getString("cover_url"));
            Files.write(cached.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
            updates.manual(new JSONObject().put("id", ID).put("version", "1.2.0"));
            assertEquals("Не удалось загрузить постановку. Повторите загрузку.",
                    await("theatre_update_error", ID).getString("message"));
            // The failed download leaves no file beside the 1.1.0 package.
            assertEquals(List.of(ID + "-1.1.0.teny"), List.of(TheatreLibrary.packs(app).list()));
            // No pending marker is left for ID after the failure.
            assertFalse(app.getSharedPreferences("theatre-updates", 0).contains("pending:" + ID));
            try (PlaybackGateway gateway = new PlaybackGateway(app)) {
                // Reaching fail() would mean the cover bytes were accepted as a package.
                gateway.open(new JSONObject().put("kind", "theatre").put("id", "shinel").put("title", "Шинель"), 0);
                fail("a file without a manifest was opened");
            } catch (IOException refused) {
                // The refusal's message is compared in full.
                assertEquals("\u0412 \u043f\u0430\u043a\u0435\u0442\u0435 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 manifest.json.", refused.getMessage());
            }
            // The refused download is not kept among the packages.
            assertEquals(1, TheatreLibrary.packs(app).list().length);
        }
    }

    @Test public void shelfGroupsCopiesByIdAndHidesAdultWorksUntilAllowed() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            // The catalogue is cached while the server runs. The shelf below reads that cache
            // after the server has stopped.
            TheatreLibrary.refresh(app, NetworkAccess.current());
        }
        File usb = temp.newFolder("usb");
        // USB copies are looked for under Teny/theatre/<id>.teny in the folder named by
        // mediaUsbPath.
        File onUsb = new File(usb, "Teny/theatre/" + ID + ".teny");
        onUsb.getParentFile().mkdirs();
        try (InputStream bundled = app.getAssets().open(ASSET)) { Files.copy(bundled, onUsb.toPath()); }
        SharedPreferences prefs = app.getSharedPreferences("lantern", 0);
        prefs.edit().putString("mediaUsbPath", usb.getPath()).commit();

        // The USB copy ties with the built-in one and, added first, is shown, with the catalogue's update.
        List<JSONObject> rows = new TheatreShelf(app).rows("all");
        assertEquals(List.of(ID), ids(rows)); // "Шинель" is for adults
        JSONObject row = rows.get(0);
        // Location and version are joined so one assertion checks both.
        assertEquals("usb 1.0.0", row.getString("location") + " " + row.getString("version"));
        assertEquals(onUsb.getPath(), row.getJSONArray("copies").getJSONObject(0).getString("path"));
        // The catalogue's 1.1.0 is offered as an update over the two 1.0.0 copies.
        assertEquals("1.1.0", row.getJSONObject("available_update").getString("version"));
        // Placing 1.1.0 among the packages makes the saved copy the newest, and so the one shown.
        Files.copy(new File(SERVER, "packages/" + ID + "-1.1.0.teny").toPath(),
                new File(TheatreLibrary.packs(app), ID + "-1.1.0.teny").toPath());
        row = new TheatreShelf(app).rows("all").get(0);
        assertEquals("saved 1.1.0", row.getString("location") + " " + row.getString("version"));
        // Copy options come in the order saved, usb, builtin, catalog.
        assertEquals(List.of("saved", "usb", "builtin", "catalog"), locations(row.getJSONArray("copy_options")));
        // Of the four options, two count as physical copies.
        assertEquals(2, row.getJSONArray("physical_copies").length());
        // No update is offered once the shown copy matches the catalogue's version.
        assertFalse(row.has("available_update"));

        // Allowing adult works adds "shinel", known only from the catalogue.
        prefs.edit().putBoolean(TheatrePolicy.ADULTS_ENABLED, true).commit();
        rows = new TheatreShelf(app).rows("all");
        assertEquals(List.of(ID, "shinel"), ids(rows));
        assertEquals("catalog", rows.get(1).getString("location"));
        assertEquals("[\"adults\",\"prose\"]", rows.get(1).getJSONArray("topics").toString());
    }

    @Test public void voiceAddOnIsOfferedDownloadedJoinsTheScoreAndIsAdmittedOnce() throws Exception {
        File unpacked;
        // The bundled package is unpacked to a folder that TheatrePackage reads. The folder is
        // erased once the score has been checked.
        try (InputStream bundled = app.getAssets().open(ASSET)) { unpacked = TheatrePackage.unpack(app, bundled); }
        TheatrePackage pack = new TheatrePackage(unpacked);
        TheatreVoices.Offer offer;
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            TheatreLibrary.refresh(app, NetworkAccess.current());
            // The server offers exactly one voice add-on for this production.
            List<TheatreVoices.Offer> offers = TheatreVoices.offers(app, pack);
            assertEquals(1, offers.size());
            offer = offers.get(0);
            assertEquals("Чтец · Проверенный синтез · v1.0.0", offer.label(app));
            // The download runs while the server is still up.
            TheatreVoices.download(app, pack, offer);
        }
        File saved = new File(app.getFilesDir(), "theatre-voices/zhuravl-i-tsaplya-chtec@1.0.0.teny-voice");
        assertTrue(TheatreVoices.local(app).contains(saved));
        // The add-on's length comes from ShadowWavLength reading its WAV header.
        try (TheatreScore score = TheatrePreparation.score(app, pack, offer.id)) {
            // The score holds the production's narrator and the add-on. Passing offer.id makes the
            // add-on the selected voice.
            assertEquals(Set.of(ID + "/narrator", offer.id), score.voices().keySet());
            assertEquals(offer.id, score.selected().id);
            assertEquals(1500, score.voiceEnd("ep-1")); // from 500 ms, the whole 1000 ms reading
        }
        pack.close();
        TheatrePackage.erase(unpacked);

        // Received into the inbox, the add-on is listed once for the admission job, not twice.
        Files.copy(saved.toPath(), new File(FileInbox.voices(app), saved.getName()).toPath());
        File local = new File(temp.getRoot(), "show.teny");
        try (InputStream bundled = app.getAssets().open(ASSET)) { Files.copy(bundled, local.toPath()); }
        // The admission job reports through record and is closed by the try.
        try (TheatreAdmissionFiles admission = new TheatreAdmissionFiles(app, this::record)) {
            // Job "job-1" names ID in its plan with an empty cue list, so the voices it collects
            // decide the supplements.
            admission.verify(new JSONObject().put("id", "job-1").put("path", local.getPath())
                    .put("descriptor", new JSONObject()).put("plan", new JSONObject().put("package_id", ID)
                            .put("script_revision", "zhuravl-r1").put("cues", new JSONArray())).toString());
            // Although present in two places, the add-on appears once in the supplements.
            assertEquals(1, await("theatre_voice_ready", "job-1").getJSONArray("supplements").length());
        }
    }

    @Test public void keysOfEightAndNineValuesAreInterpolatedTogether() throws Exception {
        File unpacked;
        try (InputStream bundled = app.getAssets().open(ASSET)) { unpacked = TheatrePackage.unpack(app, bundled); }
        // The heron's middle key gains a softness; the key after it keeps eight values.
        File timeline = new File(unpacked, "timeline.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(timeline.toPath()), StandardCharsets.UTF_8));
        // Episode 1, track 0, key 1 gains a ninth value, 0.8. The neighbouring keys keep eight.
        json.getJSONArray("episodes").getJSONObject(1).getJSONArray("tracks").getJSONObject(0)
                .getJSONArray("keys").getJSONArray(1).put(0.8);
        Files.write(timeline.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        TheatrePackage pack = new TheatrePackage(unpacked);
        // pose() fills this 3×8 buffer for an episode and a time in milliseconds.
        float[][] pose = new float[3][8];
        pack.pose(1, 3000, pose);
        // Posing at 3000 ms must succeed with the mixed key lengths, and one value must be -200
        // within 0.01.
        assertEquals(-200, pose[2][4], 0.01);
        pack.close();
        TheatrePackage.erase(unpacked);
    }

    @Test public void theatreSettingsStoreSharedProductionAndVoiceChoices() {
        // Opened for films, the hub's playback subpage leads to the theatre entry. That entry
        // starts the settings screen without an item, which is the shared settings.
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class,
                new Intent().putExtra("contentKind", "film")).setup().get();
        ((View) content(hub).findViewWithTag("settings:group:playback")).performClick();
        click(hub, "Театр теней");
        TheatreSettingsActivity shared = Robolectric.buildActivity(TheatreSettingsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        choose(shared, "light", "Театральный свет");
        SharedPreferences prefs = app.getSharedPreferences("lantern", 0);
        // Shared values live under "theatre:global:<property>". "Театральный свет" is stored as
        // "theatrical".
        assertEquals("theatrical", prefs.getString("theatre:global:light", ""));
        assertNotNull(find(shared, "Освещение · театральный свет"));

        // A production follows the shared value until it has its own; the reset drops its own values.
        TheatreSettingsActivity production = Robolectric.buildActivity(TheatreSettingsActivity.class,
                new Intent(app, TheatreSettingsActivity.class).putExtra("item", ID).putExtra("title", "Журавль и цапля"))
                .setup().get();
        // A production without its own value shows the shared one.
        assertNotNull(find(production, "Освещение · театральный свет"));
        choose(production, "light", "Белое поле");
        choose(production, "mode", "Автоматический — вся постановка");
        // value() takes the app, id, property and default, and returns the production's own
        // "white".
        assertEquals("white", TheatreSettings.value(app, ID, "light", "authored"));
        // A production's own values live under "theatre:<id>:<property>".
        assertEquals("continuous", prefs.getString("theatre:" + ID + ":mode", ""));
        ((View) content(production).findViewWithTag("settings:property:light")).performClick();
        // Choosing the shared option removes the production's key rather than copying the shared
        // value.
        click(production, "Как в общих настройках");
        assertFalse(prefs.contains("theatre:" + ID + ":light"));
        // This key is set directly to check that the reset also clears voice settings.
        prefs.edit().putString(TheatreSettings.key(ID, "voice_auto_download"), "true").commit();
        click(production, "Сбросить настройки произведения");
        assertFalse(prefs.contains("theatre:" + ID + ":mode"));
        assertFalse(prefs.contains(TheatreSettings.key(ID, "voice_auto_download")));
        // After the reset the production follows the shared "theatrical" again.
        assertEquals("theatrical", TheatreSettings.value(app, ID, "light", "authored"));

        VoiceDownloadSettingsActivity voices = Robolectric.buildActivity(VoiceDownloadSettingsActivity.class).setup().get();
        ((View) content(voices).findViewWithTag("voice-settings:voice_theatre")).performClick();
        TheatreSettingsActivity voice = Robolectric.buildActivity(TheatreSettingsActivity.class,
                shadowOf(voices).getNextStartedActivity()).setup().get();
        // "Выключена" stores "off" as the shared voice choice.
        click(voice, "Выключена");
        click(voice, "Автоскачивание озвучки");
        assertEquals("off", prefs.getString("theatre:global:voice_choice", ""));
        // The auto-download row switches on VoiceDownloads for theatre.
        assertTrue(VoiceDownloads.enabled(app, "theatre"));
    }

    /** Robolectric's media reader knows no files; the add-on's audio is WAV, whose length its header tells. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowWavLength extends ShadowMediaMetadataRetriever {
        /**
         * Set by setDataSource and opened afresh on each duration query.
         */
        private String path;

        @Implementation @Override protected void setDataSource(String path) { this.path = path; }

        @Implementation @Override protected String extractMetadata(int key) {
            // Only the duration is answered; every other key gets null.
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
            try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
                // 44 bytes is the canonical WAV header. A shorter file makes readFully throw
                // EOFException, an IOException, so the result is null.
                byte[] header = new byte[44];
                wav.readFully(header);
                ByteBuffer values = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 40–43 hold the data size and bytes 28–31 the byte rate, so the
                // milliseconds are size × 1000 / rate. For example, 32000 bytes at 32000 bytes a
                // second give 1000. The long product avoids int overflow.
                return String.valueOf(values.getInt(40) * 1000L / values.getInt(28));
            } catch (IOException unreadable) {
                return null;
            }
        }
    }

    private void choose(TheatreSettingsActivity screen, String property, String choice) {
        ((View) content(screen).findViewWithTag("settings:property:" + property)).performClick();
        click(screen, choice);
    }

    private void record(String event) {
        // An event that is not JSON fails the test as an AssertionError.
        try { events.add(new JSONObject(event)); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The first event of that name for that id (or job), waited for. */
    private JSONObject await(String name, String id) {
        // The one-element array lets the polling lambda hand its match back.
        JSONObject[] found = {null};
        waitFor(() -> {
            for (JSONObject event : events)
                if (event.optString("event").equals(name) && event.optString("id", event.optString("job")).equals(id))
                    found[0] = event;
            return found[0] != null;
        });
        return found[0];
    }

    private void lan(String address) throws Exception {
        // A LAN profile with the given address and the other three fields empty. Saving it makes
        // NetworkAccess.current() route to that address, as the tests rely on.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, address, "", "", ""));
    }

    private static List<String> versions(List<TheatreLibrary.Entry> entries) {
        List<String> result = new ArrayList<>();
        // Each entry becomes "id version", for example "shinel 1.0.0".
        for (TheatreLibrary.Entry entry : entries) result.add(entry.id + " " + entry.version);
        return result;
    }

    private static List<String> ids(List<JSONObject> rows) {
        List<String> result = new ArrayList<>();
        // A row without "id" contributes an empty string.
        for (JSONObject row : rows) result.add(row.optString("id"));
        return result;
    }

    private static List<String> locations(JSONArray options) {
        List<String> result = new ArrayList<>();
        // Options are read in array order, so the list's order is part of the check.
        for (int i = 0; i < options.length(); i++) result.add(options.optJSONObject(i).optString("location"));
        return result;
    }
}
