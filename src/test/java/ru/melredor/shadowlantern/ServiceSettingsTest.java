/*
 * Robolectric tests drive the network, client, voice, catalogue and about screens by clicking
 * views found by their text (given as regular expressions) or their tag. Each test then checks
 * what the screen stored and what the app's readers return: NetworkAccess, AppUpdateSettings,
 * VoiceDownloads and CatalogPreferences. The network tests answer requests either from a local
 * HttpServer on a free port or from a StandInServer process, and both are stopped when the test
 * ends. Background work is awaited by polling a condition with waitFor from Screens. The QR pages
 * are checked by decoding their image with ZXing in qrText.
 */
package ru.melredor.shadowlantern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Network, client, voice, catalogue and about screens, run under the manifest's LanternApplication. */
/** Runs with the Russian interface, whose texts the screens are checked by. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ServiceSettingsTest {

    @Test public void homeServerProfileIsCheckedSavedAndRoutesRequests() throws Exception {
        // Handler threads of the server append to this list while the test thread reads it, hence
        // the copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the home
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is kept as "URI header". A request without Authorization shows as
            // "null", as in "/api/v1/probe?x=1 null" checked later.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"schema\":\"teny-home-1\"}".getBytes(StandardCharsets.UTF_8);
            // Only the hello path answers 200. Every other path gets 404 with the same body, which
            // the routed probe below expects.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/api/v1/hello") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String home = "http://127.0.0.1:" + server.getAddress().getPort();
            NetworkSettingsActivity network = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
            // Plain network is selected on a fresh start and its label carries the check mark
            // suffix.
            assertTrue(find(network, "Обычная сеть  ✓").isSelected());
            // Each row holds the option's label and then the content descriptions of that form's
            // fields, in layout order.
            String[][] forms = {{"Обычная сеть"}, {"HTTP-прокси", "Адрес прокси", "Порт", "Логин прокси", "Пароль прокси"},
                    {"SOCKS5", "Адрес прокси", "Порт", "Логин прокси", "Пароль прокси"},
                    {"Домашний сервер", "Адрес домашнего сервера", "Код доступа (если задан)"}};
            for (String[] form : forms) {
                // The optional group matches the label whether or not it carries the check mark of
                // the selected profile.
                click(network, form[0] + "(  ✓)?");
                List<String> fields = new ArrayList<>();
                for (EditText field : all(content(network), EditText.class)) fields.add(field.getContentDescription().toString());
                // subList(1, length) drops the label, so the row's remaining names must equal the
                // fields found, in order.
                assertEquals(form[0], List.of(form).subList(1, form.length), fields);
                // The loop stays on the home-server form so that the following steps fill it in.
                // The other forms are left with back.
                if (form[0].equals("Домашний сервер")) break;
                network.onBackPressed();
            }

            // A bad address is refused with the form's message and nothing is stored.
            EditText address = all(content(network), EditText.class).get(0);
            // An address with a path is refused.
            address.setText(home + "/path");
            click(network, "Сохранить");
            assertNotNull(find(network, "Укажите адрес домашнего сервера, например http://192\\.168\\.1\\.10:8080\\."));
            // No "profile" key means the refused save wrote nothing.
            assertFalse(network.getSharedPreferences("network", 0).contains("profile"));

            address.setText(home);
            EditText code = all(content(network), EditText.class).get(1);
            code.setText("code-7");
            // The check runs before any save, carrying the access code as a Bearer token.
            click(network, "Проверить соединение");
            // The result text is polled for rather than asserted at once.
            waitFor(() -> find(network, "Соединение работает\\.") != null);
            assertTrue(requests.toString(), requests.contains("/api/v1/hello Bearer code-7"));

            // Saved without the code, so the requests below carry none.
            code.setText("");
            click(network, "Сохранить");
            waitFor(() -> find(network, "Домашний сервер  ✓") != null);
            // The profile is a JSON string under "profile". The "{}" default would make
            // getString("mode") throw if nothing was saved.
            JSONObject stored = new JSONObject(network.getSharedPreferences("network", 0).getString("profile", "{}"));
            assertEquals("LAN", stored.getString("mode"));
            assertEquals(home + "/", stored.getString("address"));

            // The site's addresses now go to the home server's API.
            HttpURLConnection probe = NetworkAccess.current().open(NetworkAccess.SITE + "/probe?x=1");
            assertEquals(404, probe.getResponseCode());
            probe.disconnect();
            assertTrue(requests.toString(), requests.contains("/api/v1/probe?x=1 null"));
            // Reinitialising from preferences shows the saved profile survives a fresh start.
            NetworkAccess.init(network.getApplicationContext()); // as at the next start
            assertTrue(NetworkAccess.lan());
            assertEquals(home + "/", NetworkAccess.profile().address);
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** The secret is stored encrypted with the device's keystore (its stand-in here) and read back at the next start. */
    @Test public void proxyLoginIsSavedAndCarriesTheCatalogueUpdate() throws Exception {
        // Registered before the save, which encrypts the password.
        AndroidKeyStoreProvider.register();
        Application app = RuntimeEnvironment.getApplication();
        fresh(app, "CatalogUpdates.instance");
        // With --proxy the server reports three listeners (http, https, proxy), and the proxy
        // requires the user:secret login.
        try (StandInServer server = new StandInServer(new File("stubs/data"), "--proxy", "--login", "user:secret")) {
            NetworkSettingsActivity network = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
            click(network, "HTTP-прокси");
            // The values follow the form's field order: address, port, login, password.
            String[] values = {"127.0.0.1", "" + server.ports.get("proxy"), "user", "secret"};
            for (int i = 0; i < 4; i++) all(content(network), EditText.class).get(i).setText(values[i]);
            click(network, "Сохранить");
            waitFor(() -> find(network, "HTTP-прокси  ✓") != null);
            // The save itself starts the update, so the test only waits for it.
            CatalogUpdates updates = CatalogUpdates.get(app); // the save starts an update through the proxy
            waitFor(() -> !updates.busy());
            NetworkAccess.init(app); // as at the next start
            // Reopening the form after reinitialising shows the password read back and decrypted
            // into the fourth field.
            click(network, "HTTP-прокси  ✓");
            assertEquals("secret", all(content(network), EditText.class).get(3).getText().toString());
            // This status appears only if the update reached the server through the authenticated
            // proxy.
            assertEquals("Новый каталог готов. Применится при входе в раздел диафильмов.", updates.status());
        }
    }

    /**
     * Each label ends with its current value after "·". Clicking it flips the value, so "Вкл."
     * turns off and "Выкл." turns on.
     */
    @Test public void newsAndUpdateChoicesAreStoredAsAppUpdateSettingsReadsThem() {
        ClientSettingsActivity client = Robolectric.buildActivity(ClientSettingsActivity.class).setup().get();
        click(client, "Показывать новости на главной · Вкл\\.");
        assertFalse(AppUpdateSettings.newsVisible(client));
        click(client, "Проверять и скачивать обновление · Выкл\\.");
        assertTrue(AppUpdateSettings.download(client));
        click(client, "Показывать обновление на главной · Вкл\\.");
        assertFalse(AppUpdateSettings.visible(client));

        // Choosing "never" keeps the launch check as it was; it is switched off on its own.
        click(client, "Периодическая проверка · Раз в сутки");
        // "Не проверять" in the opened list stores "manual".
        click(client, "Не проверять");
        assertEquals("manual", AppUpdateSettings.when(client));
        // Choosing "never" leaves the launch check on.
        assertTrue(AppUpdateSettings.onLaunch(client));
        click(client, "Проверять при запуске · Вкл\\.");
        assertFalse(AppUpdateSettings.onLaunch(client));
        click(client, "Периодическая проверка · Не проверять");
        click(client, "Раз в 6 часов");
        // Six hours is 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3_600_000L, AppUpdateSettings.interval(client));
        // Picking a period again does not switch the launch check back on.
        assertNotNull(find(client, "Проверять при запуске · Выкл\\."));
    }

    @Test public void voiceDownloadTogglesAreReadByVoiceDownloads() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lantern", 0);
        // commit writes synchronously, so the screen built next sees the older key.
        prefs.edit().putBoolean("filmVoiceAutoDownload", true).commit(); // the older film setting
        VoiceDownloadSettingsActivity voices = Robolectric.buildActivity(VoiceDownloadSettingsActivity.class).setup().get();
        // With only the older key set, the film toggle reads as on.
        assertEquals("Скачивать озвучку диафильмов · Вкл.", tagged(voices, "voice-settings:auto_film").getText().toString());
        tagged(voices, "voice-settings:auto_film").performClick();
        assertFalse(VoiceDownloads.enabled(voices, "film")); // an explicit choice wins over the older one
        tagged(voices, "voice-settings:auto_hands").performClick();
        // Only the hands toggle was clicked, so theatre stays off.
        assertTrue(VoiceDownloads.enabled(voices, "hands"));
        assertFalse(VoiceDownloads.enabled(voices, "theatre"));
        assertEquals("Скачивать озвучку «Теней руками» · Вкл.", tagged(voices, "voice-settings:auto_hands").getText().toString());

        // The theatre voice row opens a screen instead of toggling, passing voice=true.
        tagged(voices, "voice-settings:voice_theatre").performClick();
        Intent started = shadowOf(voices).getNextStartedActivity();
        assertEquals(TheatreSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("voice", false));
    }

    @Test public void catalogueRubricChoicesAreKeptPerKindAndUpdateReportsFailure() {
        CatalogSettingsActivity catalog = Robolectric.buildActivity(CatalogSettingsActivity.class).setup().get();
        // Preferences are per kind, so one rubric can be hidden for slides and shown for films.
        SharedPreferences films = CatalogScope.forKind(catalog, "film"), slides = CatalogScope.forKind(catalog, "slides");
        // Changes made before picking a kind go to films, as the films assertion below shows.
        click(catalog, "При входе показывать · Все произведения");
        click(catalog, "Детские");
        assertTrue(CatalogPreferences.kidsAtStart(films));
        assertNotNull(find(catalog, "При входе показывать · Детские"));

        click(catalog, "Слайды");
        click(catalog, "Скрытые рубрики · 0");
        // The "○" row is a shown rubric. Clicking it hides "История" for slides only.
        click(catalog, "○  История");
        assertFalse(CatalogPreferences.allowed(slides, "История"));
        assertTrue(CatalogPreferences.allowed(films, "История"));
        assertFalse(CatalogPreferences.kidsAtStart(slides));
        // Back leaves the rubric list, whose summary now counts one hidden rubric.
        catalog.onBackPressed();
        assertNotNull(find(catalog, "Скрытые рубрики · 1"));

        // Without a reachable server the update ends with its failure status shown on the page.
        click(catalog, "Обновить каталог");
        // Busy alone may clear before the status is set, so the status text is also required. The
        // page then joins the catalogue failure with the voice-list failure.
        waitFor(() -> !CatalogUpdates.get(catalog).busy()
                && CatalogUpdates.get(catalog).status().contains("Не удалось обновить список озвучек."));
        assertNotNull(find(catalog, "Не удалось обновить каталог\\. Сохранённый каталог доступен\\. Не удалось обновить список озвучек\\."));
    }

    @Test public void aboutOpensCreditsLicenceAndQrCards() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ((View) find(about, "Сайт проекта\nhttps://project\\.example/").getParent()).performClick();
        // The link opens LinkQrActivity with the address in its "url" extra.
        Intent qr = shadowOf(about).getNextStartedActivity();
        assertEquals(LinkQrActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("https://project.example/", qr.getStringExtra("url"));

        click(about, "Источники диафильмов и звуков");
        click(about, "Лицензия набора CA · MPL 2\\.0");
        assertNotNull(find(about, "Mozilla Public License 2\\.0"));
        String licence;
        // The expected licence text is read from the same asset the screen shows.
        try (InputStream asset = about.getAssets().open("licenses/mozilla-ca-MPL-2.0.txt")) {
            licence = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The trimmed asset text is matched literally through Pattern.quote, with only whitespace
        // allowed after it.
        assertNotNull(find(about, "(?s)" + Pattern.quote(licence.trim()) + "\\s*"));
        // Each back press leaves one page: the licence, then the sources list.
        about.onBackPressed();
        assertNotNull(find(about, "Источники материалов"));
        about.onBackPressed();
        assertNotNull(find(about, "О приложении"));
    }

    @Test public void linkWithoutBundledCodeShowsAQrOfItsUrl() throws Exception {
        String url = "https://example.org/path?q=1";
        // LinkQrActivity.intent builds the launch intent from a title and the address.
        LinkQrActivity link = Robolectric.buildActivity(LinkQrActivity.class, LinkQrActivity.intent(
                RuntimeEnvironment.getApplication(), "Ссылка", url)).setup().get();
        // The image must encode exactly the address, and the address must also appear as text.
        assertEquals(url, qrText(link));
        assertNotNull(find(link, Pattern.quote(url)));
    }

    @Test public void aboutSourcePageShowsTheQrOfItsAddress() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, "Источники диафильмов и звуков");
        // ".*" accepts the source's second line, whatever it shows.
        click(about, "Госфильмофонд\n.*");
        // The intent started by the source row builds the QR page.
        LinkQrActivity link = Robolectric.buildActivity(LinkQrActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        String url = "https://gosfilmofond.ru/diafilmy/";
        assertEquals(url, qrText(link));
        assertNotNull(find(link, Pattern.quote(url)));
    }

    /** The text of the QR code the page's image shows. */
    private static String qrText(Activity page) throws Exception {
        // The first ImageView on the page is used. A drawable other than BitmapDrawable makes the
        // cast throw.
        Bitmap bitmap = ((BitmapDrawable) all(content(page), ImageView.class).get(0).getDrawable()).getBitmap();
        // The pixels are taken as ARGB ints row by row, with a stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer reduces luminance to black and white. QRCodeReader throws if it finds no
        // code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }



    private static TextView tagged(Activity activity, String tag) {
        // Returns null if no view carries the tag, and throws if the tagged view is no TextView.
        return (TextView) content(activity).findViewWithTag(tag);
    }

    /** Every view of the type under root, in layout order. */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        // A depth-first walk that adds each view before its children, giving layout order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }



}
