package ru.melredor.shadowlantern;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Finding and pressing the app's views in the screen tests. */
final class Screens {
    /**
     * The app's singletons keep an earlier test's application: the home's network clients and the
     * named ones ("Class.field") start afresh.
     */
    static void fresh(Application app, String... shared) throws Exception {
        AppUpdates updates = ReflectionHelpers.getStaticField(AppUpdates.class, "shared");
        if (updates != null && ReflectionHelpers.getField(updates, "app") != app) {
            ReflectionHelpers.setField(updates, "panel", null); // a dialog of the old application's looper
            updates.destroy();
            ReflectionHelpers.setStaticField(AppUpdates.class, "shared", null);
        }
        ProjectNews news = ReflectionHelpers.getStaticField(ProjectNews.class, "shared");
        if (news != null && ReflectionHelpers.getField(news, "app") != app)
            ReflectionHelpers.setStaticField(ProjectNews.class, "shared", null);
        for (String name : shared) {
            String[] parts = name.split("\\.");
            ReflectionHelpers.setStaticField(Class.forName("ru.melredor.shadowlantern." + parts[0]), parts[1], null);
        }
    }

    /** The network goes through an HTTP proxy on a closed local port unless a test starts the stand-in. */
    static void closedProxy(Application app) throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.HTTP, "127.0.0.1",
                    "" + free.getLocalPort(), "", ""));
        }
    }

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

    static View tagged(Activity activity, String tag) {
        View view = content(activity).findViewWithTag(tag);
        assertNotNull("no " + tag, view);
        return view;
    }

    /** Types a PIN on the dialog's keypad, presses "Готово" and waits for the check to end. */
    static void enter(Dialog dialog, String pin) {
        View keypad = dialog.getWindow().getDecorView();
        for (char digit : pin.toCharArray()) find(keypad, String.valueOf(digit)).performClick();
        find(keypad, "Готово").performClick();
        waitFor(() -> !dialog.isShowing() || find(keypad, "Проверяем…|Сохранение…") == null);
    }

    static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        ShadowLooper.idleMainLooper();
    }

    /** The menu key: the transport panel it opens. */
    static Dialog menu(Activity player) {
        press(player, KeyEvent.KEYCODE_MENU);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        return panel;
    }

    /** The "Параметры показа" menu, through the transport panel. */
    static Dialog parameters(Activity player) {
        choose(menu(player), "Параметры");
        return ShadowDialog.getLatestDialog();
    }

    static void choose(Dialog panel, String text) {
        row(panel, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The Back key on a panel. */
    static void back(Dialog panel) {
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** The panel's first row that starts with the text. */
    static TextView row(Dialog dialog, String text) {
        TextView row = find(dialog.getWindow().getDecorView(), Pattern.quote(text) + ".*");
        assertNotNull("no row " + text, row);
        return row;
    }

    private Screens() {}
}
