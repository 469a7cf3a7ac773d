package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UpdateCheckPolicyTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test public void scheduleSetsTheWaitUntilTheNextCheck() {
        long now = 100 * HOUR;
        assertEquals(5 * HOUR, UpdateCheckPolicy.waitMillis("sixHours", false, true, now - HOUR, now));
        assertEquals(0, UpdateCheckPolicy.waitMillis("hour", false, true, now - 2 * HOUR, now));
        // Unknown schedules fall back to a day; a future or missing stamp makes a check due now.
        assertEquals(23 * HOUR, UpdateCheckPolicy.waitMillis("weekly", false, true, now - HOUR, now));
        assertEquals(0, UpdateCheckPolicy.waitMillis("hour", false, true, now + HOUR, now));
        assertEquals(0, UpdateCheckPolicy.waitMillis("hour", false, true, 0, now));
        // "manual" never comes due by itself, only an immediate check of a ready state runs at once.
        assertEquals(Long.MAX_VALUE, UpdateCheckPolicy.waitMillis("manual", false, true, now - 48 * HOUR, now));
        assertEquals(Long.MAX_VALUE, UpdateCheckPolicy.waitMillis("manual", true, false, now - HOUR, now));
        assertEquals(0, UpdateCheckPolicy.waitMillis("manual", true, true, now - HOUR, now));
    }
}
