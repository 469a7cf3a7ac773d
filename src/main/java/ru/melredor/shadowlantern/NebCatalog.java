/*
 * Searches one remote catalog collection and turns the JSON reply into a page of films. The search
 * URL is built from the free text, a rubric clause and the author, illustrator and year filters.
 * The body is read up to 2 MiB, decoded as UTF-8 and handed to Page, which reads the paging counts
 * and builds one Film per result. A non-200 status, an oversized body or an unexpected JSON shape
 * all reach the caller as an IOException.
 */
package ru.melredor.shadowlantern;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NebCatalog {
    /**
     * Sent as the scope parameter, so every search is limited to this one collection.
     */
    private static final String COLLECTION = "a7cfc912-eb2c-42b3-ac18-900a49cda07f";

    /**
     * The query, author, artist and year arguments must be non-null, because isEmpty is called on
     * each of them; the sort value is always sent, even when it is empty.
     */
    static Page get(String query, String author, String artist, String year, String rubric, String sort, int page) throws IOException {
        Uri.Builder uri = Uri.parse("https://nebdeti.ru/server/api/discover/search/objects").buildUpon()
                .appendQueryParameter("scope", COLLECTION)
                .appendQueryParameter("size", "24")
                .appendQueryParameter("page", Integer.toString(page));
        String catalogRubric = Rubrics.query(rubric);
        if (!catalogRubric.isEmpty()) {
            // The user's text is wrapped in parentheses so that its own operators cannot bind to
            // the rubric clause; for example "fox" with clause R becomes "(fox) AND R", and an
            // empty query becomes just R.
            query = query.isEmpty() ? catalogRubric : "(" + query + ") AND " + catalogRubric;
        }
        if (!query.isEmpty()) {
            uri.appendQueryParameter("query", query);
        }
        uri.appendQueryParameter("sort", sort);
        if (!author.isEmpty()) {
            // Filter values take the form "value,operator": author and illustrator match by
            // substring, while the year must match exactly.
            uri.appendQueryParameter("f.author", author + ",contains");
        }
        if (!artist.isEmpty()) {
            uri.appendQueryParameter("f.illustrator", artist + ",contains");
        }
        if (!year.isEmpty()) {
            uri.appendQueryParameter("f.dateIssued", year + ",equals");
        }

        HttpURLConnection connection = NetworkAccess.open(uri.build().toString());
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        // Asks for the HAL form, whose _embedded wrappers are the structure Page walks.
        connection.setRequestProperty("Accept", "application/hal+json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Архив временно недоступен.");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] part = new byte[16 * 1024];
                int read;
                while ((read = input.read(part)) != -1) {
                    // The size check runs before the write, so the buffer never passes 2,097,152
                    // bytes; at 2,090,000 bytes, a full 16,384-byte read would make 2,106,384 and
                    // throws instead.
                    if (body.size() + read > 2 * 1024 * 1024) {
                        throw new IOException("Ответ архива слишком большой.");
                    }
                    body.write(part, 0, read);
                }
            }
            return new Page(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
        } catch (JSONException failure) {
            throw new IOException("Архив изменил формат каталога.", failure);
        } finally {
            // Runs on every path, including the thrown errors above.
            connection.disconnect();
        }
    }

    static final class Page {
        final int page;
        final int pages;
        final int total;
        final List<Film> films = new ArrayList<>();

        Page(JSONObject json) throws JSONException {
            JSONObject search = json.getJSONObject("_embedded").getJSONObject("searchResult");
            JSONObject info = search.getJSONObject("page");
            page = info.getInt("number");
            pages = info.getInt("totalPages");
            total = info.getInt("totalElements");
            // A missing results block means an empty page: the counts are still set and films
            // stays empty. A malformed entry inside the array, however, fails the whole page.
            JSONObject embedded = search.optJSONObject("_embedded");
            JSONArray objects = embedded == null ? null : embedded.optJSONArray("objects");
            if (objects == null) {
                return;
            }
            for (int i = 0; i < objects.length(); i++) {
                films.add(new Film(objects.getJSONObject(i)
                        .getJSONObject("_embedded").getJSONObject("indexableObject")));
            }
        }
    }

    static final class Film {
        final String id;
        final String title;
        final String author;
        final String artist;
        final String year;
        final String frames;
        final String rubric;

        Film(JSONObject item) throws JSONException {
            id = item.getString("uuid");
            title = item.getString("name");
            // The id is pasted into the viewer URL unescaped, so it must be exactly 36 characters
            // of lowercase hex digits and hyphens. The name is read first, so a missing name fails
            // before this check.
            if (!id.matches("[0-9a-f-]{36}")) {
                throw new JSONException("Invalid archive ID");
            }
            JSONObject meta = item.getJSONObject("metadata");
            author = value(meta, "dc.contributor.author");
            artist = value(meta, "dc.contributor.illustrator");
            year = value(meta, "dc.date.issued");
            frames = value(meta, "dc.pagination");
            rubric = value(meta, "dc.type");
        }

        String viewer() {
            return "https://view.nebdeti.ru/web/embed.html?id=" + id;
        }

        /**
         * With year "1965", author "A" and no artist or rubric, this gives "1965 · A". An empty
         * year leaves the text starting with " · ".
         */
        String description() {
            return year + (author.isEmpty() ? "" : " · " + author)
                    + (artist.isEmpty() ? "" : "\nХудожник " + artist)
                    + (rubric.isEmpty() ? "" : "\n" + rubric);
        }

        /**
         * Collects every non-empty "value" string under the key and joins them with ", ". A
         * missing key, or entries that are not objects, give "" or are skipped.
         */
        private static String value(JSONObject meta, String key) {
            JSONArray array = meta.optJSONArray(key);
            List<String> values = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null && !item.optString("value").isEmpty()) {
                        values.add(item.optString("value"));
                    }
                }
            }
            return TextUtils.join(", ", values);
        }
    }
}
