/*
 * Checks, under Robolectric, that UiTexts turns interface strings into the language saved in the
 * "lantern" preferences. Russian source text and templates with numbers become English, text no
 * dictionary holds passes through, and English returns to Russian. A "system" choice follows a
 * Russian device locale and falls back to English for a German one.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiTextsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private void choose(String language) {
        // commit() writes synchronously, so the choice is stored before the next UiTexts call
        // reads it; mode 0 is MODE_PRIVATE.
        context.getSharedPreferences("lantern", 0).edit().putString("uiLanguage", language).commit();
    }

    @Test public void russianSourceTextTurnsIntoTheSelectedLanguage() {
        choose("en");
        assertEquals("Back", UiTexts.text(context, "Назад"));
        assertEquals("Frame 3 of 12", UiTexts.text(context, "Кадр 3 из 12"));
        assertEquals("Back\nHome", UiTexts.text(context, "Назад\nГлавная"));
        // A template's argument does not swallow the next line: each line of a status is its own.
        assertEquals("Background · off · 25%\nHum · Playing · 20%",
                UiTexts.text(context, "Фон · выключен · 25%\nГул · Играет · 20%"));
        // A text no dictionary holds (a work's title) stays as it is.
        assertEquals("Лиса и журавль", UiTexts.text(context, "Лиса и журавль"));
        assertEquals("en", UiTexts.language(context));

        choose("ru");
        assertEquals("Назад", UiTexts.text(context, "Back"));
    }

    @Test public void systemLanguageIsFollowedOnlyWhenBuiltIn() {
        // Locale.setDefault changes the whole JVM, so the old default is put back in finally even
        // when an assertion fails, and later tests run under the original locale.
        Locale before = Locale.getDefault();
        try {
            choose("system");
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals("ru", UiTexts.language(context));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("en", UiTexts.language(context));
            assertEquals("Search", UiTexts.text(context, "Поиск"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
