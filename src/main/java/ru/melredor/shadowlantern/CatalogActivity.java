package ru.melredor.shadowlantern;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The film and slides catalogue screen. */
public final class CatalogActivity extends TvActivity {
    /** A GET through the app's network route: status 200 and at most limit bytes. */
    static byte[] read(String url, int limit) throws IOException {
        HttpURLConnection connection = NetworkAccess.open(url);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Сервер ответил " + connection.getResponseCode() + ".");
            try (InputStream input = connection.getInputStream()) {
                return HandsStore.read(input, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("catalogue-screens issue");
    }
}
