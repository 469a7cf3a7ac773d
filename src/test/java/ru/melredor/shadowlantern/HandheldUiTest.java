/*
 * Checks HandheldUi's reading of the screen configuration: a television-qualified screen is not
 * handheld, a 640×360 dp landscape phone is handheld and compact, a 1280×800 dp screen is not
 * compact, and the leanback feature turns handheld off whatever the size. The qualifiers are
 * changed on the same application context, so each assertion reads the configuration then in
 * force.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandheldUiTest {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    public void televisionKeepsTheTvLayout() {
        Application context = RuntimeEnvironment.getApplication();
        assertFalse(HandheldUi.enabled(context));
        assertFalse(HandheldUi.compact(context));
    }

    @Test @Config(qualifiers = "w640dp-h360dp-land")
    public void phoneIsACompactTouchUi() {
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(HandheldUi.enabled(context));
        // A landscape phone is still compact: its smaller side decides.
        assertTrue(HandheldUi.compact(context));
        assertEquals(640, HandheldUi.width(context));
        // 640 dp less 32 leaves 608 dp, which gives three columns.
        assertEquals(3, HandheldUi.columns(HandheldUi.width(context) - 32));

        // The larger screen's smaller side is 800 dp, and the same context is no longer compact.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        assertFalse(HandheldUi.compact(context));

        // The leanback feature makes any screen a TV.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertFalse(HandheldUi.enabled(context));
    }
}
