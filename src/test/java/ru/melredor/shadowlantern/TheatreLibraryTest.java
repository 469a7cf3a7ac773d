/*
 * Checks two static helpers of TheatreLibrary under Robolectric, which supplies org.json:
 * compareVersion on dotted version strings, and Entry.translated, which picks a title from a map
 * of language tags.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // org.json comes from the Android runtime
public class TheatreLibraryTest {
    @Test public void versionsCompareAsNumbers() {
        assertTrue(TheatreLibrary.compareVersion("1.10.0", "1.9.0") > 0);
        assertTrue(TheatreLibrary.compareVersion("1.9.0", "1.10.0") < 0);
        assertEquals(0, TheatreLibrary.compareVersion("2.3.4", "2.3.4"));
        // "1.0" equals "1.0.0" yet "1.0.1" beats "1.0", so the cases expect missing trailing parts
        // to count as zero.
        assertEquals(0, TheatreLibrary.compareVersion("1.0", "1.0.0"));
        assertTrue(TheatreLibrary.compareVersion("1.0.1", "1.0") > 0);
        assertTrue(TheatreLibrary.compareVersion("1.2", "1.1.9") > 0);
    }

    @Test public void titlesStayInTheRequestedLanguage() throws Exception {
        JSONObject titles = new JSONObject().put("pt", "Sombra").put("pt-BR", "Sombra BR").put("en", "Shadow");
        assertEquals("Sombra BR", TheatreLibrary.Entry.translated(titles, "pt-BR", "x"));
        // "pt-PT" has no exact key, so the expected answer is the bare "pt" title, not the "en"
        // one.
        assertEquals("Sombra", TheatreLibrary.Entry.translated(titles, "pt-PT", "x"));
        // With no matching language, or no map at all, the last argument comes back unchanged.
        assertEquals("", TheatreLibrary.Entry.translated(titles, "de", ""));
        assertEquals("Тень", TheatreLibrary.Entry.translated(null, "ru", "Тень"));
    }
}
