/*
 * Keeps one app-wide network route and hands it out as an OkHttp client, an HttpURLConnection
 * adapter and a media data source factory. The route is direct, through an HTTP or SOCKS5 proxy,
 * or through a home server on the local network. init reads the saved profile from shared
 * preferences and decrypts its secret with an AndroidKeyStore AES-GCM key. save persists a new
 * profile, swaps the volatile active Route and cancels the old one. Each Route's interceptor
 * rewrites requests: site GET/HEAD calls go to SITE_HOST and then retry on FALLBACK_HOST, and in
 * home-server mode every URL is mapped onto the server's API. Until init runs, active is a plain
 * DIRECT route.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class NetworkAccess {
    static final String SITE = "https://primary.example";
    private static final String SITE_HOST = "primary.example";
    private static final String FALLBACK_HOST = "mirror.example";
    static final String LAN_SCHEMA = "teny-home-1";
    static final String LAN_API = "/api/v1";

    /**
     * Marks a request that boundedSiteRequest has already aimed at one host, so send passes it
     * through instead of running its own primary-then-fallback retry.
     */
    private enum SiteAttempt {ONCE}

    private static boolean isSite(HttpUrl url) {
        return url.isHttps() && url.port() == 443
                && (url.host().equals(SITE_HOST) || url.host().equals(FALLBACK_HOST));
    }

    /**
     * Unparsable addresses and any with user info are rejected, so a URL that embeds credentials
     * is never treated as the site.
     */
    static boolean isSiteAddress(String address) {
        HttpUrl url = HttpUrl.parse(address);
        return url != null && url.username().isEmpty() && url.password().isEmpty() && isSite(url);
    }
    private static final String PREFS = "network";
    private static final String KEY = "profile";
    private static final String ALIAS = "teny-network-credentials";
    /**
     * Profile.of returns this same instance for any DIRECT input, and its scope() is empty.
     */
    private static final Profile DIRECT = new Profile(Mode.DIRECT, "", 0, "", "");
    /**
     * Volatile so every thread sees the Route installed by init or save. A Route is replaced as a
     * whole and never mutated.
     */
    private static volatile Route active = new Route(DIRECT);

    enum Mode {
        /**
         * The title is only a label; name() is what gets stored, so renaming a constant would make
         * Mode.valueOf in init fail for saved profiles.
         */
        DIRECT("Обычная сеть"), HTTP("HTTP-прокси"), SOCKS("SOCKS5"), LAN("Домашний сервер");

        final String title;

        Mode(String title) {
            this.title = title;
        }
    }

    /**
     * For LAN, address holds the normalized home URL and port is 0. For proxies, address is the
     * host and port is 1..65535.
     */
    static final class Profile {
        final Mode mode;
        final String address, login, secret;
        final int port;

        private Profile(Mode mode, String address, int port, String login, String secret) {
            this.mode = mode;
            this.address = address;
            this.port = port;
            this.login = login;
            this.secret = secret;
        }

        /**
         * Checks the fields in order and throws UiMessages.Problem with a user-facing message on
         * the first bad one. DIRECT ignores every other argument.
         */
        static Profile of(Mode mode, String value, String port, String login, String secret) throws Exception {
            value = value.trim();
            String trimmedLogin = login.trim();
            if (mode == Mode.DIRECT) return DIRECT;
            if (mode == Mode.LAN) {
                HttpUrl home = HttpUrl.parse(value);
                if (home == null || !home.encodedPath().equals("/") || home.query() != null || home.fragment() != null
                        || !home.username().isEmpty() || !home.password().isEmpty()) {
                    throw new UiMessages.Problem("Укажите адрес домашнего сервера, например http://192.168.1.10:8080.");
                }
                // The secret later becomes part of an Authorization header, so line breaks are
                // refused here rather than failing at request time.
                if (secret.indexOf('\r') >= 0 || secret.indexOf('\n') >= 0) throw new UiMessages.Problem("Неверный код доступа.");
                return new Profile(mode, home.toString(), 0, "", secret.trim());
            }
            final String host;
            final int number;
            try {
                // Building an HttpUrl with the value as its host both validates and normalizes it.
                // An invalid host throws IllegalArgumentException, and so does a non-numeric port
                // (NumberFormatException is a subclass), so both land in the same catch.
                host = new HttpUrl.Builder().scheme("https").host(value).build().host();
                number = Integer.parseInt(port.trim());
                if (number < 1 || number > 65535) throw new IllegalArgumentException();
            } catch (IllegalArgumentException error) {
                throw new UiMessages.Problem("Укажите имя прокси и порт от 1 до 65535.");
            }
            // Login and password must be both empty or both set. The login is compared after
            // trimming, but the proxy secret is kept exactly as typed.
            if (trimmedLogin.isEmpty() != secret.isEmpty()) {
                throw new UiMessages.Problem("Введите логин и пароль вместе.");
            }
            // Basic credentials join login and password with a colon, so a colon inside the login
            // would split it in the wrong place.
            if (mode == Mode.HTTP && trimmedLogin.contains(":")) {
                throw new UiMessages.Problem("Логин HTTP-прокси должен быть без двоеточия.");
            }
            // SOCKS5 username/password auth stores each length in one byte, so each must fit in
            // 255 UTF-8 bytes. Cyrillic letters take two bytes, so 128 of them already exceed the
            // limit.
            if (mode == Mode.SOCKS
                    && (bytes(trimmedLogin).length > 255 || bytes(secret).length > 255)) {
                throw new UiMessages.Problem("Логин или пароль слишком длинный для SOCKS5.");
            }
            return new Profile(mode, host, number, trimmedLogin, secret);
        }

        String scope() {
            if (mode != Mode.LAN) return "";
            HttpUrl home = HttpUrl.get(address);
            return "lan-" + home.scheme() + "-"
                    + home.host().replace(':', '_') + "-" + home.port();
        }
    }

    static final class Route {
        final Profile profile;
        /**
         * When true, send fails every request before any network activity, telling the user to
         * re-enter login data. It is set when the stored secret could not be decrypted or the
         * profile could not be read.
         */
        private final boolean credentialsLost;
        private final HttpUrl home;
        final OkHttpClient client;
        /**
         * Read by Connection.execute so calls created after cancel() never run.
         */
        private volatile boolean stopped;

        Route(Profile profile) {
            this(profile, false);
        }

        Route(Profile profile, boolean credentialsLost) {
            this.profile = profile;
            this.credentialsLost = credentialsLost;
            home = profile.mode == Mode.LAN ? HttpUrl.get(profile.address) : null;
            // Redirects that switch between HTTPS and HTTP are not followed. The application
            // interceptor send runs once per call, before redirects are handled. The network
            // interceptor runs on every hop, redirects included.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .followSslRedirects(false)
                    .addInterceptor(this::send)
                    .addNetworkInterceptor(chain -> {
                        // Outside LAN mode, plain HTTP is refused on every hop except for one
                        // listed host. In LAN mode the home server may use plain HTTP.
                        HttpUrl url = chain.request().url();
                        if (home == null && "http".equals(url.scheme())
                                && !"diaf.library.ru".equals(url.host())) {
                            throw new IOException("Для этого источника нужен HTTPS.");
                        }
                        return chain.proceed(chain.request());
                    });
            // The proxy address is left unresolved, so the proxy host name is looked up when the
            // connection is made.
            if (profile.mode == Mode.HTTP) {
                builder.proxy(new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved(profile.address, profile.port)));
                if (!profile.login.isEmpty()) {
                    String credential = Credentials.basic(profile.login, profile.secret,
                            StandardCharsets.UTF_8);
                    builder.proxyAuthenticator((route, response) -> {
                        // If the retried request already carried credentials, the proxy refused
                        // them; returning null stops retrying and hands the 407 back to the
                        // caller.
                        if (response.request().header("Proxy-Authorization") != null) return null;
                        // Credentials are sent only for a Basic challenge or for OkHttp's
                        // preemptive challenge before a tunnel. Any other scheme gets null, so the
                        // 407 comes back unchanged.
                        boolean offersBasic = response.challenges().stream().anyMatch(challenge ->
                                challenge.scheme().equalsIgnoreCase("Basic")
                                        || challenge.scheme().equalsIgnoreCase("OkHttp-Preemptive"));
                        return offersBasic ? response.request().newBuilder()
                                .header("Proxy-Authorization", credential).build() : null;
                    });
                }
            } else if (profile.mode == Mode.SOCKS) {
                // SOCKS is handled by the Socks5Sockets socket factory together with its PROXY_DNS
                // resolver. NO_PROXY keeps OkHttp from adding another proxy on top.
                builder.proxy(Proxy.NO_PROXY)
                        .dns(Socks5Sockets.PROXY_DNS)
                        .socketFactory(new Socks5Sockets(profile.address, profile.port,
                                profile.login, profile.secret));
            } else if (home != null) {
                // Home mode uses no proxy and no automatic redirects.
                builder.proxy(Proxy.NO_PROXY)
                        .followRedirects(false)
                        .dns(host -> {
                            // Only addresses inside the local network are allowed for the home server.
                            List<InetAddress> local = new ArrayList<>();
                            // Keeps site-local, link-local, loopback and IPv6 unique-local
                            // addresses. Masking the first byte with 0xfe maps both 0xfc and 0xfd
                            // to 0xfc, which covers fc00::/7.
                            for (InetAddress address : Dns.SYSTEM.lookup(host)) {
                                boolean uniqueLocal = address instanceof Inet6Address
                                        && (address.getAddress()[0] & 0xfe) == 0xfc;
                                if (address.isSiteLocalAddress() || address.isLinkLocalAddress()
                                        || address.isLoopbackAddress() || uniqueLocal) {
                                    local.add(address);
                                }
                            }
                            // A name that resolves only to public addresses fails the lookup, so
                            // the request never leaves the local network.
                            if (local.isEmpty()) {
                                throw new UnknownHostException("Домашний сервер должен находиться в локальной сети.");
                            }
                            return local;
                        });
            }
            ClientTrust.configure(builder);
            client = builder.build();
        }

        private Response send(Interceptor.Chain chain) throws IOException {
            // Failing here means a route with unreadable credentials never sends a request without
            // them.
            if (credentialsLost) {
                throw new IOException("В настройках сети заново введите данные входа.");
            }
            Request request = chain.request();
            // In LAN mode every request, site or not, is rewritten toward the home server, and no
            // fallback applies.
            if (home != null) return chain.proceed(localRequest(request));
            HttpUrl url = request.url();
            // Tagged requests already target one host, and boundedSiteRequest does their fallback
            // itself.
            if (request.tag(SiteAttempt.class) != null) return chain.proceed(request);
            // Only GET and HEAD to site URLs are retried, so any other method is sent at most
            // once.
            if (!isSite(url) || (!request.method().equals("GET") && !request.method().equals("HEAD"))) {
                return chain.proceed(request);
            }
            // A site request for either host is first sent to SITE_HOST, so even a URL on
            // FALLBACK_HOST tries the primary host first.
            Request site = request.newBuilder().url(url.newBuilder().host(SITE_HOST).build()).build();
            Response failed = null;
            try {
                failed = chain.proceed(site);
                // A status such as 200, 304 or 403 is returned as is. 404, 408, 421, 429 or any
                // 5xx moves on to FALLBACK_HOST.
                if (!fallbackStatus(failed.code())) return failed;
            } catch (IOException error) {
                // Network errors also lead to the fallback, unless the call was cancelled or the
                // thread interrupted. In that case the error is rethrown and no second attempt is
                // made.
                if (chain.call().isCanceled() || Thread.currentThread().isInterrupted()) throw error;
            }
            // Closes the rejected response to release its connection before the retry.
            if (failed != null) failed.close();
            Request fallback = request.newBuilder()
                    .url(url.newBuilder().host(FALLBACK_HOST).build())
                    .build();
            // The fallback's response or error goes to the caller unchanged; there is no third
            // attempt.
            return chain.proceed(fallback);
        }

        private Request localRequest(Request request) {
            HttpUrl url = request.url();
            HttpUrl.Builder target = home.newBuilder();
            if (isSite(url) || url.host().equals("extras.example")) {
                target.encodedPath(LAN_API + url.encodedPath()).encodedQuery(url.encodedQuery());
            } else if (url.host().equals(home.host()) && url.port() == home.port()
                    && url.scheme().equals(home.scheme())
                    && url.encodedPath().startsWith(LAN_API + "/")) {
                // URLs already aimed at this home server's API keep their own path. The same host
                // with any other path falls through to the upstream case.
                target.encodedPath(url.encodedPath()).encodedQuery(url.encodedQuery());
            } else {
                // Any other address is passed to the home server as a URL-safe Base64 path segment.
                String encoded = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(bytes(url.toString()));
                // The full original URL, query included, is encoded as URL-safe Base64 without
                // padding, so it fits in one path segment.
                target.encodedPath(LAN_API + "/upstream/" + encoded);
            }
            // The caller's headers are kept, except Referer. header() replaces any Authorization
            // the caller set with the bearer token when a secret exists.
            Request.Builder builder = request.newBuilder().url(target.build()).removeHeader("Referer");
            if (!profile.secret.isEmpty()) builder.header("Authorization", "Bearer " + profile.secret);
            return builder.build();
        }

        /**
         * Only checks the address and wraps it; nothing goes to the network until connect or a
         * getter runs.
         */
        HttpURLConnection open(String address) throws IOException {
            HttpUrl url = HttpUrl.parse(address);
            if (url == null || !url.username().isEmpty() || !url.password().isEmpty()) {
                throw new IOException("Неверный сетевой адрес.");
            }
            return new Connection(this, url.url());
        }

        /**
         * stopped is set first so execute refuses new calls. Then queued and running calls are
         * cancelled and idle pooled connections are closed.
         */
        void cancel() {
            stopped = true;
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }
    }

    /**
     * Adapts HttpURLConnection to the Route's OkHttp client. Request properties are gathered in
     * headers, and connect builds a request without a body using the method set on the connection.
     */
    private static final class Connection extends HttpURLConnection {
        private final Route route;
        private final Headers.Builder headers = new Headers.Builder();
        /**
         * Volatile so disconnect on another thread can cancel the running call.
         */
        private volatile Call call;
        /**
         * Set only through NetworkAccess.callTimeout. 0 means no total limit and also skips
         * boundedSiteRequest.
         */
        private int callTimeout;
        private Response response;
        private volatile boolean cancelled;

        Connection(Route route, URL url) {
            super(url);
            this.route = route;
        }

        @Override public void setRequestProperty(String name, String value) { headers.set(name, value); }
        @Override public void addRequestProperty(String name, String value) { headers.add(name, value); }
        @Override public String getRequestProperty(String name) { return headers.get(name); }
        @Override public void connect() throws IOException {
            // Once a response exists, connect does nothing; every getter calls it lazily. A failed
            // connect leaves response null, so the next getter tries again.
            if (response != null) return;
            if (cancelled) throw new InterruptedIOException();
            Request request = new Request.Builder()
                    .url(url).headers(headers.build()).method(method, null).build();
            // newBuilder shares the route's dispatcher and connection pool, so Route.cancel also
            // reaches these calls. Redirects follow the connection's setting, except in LAN mode
            // where they stay off.
            OkHttpClient.Builder builder = route.client.newBuilder()
                    .followRedirects(route.home == null && getInstanceFollowRedirects());
            // Only positive values replace the route's 8 s connect and 15 s read defaults, so
            // HttpURLConnection's default of 0 keeps them.
            if (getConnectTimeout() > 0) builder.connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS);
            if (getReadTimeout() > 0) builder.readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS);
            if (callTimeout > 0) builder.callTimeout(callTimeout, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            // With a total call timeout, site GET/HEAD calls use boundedSiteRequest, so each host
            // is tried in a separate call with its own full timeout. Otherwise send's in-chain
            // fallback would share one call's time budget.
            if (callTimeout > 0 && route.home == null && isSite(request.url())
                    && (method.equals("GET") || method.equals("HEAD"))) {
                response = boundedSiteRequest(client, request);
            } else {
                response = execute(client, request);
            }
            connected = true;
        }

        private Response execute(OkHttpClient client, Request request) throws IOException {
            // Checked before creating the call and checked again after. A cancel or disconnect
            // that lands between the two, while call was not yet visible, still stops the request.
            if (cancelled || route.stopped || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Request interrupted");
            }
            call = client.newCall(request);
            if (cancelled || route.stopped) call.cancel();
            return call.execute();
        }

        private Response boundedSiteRequest(OkHttpClient client, Request request) throws IOException {
            // Both attempts are tagged, so send passes them straight through and each reaches
            // exactly one host.
            Request site = request.newBuilder()
                    .url(request.url().newBuilder().host(SITE_HOST).build())
                    .tag(SiteAttempt.class, SiteAttempt.ONCE)
                    .build();
            IOException primary = null;
            try {
                Response response = execute(client, site);
                if (!fallbackStatus(response.code())) return response;
                response.close();
            } catch (IOException error) {
                primary = error;
                // A cancellation is rethrown at once. Other errors are logged and kept so they can
                // be attached to a fallback failure.
                if (cancelled || route.stopped || Thread.currentThread().isInterrupted()) throw primary;
                Log.w("NetworkAccess", "Request to " + SITE_HOST + request.url().encodedPath()
                        + " failed; trying " + FALLBACK_HOST, primary);
            }
            Request fallback = request.newBuilder()
                    .url(request.url().newBuilder().host(FALLBACK_HOST).build())
                    .tag(SiteAttempt.class, SiteAttempt.ONCE)
                    .build();
            try {
                return execute(client, fallback);
            } catch (IOException error) {
                // If both hosts fail, the fallback's exception is thrown with the primary host's
                // error attached as suppressed.
                if (primary != null) error.addSuppressed(primary);
                throw error;
            }
        }
        @Override public int getResponseCode() throws IOException {
            connect();
            return response.code();
        }
        @Override public InputStream getInputStream() throws IOException {
            int code = getResponseCode();
            // Any status of 400 or above becomes an IOException such as "HTTP 404".
            // getResponseCode still reports the status without throwing.
            if (code >= 400 || response.body() == null) throw new IOException("HTTP " + code);
            return response.body().byteStream();
        }
        @Override public String getHeaderField(String name) {
            // Connection failures are swallowed here: header lookups return null, and the length
            // returns -1, as it also does when the length is unknown.
            try { connect(); return response.header(name); } catch (IOException e) { return null; }
        }
        @Override public long getContentLengthLong() {
            try {
                connect();
                return response.body() == null ? -1 : response.body().contentLength();
            } catch (IOException e) {
                return -1;
            }
        }
        @Override public void disconnect() {
            // Marks the connection cancelled so a later connect throws InterruptedIOException,
            // then stops any running call and releases the response body.
            cancelled = true;
            if (call != null) call.cancel();
            if (response != null) response.close();
        }
        @Override public boolean usingProxy() {
            // LAN mode is not counted as a proxy, even though every request goes through the home
            // server.
            return route.profile.mode == Mode.HTTP || route.profile.mode == Mode.SOCKS;
        }
    }

    private static boolean fallbackStatus(int code) {
        // 404 and 503 move to the fallback host; 403 and 410 do not.
        return code == 404 || code == 408 || code == 421 || code == 429 || code >= 500;
    }

    static void init(Context context) {
        ClientTrust.init(context);
        try {
            JSONObject object = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "{}"));
            // A missing mode means DIRECT. An unknown name throws IllegalArgumentException, which
            // the outer catch handles.
            Mode mode = Mode.valueOf(object.optString("mode", Mode.DIRECT.name()));
            String address = object.optString("address");
            String port = object.optString("port");
            String login = object.optString("login");
            boolean credentialsLost = false;
            String secret = "";
            // A secret that cannot be decrypted does not fail init. The profile is built directly,
            // without validation, with an empty secret, and the route refuses every request.
            if (object.has("secret")) {
                try {
                    secret = decrypt(object.getString("secret"));
                } catch (Exception error) {
                    credentialsLost = true;
                }
            }
            // The port is passed to Profile.of as a string but read with optInt for the
            // lost-credentials profile, which skips Profile.of.
            Profile profile = credentialsLost
                    ? new Profile(mode, address, object.optInt("port"), login, "")
                    : Profile.of(mode, address, port, login, secret);
            active = new Route(profile, credentialsLost);
        } catch (Exception error) {
            Log.w("NetworkAccess", "Cannot read network profile");
            // Any other read or validation failure gives a DIRECT route that refuses requests
            // until the user saves new settings.
            active = new Route(DIRECT, true);
        }
    }
    /**
     * Callers that hold this Route keep using it even after save replaces active.
     */
    static Route current() { return active; }
    static Profile profile() { return active.profile; }
    static boolean lan() { return active.profile.mode == Mode.LAN; }
    static String scope() { return active.profile.scope(); }
    static String scoped(String prefix) { return scoped(scope(), prefix); }
    static String scoped(String scope, String prefix) {
        return scope.isEmpty() ? prefix : scope + "-" + prefix;
    }

    /**
     * Binds the connection to whichever route is active at the moment of the call.
     */
    static HttpURLConnection open(String url) throws IOException { return current().open(url); }
    static HttpURLConnection open(URL url) throws IOException { return open(url.toString()); }
    static void callTimeout(HttpURLConnection connection, int milliseconds) {
        // Affects only connections created here, and only if set before connect; other
        // HttpURLConnection instances are ignored.
        if (connection instanceof Connection) ((Connection) connection).callTimeout = milliseconds;
    }

    static DefaultDataSource.Factory media(Context context) {
        // The call factory reads active on every request, so media playback follows a route change
        // without rebuilding the factory.
        OkHttpDataSource.Factory source = new OkHttpDataSource.Factory(request -> active.client.newCall(request))
                .setUserAgent("Teny-i-plenka");
        return new DefaultDataSource.Factory(context, source);
    }

    /**
     * Synchronized so saves do not interleave. Encryption and Route construction come before the
     * write, so a failure leaves both the preferences and active unchanged. commit writes
     * synchronously, and only after it succeeds is the route swapped and the old one cancelled,
     * which aborts its calls.
     */
    static synchronized void save(Context context, Profile profile) throws Exception {
        JSONObject object = new JSONObject()
                .put("mode", profile.mode.name())
                .put("address", profile.address)
                .put("port", profile.port)
                .put("login", profile.login);
        // An empty secret is not stored, and init then reads it back as "".
        if (!profile.secret.isEmpty()) object.put("secret", encrypt(profile.secret));
        Route next = new Route(profile);
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, object.toString()).commit()) {
            throw new IOException("Не удалось сохранить сетевые настройки.");
        }
        Route previous = active;
        active = next;
        previous.cancel();
        CoverDownloads.networkChanged();
    }

    static void test(Profile profile) throws Exception {
        Route test = new Route(profile);
        try {
            // In LAN mode SITE + "/hello" is mapped by localRequest to <home>/api/v1/hello. Other
            // modes fetch the catalog version file through the chosen proxy or directly.
            HttpURLConnection connection = test.open(profile.mode == Mode.LAN
                    ? SITE + "/hello" : SITE + "/catalog/version.json");
            try {
                // With redirects off, a redirect shows up as a non-200 status and fails the test.
                connection.setInstanceFollowRedirects(false);
                int httpCode = connection.getResponseCode();
                if (httpCode != HttpURLConnection.HTTP_OK) {
                    if (httpCode == 407) throw new UiMessages.Problem("Прокси отклонил данные входа.");
                    throw new UiMessages.Problem("Сервер вернул HTTP " + httpCode + ".");
                }
                if (profile.mode == Mode.LAN) {
                    try (InputStream content = connection.getInputStream()) {
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = content.read(buffer)) != -1) {
                            // The size is checked before each write, so at most 16384 bytes are
                            // buffered; the answer must also carry the expected schema.
                            if (response.size() + read > 16384) {
                                throw new UiMessages.Problem("Получен слишком большой ответ домашнего сервера.");
                            }
                            response.write(buffer, 0, read);
                        }
                        JSONObject hello = new JSONObject(response.toString("UTF-8"));
                        if (!LAN_SCHEMA.equals(hello.optString("schema"))) {
                            throw new UiMessages.Problem("Домашний сервер использует другой формат.");
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } finally {
            // The throwaway route is always cancelled, so its pooled connections do not linger
            // after the test.
            test.cancel();
        }
    }

    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    private static SecretKey secretKey() throws Exception {
        // Loads the AES key under ALIAS from AndroidKeyStore, creating it on first use. The key is
        // limited to GCM without padding, matching the transformation used by encrypt and decrypt.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    // Stored as Base64 of: IV length (one byte), IV, cipher text.
    private static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore chooses a random IV itself during init, and getIV returns it so it can be
        // stored.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] iv = cipher.getIV();
        // In GCM mode the output carries the 128-bit authentication tag after the encrypted bytes.
        byte[] cipherText = cipher.doFinal(bytes(value));
        ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + cipherText.length)
                .put((byte) iv.length).put(iv).put(cipherText);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    private static String decrypt(String value) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(value));
        // & 255 reads the length byte as unsigned. Truncated or altered data throws here or in
        // doFinal, and init treats that as lost credentials.
        byte[] iv = new byte[buffer.get() & 255];
        buffer.get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
