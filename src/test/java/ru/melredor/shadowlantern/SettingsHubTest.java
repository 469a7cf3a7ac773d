/*
 * Two Robolectric tests cover the settings hub and the settings PIN. The first opens every group
 * UiModel.groups lists and checks that it either starts the expected activity or shows a subpage
 * inside the hub. The second sets a PIN on the security screen, then locks the app's settings and
 * drives the prompt a protected screen shows. That run goes through wrong entries, a timed block
 * and the final unlock, with dialogs reached through ShadowDialog.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs under the manifest's LanternApplication, as the app does, with the Russian interface. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class SettingsHubTest {

    /*
     * The app's start takes the same path: LanternApplication.onCreate runs before the activity is
     * built, and the first activity coming to the foreground runs its lifecycle callbacks (the
     * foreground start); any exception there fails this test.
     */
    @Test public void everySettingsGroupOpensItsScreen() {
        // The hub is opened for the film content kind.
        Intent start = new Intent().putExtra("contentKind", "film");
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class, start).setup().get();
        // Work posted during setup is run so the group options exist before they are looked up.
        ShadowLooper.idleMainLooper();
        // These groups start an activity. "language" and "appearance" share NativeOptionsActivity
        // and differ only in the "page" extra.
        Map<String, Class<?>> screens = Map.of(
                "library", LibrarySettingsActivity.class, "storage", StorageSettingsActivity.class,
                "voices", VoiceDownloadSettingsActivity.class, "updates", ClientSettingsActivity.class,
                "network", NetworkSettingsActivity.class, "security", SecuritySettingsActivity.class,
                "about", AboutActivity.class, "language", NativeOptionsActivity.class,
                "appearance", NativeOptionsActivity.class);
        // These groups open a page inside the hub. The texts are patterns, so "Показ|Настройки
        // показа" accepts either title.
        Map<String, String[]> subpages = Map.of(
                "catalogues", new String[]{"Каталоги и рубрики", "Диафильмы", "Слайды", "Театр теней"},
                "playback", new String[]{"Показ|Настройки показа", "Диафильмы", "Театр теней",
                        "Тени руками", "Спрашивать при повторном открытии · Вкл\\."},
                "search", new String[]{"Поиск", "Начинать поиск текстом.*", "Начинать поиск голосом.*"});

        // Guards against the loop passing with no groups at all.
        assertFalse(UiModel.groups(hub).isEmpty());
        for (JSONObject group : UiModel.groups(hub)) {
            String id = group.optString("id");
            View option = content(hub).findViewWithTag("settings:group:" + id);
            assertNotNull("no option for group " + id, option);
            option.performClick(); // an unbound id throws "Unbound settings task" here
            // getNextStartedActivity consumes the intent, so each pass sees only its own click's
            // launch.
            Intent started = shadowOf(hub).getNextStartedActivity();
            if (screens.containsKey(id)) {
                assertNotNull("group " + id + " started nothing", started);
                assertEquals(id, screens.get(id).getName(), started.getComponent().getClassName());
                if (started.getComponent().getClassName().equals(NativeOptionsActivity.class.getName()))
                    assertEquals(id, started.getStringExtra("page"));
            } else {
                // A subpage group starts nothing and must show every expected text.
                assertNull(id, started);
                assertTrue("group " + id + " has no screen", subpages.containsKey(id));
                for (String text : subpages.get(id)) assertNotNull(id + ": " + text, find(content(hub), text));
                hub.onBackPressed(); // a subpage returns to the group list
            }
            // No group's click may finish the hub.
            assertFalse(hub.isFinishing());
        }
    }

    @Test public void settingsPinGuardsProtectedScreens() {
        SecuritySettingsActivity security = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        find(content(security), "Включить защиту настроек").performClick();
        // The first dialog takes the PIN. The latest dialog after that entry is the confirmation.
        enter(ShadowDialog.getLatestDialog(), "2468");
        Dialog confirm = ShadowDialog.getLatestDialog();
        enter(confirm, "2468"); // saved on a worker
        // The confirmation closes only once the save is done, so its closing is what is awaited.
        waitFor(() -> !confirm.isShowing());
        SharedPreferences lock = SettingsAccess.prefs(security);
        String stored = lock.getString(SettingsAccess.PIN, "");
        assertTrue(stored, !stored.isEmpty() && !stored.contains("2468")); // kept as a salted hash
        assertNotNull(find(content(security), "Изменить PIN настроек"));

        // The app locks settings when it goes to the background; the screen asks again on resume.
        SettingsAccess.lock();
        ActivityController<LibrarySettingsActivity> controller =
                Robolectric.buildActivity(LibrarySettingsActivity.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(find(root(prompt), "Введите PIN настроек"));

        enter(prompt, "1111");
        assertNotNull(find(root(prompt), "Неверный PIN\\."));
        // Attempts two to five, with the first, make five wrong entries in a row, which starts the
        // block.
        for (int attempt = 2; attempt <= 5; attempt++) enter(prompt, "1111");
        assertNotNull(find(root(prompt), "Слишком много попыток\\. Повторите через 30 сек\\."));
        // The block's end is stored as epoch milliseconds, so it lies ahead of now.
        assertTrue(lock.getLong("blockedUntil", 0) > System.currentTimeMillis());

        // While blocked even the right PIN is refused, before any check.
        enter(prompt, "2468");
        // The message gives the remaining seconds, whatever the number.
        assertNotNull(find(root(prompt), "Повторите через \\d+ сек\\."));
        assertTrue(prompt.isShowing());

        // Removing blockedUntil ends the block without waiting 30 seconds.
        lock.edit().remove("blockedUntil").commit();
        enter(prompt, "2468");
        waitFor(() -> !prompt.isShowing());
        // After the right PIN the protected screen stays open and is unlocked.
        assertFalse(controller.get().isFinishing());
        assertTrue(SettingsAccess.unlocked(controller.get()));
    }

    private static View root(Dialog dialog) {
        // The decor view holds all of the dialog's views, so texts are searched under it.
        return dialog.getWindow().getDecorView();
    }

}
