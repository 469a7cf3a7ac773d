package ru.melredor.shadowlantern;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Finding and pressing the app's views in the screen tests. */
final class Screens {
    /** Runs posted main-thread work until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    static View content(Activity activity) {
        ShadowLooper.idleMainLooper();
        return activity.findViewById(android.R.id.content);
    }

    static void click(Activity activity, String regex) {
        TextView view = find(activity, regex);
        assertNotNull("no " + regex, view);
        view.performClick();
    }

    /** The first TextView on the screen whose whole text matches the regex, or null. */
    static TextView find(Activity activity, String regex) {
        return find(content(activity), regex);
    }

    static TextView find(View root, String regex) {
        if (root instanceof TextView && ((TextView) root).getText().toString().matches(regex))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), regex);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Screens() {}
}
