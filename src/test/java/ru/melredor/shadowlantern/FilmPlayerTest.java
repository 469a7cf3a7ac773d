/*
 * Drives FilmPlayerActivity under Robolectric against a StandInServer that serves stubs/data in
 * LAN mode, over saved folders, .cbz packages, online catalogue copies, voice clips, menu actions,
 * media keys and background sound. Each test builds the player from an intent made the way the app
 * makes it, through MediaShelf.open or FilmOpener started from LanternActivity, and play waits for
 * the first "n / m" frame label. Progress is read from the "lantern" preferences under
 * "frame:<key>" as a zero-based index, and sound state is read by reflection from the narration's
 * audio bus. Helpers poll with waitFor; sounding also advances the main looper in 100 ms steps so
 * the players' timers can fire.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** FilmPlayerActivity: saved and online films, their menu, media keys, narration and background sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the gateway's PNG frames are real images only with native graphics
public class FilmPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** The stand-in home server in LAN mode; the singletons that keep an earlier test's application start afresh. */
    @Before public void homeServer() throws Exception {
        fresh(app, "FilmLibrary.instance", "FrameCache.instance", "OfflineDownloads.instance",
                "FilmVoices.shared", "ArchiveAudioDownloads.instance");
        // The server serves files from stubs/data and is closed after each test in stop.
        server = new StandInServer(new File("stubs/data"));
        // LAN mode with the server's address; the three empty strings leave the profile's other
        // fields blank.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server.address(), "", "", ""));
        File catalogue = CatalogFiles.active(app);
        // The bundled catalogue is copied in only when the active file is absent.
        if (!catalogue.isFile()) Files.copy(Path.of("src/main/assets/catalog.sqlite"), catalogue.toPath());
    }

    @After public void stop() throws Exception {
        server.close();
    }

    @Test public void savedFolderAndPackageStepAndReopenWhereTheyWereLeft() throws Exception {
        // The folder holds three cover.png frames; the package below holds three copies of
        // hands.png, so the two films differ in picture.
        File folder = fisherman(), cbz = new File(app.getFilesDir(), "films/night.cbz");
        byte[] night = Files.readAllBytes(Path.of("src/main/assets/home/hands.png"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            for (int i = 1; i <= 3; i++) {
                zip.putNextEntry(new ZipEntry("frame-" + i + ".png"));
                zip.write(night);
            }
        }
        // The same steps run over a saved folder read by FilmLibrary and a package read by
        // FilmPackages.
        for (FilmLibrary.Film film : new FilmLibrary.Film[]{FilmLibrary.readSaved(folder), FilmPackages.read(cbz)}) {
            Activity player = play(MediaShelf.open(app, film));
            assertNotNull(find(player, "1 / 3"));
            press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
            // at waits for the label "2 / 3" and for "frame:<sourceKey>" to hold 1, the zero-based
            // index of frame 2.
            at(player, film.sourceKey, 2, 3);
            // Each film shows its own picture, not the one an earlier film left at this frame.
            byte[] own = film.packaged ? night : frame();
            // The shown bitmap is reached through the fields film, artwork and bitmap; sameAs
            // compares pixels against a fresh decode of the expected file.
            assertTrue(ReflectionHelpers.<Bitmap>getField(ReflectionHelpers.getField(ReflectionHelpers.getField(player, "film"),
                    "artwork"), "bitmap").sameAs(BitmapFactory.decodeByteArray(own, 0, own.length)));
            press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
            at(player, film.sourceKey, 3, 3);
            press(player, KeyEvent.KEYCODE_DPAD_LEFT);
            at(player, film.sourceKey, 2, 3);
            // By now frame 3 of 3 has been shown, and the film's key is in the "watched" set.
            assertTrue(app.getSharedPreferences("lantern", 0).getStringSet("watched", Set.of()).contains(film.sourceKey));

            // The home's resume card offers to go on; the player then starts on the frame it kept.
            LanternActivity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
            // A new home activity reads the progress just kept and shows a resume card tagged
            // "home:resume:film".
            View card = content(home).findViewWithTag("home:resume:film");
            // find matches by regular expression, so the title is quoted; the card names frame 2,
            // the one left after stepping back.
            assertNotNull(find(card, Pattern.quote(film.title + "\nКадр 2 из 3")));
            card.performClick();
            choose(ShadowDialog.getLatestDialog(), "Продолжить");
            // play asserts that the home started FilmPlayerActivity before building it from that
            // intent.
            Activity again = play(shadowOf(home).getNextStartedActivity());
            assertNotNull(find(again, "2 / 3"));
        }
    }

    @Test public void onlineArchiveFilmOpensStepsAndPrefetches() throws Exception {
        // Playback key archive:2001 comes from copy gff:2001, which has four frames.
        app.getSharedPreferences("lantern", 0).edit().putInt("prefetchMode", 2).apply(); // "Сразу при открытии"
        Activity player = play(online("gff:2001", FilmOpener::openCopy));
        at(player, "archive:2001", 1, 4);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        at(player, "archive:2001", 2, 4);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        at(player, "archive:2001", 1, 4);
        // A second FrameCache over the same cache directory and library shows what the player
        // stored.
        FrameCache cache = FrameCache.open(app.getCacheDir(), FilmLibrary.open(app.getFilesDir()));
        // The player has shown only frames 1 and 2, so an entry at index 3 can only come from
        // prefetching.
        waitFor(() -> cache.contains(RemoteFilm.load(app, "2001"), 3));
    }

    @Test public void voicedFilmHandsEachFramesClipToTheAudioBus() throws Exception {
        // clip reads the path of the bus's "film_voice" channel, which stays null until the
        // narration first sounds.
        Activity player = play(online("gff:2002", FilmOpener::openVoicedCopy));
        waitFor(() -> clip(player) != null);
        String first = clip(player);
        // While the package downloads, the frame's clip comes by a byte range of it.
        assertTrue(first, first.contains("/film-voice-stream-"));
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        at(player, "archive:2002", 2, 4);
        // After a step, a clip path different from the first shows that the bus changed clips with
        // the frame.
        waitFor(() -> clip(player) != null && !clip(player).equals(first));
    }

    @Test public void archiveNarrationPlaysTheArchivesOwnClipOfEachFrame() throws Exception {
        // Copy su:1001 plays under playback key archive:su-1001.
        Activity player = play(online("su:1001", FilmOpener::openArchiveCopy));
        // Each frame's original is downloaded into the cache and played from there.
        waitFor(() -> clip(player) != null);
        String first = clip(player);
        // The clip path is a local file, not a stream address.
        assertTrue(first, new File(first).isFile());
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        at(player, "archive:su-1001", 2, 4);
        waitFor(() -> clip(player) != null && !clip(player).equals(first) && new File(clip(player)).isFile());
    }

    @Test public void menuActionsRun() throws Exception {
        Activity player = play(online("gff:2001", FilmOpener::openCopy));
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        at(player, "archive:2001", 2, 4);
        // parameters opens the options dialog; "С начала" returns to frame 1, which at confirms in
        // the kept progress as index 0.
        choose(parameters(player), "С начала");
        at(player, "archive:2001", 1, 4);

        // Automatic mode, then Back: the film goes on by itself.
        Dialog panel = menu(player);
        // The entry names the current mode, so choosing "Ручной" switches the film to automatic,
        // and Back closes the panel for it to run.
        choose(panel, "Режим показа · Ручной");
        back(panel);
        // A frame is decoded off the main thread, so the clock runs in short steps until it shows.
        sounding(() -> find(player, "2 / 4.*") != null);
        at(player, "archive:2001", 2, 4);
        panel = menu(player);
        // The entry now names the automatic mode chosen above; choosing it switches the mode
        // again.
        choose(panel, "Режим показа · Автоматический");
        back(panel);

        // FilmOpener puts the edition key in the intent; favorite checks it together with the
        // copy's playback key.
        String edition = player.getIntent().getStringExtra("edition");
        choose(parameters(player), "В избранное");
        assertTrue(EditionState.favorite(app, edition, "archive:2001"));
        // Becoming a favourite saves it offline too.
        FilmLibrary library = FilmLibrary.open(app.getFilesDir());
        // Each poll reopens the options dialog, looks for the offline line and closes it with
        // Back, so dialogs do not pile up between polls.
        waitFor(() -> {
            Dialog options = parameters(player);
            boolean offline = find(options.getWindow().getDecorView(), "Сохранено офлайн.*") != null;
            back(options);
            return offline;
        });

        choose(parameters(player), "Настройки произведения");
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(PlaybackSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings page receives the playback key, not the catalogue copy key.
        assertEquals("archive:2001", settings.getStringExtra("item"));
        // "Звук" in the main menu opens NativeOptionsActivity rather than the film's own settings.
        choose(menu(player), "Звук");
        assertEquals(NativeOptionsActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // "Сведения и копии" asks for a copy, which then opens in place of this one.
        choose(parameters(player), "Сведения и копии");
        ShadowActivity.IntentForResult info = shadowOf(player).getNextStartedActivityForResult();
        // The copies screen is started for a result with request code 61.
        assertEquals(61, info.requestCode);
        // Drains the plain queue of started activities so the peek below sees only what is started
        // after the result.
        shadowOf(player).getNextStartedActivity();
        assertEquals(edition, info.intent.getStringExtra("edition"));
        shadowOf(player).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("copy", "gff:2002"));
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        // The chosen copy gff:2002 opens as online film "2002", and the current player finishes.
        assertEquals("2002", shadowOf(player).getNextStartedActivity().getStringExtra("onlineFilm"));
        assertTrue(player.isFinishing());

        // The copy saved above plays offline, and its menu leads back to the library.
        Activity saved = play(MediaShelf.open(app, library.find("archive:2001")));
        // "К списку произведений" finishes the player.
        choose(parameters(saved), "К списку произведений");
        assertTrue(saved.isFinishing());
    }

    @Test public void mediaKeysMoveAFrame() throws Exception {
        // A saved film's progress key is its local key, here local:fisherman.
        Activity player = play(MediaShelf.open(app, FilmLibrary.readSaved(fisherman())));
        press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        at(player, "local:fisherman", 2, 3);
        press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        at(player, "local:fisherman", 1, 3);
    }

    @Test public void backgroundSoundChosenInSettingsPlaysUnderTheFilm() throws Exception {
        ActivityController<FilmPlayerActivity> film = film();
        ActivityController<PlaybackSettingsActivity> audio = soundPage(film);
        // Each choice pairs the label pattern on the settings page with the source the bus must
        // report: a bundled asset path, then the second radio address.
        for (String[] choice : new String[][]{{"Дождь.*", "audio/rain.mp3"}, {"Орфей.*", RadioStations.URLS[1]}}) {
            click(audio.get(), "Фоновый звук.*");
            click(audio.get(), choice[0]);
            click(audio.get(), "Прослушать выбранный звук");
            // The preview must reach the "Играет" status on the settings page before the page is
            // left.
            sounding(() -> find(audio.get(), "(?s)Фон · Играет.*") != null);
            underTheFilm(film, audio, choice[1]);
        }
    }

    @Test public void ownMusicFolderAndOwnStationPlayUnderTheFilm() throws Exception {
        // addExternalDir gives DeviceStorage a volume whose root holds the music folder below.
        ShadowEnvironment.addExternalDir("usb");
        File music = new File(DeviceStorage.volumes(app).get(0).root, "music");
        assertTrue(music.mkdirs());
        Files.copy(Path.of("src/main/assets/audio/rain.mp3"), new File(music, "song.mp3").toPath());
        ActivityController<FilmPlayerActivity> film = film();
        ActivityController<PlaybackSettingsActivity> audio = soundPage(film);
        click(audio.get(), "Фоновый звук.*");
        click(audio.get(), "Своя музыка…");
        click(audio.get(), "Выбрать другую папку на накопителе");
        // The settings page starts FolderPickerActivity for a result; the picker is built from
        // that intent and its result is handed back by hand.
        ShadowActivity.IntentForResult request = shadowOf(audio.get()).getNextStartedActivityForResult();
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, request.intent).setup().get();
        click(picker, ".* · открыть папки");
        click(picker, "Папка · music");
        click(picker, "Играть всю эту папку");
        shadowOf(audio.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // A folder is expected as the file URI of the folder itself.
        underTheFilm(film, audio, Uri.fromFile(music).toString());

        // A station of one's own is an HTTPS address typed in; the stand-in serves this one too.
        String station = "https://radio.orpheus.ru/Chan_9_192.mp3";
        click(audio.get(), "Фоновый звук.*");
        click(audio.get(), "Своя радиостанция…");
        ShadowLooper.idleMainLooper(); // the dialog's own check of the address is set once it shows
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(address).getView()).setText(station);
        // The positive button stores the typed address as the background source.
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        underTheFilm(film, audio, station);
    }

    @Test public void ownMusicKeptPausedOrPlayedToItsEndReportsNoFailure() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.copy(Path.of("src/main/assets/audio/rain.mp3"), song.toPath());
        List<String> failures = new CopyOnWriteArrayList<>();
        // The channel is built directly with a local file; every failure message lands in the
        // list.
        SoundChannel channel = new SoundChannel(app, Uri.fromFile(song).toString(), false, false, () -> {}, failures::add);
        // The status field reads "Готов" once the file is prepared.
        sounding(() -> "Готов".equals(ReflectionHelpers.getField(channel, "status")));
        // Ready and not started for longer than a silent station is given.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Started only after the 30 s wait, then played until it stops by itself, with no failure
        // reported at either stage.
        channel.start();
        sounding(channel::isPlaying);
        sounding(() -> !channel.isPlaying());
        assertEquals(List.of(), failures);
        channel.release();
    }

    @Test public void readersHandOverStartsOnItsFramePaused() throws Exception {
        // Automatic mode is on for this film, so only the paused hand-over can keep it still.
        app.getSharedPreferences("lantern", 0).edit().putBoolean(PlaybackSettings.key("local:fisherman", "auto"), true).apply();
        Activity player = play(MediaShelf.open(app, FilmLibrary.readSaved(fisherman()))
                .putExtra("fallbackFrame", 1).putExtra("fallbackPaused", true));
        at(player, "local:fisherman", 2, 3);
        // A minute of looper time passes and the label still shows frame 2, so the automatic mode
        // did not advance it.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNotNull(find(player, "2 / 3.*"));
    }

    @Test public void importedFilmWithoutSourceKeyKeepsItsProgressUnderItsId() throws Exception {
        // The empty key leaves the film without a source key; its progress is kept as
        // "frame:local:imported" and never as "frame:null".
        File folder = folder("imported", "");
        Activity player = play(MediaShelf.open(app, FilmLibrary.readSaved(folder)));
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        at(player, "local:imported", 2, 3);
        assertFalse(app.getSharedPreferences("lantern", 0).contains("frame:null"));
    }

    // --- helpers ---

    private File fisherman() throws Exception {
        return folder("saved-fisherman", "local:fisherman");
    }

    /** A saved film folder of three frames, as FilmLibrary keeps them. */
    private File folder(String name, String key) throws Exception {
        File folder = new File(app.getFilesDir(), "films/" + name);
        assertTrue(folder.mkdirs());
        // Frames are named 001.img to 003.img and each holds the cover.png bytes.
        for (int i = 1; i <= 3; i++) Files.write(new File(folder, String.format("%03d.img", i)).toPath(), frame());
        // title.txt holds the title, the source key and the kind, one per line.
        Files.write(new File(folder, "title.txt").toPath(), ("Сказка о рыбаке\n" + key + "\nfilm").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    private ActivityController<FilmPlayerActivity> film() throws Exception {
        // The controller is returned set up, so tests can pause and resume the player around the
        // settings pages.
        return Robolectric.buildActivity(FilmPlayerActivity.class,
                MediaShelf.open(app, FilmLibrary.readSaved(fisherman()))).setup();
    }

    /** The film's own sound page, reached through its menu, with the projector's hum switched on there. */
    private ActivityController<PlaybackSettingsActivity> soundPage(ActivityController<FilmPlayerActivity> film) {
        Activity player = film.get();
        at(player, "local:fisherman", 1, 3);
        choose(parameters(player), "Настройки произведения");
        // The player is paused, as the settings page would cover it, and later resumed by
        // underTheFilm.
        film.pause();
        PlaybackSettingsActivity settings = Robolectric.buildActivity(PlaybackSettingsActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        click(settings, "Звук");
        ActivityController<PlaybackSettingsActivity> audio = Robolectric.buildActivity(PlaybackSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // The hum is switched on here so that playing can require the "hum" channel.
        click(audio.get(), "Гул проектора.*");
        click(audio.get(), "Включено");
        return audio;
    }

    /** Back in the film, which the menu left paused, the bus holds the choice and plays it once the film plays. */
    private static void underTheFilm(ActivityController<FilmPlayerActivity> film,
            ActivityController<PlaybackSettingsActivity> audio, String source) {
        // The sound page is paused and the film resumed before PLAY, then the order is reversed so
        // a caller can go on working on the sound page.
        audio.pause();
        film.resume();
        ShadowLooper.idleMainLooper();
        press(film.get(), KeyEvent.KEYCODE_MEDIA_PLAY);
        sounding(() -> playing(film.get(), source));
        film.pause();
        audio.resume();
    }

    /** Waits for sound, letting the players' clocks run. */
    private static void sounding(BooleanSupplier done) {
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms before checking.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    /** The player intent FilmOpener starts from the home for a copy of the catalogue. */
    private Intent online(String copyKey, BiConsumer<FilmOpener, CatalogStore.Item> open) throws Exception {
        // The home activity gives FilmOpener an activity to start the player from.
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        CatalogStore.Item copy;
        try (CatalogStore store = new CatalogStore(app)) {
            copy = store.copy(copyKey);
        }
        // Status messages from the opener are ignored.
        FilmOpener opener = new FilmOpener(home, status -> {});
        open.accept(opener, copy);
        // The opener may work off the main thread, so its started intent is awaited.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The audio bus of the player's narration, or null before it first sounded. */
    private static Object bus(Activity player) {
        // The bus is reached through the fields film, narration and audio, and may be null before
        // the narration first sounded.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(player, "film"), "narration"), "audio");
    }

    /** Whether the bus plays this background source (a folder names its track too), with the projector's hum. */
    private static boolean playing(Activity player, String source) {
        Object bus = bus(player), background = ReflectionHelpers.getField(bus, "background");
        // True only when the source matches, the background channel exists with a status starting
        // "Играет", and the hum channel is present.
        return source.equals(ReflectionHelpers.getField(bus, "backgroundSource")) && background != null
                && ReflectionHelpers.<String>getField(background, "status").startsWith("Играет")
                && ((Map<?, ?>) ReflectionHelpers.getField(bus, "channels")).containsKey("hum");
    }

    /** The clip the bus plays as the film's voice, or null. */
    private static String clip(Activity player) {
        Object bus = bus(player);
        Object channel = bus == null ? null : ((Map<?, ?>) ReflectionHelpers.getField(bus, "channels")).get("film_voice");
        return channel == null ? null : ReflectionHelpers.getField(channel, "path");
    }

    private static byte[] frame() throws Exception {
        return Files.readAllBytes(Path.of("src/main/assets/theatre/cover.png"));
    }

    /** The player for the intent the app started, shown on its first decoded frame. */
    private static Activity play(Intent started) {
        assertEquals(FilmPlayerActivity.class.getName(), started.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(FilmPlayerActivity.class, started).setup().get();
        // Waits for either a frame label or a shown error, and then asserts there was no error, so
        // a failing film fails with its message.
        waitFor(() -> find(player, "\\d+ / \\d+.*") != null || problem(player) != null);
        assertEquals(null, problem(player));
        return player;
    }

    /** The player's shown error, or null. */
    private static String problem(Activity player) {
        TextView failure = find(player, "Не удалось.*");
        // An error view that exists but is hidden counts as no error.
        return failure == null || !failure.isShown() ? null : failure.getText().toString();
    }

    /** Waits until the player shows frame n of count and has kept it as its progress. */
    private void at(Activity player, String key, int frame, int count) {
        // Kept progress is zero-based: frame 2 is stored as 1, and -1 stands for no progress under
        // that key.
        waitFor(() -> find(player, frame + " / " + count + ".*") != null
                && app.getSharedPreferences("lantern", 0).getInt("frame:" + key, -1) == frame - 1);
    }
}
