/*
 * Tests the service-driven settings pages of NativeOptionsActivity in Russian, opening them either
 * from a group of the AppSettingsActivity hub or through NativeOptionsActivity.intent with a
 * work's JSON, the way players open them. Every page is handed back through ready(), which waits
 * for the first answer: rows, the page closing, or the PIN prompt. Assertions read the "lantern"
 * preferences the pages write. Defaults use plain keys, while one work's own values go under
 * "play:<id>:" keys. Language, theme, per-work overrides, the music picker and the settings PIN
 * flow are each checked both on screen and in storage.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

/** The service-driven settings pages, opened as the settings hub and the players open them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class UiServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the pages write and the players read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("lantern", 0);

    /** Settings start locked and the home's network clients are this application's (see HomeScreenTest). */
    @Before public void lockedSettingsAndFreshClients() throws Exception {
        // Every test starts locked with fresh home clients, so a session unlocked in one test
        // cannot open the next one's pages without a prompt.
        SettingsAccess.lock();
        fresh(app);
        closedProxy(app);
    }

    @Test public void englishTurnsTheHubAndHomeEnglishAndBack() {
        NativeOptionsActivity language = fromHub("language");
        click(language, "English");
        // The page redraws in English after the click, so its title is waited for before the
        // stored value is checked.
        waitFor(() -> find(language, "Language") != null);
        assertEquals("en", prefs.getString("uiLanguage", ""));
        // A selected option ends with two spaces and a check mark, which the searches here match
        // exactly.
        assertNotNull(find(language, "English  ✓"));
        assertNotNull(find(language, "As in the system"));

        // Screens built after the switch, the hub and the home, come up in English too.
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        for (String title : new String[]{"Settings", "Library", "Appearance", "About"})
            assertNotNull(title, find(hub, title));
        LanternActivity home = home();
        for (String title : new String[]{"Filmstrips", "Slides", "Shadow theatre", "Hand shadows"})
            assertNotNull(title, find(home, title));

        // Switching back is checked the same way, on the page and on newly built screens.
        click(language, "Русский");
        waitFor(() -> find(language, "Язык") != null);
        assertNotNull(find(language, "Русский  ✓"));
        assertNotNull(find(Robolectric.buildActivity(AppSettingsActivity.class).setup().get(), "Оформление"));
        assertNotNull(find(home(), "Театр теней"));
    }

    @Test public void lightThemeRestylesTheScreens() {
        // The controller is kept because the theme change replaces the activity behind it.
        ActivityController<NativeOptionsActivity> controller = fromHubController("appearance");
        NativeOptionsActivity dark = controller.get();
        assertNotNull(find(dark, "Тёмная  ✓"));
        click(dark, "Светлая");
        // The window theme is set at creation, so the page comes back in a new activity.
        waitFor(() -> controller.get() != dark && find(controller.get(), "Светлая  ✓") != null);
        NativeOptionsActivity appearance = controller.get();
        // The default of 2 differs from the expected 1, so this fails if nothing was stored.
        assertEquals(1, prefs.getInt("themeMode", 2));
        assertEquals(1, CinemaTheme.tone());
        // The page itself is rebuilt in the light colours, and so is every screen opened after.
        int light = CinemaTheme.TEXT;
        assertEquals(light, find(appearance, "Оформление").getCurrentTextColor());
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals(light, find(hub, "Настройки").getCurrentTextColor());

        // Each row names its current value, and a click steps it to the next one.
        click(appearance, "Карточки разделов · Скруглённые");
        waitFor(() -> find(appearance, "Карточки разделов · Скошенные") != null);
        assertEquals("beveled", prefs.getString("sectionCardEdges", ""));
        click(appearance, "Ориентация экрана · Автоматически"); // a phone: the handheld row
        waitFor(() -> find(appearance, "Ориентация экрана · Книжная") != null);
        assertEquals("portrait", prefs.getString(HandheldOrientation.KEY, ""));
        // No row of the TV-only kind is shown under the phone configuration.
        assertNull(find(appearance, "Прятать список источников.*")); // a TV row
    }

    @Test public void handsDefaultIsStoredForThePlayer() {
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The local click tries the text as a view tag first, so group tags open a group.
        click(hub, "settings:group:playback");
        click(hub, "Тени руками");
        // The hub's entry opens a separate page, identified by the "hands_defaults" extra.
        NativeOptionsActivity defaults = started(hub).get();
        assertEquals("hands_defaults", defaults.getIntent().getStringExtra("page"));
        click(defaults, "Фоновая музыка · Вкл\\.");
        waitFor(() -> find(defaults, "Фоновая музыка · Выкл\\.") != null);
        click(defaults, "Вид при просмотре · Спектакль");
        waitFor(() -> find(defaults, "Вид при просмотре · Как работают руки") != null);
        // Read as HandsPlaybackActivity reads them when a show starts.
        assertFalse(prefs.getBoolean("handsMusic", true));
        assertEquals("hands", prefs.getString("handsViewDefault", "show"));

        // The voice and the speech volume below it are the hands' ones.
        click(defaults, "Озвучка · Автоматически по языку");
        waitFor(() -> find(defaults, "Голос «Теней руками»") != null);
        click(defaults, "Выключена");
        waitFor(() -> "off".equals(prefs.getString("handsVoice", "")));
        // Back returns to the defaults page, whose row now shows the chosen "Выключена".
        defaults.onBackPressed();
        waitFor(() -> find(defaults, "Озвучка · Выключена") != null);
        click(defaults, "Громкость речи · 100%");
        waitFor(() -> find(defaults, "Громкость речи") != null);
        // One DPAD_LEFT on the slider lowers 100% to 95, a step of 5.
        press(defaults, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(95, prefs.getInt("handsVoiceVolume", 0));
    }

    @Test public void aWorksNarrationVolumeIsItsOwnAndInheritDropsIt() throws Exception {
        // A film with the id "neb:1" makes every value on this page that work's own.
        NativeOptionsActivity sound = player("sound", new JSONObject().put("kind", "film").put("id", "neb:1"));
        click(sound, "Громкость речи · 100%");
        // The inherit option is checked at first, so the work has no own volume yet.
        waitFor(() -> find(sound, "Как в общих настройках  ✓") != null);
        press(sound, KeyEvent.KEYCODE_DPAD_LEFT);
        // The first change stores the value under the work's prefixed key.
        assertEquals(95, prefs.getInt("play:neb:1:filmVoiceVolume", 0));
        // FrameNarration reads the work's own value; other works and the defaults keep theirs.
        assertEquals(95, PlaybackSettings.number(prefs, "neb:1", "filmVoiceVolume", 100));
        assertEquals(100, PlaybackSettings.number(prefs, "neb:2", "filmVoiceVolume", 100));
        assertFalse(prefs.contains("filmVoiceVolume"));
        assertNotNull(find(sound, "Как в общих настройках"));

        // Choosing inherit again removes the work's key rather than storing 100.
        click(sound, "Как в общих настройках");
        assertFalse(prefs.contains("play:neb:1:filmVoiceVolume"));
        // Back shows the sound page with the inherited 100% once more.
        sound.onBackPressed();
        waitFor(() -> find(sound, "Громкость речи · 100%") != null);
    }

    @Test public void ownMusicComesBackFromThePicker() throws Exception {
        NativeOptionsActivity audio = player("audio", new JSONObject().put("kind", "film").put("id", "neb:1"));
        assertNotNull(find(audio, "Как в общих настройках  ✓"));
        // "Своя музыка…" opens the system document picker for a result.
        click(audio, "Своя музыка…");
        ShadowActivity.IntentForResult picker = shadowOf(audio).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri song = Uri.parse("content://media.example/audio/7");
        // The picker's answer is fed back as if the user had chosen a file.
        shadowOf(audio).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        waitFor(() -> find(audio, "Своя музыка…  ✓") != null);
        // The choice is stored for the work alone, as mode 3 together with the file's URI.
        assertEquals(3, prefs.getInt("play:neb:1:sound", 0));
        assertEquals(song.toString(), prefs.getString("play:neb:1:musicUri", ""));
        assertFalse(prefs.contains("filmSound")); // the defaults are untouched
    }

    @Test public void eachPageAnswersWithItsOwnRows() throws Exception {
        JSONObject none = new JSONObject();
        JSONObject theatre = new JSONObject().put("kind", "theatre");
        // Each row: the page name, the work passed with it, the expected title, and a row text
        // that must appear.
        Object[][] pages = {
                {"language", none, "Язык", "Как в системе  ✓"},
                {"hands_voice_defaults", none, "Голос «Теней руками»", "Автоскачивание озвучки"},
                {"film_voice_defaults", none, "Голос диафильмов", "Автоматически по языку  ✓"},
                {"sound", new JSONObject().put("kind", "film"), "Звук", "Громкость проектора · 20%"},
                {"sound", theatre, "Звук", "Громкость фона · 25%"},
                {"audio", theatre, "Фоновый звук", "Выключен  ✓"},
                {"speech_volume", theatre, "Громкость речи", "100%"},
                {"background_volume", theatre, "Громкость фона", "25%"},
                {"projector_volume", new JSONObject().put("kind", "slides"), "Громкость проектора", "20%"},
        };
        for (Object[] page : pages) {
            NativeOptionsActivity screen = player((String) page[0], (JSONObject) page[1]);
            waitFor(() -> find(screen, (String) page[3]) != null);
            // The page name is the assertion message, so a failure names the page that broke.
            assertEquals(page[0].toString(), page[2], ((TextView) content(screen).findViewWithTag("page:title")).getText().toString());
        }
        // The theatre has no projector; slides have no narration.
        assertNull(find(player("sound", theatre), "Громкость проектора.*"));
        assertNull(find(player("sound", new JSONObject().put("kind", "slides")), "Громкость речи.*"));
        // A page the service does not serve closes the screen.
        NativeOptionsActivity unknown = Robolectric.buildActivity(NativeOptionsActivity.class,
                NativeOptionsActivity.intent(app, "nowhere", none)).setup().get();
        // An unknown page is not left open blank; the activity finishes.
        waitFor(unknown::isFinishing);
    }

    @Test public void pagesAskForTheSettingsPinOnce() {
        // With a PIN stored, opening any page brings up the prompt first.
        SettingsAccess.prefs(app).edit().putString(SettingsAccess.PIN, "set").commit();
        NativeOptionsActivity cancelled = fromHub("language");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Behind the prompt the page shows none of its rows.
        assertNull(find(cancelled, "English"));
        // Cancelling the prompt closes the page.
        prompt.cancel();
        waitFor(cancelled::isFinishing);

        ActivityController<NativeOptionsActivity> controller = fromHubController("language");
        NativeOptionsActivity language = controller.get();
        Dialog again = ShadowDialog.getLatestDialog();
        // The system PIN only resets a forgotten PIN; at the settings prompt it is a wrong one.
        View prompted = again.getWindow().getDecorView();
        enter(again, "1984");
        waitFor(() -> find(prompted, "Неверный PIN\\.") != null);
        // Through "Забыли PIN?" the same code opens the reset, which then asks for a new PIN
        // twice.
        find(prompted, "Забыли PIN\\?").performClick();
        enter(ShadowDialog.getLatestDialog(), "1984");
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Новый PIN настроек") != null);
        enter(ShadowDialog.getLatestDialog(), "2468");
        Dialog confirm = ShadowDialog.getLatestDialog();
        enter(confirm, "2468");
        // Confirming the new PIN unlocks the session and the page builds its rows.
        waitFor(() -> find(language, "English") != null);
        // The open page keeps the session; closing it locks the settings again.
        click(language, "English");
        waitFor(() -> "en".equals(prefs.getString("uiLanguage", "")));
        // Changing a value on the open page brings no new prompt, so the latest dialog is still
        // the confirmation.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        // Destroying the page ends the session and locks the settings again.
        controller.pause().stop().destroy();
        assertFalse(SettingsAccess.unlocked(app));
    }

    // --- helpers ---

    /** The page a settings group of the hub opens, built from the started intent. */
    private NativeOptionsActivity fromHub(String group) {
        return fromHubController(group).get();
    }

    private ActivityController<NativeOptionsActivity> fromHubController(String group) {
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        content(hub).findViewWithTag("settings:group:" + group).performClick();
        // The page is built from the intent the hub started, not from a new one.
        return started(hub);
    }

    private static ActivityController<NativeOptionsActivity> started(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The hub must have started NativeOptionsActivity, not another screen.
        assertEquals(NativeOptionsActivity.class.getName(), intent.getComponent().getClassName());
        return ready(Robolectric.buildActivity(NativeOptionsActivity.class, intent).setup());
    }

    /** A page opened as a player opens its sound settings: NativeOptionsActivity.intent with the work. */
    private NativeOptionsActivity player(String page, JSONObject work) {
        // The same intent a player builds, carrying the page name and the work.
        return ready(Robolectric.buildActivity(NativeOptionsActivity.class,
                NativeOptionsActivity.intent(app, page, work)).setup()).get();
    }

    /** Waits for the service's first answer: the page's rows, its closing, or the PIN prompt. */
    private static ActivityController<NativeOptionsActivity> ready(ActivityController<NativeOptionsActivity> controller) {
        NativeOptionsActivity page = controller.get();
        // Each page the answer builds has new rows, so they are read again each time.
        waitFor(() -> ReflectionHelpers.<ViewGroup>getField(page, "rows").getChildCount() > 0 || page.isFinishing()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    private LanternActivity home() {
        // A launcher intent, as the system starts the home.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class, launcher).setup().get();
        // The home is returned only once its update and news checks are idle, so their answers
        // cannot redraw it during the search.
        waitFor(() -> !AppUpdates.get(app).busy() && !ProjectNews.get(app).busy());
        return home;
    }

    /** A key on the page's volume slider, as a remote presses it. */
    private static void press(Activity page, int key) {
        SeekBar slider = content(page).findViewWithTag("settings:range");
        assertNotNull("no slider", slider);
        // The key goes straight to the slider's onKeyDown, so it needs no focus.
        slider.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private static void click(Activity activity, String regexOrTag) {
        // A view tagged with the text is clicked first; otherwise the text is matched as a pattern
        // by Screens.click.
        View tagged = content(activity).findViewWithTag(regexOrTag);
        if (tagged != null) tagged.performClick();
        else Screens.click(activity, regexOrTag);
    }
}
