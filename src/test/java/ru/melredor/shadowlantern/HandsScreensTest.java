/*
 * Drives the hands library and its playback screens under Robolectric, always entering the library
 * through the home screen's hands portal and building each playback activity from the intent the
 * library starts. Each test gets a fresh application behind a closed proxy, with free space
 * registered for the hands folder. Only tests that open lan() can reach the local server over
 * stubs/data, which supplies the catalogue and a newer meeting package. Grid cards are matched by
 * key through HandsLibraryActivity.Card fields, and playback state such as the projection, the
 * audio score and the recording player is read by reflection. Tests that follow timed cues pause
 * the Choreographer and advance the looper through ticks, then unpause it.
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
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The hands library entered from the home portal, and hands playback in its modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // shadow images are checked for alpha, which the legacy decoder drops
public class HandsScreensTest {
    /**
     * The activities read their preferences from this application, so tests can seed values before
     * a screen opens and check them afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives the package and script files that the import tests hand back to the library as
     * picker results; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** StatFs reports free space for the packages. */
    @Before public void freshAppBehindAClosedProxy() throws Exception {
        fresh(app);
        closedProxy(app);
        // Registers 100,000 total, free and available blocks for files/hands, so size checks
        // during download or install find room.
        ShadowStatFs.registerStats(new File(app.getFilesDir(), "hands"), 100_000, 100_000, 100_000);
    }

    @Test public void libraryListsTheBundledWorksAndTheStandInsCatalogue() throws Exception {
        // The subtitle check waits for the server's catalogue to arrive before titles are read;
        // only the show shelf is listed until the lesson choice is clicked.
        try (StandInServer server = lan()) {
            Activity library = library();
            waitFor(() -> line(library, "show:meeting").endsWith("Новая версия"));
            assertEquals(List.of("Встреча"), titles(library));
            tagged(library, "library:choice:lesson").performClick();
            assertEquals(List.of("Птица", "Собака", "Заяц"), titles(library));
        }
    }

    @Test public void lessonFromItsFigureStepsMarksItsStepDoneAndShowsTheWhiteField() {
        Activity library = library();
        tagged(library, "library:choice:bank").performClick();
        // Opening figure:1 from the bank lists its learn option; the library view itself shows the
        // figure's hand text, while the started lesson opens on its first step.
        Activity lesson = start(library, "figure:1", "Учиться · Заяц");
        assertNotNull(find(library, Pattern.quote(Stories.HAND_TEXT[1])));
        waitFor(() -> find(lesson, "Сложи руки") != null);
        click(lesson, "Готово, дальше");
        assertNotNull(find(lesson, "Оживи тень"));
        // The finished step is stored in hands-playback under a key that joins the lesson id, its
        // version 1.0.0 and the step name, fold.
        assertTrue(app.getSharedPreferences("hands-playback", 0).getBoolean("done:lesson:lesson-hare:1.0.0:fold", false));
        click(lesson, "Белое поле");
        Intent field = shadowOf(lesson).getNextStartedActivity();
        assertEquals(HandsFieldActivity.class.getName(), field.getComponent().getClassName());
        // The field activity is built from the intent the lesson started, and the first child of
        // its content root must be a LanternArt.
        assertTrue(((ViewGroup) content(Robolectric.buildActivity(HandsFieldActivity.class, field).setup().get()))
                .getChildAt(0) instanceof LanternArt);
    }

    @Test public void showPlaysWithItsCaptionAndVoiceCueAndInHandsView() {
        Activity library = library();
        // Paused, frames follow the clock, so the cue's moment comes; unpaused, they run the show through at once.
        ShadowChoreographer.setPaused(true);
        Activity show = start(library, "show:meeting", "Смотреть");
        // Each tick advances the clock 100 ms until the caption is shown and the audio bus holds a
        // voice channel, so both the text cue and the voice cue have fired.
        ticks(() -> find(show, "Птица летит над полем\\.") != null && voiced(show));
        ShadowChoreographer.setPaused(false);
        // During the show the hand panel stays hidden; the hands view opened next must show it.
        assertEquals(View.GONE, panel(show).getVisibility());

        click(library, "Как работают руки");
        Activity hands = started(library);
        // panel() casts the projection field and calls it, which would fail on null, so the test
        // waits until the field is set.
        ticks(() -> ReflectionHelpers.getField(hands, "projection") != null);
        assertEquals(View.VISIBLE, panel(hands).getVisibility());
    }

    @Test public void rehearseOpensTheCueOfTheCurrentScene() {
        Activity library = library();
        ShadowChoreographer.setPaused(true);
        Activity show = start(library, "show:meeting", "Смотреть");
        ticks(() -> find(show, "Здравствуй, птица!") != null);
        ShadowChoreographer.setPaused(false);
        // The rehearse item starts a new playback intent whose step extra names the current
        // scene's cue; a score built from it must reach scene 2 of 2.
        choose(menu(show), "Как сыграть самому");
        Intent rehearse = shadowOf(show).getNextStartedActivity();
        assertEquals("meeting", rehearse.getStringExtra("step"));
        Activity score = Robolectric.buildActivity(HandsPlaybackActivity.class, rehearse).setup().get();
        ticks(() -> find(score, "Встреча · 2 / 2") != null);
    }

    @Test public void continuousModeTurnedOnAtAnEpisodeEndGoesOnToTheNextEpisode() {
        // Storing false under auto:show:meeting:1.0.0 starts the show in manual mode, so playback
        // stops at the end of the first episode instead of going on.
        app.getSharedPreferences("hands-playback", 0).edit().putBoolean("auto:show:meeting:1.0.0", false).commit();
        Activity library = library();
        ShadowChoreographer.setPaused(true);
        Activity show = start(library, "show:meeting", "Смотреть");
        ticks(() -> find(show, "Птица летит над полем\\.") != null);
        // playing turning false marks the episode end, and only then is the mode switched, which
        // is the case this test covers.
        ticks(() -> !(boolean) ReflectionHelpers.getField(show, "playing"));
        Dialog panel = menu(show);
        // The same menu dialog takes both choices: the mode line leaves manual mode and Continue
        // resumes, after which the next episode's greeting must appear without further input.
        choose(panel, "Режим показа · Ручной");
        choose(panel, "Продолжить");
        ticks(() -> find(show, "Здравствуй, птица!") != null);
        ShadowChoreographer.setPaused(false);
    }

    @Test public void liveShowsTheCuesWithoutTheirRehearsal() {
        Activity library = library();
        // Live mode is polled with waitFor alone; it shows the performer count and no
        // repeat-movement control, and Next steps straight to scene 2 of 2.
        Activity live = start(library, "show:meeting", "Живой показ");
        waitFor(() -> find(live, "Птица летит над полем\\.") != null);
        assertNotNull(find(live, "Исполнители · 2"));
        assertNull(find(live, "Повторить движение"));
        click(live, "Дальше");
        assertNotNull(find(live, "Встреча · 2 / 2"));
    }

    @Test public void recordingOnlyPackageImportsAndPlaysThroughItsStream() throws Exception {
        // Builds a show package with no scenes of its own: cover, credits and path are copied from
        // the bundled meeting package, a transport stream segment from stubs/data becomes
        // video.ts, and the manifest points its recording at that video with one chapter starting
        // at 0 ms.
        File reel = folder.newFile("reel.teny-hands");
        try (ZipFile show = new ZipFile("src/main/assets/hands/shows/meeting-1.0.0.teny-hands");
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(reel))) {
            for (String name : List.of("cover.png", "credits.json", "path.json")) {
                zip.putNextEntry(new ZipEntry(name));
                show.getInputStream(show.getEntry(name)).transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry("video.ts"));
            Files.copy(new File("stubs/data/bl.webcaster.pro/hls/lantern-2003/segment-0.ts").toPath(), zip);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"schema\":\"teny-hands-1\",\"standard_version\":\"1.0.0\",\"id\":\"reel\",\"kind\":\"show\","
                    + "\"version\":\"1.0.0\",\"language\":\"ru\",\"titles\":{\"ru\":\"Плёнка\"},\"cover\":\"cover.png\","
                    + "\"credits\":\"credits.json\",\"path\":\"path.json\",\"recording\":{\"video\":\"video.ts\","
                    + "\"chapters\":[{\"start_ms\":0,\"scene_id\":\"sky\"}]}}").getBytes(StandardCharsets.UTF_8));
        }
        Activity library = library();
        tagged(library, "library:import").performClick();
        // The import button starts an activity for result; answering it with the package's file
        // URI is what makes the library read and install it.
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(reel)));
        waitFor(() -> titles(library).contains("Плёнка"));
        Activity film = start(library, "show:reel", "Смотреть");
        // The recording counts as playing once its ExoPlayer exists and reports STATE_READY or
        // later, that is READY (3) or ENDED (4).
        ticks(() -> {
            ExoPlayer player = ReflectionHelpers.getField(film, "recording");
            return player != null && player.getPlaybackState() >= Player.STATE_READY;
        });
    }

    @Test public void packageDownloadsWithItsProgressShown() throws Exception {
        try (StandInServer server = lan()) {
            Activity library = library();
            waitFor(() -> line(library, "show:meeting").endsWith("Новая версия"));
            open(library, "show:meeting");
            // One of the three progress phases must show right after the click; once the shelf
            // line names 1.1.0, HandsStore must report that version installed.
            click(library, "Скачать 1.1.0");
            assertNotNull(find(library, "(Получение пакета|Подготовка фигур|Проверка пакета).*"));
            waitFor(() -> find(library, "Учебные примеры · 1.1.0") != null);
            assertEquals("1.1.0", new HandsStore(app).find("show", "meeting", "").version);
        }
    }

    @Test public void markdownPlayIsAddedAndOpens() throws Exception {
        Activity library = library();
        // The add-play button asks for a file the same way as import; the Markdown script gives
        // the title shown in the grid and one scene whose speech and stage direction must both
        // appear when the play opens.
        tagged(library, "library:add-play").performClick();
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        File script = folder.newFile("evening.md");
        Files.writeString(script.toPath(), "# Вечер на поляне\n\n## Встреча\nФигура: заяц\n"
                + "Ремарка: Заяц выглядывает из-за куста.\nЗдравствуй, заяц!\n", StandardCharsets.UTF_8);
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(script)));
        waitFor(() -> titles(library).contains("Вечер на поляне"));
        // The added play's card is opened by its position among the titles, since the test never
        // learns its key.
        Activity play = start(library, titles(library).indexOf("Вечер на поляне"));
        assertNotNull(find(play, "Здравствуй, заяц!"));
        assertNotNull(find(play, "Заяц выглядывает из-за куста\\."));
    }

    @Test public void menuVoiceSwitchTakesTheDownloadedVoice() throws Exception {
        try (StandInServer server = lan()) {
            Activity library = library();
            waitFor(() -> line(library, "show:meeting").endsWith("Новая версия"));
            Activity show = start(library, "show:meeting", "Смотреть");
            // The sound menu is used only after the audio score exists; choosing the child voice
            // must end with its supplement id stored under voice:show:meeting:1.0.0.
            waitFor(() -> ReflectionHelpers.getField(show, "audio") != null);
            choose(menu(show), "Звук");
            choose(ShadowDialog.getLatestDialog(), "Детский голос");
            waitFor(() -> "supplement:meeting-golos/child".equals(app.getSharedPreferences("hands-playback", 0)
                    .getString("voice:show:meeting:1.0.0", "")));
        }
    }

    @Test public void usbPackageInstallsWithTheFigureBesideIt() throws Exception {
        // Lays out a drive folder with the meeting 1.1.0 package at its root and a figure package
        // under figures/, then saves it as mediaUsbPath and remembers usb as the hands source, so
        // the library lists the drive.
        File usb = folder.newFolder("usb");
        Files.copy(new File("stubs/data/hands-catalog.example/theatre/hands/packs/meeting-1.1.0.teny-hands").toPath(),
                new File(usb, "meeting-1.1.0.teny-hands").toPath());
        assertTrue(new File(usb, "figures").mkdir());
        Files.copy(new File("stubs/data/figures.example/theatre/hands/bank/packs/goose-1.0.0.teny-figure").toPath(),
                new File(usb, "figures/goose-1.0.0.teny-figure").toPath());
        app.getSharedPreferences("lantern", 0).edit().putString("mediaUsbPath", usb.getPath()).commit();
        MediaNavigation.remember(app, "hands", "usb");
        Activity library = library();
        waitFor(() -> titles(library).contains("Встреча"));
        open(library, "show:meeting");
        click(library, "Установить");
        waitFor(() -> {
            // Any exception from reading the store counts as not yet installed, so polling goes on
            // instead of failing the test.
            try {
                return "1.1.0".equals(new HandsStore(app).find("show", "meeting", "").version);
            } catch (Exception unreadable) {
                return false;
            }
        });
    }

    @Test public void nextPartOpensTheLibraryOnThatWork() {
        // The extras name the lesson shelf, an empty collection and the card to open; the library
        // must show the dog lesson's title together with its learn option.
        Intent next = new Intent(app, HandsLibraryActivity.class).putExtra("handsShelf", "lesson")
                .putExtra("handsCollection", "").putExtra("handsOpen", "lesson:lesson-dog");
        Activity library = Robolectric.buildActivity(HandsLibraryActivity.class, next).setup().get();
        waitFor(() -> find(library, "Собака") != null && find(library, "Учиться") != null);
    }

    /** The library as the home's hands portal opens it. */
    private Activity library() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class, launcher).setup().get();
        // Clicking the portal, rather than starting the library directly, gives the entry intent
        // whatever extras the home sets.
        tagged(home, "home:section:hands").performClick();
        Intent entry = shadowOf(home).getNextStartedActivity();
        assertEquals(HandsLibraryActivity.class.getName(), entry.getComponent().getClassName());
        Activity library = Robolectric.buildActivity(HandsLibraryActivity.class, entry).setup().get();
        // Waits for at least one card, so callers can index and click the grid at once.
        waitFor(() -> grid(library).getCount() > 0);
        return library;
    }

    /** Idles the main looper a tenth of a second at a time until done holds. */
    private static void ticks(java.util.function.BooleanSupplier done) {
        waitFor(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return done.getAsBoolean(); });
    }

    /** Whether the show's voice channel plays on the audio bus. */
    private static boolean voiced(Activity show) {
        Object score = ReflectionHelpers.getField(show, "audio");
        Object bus = score == null ? null : ReflectionHelpers.getField(score, "player");
        // Follows audio, then its player, then the channels map, returning false while any link is
        // still null, so ticks keeps polling.
        return bus != null && ((Map<?, ?>) ReflectionHelpers.getField(bus, "channels")).containsKey("voice");
    }

    private static View panel(Activity show) {
        return ((HandsSceneView) ReflectionHelpers.getField(show, "projection")).handPanel();
    }

    private Activity start(Activity library, String key, String option) {
        open(library, key);
        click(library, option);
        return started(library);
    }

    private Activity start(Activity library, int position) {
        // No view is passed; the position also serves as the item id.
        grid(library).performItemClick(null, position, position);
        return started(library);
    }

    private static Activity started(Activity library) {
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(HandsPlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // Asserts the library started HandsPlaybackActivity, builds it from that intent, and idles
        // the looper once so its first posted work has run.
        Activity playback = Robolectric.buildActivity(HandsPlaybackActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return playback;
    }

    private static void open(Activity library, String key) {
        GridView grid = grid(library);
        for (int i = 0; i < grid.getCount(); i++)
            if (((HandsLibraryActivity.Card) grid.getItemAtPosition(i)).key.equals(key)) grid.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private StandInServer lan() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"));
        // Serves stubs/data and saves a LAN profile pointing at it with the other fields empty;
        // callers close the server with try-with-resources.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
        return server;
    }

    private static GridView grid(Activity library) { return (GridView) tagged(library, "library:grid"); }

    private static List<String> titles(Activity library) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(library);
        for (int i = 0; i < grid.getCount(); i++) titles.add(((HandsLibraryActivity.Card) grid.getItemAtPosition(i)).title);
        return titles;
    }

    private static String line(Activity library, String key) {
        GridView grid = grid(library);
        for (int i = 0; i < grid.getCount(); i++) {
            HandsLibraryActivity.Card card = (HandsLibraryActivity.Card) grid.getItemAtPosition(i);
            if (card.key.equals(key)) return card.subtitle;
        }
        // An absent key gives an empty string, so endsWith checks stay false until the catalogue
        // has arrived.
        return "";
    }
}
