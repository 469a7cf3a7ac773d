/*
 * Runs the catalogue updater and the app updater against a home server in LAN mode and checks what
 * each stages, downloads, shows and hands on. Each test starts a StandInServer over stubs/data, or
 * over a TemporaryFolder copy of it when the test edits the served catalogue's metadata or
 * manifest. A @Before step first drops any AppUpdates singleton bound to an earlier test's
 * application. The last test also runs a raw ServerSocket whose answer() thread replies to two
 * upstream requests and cuts the second short, to see the updater refuse a partial APK.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The catalogue and app updates against the stand-in home server (LAN mode), as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ServerJobsTest {
    /**
     * The status CatalogUpdates reports after staging a catalogue. It is matched exactly after the
     * launch check, but only as a prefix after the manual refresh, where more text may follow it.
     */
    private static final String STAGED = "Новый каталог готов. Применится при входе в раздел диафильмов.";
    /**
     * The APK in stubs/data that the update feed names. The downloaded copy and the copy read
     * through the content provider are both compared with it byte for byte, and answer() serves it
     * with an inflated length.
     */
    private static final Path APK = Path.of("stubs/data/updates.example/downloads/lantern-1.1.apk");
    /**
     * Holds the writable copy of stubs/data that copyOfData makes; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric makes a new application per test, but the updater singleton is static and outlives it. */
    @Before public void updaterOfThisApplication() {
        // The updater singleton is static, so it can still hold the previous test's application.
        AppUpdates shared = ReflectionHelpers.getStaticField(AppUpdates.class, "shared");
        if (shared != null && ReflectionHelpers.getField(shared, "app") != app) {
            // It is destroyed and the static field cleared, so the first AppUpdates.get in this
            // test builds an updater bound to this application.
            shared.destroy();
            ReflectionHelpers.setStaticField(AppUpdates.class, "shared", null);
        }
    }

    @Test public void catalogueUpdateStagesTheServersCatalogueAndEnterAppliesIt() throws Exception {
        File data = copyOfData();
        try (StandInServer server = new StandInServer(data)) {
            // The app starts again with the home server in its saved network profile.
            app.getSharedPreferences("network", 0).edit().putString("profile", new JSONObject().put("mode", "LAN")
                    .put("address", server.address() + "/").put("port", 0).put("login", "").toString()).commit();
            // onCreate is run again after the commit so that the application starts with this
            // profile. The test then waits for CatalogUpdates to go idle with the server's
            // catalogue staged.
            app.onCreate();
            CatalogUpdates updates = CatalogUpdates.get(app);
            waitFor(() -> !updates.busy());
            assertEquals(STAGED, updates.status());
            // Here the pending catalogue is looked up under NetworkAccess.scope(); after enter it
            // is checked without a scope.
            assertEquals("20261201000000", CatalogFiles.revision(CatalogFiles.pending(app, NetworkAccess.scope())));

            CatalogSettingsActivity settings = Robolectric.buildActivity(CatalogSettingsActivity.class).setup().get();
            TextView status = find(settings, STAGED);
            assertNotNull(status);
            // enter puts the staged catalogue in place: it returns true, the active catalogue then
            // carries the server's revision, and no pending file is left.
            assertTrue(CatalogFiles.enter(app));
            assertEquals("20261201000000", CatalogFiles.revision(CatalogFiles.active(app)));
            assertFalse(CatalogFiles.pending(app).exists());

            // The server publishes a newer catalogue; "Обновить каталог" stages it and the page shows so.
            setMetadata(data, "revision", "20261202000000");
            // Both the metadata row and the manifest's version.json are moved to the new revision
            // before the refresh.
            Path manifest = data.toPath().resolve("lantern.example/catalog/version.json");
            Files.writeString(manifest, Files.readString(manifest).replace("20261201000000", "20261202000000"));
            click(settings, "Обновить каталог");
            // Waits both for the check to end and for the page's status view to show the updater's
            // current status, so the page is shown to follow the updater.
            waitFor(() -> !updates.busy() && status.getText().toString().equals(updates.status()));
            assertTrue(updates.status(), updates.status().startsWith(STAGED));
            assertTrue(CatalogFiles.enter(app));
            assertEquals("20261202000000", CatalogFiles.revision(CatalogFiles.active(app)));
        }
    }

    @Test public void appUpdateIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
            AppUpdateSettings.download(app, true); // "Проверять и скачивать обновление"
            AppUpdates updates = AppUpdates.get(app);
            List<String> statuses = new ArrayList<>();
            // observe records every status change, so the "found" status is still seen after later
            // statuses replace it.
            updates.observe(() -> statuses.add(updates.status()));
            // The first screen brings the app to the foreground: the launch check is due, finds 2 > 1 and downloads.
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // ready turns true only once the APK is downloaded; the launch check began when
            // AboutActivity came up.
            waitFor(updates::ready);
            assertTrue(statuses.toString(), statuses.contains("Найдена версия 1.1."));
            byte[] apk = Files.readAllBytes(APK);
            // The download is kept in the cache's apk-updates folder as 2.apk.
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "apk-updates/2.apk").toPath()));
            assertEquals("Обновление 1.1 готово", updates.homeTitle());

            // About shows the update; its dialog installs, asking for the unknown-sources permission first.
            click(about, "Установить 1\\.1");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Установлена версия 1.0\n\nВерсия 1.1 скачана. Можно установить.", message(dialog));
            // The positive button asks for the unknown-sources permission first. The install
            // intent is started only after the package manager allows installs and the permission
            // result returns to the activity.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowActivity.IntentForResult permission = shadowOf(about).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.getAction());
            assertEquals("package:ru.melredor.shadowlantern", permission.intent.getDataString());
            assertEquals(AppUpdates.INSTALL_PERMISSION, permission.requestCode);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(about).receiveResult(permission.intent, Activity.RESULT_OK, null);
            Intent install = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The APK is handed over as a content URI with read permission. Reading it back
            // through the content resolver must give the same bytes as the served file.
            assertEquals(Uri.parse("content://ru.melredor.shadowlantern.updates/2.apk"), install.getData());
            assertEquals(AppUpdates.MIME, install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
                assertArrayEquals(apk, served.readAllBytes()); // through UpdateFiles
            }

            // The update settings' check shows the same update.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // A later check from the client settings finds the file already downloaded, so its
            // dialog offers to install at once.
            ClientSettingsActivity client = Robolectric.buildActivity(ClientSettingsActivity.class).setup().get();
            click(client, "Проверить наличие обновления");
            waitFor(() -> !updates.busy());
            AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Установлена версия 1.0\n\nВерсия 1.1 скачана. Можно установить.", message(check));
            assertEquals("Установить 1.1", check.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
    }

    @Test public void wrongCatalogueAndCutApkAreRefused() throws Exception {
        File data = copyOfData();
        // A schema other than CatalogFiles.SCHEMA gets the catalogue refused. The status then
        // reports the home server as unavailable, nothing is staged, and no catalog- file is left
        // in the cache.
        setMetadata(data, "schema", "teny-editions-1");
        try (StandInServer server = new StandInServer(data)) {
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
            CatalogUpdates catalogue = CatalogUpdates.get(app);
            catalogue.check(true); // as the network settings do after "Сохранить"
            waitFor(() -> !catalogue.busy());
            assertTrue(catalogue.status(), catalogue.status().startsWith("Домашний сервер недоступен. Можно открыть сохранённое."));
            assertFalse(CatalogFiles.pending(app).exists());
            assertArrayEquals(new String[0], app.getCacheDir().list((dir, name) -> name.startsWith("catalog-")));
            setMetadata(data, "schema", CatalogFiles.SCHEMA); // with the right schema the same server's copy is staged
            catalogue.check(true);
            waitFor(() -> !catalogue.busy());
            assertTrue(CatalogFiles.pending(app).isFile());
        }

        // A home server that declares more APK bytes than it sends, then closes.
        try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Collects each upstream URL that answer() decodes, or the error text when a request
            // fails.
            List<String> served = new ArrayList<>();
            // Serving on its own thread lets the updater's requests be answered while the test
            // thread waits and runs the main looper.
            Thread serving = new Thread(() -> answer(raw, served));
            serving.start();
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN,
                    "http://127.0.0.1:" + raw.getLocalPort(), "", "", ""));
            AppUpdates updates = AppUpdates.get(app);
            // The check must end before download is called. The download's wait then ends with the
            // update found but no APK ready.
            updates.check(true);
            waitFor(() -> !updates.busy());
            updates.download();
            waitFor(() -> !updates.busy());
            assertFalse(updates.ready());
            assertEquals("Найдена версия 1.1. Не удалось скачать APK. Не удалось прочитать ответ или сохранить файл. "
                    + "Повторите попытку.", updates.status());
            // The partial APK is not kept: apk-updates is left empty.
            assertArrayEquals(new String[0], new File(app.getCacheDir(), "apk-updates").list());
            // The join is bounded, so a server thread still blocked in accept cannot hang the
            // test.
            serving.join(5000);
            assertEquals(List.of("https://updates.example/updates/android.json",
                    "https://updates.example/downloads/lantern-1.1.apk"), served);
        }
    }

    /** Answers the feed, then the APK with a Content-Length 100 bytes too large. */
    private static void answer(ServerSocket raw, List<String> served) {
        // Serves two connections in turn, one request each, and closes each socket after its
        // reply.
        for (int request = 0; request < 2; request++) {
            try (Socket client = raw.accept()) {
                BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // The request target is the second word of the request line. The header lines are
                // read up to the blank line so that the reply follows the whole request.
                String target = head.readLine().split(" ")[1];
                while (!head.readLine().isEmpty()) { /* the request's headers */ }
                // Targets have the form /api/v1/upstream/ followed by the upstream URL in URL-safe
                // Base64. Decoding that part gives the address the app asked for.
                String url = new String(Base64.getUrlDecoder().decode(target.substring("/api/v1/upstream/".length())),
                        StandardCharsets.UTF_8);
                served.add(url);
                // A target ending in .json gets the feed file; any other target gets the APK.
                boolean feed = url.endsWith(".json");
                byte[] body = Files.readAllBytes(feed ? Path.of("stubs/data/updates.example/updates/android.json") : APK);
                OutputStream output = client.getOutputStream();
                // Content-Length is exact for the feed but 100 bytes over for the APK: a 1000-byte
                // APK would be announced as 1100. With Connection: close the socket ends early, so
                // the client reads fewer bytes than announced.
                output.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                        + (body.length + (feed ? 0 : 100)) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                output.write(body);
                output.flush();
            } catch (Exception error) {
                // An error is stored in served rather than thrown, so the final comparison of the
                // list shows it.
                served.add(error.toString());
            }
        }
    }

    /**
     * Reads the dialog's text from the standard android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Files.walk visits each directory before its entries, and Files.copy on a directory creates
     * an empty one. Together they rebuild the whole stubs/data tree under the temporary folder,
     * copying links as links.
     */
    private File copyOfData() throws Exception {
        Path from = Path.of("stubs/data"), to = folder.getRoot().toPath().resolve("data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, to.resolve(from.relativize(file).toString()), LinkOption.NOFOLLOW_LINKS);
        }
        return to.toFile();
    }

    /**
     * Rewrites one row of the metadata table in the served catalog.sqlite. Both values are bound
     * as parameters, and a name with no row changes nothing.
     */
    private static void setMetadata(File data, String name, String value) {
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(new File(data, "lantern.example/catalog/catalog.sqlite")
                .getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            database.execSQL("UPDATE metadata SET value=? WHERE name=?", new Object[]{value, name});
        }
    }
}
