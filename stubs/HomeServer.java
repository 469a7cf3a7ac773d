// Stand-in for the app's home server (LAN mode, "Домашний сервер"), made for tests and local runs.
// It serves files from a data folder the way NetworkAccess.localRequest addresses them, and can also
// play the HTTPS site hosts behind a local SOCKS5 or HTTP CONNECT proxy. JDK only, 127.0.0.1 only.
//
//   java stubs/HomeServer.java <port> <data-folder> [--code SECRET] [--tls KEYSTORE.p12 PASSWORD]
//        [--socks] [--proxy] [--login USER:PASSWORD] [--stdin] [--verbose]
//
// port 0 = ephemeral. Prints "listening http|https|socks|proxy <port>" lines on stdout.
//   GET /api/v1/hello           -> {"schema":"teny-home-1"}
//   GET /api/v1/<path>          -> <data>/site/<path>
//   GET /api/v1/upstream/<b64>  -> <data>/<host>/<path> (site hosts -> <data>/site/<path>); query ignored
//   HTTPS (by Host header)      -> same files; other *.example hosts -> <data>/<host>/<path>
// --code: /api/v1 needs "Authorization: Bearer SECRET" (else 401). --tls defaults to
// stubs/tls/server.p12 (password "standin") when present. --socks/--proxy tunnel *.example:443 to the
// HTTPS listener; --login makes them ask for credentials. --stdin: exit when stdin closes.
// --verbose: one log line per request on stderr.
//
// stubs/tls/server.p12 (leaf for every *.example host the app uses, signed by the stand-in sub CA):
//   openssl req -new -newkey rsa:2048 -nodes -keyout leaf.key -subj "/CN=primary.example" -out leaf.csr
//   openssl x509 -req -in leaf.csr -CA sub.pem -CAkey sub.key -set_serial 0x$(openssl rand -hex 16) \
//       -days 3649 -sha256 -extfile leaf.ext -out leaf.pem      (leaf.ext: CA:FALSE, serverAuth, SANs)
//   openssl pkcs12 -export -name server -inkey leaf.key -in leaf.pem -certfile sub.pem \
//       -passout pass:standin -out stubs/tls/server.p12
//   keytool -list -v -keystore stubs/tls/server.p12 -storetype PKCS12 -storepass standin

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public class HomeServer {
    static final Set<String> SITE_HOSTS = Set.of("primary.example", "mirror.example", "extras.example");
    static final Pattern HOST = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    static final Pattern URL = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)([^?#]*).*", Pattern.DOTALL);
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    record Gzipped(long size, long mtime, byte[] bytes) {}
    static final Map<Path, Gzipped> gzipped = new ConcurrentHashMap<>();
    static InetAddress loopback;
    static Path data;
    static String code = "", login;
    static boolean verbose;
    static int httpsPort;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) fail("usage: java stubs/HomeServer.java <port> <data-folder> [--code S] "
                + "[--tls P12 PASS] [--socks] [--proxy] [--login USER:PASS] [--stdin] [--verbose]");
        loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        data = Path.of(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(data)) fail("no data folder " + data);
        Path keystore = null;
        String password = "standin";
        boolean socks = false, proxy = false, stdin = false;
        try {
            for (int i = 2; i < args.length; i++) {
                switch (args[i]) {
                    case "--code" -> code = args[++i];
                    case "--tls" -> { keystore = Path.of(args[++i]); password = args[++i]; }
                    case "--socks" -> socks = true;
                    case "--proxy" -> proxy = true;
                    case "--login" -> login = args[++i];
                    case "--stdin" -> stdin = true;
                    case "--verbose" -> verbose = true;
                    default -> fail("unknown option " + args[i]);
                }
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            fail("option " + args[args.length - 1] + " needs a value");
        }
        if (login != null && login.indexOf(':') < 0) fail("--login wants USER:PASSWORD");
        if (keystore == null) {
            for (Path fixed : List.of(Path.of("stubs/tls/server.p12"), data.resolveSibling("tls/server.p12"))) {
                if (Files.isRegularFile(fixed)) { keystore = fixed; break; }
            }
        }
        if ((socks || proxy) && keystore == null) fail("--socks and --proxy need a TLS keystore (--tls)");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> handle(exchange, false));
        http.setExecutor(pool);
        http.start();
        System.out.println("listening http " + http.getAddress().getPort());
        if (keystore != null) {
            char[] secret = password.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(keystore)) { store.load(input, secret); }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, secret);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", exchange -> handle(exchange, true));
            https.setExecutor(pool);
            https.start();
            httpsPort = https.getAddress().getPort();
            System.out.println("listening https " + httpsPort);
        }
        if (socks) System.out.println("listening socks " + listen(HomeServer::socks));
        if (proxy) System.out.println("listening proxy " + listen(HomeServer::connect));
        System.out.flush();
        if (stdin) {
            while (System.in.read() != -1) { /* wait for the parent to close our stdin */ }
            System.exit(0);
        }
    }

    static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }

    // ---- HTTP and HTTPS -------------------------------------------------------------------------

    static void handle(HttpExchange exchange, boolean tls) {
        String target = "";
        try {
            target = serve(exchange, tls);
        } catch (Exception error) {
            if (verbose) error.printStackTrace();
            try { if (exchange.getResponseCode() < 0) reply(exchange, 500, "server error"); }
            catch (IOException ignored) { }
        } finally {
            if (verbose) System.err.println(exchange.getRequestMethod() + " " + (tls ? "https://"
                    + exchange.getRequestHeaders().getFirst("Host") : "") + exchange.getRequestURI()
                    + target + " -> " + exchange.getResponseCode());
            exchange.close();
        }
    }

    /** Answers one request; returns the decoded upstream address for the log, or "". */
    static String serve(HttpExchange exchange, boolean tls) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            reply(exchange, 405, "only GET and HEAD");
            return "";
        }
        String path = exchange.getRequestURI().getPath(), target = "";
        Path root;
        if (tls) {
            String host = Objects.toString(exchange.getRequestHeaders().getFirst("Host"), "");
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            root = host.endsWith(".example") ? rootFor(host) : null;
        } else {
            if (path == null || !path.startsWith("/api/v1/")) { reply(exchange, 404, "not found"); return ""; }
            if (!code.isEmpty() && !MessageDigest.isEqual(bytes("Bearer " + code),
                    bytes(Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), "")))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"home\"");
                reply(exchange, 401, "access code required");
                return "";
            }
            path = path.substring("/api/v1".length());
            if (path.equals("/hello")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, bytes("{\"schema\":\"teny-home-1\"}"));
                return "";
            }
            if (path.startsWith("/upstream/")) {
                Matcher url;
                try {
                    String encoded = exchange.getRequestURI().getRawPath().substring("/api/v1/upstream/".length());
                    target = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
                    url = URL.matcher(target);
                    if (!url.matches()) throw new IllegalArgumentException();
                    path = URLDecoder.decode(url.group(3).replace("+", "%2B"), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException malformed) {
                    reply(exchange, 400, "bad upstream address");
                    return "";
                }
                String host = url.group(2).replaceFirst("^.*@", "").replaceFirst(":\\d*$", "");
                root = rootFor(host.toLowerCase(Locale.ROOT));
            } else {
                root = data.resolve("site");
            }
        }
        Path file = root == null ? null : inside(root, path);
        if (file == null) reply(exchange, 404, "not found");
        else sendFile(exchange, file);
        return target.isEmpty() ? "" : " (" + target + ")";
    }

    /** The folder that holds a host's files: the site hosts share <data>/site. */
    static Path rootFor(String host) {
        if (SITE_HOSTS.contains(host)) return data.resolve("site");
        return HOST.matcher(host).matches() ? data.resolve(host) : null;
    }

    /** root + path, or null when a segment would leave the root. */
    static Path inside(Path root, String path) {
        Path result = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..") || segment.contains("\\") || segment.contains("\0"))
                return null;
            result = result.resolve(segment);
        }
        return result.equals(root) ? null : result;
    }

    static void sendFile(HttpExchange exchange, Path file) throws IOException {
        byte[] made = null;
        long size, mtime;
        String name = file.getFileName().toString();
        Path plain = file.resolveSibling(name.replaceFirst("\\.gz$", ""));
        if (Files.isRegularFile(file)) {
            size = Files.size(file);
            mtime = Files.getLastModifiedTime(file).toMillis();
        } else if (name.endsWith(".gz") && !plain.equals(file) && Files.isRegularFile(plain)) {
            made = gzip(plain);            // <x>.gz is missing but <x> exists: compress it on demand
            size = made.length;
            mtime = Files.getLastModifiedTime(plain).toMillis();
        } else {
            reply(exchange, 404, "not found");
            return;
        }
        String etag = '"' + Long.toHexString(size) + "-" + Long.toHexString(mtime) + (made != null ? "-gz" : "") + '"';
        Headers headers = exchange.getResponseHeaders();
        headers.set("ETag", etag);
        headers.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(mtime)));
        if (notModified(exchange.getRequestHeaders(), etag, mtime)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", type(file));
        long start = 0, end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only a single range is parsed here; a multi-range header such as bytes=0-1,4-5 does not
        // match, and the whole body goes out with 200, where a server that offers multipart ranges
        // would answer 206 with each part.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())
                && (m.group(1).isEmpty() || m.group(2).isEmpty()
                    || Long.parseLong(m.group(1)) <= Long.parseLong(m.group(2)))) {
            if (m.group(1).isEmpty()) {           // bytes=-n: the last n bytes
                long n = Long.parseLong(m.group(2));
                start = n == 0 ? size : Math.max(0, size - n);
            } else {                              // bytes=a- and bytes=a-b
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= size) {
                headers.set("Content-Range", "bytes */" + size);
                reply(exchange, 416, "range not satisfiable");
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD") || length == 0) {
            headers.set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (made != null) {
                output.write(made, (int) start, (int) length);
            } else {
                try (InputStream input = Files.newInputStream(file)) {
                    input.skipNBytes(start);
                    byte[] buffer = new byte[65536];
                    for (long left = length; left > 0; ) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) throw new EOFException("file shrank: " + file);
                        output.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
        }
    }

    static boolean notModified(Headers request, String etag, long mtime) {
        String match = request.getFirst("If-None-Match");
        if (match != null) {
            for (String tag : match.split(","))
                if (tag.trim().equals("*") || tag.trim().replaceFirst("^W/", "").equals(etag)) return true;
            return false;
        }
        String since = request.getFirst("If-Modified-Since");
        try {
            return since != null && mtime / 1000
                    <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (DateTimeException unreadable) {
            return false;
        }
    }

    /** The gzip of a file, kept in memory until the file changes. */
    static byte[] gzip(Path plain) throws IOException {
        Path key = plain.toRealPath();
        long size = Files.size(key), mtime = Files.getLastModifiedTime(key).toMillis();
        Gzipped cached = gzipped.get(key);
        if (cached != null && cached.size == size && cached.mtime == mtime) return cached.bytes;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (OutputStream output = new GZIPOutputStream(buffer)) { Files.copy(key, output); }
        gzipped.put(key, new Gzipped(size, mtime, buffer.toByteArray()));
        return buffer.toByteArray();
    }

    static String type(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        Path parent = file.getParent();
        if (name.equals("index.json") && parent != null && parent.getFileName().toString().equals("news"))
            return "application/feed+json";
        return switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "json" -> "application/json";
            case "gz" -> "application/gzip";
            case "apk" -> "application/vnd.android.package-archive";
            case "mp3" -> "audio/mpeg";
            case "ogg" -> "audio/ogg";
            case "mp4" -> "video/mp4";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "pdf" -> "application/pdf";
            case "cbz", "zip" -> "application/zip";
            case "html", "htm" -> "text/html; charset=utf-8";
            case "txt" -> "text/plain; charset=utf-8";
            case "md" -> "text/markdown; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, bytes(text + "\n"));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    // ---- SOCKS5 (RFC 1928/1929) and HTTP CONNECT proxies -----------------------------------------

    interface Session { void run(Socket client) throws Exception; }

    static int listen(Session session) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> {
                        try (client) {
                            client.setSoTimeout(30_000);
                            session.run(client);
                        } catch (Exception error) {
                            if (verbose) System.err.println("proxy session: " + error);
                        }
                    });
                } catch (IOException error) {
                    if (verbose) System.err.println("accept: " + error);
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Only *.example names on port 443 are tunnelled, and always to the local HTTPS listener. */
    static boolean allowed(String host, int port) {
        String name = host == null ? "" : host.toLowerCase(Locale.ROOT);
        boolean ok = port == 443 && name.endsWith(".example") && HOST.matcher(name).matches();
        if (verbose) System.err.println("tunnel " + host + ":" + port + (ok ? " -> https " + httpsPort : " refused"));
        return ok;
    }

    static void socks(Socket client) throws Exception {
        DataInputStream input = new DataInputStream(client.getInputStream());
        OutputStream output = client.getOutputStream();
        if (input.readUnsignedByte() != 5) return;
        byte[] methods = input.readNBytes(input.readUnsignedByte());
        int wanted = login == null ? 0 : 2;
        boolean offered = false;
        for (byte method : methods) offered |= method == wanted;
        output.write(new byte[]{5, (byte) (offered ? wanted : 0xFF)});
        output.flush();
        if (!offered) return;
        if (wanted == 2) {
            if (input.readUnsignedByte() != 1) return;
            String user = new String(input.readNBytes(input.readUnsignedByte()), StandardCharsets.UTF_8);
            String secret = new String(input.readNBytes(input.readUnsignedByte()), StandardCharsets.UTF_8);
            boolean ok = login.equals(user + ":" + secret) && login.indexOf(':') == user.length();
            output.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            output.flush();
            if (!ok) return;
        }
        if (input.readUnsignedByte() != 5) return;
        int command = input.readUnsignedByte();
        input.readUnsignedByte();
        String host = null;
        // Address types 1 (IPv4) and 4 (IPv6) are read and dropped, leaving host null, so allowed
        // refuses them with reply 2; a general SOCKS5 proxy can connect to a literal IP address,
        // while this one tunnels only domain names.
        switch (input.readUnsignedByte()) {
            case 1 -> input.readFully(new byte[4]);
            case 4 -> input.readFully(new byte[16]);
            case 3 -> host = new String(input.readNBytes(input.readUnsignedByte()), StandardCharsets.US_ASCII);
            default -> { output.write(new byte[]{5, 8, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
        }
        int port = input.readUnsignedShort();
        int status = command != 1 ? 7 : allowed(host, port) ? 0 : 2;
        Socket target = null;
        if (status == 0) {
            try { target = new Socket(loopback, httpsPort); } catch (IOException refused) { status = 5; }
        }
        output.write(new byte[]{5, (byte) status, 0, 1, 127, 0, 0, 1, 0, 0});
        output.flush();
        if (target != null) pipe(client, target);
    }

    static void connect(Socket client) throws Exception {
        InputStream input = client.getInputStream();
        OutputStream output = client.getOutputStream();
        while (true) {
            List<String> head = head(input);
            if (head.isEmpty()) return;
            String[] request = head.get(0).split(" ");
            // Only CONNECT is handled; a request for an absolute http URL, which a general HTTP
            // proxy would forward, gets 405 and the connection closes.
            if (request.length != 3 || !request[0].equals("CONNECT")) {
                answer(output, "405 Method Not Allowed", "Allow: CONNECT\r\nConnection: close\r\n");
                return;
            }
            String credentials = "";
            for (String line : head) {
                if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) credentials = line.substring(20).trim();
            }
            if (login != null && !basic(credentials)) {
                // The connection stays open, so the client may send the next CONNECT on it.
                answer(output, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"stand-in\"\r\n");
                continue;
            }
            int colon = request[1].lastIndexOf(':');
            int port = -1;
            try { port = Integer.parseInt(request[1].substring(colon + 1)); } catch (RuntimeException bad) { }
            if (colon < 0 || !allowed(request[1].substring(0, colon), port)) {
                answer(output, "403 Forbidden", "Connection: close\r\n");
                return;
            }
            Socket target;
            try { target = new Socket(loopback, httpsPort); }
            catch (IOException refused) { answer(output, "502 Bad Gateway", "Connection: close\r\n"); return; }
            output.write(bytes("HTTP/1.1 200 Connection established\r\n\r\n"));
            output.flush();
            pipe(client, target);
            return;
        }
    }

    static boolean basic(String credentials) {
        if (!credentials.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            byte[] decoded = Base64.getDecoder().decode(credentials.substring(6).trim());
            return MessageDigest.isEqual(decoded, bytes(login));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    static void answer(OutputStream output, String status, String headers) throws IOException {
        output.write(bytes("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n"));
        output.flush();
    }

    /**
     * The request line and header lines up to the blank line; empty at end of stream. Reads byte by
     * byte, so nothing after the head is taken from the socket.
     */
    static List<String> head(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>();
        for (int total = 0, c; total < 16384 && (c = input.read()) != -1; total++) {
            if (c == '\r') continue;
            if (c != '\n') { line.write(c); continue; }
            if (line.size() == 0) return lines;
            lines.add(line.toString(StandardCharsets.ISO_8859_1));
            line.reset();
        }
        return List.of();
    }

    /** Copies both ways until both sides are done. */
    static void pipe(Socket client, Socket target) throws Exception {
        try (target) {
            client.setSoTimeout(0);
            Future<?> back = pool.submit(() -> copy(target, client));
            copy(client, target);
            back.get();
        }
    }

    static void copy(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) { }
        try { to.shutdownOutput(); } catch (IOException ignored) { }
    }
}
