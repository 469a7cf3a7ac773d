/*
 * End-to-end tests of the device, USB-folder and favourites libraries, all entered as
 * LocalLibraryActivity through the film portal, and of text, voice and all-section search. Before
 * each test, fresh is given four named shared instances and closedProxy is applied to the
 * application. Tests that save a film offline run inside the StandInServer returned by lan(app),
 * which try-with-resources closes. save downloads one edition through OfflineDownloads and waits
 * until FilmLibrary lists it. usbFolder builds a folder tree in the cache directory, and library
 * remembers a source, opens the portal and waits for cards. search opens LibrarySearchActivity
 * from a library's search button, and answer hands its result back to the library.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.CatalogScreensTest.*;
import static ru.melredor.shadowlantern.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The device, USB and favourites libraries and the searches, entered from the home portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class LocalLibrariesTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final File PACKS = new File("stubs/data/filmstrip.example/films/packs");
    /**
     * Catalog id of the edition that save copies out of CatalogStore; in the libraries it is
     * listed as "Мартышка и очки".
     */
    private static final String MARTYSHKA = "rgdb:366938d5-75ec-55ff-af48-4d392513624f";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void freshAppBehindAClosedProxy() throws Exception {
        // Each test starts without the shared instances cached by earlier tests on an earlier
        // application.
        fresh(app, "FilmLibrary.instance", "OfflineDownloads.instance", "FilmVoices.shared", "CatalogUpdates.instance");
        closedProxy(app);
    }

    @Test public void deviceLibraryListsTheFilmsSavedHereAndOpensOne() throws Exception {
        try (StandInServer server = lan(app)) {
            save();
            ActivityController<LocalLibraryActivity> device = library("device");
            // After save, the device library holds exactly the one saved film.
            assertEquals(List.of("Мартышка и очки"), titles(device.get()));
            Intent player = open(device, "Мартышка и очки");
            assertEquals(FilmPlayerActivity.class.getName(), player.getComponent().getClassName());
            // The player receives the edition id and the path of the saved film file, which must
            // exist on disk.
            assertEquals("edition-000004", player.getStringExtra("edition"));
            assertTrue(new File(player.getStringExtra("savedFilmPath")).isFile());
        }
    }

    @Test public void usbFolderMadeHereListsItsFilms() throws Exception {
        // The tree is built first, but nothing points the USB library at it yet, so the screen
        // shows the no-folder message.
        File folder = usbFolder();
        ActivityController<LocalLibraryActivity> controller = library("usb");
        LocalLibraryActivity usb = controller.get();
        assertNotNull(find(usb, "Папка на флешке ещё не выбрана\\."));
        // The sources offer the folder's setting, which takes the folder the picker returns.
        tagged(usb, "library:menu").performClick();
        // The source command sits in a dialog, so it is found through the latest dialog's decor
        // view by tag.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("library:source-command:Выбрать флешку и папку").performClick();
        Intent started = shadowOf(usb).getNextStartedActivity();
        assertEquals(UsbLibrarySettingsActivity.class.getName(), started.getComponent().getClassName());
        UsbLibrarySettingsActivity settings = Robolectric.buildActivity(UsbLibrarySettingsActivity.class, started).setup().get();
        click(settings, "Выбрать флешку и папку");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is not run; a result with the "folderPath" extra, as the media picker
        // returns, is handed straight to the settings screen.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("folderPath", folder.getPath()));
        // Pausing and resuming the library gives it the chance to pick up the new folder, and
        // cards appear later, hence the waitFor on the grid count.
        controller.pause().resume();
        waitFor(() -> grid(usb).getCount() > 0);
        // Films alone: the slides package in Teny/slides belongs to the slides library.
        assertEquals(List.of("Колобок", "Мартышка и очки"), titles(usb));
    }

    @Test public void favouritesListOnlyTheFavouredOnes() throws Exception {
        // Writes the USB folder straight into the "lantern" preferences under mediaUsbPath,
        // skipping the settings screens.
        app.getSharedPreferences("lantern", 0).edit().putString("mediaUsbPath", usbFolder().getPath()).commit();
        LocalLibraryActivity usb = library("usb").get();
        press(usb, "Колобок", true);
        tagged(usb, "library:action:favourite").performClick();
        // Favouring rebuilds the cards, so the test waits before reading the card's line.
        waitForCards(usb);
        assertTrue(line(usb, "Колобок").endsWith("Избранное"));
        // The favourites library shows only the favoured film, although the USB folder holds two.
        assertEquals(List.of("Колобок"), titles(library("favorites").get()));
    }

    @Test public void textAndVoiceSearchNarrowTheList() throws Exception {
        app.getSharedPreferences("lantern", 0).edit().putString("mediaUsbPath", usbFolder().getPath()).commit();
        LocalLibraryActivity usb = library("usb").get();
        LibrarySearchActivity search = search(usb);
        ((EditText) tagged(search, "search:query")).setText("очки");
        click(search, "Найти");
        // The search finishes with a result, and answer delivers it to the library and waits for
        // the narrowed cards.
        answer(usb, search);
        assertEquals(List.of("Мартышка и очки"), titles(usb));

        // A recognition service is registered and the microphone permission granted before the mic
        // button is pressed, so voice search does not ask or refuse.
        recognizer();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        search = search(usb);
        tagged(search, "search:mic").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        // The voice screen is built from the intent the search screen started for a result, so its
        // result goes back in the shape that search expects.
        VoiceSearchActivity voice = Robolectric.buildActivity(VoiceSearchActivity.class, asked.intent).setup().get();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("колобок")));
        // Robolectric's latest recognizer is the one the voice screen created, and feeding it one
        // phrase ends recognition with that text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        // The voice result reaches the search screen first, and only then does answer carry the
        // search's own result on to the library.
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
        answer(usb, search);
        assertEquals(List.of("Колобок"), titles(usb));
    }

    @Test public void refusedMicrophoneIsRememberedAndVoiceSearchThenOffersText() throws Exception {
        recognizer();
        VoiceSearchActivity voice = Robolectric.buildActivity(VoiceSearchActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(voice).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is answered with the request code the screen itself used, so it is taken as
        // the reply to its request.
        voice.onRequestPermissionsResult(shadowOf(voice).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(find(voice, "Нет разрешения на микрофон\\..*"));
        // A second voice screen asks for nothing, and it shows the unavailable message, so the
        // refusal outlived the first instance.
        VoiceSearchActivity again = Robolectric.buildActivity(VoiceSearchActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertNotNull(find(again, "Голосовой поиск недоступен на этом устройстве\\..*"));
    }

    @Test public void globalSearchFindsAFilmAndATheatreProductionAndOpensThem() throws Exception {
        // Search opened from the catalogue screen works the same way, through its tagged search
        // button.
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class, portal("film")).setup();
        LibrarySearchActivity search = search(catalog.get());
        ((EditText) tagged(search, "search:query")).setText("журавл");
        // The all-sections button does not return a result; it starts GlobalSearchActivity with
        // the query.
        click(search, "Во всех разделах");
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), started.getComponent().getClassName());
        GlobalSearchActivity global = Robolectric.buildActivity(GlobalSearchActivity.class, started).setup().get();
        // Results arrive in the background; the "Найдено: …" line appears only once they are
        // listed.
        waitFor(() -> find(global, "Найдено: .*") != null);
        assertNotNull(find(global, "Журавль и цапля"));
        click(global, "Лиса и журавль");
        // A found film starts its player only after some work, so the test waits for the started
        // activity. The theatre entry below is read at once.
        waitFor(() -> shadowOf(global).peekNextStartedActivity() != null);
        Intent film = shadowOf(global).getNextStartedActivity();
        assertEquals(FilmPlayerActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("edition-000001", film.getStringExtra("edition"));
        click(global, "Журавль и цапля");
        Intent theatre = shadowOf(global).getNextStartedActivity();
        assertEquals(TheatreLibraryActivity.class.getName(), theatre.getComponent().getClassName());
        // The theatre library gets the production as a JSON string in "theatreOpen", and its "id"
        // names the production.
        assertEquals("zhuravl-i-tsaplya", new JSONObject(theatre.getStringExtra("theatreOpen")).getString("id"));
    }

    @Test public void copiesOfAnEditionMakeOneCardAndOnlyTheSavedOneIsRemoved() throws Exception {
        try (StandInServer server = lan(app)) {
            save();
            // The id under which FilmLibrary keeps the saved copy; it is the suffix of the remove
            // action's tag below.
            String saved = FilmLibrary.open(app.getFilesDir()).list().get(0).id;
            app.getSharedPreferences("lantern", 0).edit().putString("mediaUsbPath", usbFolder().getPath()).commit();
            LocalLibraryActivity usb = library("usb").get();
            press(usb, "Мартышка и очки", true);
            // A package on the USB drive stays the user's.
            assertNull(content(usb).findViewWithTag("library:action:remove:martyshka.cbz"));
            tagged(usb, "library:action:favourite").performClick();
            LocalLibraryActivity favourites = library("favorites").get();
            assertEquals(List.of("Мартышка и очки"), titles(favourites));
            // The saved copy and the USB package are one edition, so favourites shows a single
            // card with a copy count of two.
            assertTrue(line(favourites, "Мартышка и очки").contains("Копий: 2"));
            press(favourites, "Мартышка и очки", true);
            tagged(favourites, "library:action:remove:" + saved).performClick();
            waitForCards(favourites);
            // Removing by the saved id empties FilmLibrary, and the USB copy stays, so the card
            // remains without a copy count.
            assertTrue(FilmLibrary.open(app.getFilesDir()).list().isEmpty());
            assertFalse(line(favourites, "Мартышка и очки").contains("Копий"));
        }
    }

    // --- helpers ---

    /** Saves "Мартышка и очки" offline, as the edition details do. */
    private void save() throws Exception {
        // The store is closed after copy hands the edition to downloadSite.
        try (CatalogStore store = new CatalogStore(app)) {
            OfflineDownloads.open(app).downloadSite(app, store.copy(MARTYSHKA));
        }
        // downloadSite returns before the film is saved, so the test waits until FilmLibrary lists
        // it.
        waitFor(() -> !FilmLibrary.open(app.getFilesDir()).list().isEmpty());
    }

    /**
     * A USB folder: a film package under films/, a saved-film folder at the root and a slides
     * package under Teny/slides.
     */
    private File usbFolder() throws Exception {
        // Files.copy without options fails if the target exists, so this tree can be built only
        // once per application's cache directory.
        File root = new File(app.getCacheDir(), "usb");
        new File(root, "films").mkdirs();
        Files.copy(new File(PACKS, "edition-000004-martyshka.cbz").toPath(), new File(root, "films/martyshka.cbz").toPath());
        new File(root, "Teny/slides").mkdirs();
        Files.copy(new File("stubs/data/films.example/media/edition-000006-pticy.cbz").toPath(),
                new File(root, "Teny/slides/pticy.cbz").toPath());
        File kolobok = new File(root, "kolobok");
        kolobok.mkdirs();
        // A single image named 001.img is the kolobok folder's only frame.
        Files.copy(new File("stubs/data/diafilmy.su/uploads/posts/2019-03/1002-01.jpg").toPath(), new File(kolobok, "001.img").toPath());
        try (FileOutputStream title = new FileOutputStream(new File(kolobok, "title.txt"))) {
            // title.txt holds three lines, written as UTF-8 bytes: the title, an empty line, and
            // "film".
            title.write("Колобок\n\nfilm\n".getBytes("UTF-8"));
        }
        return root;
    }

    /** The film portal, last left on this source; the screen is built once its cards are listed. */
    private ActivityController<LocalLibraryActivity> library(String source) {
        // The portal reads the remembered source, so portal("film") leads to LocalLibraryActivity
        // showing that source.
        MediaNavigation.remember(app, "film", source);
        Intent entry = portal("film");
        assertEquals(LocalLibraryActivity.class.getName(), entry.getComponent().getClassName());
        ActivityController<LocalLibraryActivity> controller = Robolectric.buildActivity(LocalLibraryActivity.class, entry).setup();
        // Callers get the controller only once the cards are listed, so titles can be read without
        // waiting.
        waitForCards(controller.get());
        return controller;
    }

    private static LibrarySearchActivity search(Activity library) {
        tagged(library, "library:search").performClick();
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        // Clearing keeps this search request from showing up as a later getNextStartedActivity in
        // the test.
        shadowOf(library).clearNextStartedActivities();
        // The library must ask with LibrarySearchActivity.REQUEST, since its result handling is
        // keyed to that code.
        assertEquals(LibrarySearchActivity.REQUEST, request.requestCode);
        return Robolectric.buildActivity(LibrarySearchActivity.class, request.intent).setup().get();
    }

    /** The search's result reaches the library, which lists its cards again. */
    private static void answer(Activity library, LibrarySearchActivity search) {
        Intent result = shadowOf(search).getResultIntent();
        // A new intent aimed at LibrarySearchActivity names the request whose result is being
        // delivered; the result intent is the one the search finished with.
        shadowOf(library).receiveResult(new Intent(library, LibrarySearchActivity.class), Activity.RESULT_OK, result);
        waitForCards(library);
    }

    /** A speech recognition service installed on the device; Robolectric's recognizer stands in for it. */
    private void recognizer() throws Exception {
        // The component belongs to no installed app; registering it is all the package manager
        // needs.
        ComponentName service = new ComponentName("recognizer.example", "recognizer.example.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The intent filter on RecognitionService.SERVICE_INTERFACE is what lets the app find a
        // recognition service on the device.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }
}
