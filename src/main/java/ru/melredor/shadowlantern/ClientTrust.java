/*
 * Builds the TLS trust used by OkHttp clients: a server chain is checked first against the
 * platform's default trust store and, only if that rejects it, against a store built from bundled
 * PEM root assets. Before that second check, the chain is extended with bundled intermediate
 * certificates whose signatures actually verify. init must succeed once before configure has any
 * effect. The manager and socket factory are kept in static fields that init sets under its lock
 * and configure reads without one.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

final class ClientTrust {
    /**
     * Lets server() run the same check against either trust manager, passing whichever chain it
     * chooses (the original or the completed one).
     */
    interface Check { void run(X509TrustManager m, X509Certificate[] c) throws CertificateException; }
    /**
     * Stays null until init succeeds; configure treats a null manager or factory as "leave the
     * builder alone".
     */
    private static X509TrustManager manager;
    private static SSLSocketFactory factory;
    /**
     * roots collects both root assets in load order; issuers holds only intermediates, which are
     * used to complete chains and never become trust anchors.
     */
    private static List<X509Certificate> roots = Collections.emptyList(),
        issuers = Collections.emptyList();

    /**
     * Idempotent once manager is set. On any failure (missing asset, no PEM blocks, non-CA root)
     * it throws IllegalStateException and leaves manager null, so a later call retries, though
     * roots and issuers may already hold new lists.
     */
    static synchronized void init(Context app) {
        if (manager != null) return;
        try {
            roots = new ArrayList<>();
            roots.addAll(read(app, "network/mozilla-cacert.pem"));
            roots.addAll(read(app, "network/russian-trusted-root.pem"));
            issuers = read(app, "network/russian-trusted-sub.pem");
            // Passing a null store to defaultManager yields the platform's default anchors;
            // fromRoots yields a manager that trusts only the bundled roots.
            manager = new Combined(defaultManager(null), fromRoots(roots), issuers);
            factory = socketFactory(manager);
        } catch (Exception e) {
            throw new IllegalStateException("В сборке повреждён набор доверенных сертификатов.", e);
        }
    }

    /**
     * Copies both fields into locals so the null checks and the call see the same pair; before
     * init the builder keeps its default TLS setup.
     */
    static void configure(OkHttpClient.Builder builder) {
        X509TrustManager trust = manager;
        SSLSocketFactory ssl = factory;
        if (trust != null && ssl != null) builder.sslSocketFactory(ssl, trust);
    }

    /**
     * No key managers are supplied, so sockets from this factory present no client certificate; a
     * null random source selects the default.
     */
    static SSLSocketFactory socketFactory(X509TrustManager trust) throws GeneralSecurityException {
        var sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trust}, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Any certificate whose basic constraints mark it as not a CA (a negative value) aborts the
     * whole store. Entries are aliased root-0, root-1 and so on in iteration order, so the aliases
     * never collide.
     */
    static X509TrustManager fromRoots(Collection<X509Certificate> certificates)
            throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments initialises an empty in-memory key store.
        store.load(null, null);
        int index = 0;
        for (X509Certificate certificate : certificates) {
            if (certificate.getBasicConstraints() < 0)
                throw new CertificateException("CA required");
            store.setCertificateEntry("root-" + index++, certificate);
        }
        return defaultManager(store);
    }

    /**
     * A null store makes the factory use its default trust anchors. The first X509TrustManager
     * found is returned.
     */
    private static X509TrustManager defaultManager(KeyStore store)
            throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager item : factory.getTrustManagers())
            if (item instanceof X509TrustManager) return (X509TrustManager) item;
        throw new GeneralSecurityException("X509 trust manager unavailable");
    }

    /**
     * Reads the asset as text and parses every PEM certificate block in order; text between blocks
     * is ignored. An asset with no blocks throws, so init cannot end up with an empty root or
     * intermediate list.
     */
    static List<X509Certificate> read(Context app, String name)
            throws Exception {
        try (var input = app.getAssets().open(name)) {
            var text = TheatrePackage.text(input);
            var output = new ArrayList<X509Certificate>();
            // The reluctant .*? with DOTALL matches each BEGIN/END pair separately across line
            // breaks instead of one span from the first BEGIN to the last END.
            var matcher = Pattern
                    .compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----",
                        Pattern.DOTALL).matcher(text);
            var factory = CertificateFactory.getInstance("X.509");
            while (matcher.find()) {
                var encoded = matcher.group().getBytes(StandardCharsets.US_ASCII);
                try (var data = new ByteArrayInputStream(encoded)) {
                    output.add((X509Certificate) factory.generateCertificate(data));
                }
            }
            if (output.isEmpty())
                throw new CertificateException("Empty CA asset");
            return output;
        }
    }

    private ClientTrust() {}

    static final class Combined extends X509ExtendedTrustManager {
        private final X509TrustManager system, bundle;
        private final List<X509Certificate> intermediates;
        Combined(X509TrustManager system, X509TrustManager bundle,
                 List<X509Certificate> intermediates) {
            this.system = system;
            this.bundle = bundle;
            this.intermediates = intermediates;
        }

        /**
         * Works on a copy and appends to the end of the chain. Each round looks for an
         * intermediate, not already present, whose subject equals the last certificate's issuer
         * and whose key verifies that certificate's signature. Example: with [leaf issued by X]
         * and intermediates [X issued by R], it yields [leaf, X], and the next round finds nothing
         * and stops.
         */
        private X509Certificate[] complete(X509Certificate[] chain) {
            var output = new ArrayList<>(Arrays.asList(chain));
            // pass counts appended certificates, so the walk never adds more than
            // intermediates.size() certificates; it also stops as soon as a round adds nothing.
            for (int pass = 0; pass < intermediates.size() && !output.isEmpty();) {
                var last = output.get(output.size() - 1);
                boolean added = false;
                for (var candidate : intermediates) {
                    // The contains test uses certificate equality, which stops a self-issued or
                    // cyclic intermediate from being appended twice.
                    if (output.contains(candidate)
                            || !last.getIssuerX500Principal()
                                   .equals(candidate.getSubjectX500Principal())) continue;
                    try {
                        // The issuer-subject check above is only a fast filter;
                        // a spoofed name must never extend a server chain.
                        last.verify(candidate.getPublicKey());
                    } catch (GeneralSecurityException ignored) {
                        continue;
                    }
                    output.add(candidate);
                    pass++;
                    added = true;
                    break;
                }
                if (!added) break;
            }
            return output.toArray(new X509Certificate[0]);
        }

        /**
         * A null or empty chain is rejected before either manager runs. The bundled manager is
         * consulted only after the system manager throws; if both reject, the bundled manager's
         * exception is thrown with the system one attached as suppressed.
         */
        private void server(X509Certificate[] chain, Check check)
                throws CertificateException {
            if (chain == null || chain.length == 0)
                throw new CertificateException("Empty certificate chain");
            try {
                check.run(system, chain);
                return;
            } catch (CertificateException primary) {
                try {
                    check.run(bundle, complete(chain));
                } catch (CertificateException fallback) {
                    fallback.addSuppressed(primary);
                    throw fallback;
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            server(chain, (trust, certificates) ->
                trust.checkServerTrusted(certificates, authType));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            // The socket is forwarded to any manager that accepts it; a plain X509TrustManager
            // falls back to the two-argument check.
            server(chain, (trust, certificates) -> {
                if (trust instanceof X509ExtendedTrustManager extended)
                    extended.checkServerTrusted(certificates, authType, socket);
                else trust.checkServerTrusted(certificates, authType);
            });
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            server(chain, (trust, certificates) -> {
                if (trust instanceof X509ExtendedTrustManager extended)
                    extended.checkServerTrusted(certificates, authType, engine);
                else trust.checkServerTrusted(certificates, authType);
            });
        }

        /**
         * Client chains are checked by the system manager alone; the bundled roots play no part
         * here.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        /**
         * Returns the union of both managers' issuers, system ones first, with duplicates removed
         * by set equality.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            var output = new LinkedHashSet<>(Arrays.asList(system.getAcceptedIssuers()));
            output.addAll(Arrays.asList(bundle.getAcceptedIssuers()));
            return output.toArray(new X509Certificate[0]);
        }
    }
}
