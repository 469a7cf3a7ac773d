/*
 * Tests ProjectNews and the network settings' connection check against StandInServer instances
 * serving the stubs/data tree, or a temporary copy of it. The news tests point NetworkAccess at
 * the server in LAN mode. They put a ProjectNews with a controllable clock into its static
 * "shared" field by reflection, then check the cache file project-news.json, the "project-news"
 * preferences and ProjectNewsActivity. forgetNews empties that field after each test. The
 * connection tests fill NetworkSettingsActivity's form by field label through check, then wait for
 * the status text to leave its in-progress message.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Project news and the network settings' connection check, against the stand-in home server of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class NewsAndNetworkTest {
    /**
     * The feed the server serves, read here as the expected content and as the base of the altered
     * feed.
     */
    private static final File FEED = new File("stubs/data/news.example/news/index.json");
    /**
     * Message the news screen shows when a refresh fails but cached news remain.
     */
    private static final String FAILED = "Не удалось обновить новости. Сохранённые новости доступны.";
    /**
     * Message the check shows when no answer is reached at all.
     */
    private static final String NO_CONNECTION = "Не удалось соединиться. Проверьте адрес и данные входа.";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * ProjectNews keeps the fetched feed in this file, under the application's files directory.
     */
    private final File cache = new File(app.getFilesDir(), "project-news.json");

    @Test public void newsAreCachedRecheckedWith304AndMarkedReadOnTheScreen() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"))) {
            lan(server.address());
            // A one-element array lets the clock lambda see the test moving time forward.
            long[] now = {System.currentTimeMillis()};
            ProjectNews news = fresh(() -> now[0]);
            news.check(false);
            waitFor(() -> !news.busy());
            // An empty error string means the last check succeeded.
            assertEquals("", news.error());
            assertEquals(List.of("2026-12-01-home-catalogue", "2026-12-10-version-1-1"), ids(news.items()));
            String cached = read(cache);
            JSONObject stored = new JSONObject(cached);
            // Both sides are parsed and printed again, so the stored feed must match the served
            // one in content, not in layout.
            assertEquals(new JSONObject(read(FEED)).toString(), stored.getJSONObject("feed").toString());
            // The server sent an ETag, which the later recheck relies on.
            assertFalse(stored.getString("etag").isEmpty());

            // Within the hour nothing is asked; after it, the stored ETag gets a 304: the file and the
            // parsed list stay as they are and only the success time moves.
            news.check(false);
            // Within the interval, check does not start work, so busy is false at once.
            assertFalse(news.busy());
            List<ProjectNews.Item> parsed = news.items();
            // Moving the clock forward by exactly INTERVAL is enough for the next check to go to
            // the server.
            now[0] += ProjectNews.INTERVAL;
            news.check(false);
            waitFor(() -> !news.busy());
            assertEquals("", news.error());
            // assertSame shows the 304 kept the very list object, with no new parse.
            assertSame(parsed, news.items());
            assertEquals(cached, read(cache));
            // The success time is taken from the injected clock, so it equals the moved value.
            assertEquals(now[0], app.getSharedPreferences("project-news", 0).getLong("success", 0));

            ProjectNewsActivity screen = Robolectric.buildActivity(ProjectNewsActivity.class).setup().get();
            assertNotNull(find(screen, "Вышла версия 1\\.1 · Новое"));
            click(screen, "Каталог на домашнем сервере · Новое");
            // (?s) lets .* run across line breaks in the body text.
            TextView body = find(screen, "(?s).*Домашний сервер теперь отдаёт каталог диафильмов\\..*");
            assertNotNull(body);
            Spanned text = (Spanned) body.getText();
            // Markdown bold in the body is rendered as Markwon's StrongEmphasisSpan, and exactly
            // one span covers the bold words.
            StrongEmphasisSpan[] bold = text.getSpans(0, text.length(), StrongEmphasisSpan.class);
            assertEquals(1, bold.length);
            assertEquals("каталог диафильмов", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
            // Opening an item stores a value under "read:" plus the item id.
            assertEquals("2026-12-02T12:30:00+03:00",
                    app.getSharedPreferences("project-news", 0).getString("read:2026-12-01-home-catalogue", ""));
            // Only the item just opened counts as read; the other one is still new.
            assertEquals(List.of(false, true), List.of(news.unread(parsed.get(0)), news.unread(parsed.get(1))));
            screen.onBackPressed();
            // Back in the list, the opened item shows its bare title, while the other keeps its
            // new mark.
            assertNotNull(find(screen, "Каталог на домашнем сервере"));
            assertNotNull(find(screen, "Вышла версия 1\\.1 · Новое"));
        }
    }

    @Test public void feedWithOneBadItemIsRefusedWholeAndTheCachedNewsStay() throws Exception {
        JSONObject feed = new JSONObject(read(FEED));
        // A cache holding the good feed with empty etag and modified, so the server's changed feed
        // is fetched in full.
        String cached = new JSONObject().put("feed", feed).put("etag", "").put("modified", "").toString();
        Files.write(cache.toPath(), cached.getBytes(StandardCharsets.UTF_8));
        // The served feed adds a good item, but an old one now carries HTML, which ProjectNews refuses.
        JSONArray items = feed.getJSONArray("items");
        // The new item is a copy of item 1 with a fresh id and title, valid in itself.
        items.put(new JSONObject(items.getJSONObject(1).toString()).put("id", "2026-12-20-new").put("title", "Свежая новость"));
        // Item 0 gains a "content_html" field, and that alone makes the whole feed refused.
        items.getJSONObject(0).put("content_html", "<p>Каталог</p>");
        File data = temp.newFolder("data");
        // Same relative path as FEED under the temporary root, so the server serves the altered
        // feed at the usual place.
        File served = new File(data, "news.example/news/index.json");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));

        try (StandInServer server = new StandInServer(data)) {
            lan(server.address());
            ProjectNews news = fresh(System::currentTimeMillis);
            ProjectNewsActivity screen = Robolectric.buildActivity(ProjectNewsActivity.class).setup().get();
            // No explicit check is made here; opening the screen leads to the failed refresh whose
            // message the test waits for.
            waitFor(() -> !news.busy() && find(screen, Pattern.quote(FAILED)) != null);
            assertEquals(List.of("2026-12-01-home-catalogue", "2026-12-10-version-1-1"), ids(news.items()));
            assertNotNull(find(screen, "Каталог на домашнем сервере · Новое"));
            assertNull(find(screen, "Свежая новость.*"));
            // The refused feed neither reaches the screen nor overwrites the cache file.
            assertEquals(cached, read(cache));
        }
    }

    @Test public void connectionCheckWorksInEveryModeThroughTheStandIn() throws Exception {
        NetworkSettingsActivity screen = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        String ok = "Соединение работает.";
        try (StandInServer open = new StandInServer(new File("stubs/data"), "--proxy", "--socks");
             StandInServer closed = new StandInServer(new File("stubs/data"), "--proxy", "--socks", "--login", "user:secret")) {
            check(screen, "Домашний сервер", ok, "Адрес домашнего сервера", open.address());
            check(screen, "HTTP-прокси", ok, "Адрес прокси", "127.0.0.1", "Порт", "" + open.ports.get("proxy"));
            check(screen, "HTTP-прокси", ok, "Адрес прокси", "127.0.0.1", "Порт", "" + closed.ports.get("proxy"),
                    "Логин прокси", "user", "Пароль прокси", "secret");
            check(screen, "SOCKS5", ok, "Адрес прокси", "127.0.0.1", "Порт", "" + open.ports.get("socks"));
            check(screen, "SOCKS5", ok, "Адрес прокси", "127.0.0.1", "Порт", "" + closed.ports.get("socks"),
                    "Логин прокси", "user", "Пароль прокси", "secret");
        }
    }

    /**
     * A closed port has no answer to word, so the screen's own message stands; a refused proxy login
     * fails inside the tunnel the same way.
     */
    @Test public void wrongCodeLoginOrAddressIsReported() throws Exception {
        NetworkSettingsActivity screen = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        int port;
        // Port 0 gets a free port, and the socket closes on leaving the block, so nothing listens
        // there for the check.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        check(screen, "Домашний сервер", NO_CONNECTION, "Адрес домашнего сервера", "http://127.0.0.1:" + port);
        // The server requires the access code "right", so "wrong" is answered with HTTP 401.
        try (StandInServer server = new StandInServer(new File("stubs/data"), "--code", "right", "--proxy", "--login", "user:secret")) {
            // The server's answer to a wrong code is shown in the check's own words.
            check(screen, "Домашний сервер", "Сервер вернул HTTP 401.", "Адрес домашнего сервера", server.address(),
                    "Код доступа (если задан)", "wrong");
            // A wrong proxy password yields the generic no-connection message, not an HTTP code.
            check(screen, "HTTP-прокси", NO_CONNECTION, "Адрес прокси", "127.0.0.1", "Порт", "" + server.ports.get("proxy"),
                    "Логин прокси", "user", "Пароль прокси", "wrong");
        }
    }

    /** ProjectNews.get keeps one instance a process; the next test's application makes its own. */
    @After public void forgetNews() throws Exception {
        // The receiver is null because "shared" is a static field.
        shared().set(null, null);
    }

    /** Opens the mode's form, fills the labelled fields, runs the check and reads its result. */
    private static void check(NetworkSettingsActivity screen, String mode, String expected, String... fields) {
        // The mode's label may carry the selected mark, so the mark is optional in the pattern.
        click(screen, Pattern.quote(mode) + "(  ✓)?");
        // fields alternates label and value: i is the label, i + 1 the text typed into that field.
        for (int i = 0; i < fields.length; i += 2) field(screen, fields[i]).setText(fields[i + 1]);
        click(screen, "Проверить соединение");
        // The status view is caught while it shows the in-progress text, and the same view is then
        // watched until that text changes.
        TextView status = find(screen, "Проверяем соединение…");
        assertNotNull(status);
        waitFor(() -> !status.getText().toString().equals("Проверяем соединение…"));
        // The failure message names the mode and the fields, so a failing case can be told apart.
        assertEquals(mode + " " + List.of(fields), expected, status.getText().toString());
        screen.onBackPressed();
    }

    /**
     * Finds the EditText whose content description contains the label, since only content
     * descriptions are searched.
     */
    private static EditText field(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        content(screen).findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof EditText) return (EditText) view;
        // No matching field is a test failure.
        throw new AssertionError("no field " + label);
    }

    private void lan(String address) throws Exception {
        // LAN mode with only the server address; the three remaining values are empty.
        NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, address, "", "", ""));
    }

    /** A ProjectNews on this test's application and clock, made the one ProjectNews.get returns. */
    private ProjectNews fresh(LongSupplier clock) throws Exception {
        ProjectNews news = new ProjectNews(app, clock);
        // Installed before the screen is built, so ProjectNews.get hands the screen this instance
        // and its clock.
        shared().set(null, news);
        return news;
    }

    private static Field shared() throws Exception {
        Field field = ProjectNews.class.getDeclaredField("shared");
        field.setAccessible(true);
        return field;
    }

    private static List<String> ids(List<ProjectNews.Item> items) {
        List<String> ids = new ArrayList<>();
        for (ProjectNews.Item item : items) ids.add(item.id);
        return ids;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
