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
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The players' transport panels and menus, on copies of the stand-in home server's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PlayerPanelsTest {
    private static final String KOLOBOK = "e1b93bbb-d21f-520e-a617-d016010c476b";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void readerShowsStepsKeepsItsFrameAndItsMenuActs() throws Exception {
        try (StandInServer server = CatalogScreensTest.lan(app)) {
            Activity host = host();
            ArchiveReaderActivity reader = reader(host, false);
            press(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
            waitFor(() -> saved() == 1);
            press(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
            waitFor(() -> saved() == 2);
            assertTrue(counter(reader, "3 / 4"));
            press(reader, KeyEvent.KEYCODE_DPAD_LEFT);
            waitFor(() -> saved() == 1);
            assertTrue(counter(reader, "2 / 4"));

            // Reopened to go on, it starts on the frame it kept.
            ArchiveReaderActivity again = reader(host, true);
            assertNotNull(find(again, "2 / 4"));

            // The menu key opens the transport panel under the film's title; "Параметры" replaces it.
            Dialog transport = menu(again);
            assertNotNull(row(transport, "Колобок"));
            choose(transport, "Параметры");
            Dialog parameters = ShadowDialog.getLatestDialog();
            assertFalse(transport.isShowing());
            assertTrue(parameters.isShowing());
            assertNotNull(row(parameters, "Параметры показа"));
            choose(parameters, "С начала");
            assertFalse(parameters.isShowing());
            waitFor(() -> saved() == 0);
            assertTrue(counter(again, "1 / 4"));

            String favourite = "neb:" + KOLOBOK;
            assertFalse(EditionState.favorite(app, "edition-000002", favourite));
            choose(parameters(again), "В избранное");
            assertTrue(EditionState.favorite(app, "edition-000002", favourite));
            choose(parameters(again), "Убрать из избранного");
            assertFalse(EditionState.favorite(app, "edition-000002", favourite));

            choose(parameters(again), "Сведения и копии");
            ShadowActivity.IntentForResult info = shadowOf(again).getNextStartedActivityForResult();
            assertEquals(61, info.requestCode);
            assertEquals(EditionInfoActivity.class.getName(), info.intent.getComponent().getClassName());
            assertEquals("edition-000002", info.intent.getStringExtra("edition"));
            assertTrue(info.intent.getBooleanExtra("choose", false));
        }
    }

    @Test public void panelResumesOnContinueAndBackRestoresOnlyPriorPlaying() throws Exception {
        try (StandInServer server = CatalogScreensTest.lan(app)) {
            ArchiveReaderActivity reader = reader(host(), false);
            // Opened while it plays (by hand, so nothing moves yet): automatic mode, then Back.
            Dialog panel = menu(reader);
            choose(panel, "Режим показа · Ручной");
            assertTrue(panel.isShowing());
            assertNotNull(row(panel, "Режим показа · Автоматический"));
            back(panel);
            assertFalse(panel.isShowing());
            playsOnTo(1);

            // Paused first, it stays paused after the panel is closed with Back.
            press(reader, KeyEvent.KEYCODE_MEDIA_PAUSE);
            back(menu(reader));
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertTrue(counter(reader, "2 / 4"));

            // "Продолжить" plays again: the panel is gone when it runs.
            choose(menu(reader), "Продолжить");
            playsOnTo(2);
        }
    }

    @Test public void videoPanelPlaysPausesStopsAndSeeksByTenSeconds() throws Exception {
        try (StandInServer server = CatalogScreensTest.lan(app)) {
            Activity host = host();
            new FilmOpener(host, status -> {}).openCopy(copy("gff:2003"));
            waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
            ArchiveVideoActivity video = Robolectric.buildActivity(ArchiveVideoActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            waitFor(() -> { ShadowLooper.idleMainLooper(); return field(video, "ready"); });

            press(video, KeyEvent.KEYCODE_MEDIA_PLAY);
            waitFor(() -> player(video).getPlayWhenReady());
            choose(menu(video), "Продолжить");
            assertTrue(player(video).getPlayWhenReady());
            press(video, KeyEvent.KEYCODE_MEDIA_PAUSE);
            assertFalse(player(video).getPlayWhenReady());

            // The steps keep their panel open for the next step.
            Dialog steps = parameters(video);
            choose(steps, "На 10 секунд вперёд");
            waitFor(() -> player(video).getCurrentPosition() > 1000);
            choose(steps, "На 10 секунд назад");
            waitFor(() -> player(video).getCurrentPosition() == 0);
            back(steps);

            press(video, KeyEvent.KEYCODE_MEDIA_STOP);
            assertNull(player(video));
            assertTrue(field(video, "stopped"));
        }
    }

    private static boolean field(Object owner, String name) {
        return ReflectionHelpers.<Boolean>getField(owner, name);
    }

    /** The video's ExoPlayer, once its open has run on the main looper. */
    private static ExoPlayer player(ArchiveVideoActivity activity) {
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "video"), "player");
    }

    // --- helpers ---

    private CatalogStore.Item copy(String key) throws Exception {
        try (CatalogStore store = new CatalogStore(app)) {
            return store.copy(key);
        }
    }

    private static Activity host() {
        return Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    /** The reader FilmOpener starts for the Колобок rgdb copy, shown on its first decoded frame. */
    private ArchiveReaderActivity reader(Activity host, boolean resume) throws Exception {
        FilmOpener opener = new FilmOpener(host, status -> {});
        if (resume) opener.resumeCopy(copy("rgdb:" + KOLOBOK));
        else opener.openCopy(copy("rgdb:" + KOLOBOK));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ArchiveReaderActivity.class.getName(), started.getComponent().getClassName());
        ArchiveReaderActivity reader = Robolectric.buildActivity(ArchiveReaderActivity.class, started).setup().get();
        waitFor(() -> find(reader, "\\d / 4.*") != null);
        return reader;
    }

    /** The frame the reader keeps for Колобок. */
    /**
     * Lets the clock run a second at a time until the reader shows this frame. A frame is drawn
     * off the main thread, so one long run could pass the next frame's time as well.
     */
    private void playsOnTo(int frame) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return saved() == frame;
        });
    }

    private int saved() {
        return app.getSharedPreferences("lantern", 0).getInt("frame:neb:" + KOLOBOK, -1);
    }

    private static boolean counter(Activity reader, String frame) {
        return find(reader, frame + ".*") != null;
    }
}
