/*
 * Checks HandsPackage's static field readers against one JSON object built by item(). Each test
 * either expects an IOException from require, string, id, version, language, number or array, or
 * checks the value they return, and a last test checks compare on dotted versions. No state is
 * shared, because each test builds its own object.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandsPackageTest {
    /**
     * One key per probed case: a number where text is asked, an empty string, a fraction, an id
     * with a slash, a two-part version, a tag with spaces, and a one-element array.
     */
    private static JSONObject item() throws Exception {
        return new JSONObject("{\"name\":\"Заяц\",\"empty\":\"\",\"count\":3,\"half\":1.5,"
                + "\"text\":\"3\",\"id\":\"hare-1\",\"bad_id\":\"Заяц/1\",\"version\":\"1.2.0\","
                + "\"short\":\"1.2\",\"language\":\"ru-RU\",\"tag\":\"not a tag\",\"list\":[1]}");
    }

    @Test public void missingWrongTypedOrEmptyValuesAreRefused() throws Exception {
        JSONObject item = item();
        assertThrows(IOException.class, () -> HandsPackage.require(false, "modes"));
        assertThrows(IOException.class, () -> HandsPackage.string(item, "absent"));
        assertThrows(IOException.class, () -> HandsPackage.string(item, "count"));
        assertThrows(IOException.class, () -> HandsPackage.string(item, "empty"));
        assertThrows(IOException.class, () -> HandsPackage.id(item, "bad_id"));
        assertThrows(IOException.class, () -> HandsPackage.version(item, "short"));
        assertThrows(IOException.class, () -> HandsPackage.language(item, "tag"));
        // number refuses the string "3" though it reads as 3, and 1.5 though it lies inside 0..10,
        // so it accepts only whole JSON numbers.
        assertThrows(IOException.class, () -> HandsPackage.number(item, "text", 0, 10));
        assertThrows(IOException.class, () -> HandsPackage.number(item, "half", 0, 10));
        assertThrows(IOException.class, () -> HandsPackage.array(item, "name"));
    }

    @Test public void numbersOutsideTheRangeAreRefused() throws Exception {
        JSONObject item = item();
        // count is 3, so a lower bound of 4 and an upper bound of 2 each fail, while 3..3 passes
        // below, which shows both bounds are inclusive.
        assertThrows(IOException.class, () -> HandsPackage.number(item, "count", 4, 10));
        assertThrows(IOException.class, () -> HandsPackage.number(item, "count", 0, 2));
    }

    @Test public void goodValuesPassThrough() throws Exception {
        JSONObject item = item();
        HandsPackage.require(true, "modes");
        assertEquals("Заяц", HandsPackage.string(item, "name"));
        assertEquals("hare-1", HandsPackage.id(item, "id"));
        assertEquals("1.2.0", HandsPackage.version(item, "version"));
        assertEquals("ru-RU", HandsPackage.language(item, "language"));
        assertEquals(3, HandsPackage.number(item, "count", 3, 3));
        assertEquals(1, HandsPackage.array(item, "list").length());
        // A missing array key gives an empty array, while a missing string key throws.
        assertEquals(0, HandsPackage.array(item, "absent").length());
    }

    @Test public void versionsCompareNumerically() {
        // 1.10.0 is greater than 1.9.0 because parts compare as numbers (10 > 9); a character
        // comparison would order them the other way.
        assertTrue(HandsPackage.compare("1.10.0", "1.9.0") > 0);
        assertTrue(HandsPackage.compare("1.9.0", "1.10.0") < 0);
        assertEquals(0, HandsPackage.compare("2.0.1", "2.0.1"));
    }
}
