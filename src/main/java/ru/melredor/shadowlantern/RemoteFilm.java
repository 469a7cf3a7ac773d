/*
 * Downloads archive web pages, builds films from them, and stores built films as JSON for later
 * use. gallery turns a slideshow page into a film of frame URLs, and rgdbLink finds a nebdeti.ru
 * item id on a catalog page. save and load write and read films as files under archive-sources in
 * the app files directory.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteFilm {
 static String html(String url, boolean windows1251) throws IOException {
  // At most 4 << 20 bytes (4 MiB) are read, and windows1251 chooses the page encoding.
  return new String(CatalogActivity.read(url, 4 << 20),
    Charset.forName(windows1251 ? "windows-1251" : "UTF-8"));
 }
 static ArchiveCatalog.Film gallery(CatalogStore.Item copy) throws Exception {
  String html = html(copy.url, false);
  // The non-greedy match ends at the first closing div, so only images before any nested div are
  // seen.
  Matcher show = Pattern.compile("<div[^>]*class=\"cycle-slideshow\"[^>]*>(.*?)</div>",
    Pattern.DOTALL).matcher(html);
  if (!show.find()) throw new IOException(
    "Архив не опубликовал покадровую копию этой ленты.");
  Matcher images = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']",
    Pattern.CASE_INSENSITIVE).matcher(show.group(1));
  Set<String> unique = new LinkedHashSet<>();
  while (images.find()) {
   // Sources are resolved against the page URL after unescaping &amp;.
   URL frame = new URL(new URL(copy.url), images.group(1).replace("&amp;", "&"));
   // Only frames under /uploads/ on diafilmy.su are kept, rebuilt as https with their path and
   // query. The LinkedHashSet drops repeats but keeps page order.
   if (frame.getHost().equals("diafilmy.su") && frame.getPath().startsWith("/uploads/"))
    unique.add("https://diafilmy.su" + frame.getFile());
  }
  if (unique.isEmpty()) throw new IOException("В записи архива нет кадров.");
  List<URL> urls = new ArrayList<>();
  for (String frame : unique) urls.add(new URL(frame));
  int year = 0;
  // A year that is not a number becomes 0.
  try { year = Integer.parseInt(copy.year); } catch (NumberFormatException ignored) {}
  return new ArchiveCatalog.Film("su-" + copy.id, copy.title, copy.url, year,
    copy.rubric, urls.toArray(new URL[0]), "", copy.kind);
 }

 static String rgdbLink(CatalogStore.Item copy) throws Exception {
  String html = html(copy.url, true);
  Matcher links = Pattern.compile("href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
    .matcher(html);
  while (links.find()) {
   String link = links.group(1).replace("&amp;", "&");
   // A handle link is turned into a uuid through the nebdeti.ru pid lookup, reading at most
   // 256,000 bytes. If the reply lacks a 36-character uuid, the code moves on to the direct-link
   // check and then to the next link.
   Matcher handle = Pattern.compile("(?:arch\\.rgdb\\.ru|nebdeti\\.ru)/(?:xmlui/)?handle/(123456789/\\d+)")
     .matcher(link);
   if (handle.find()) {
    String endpoint = "https://nebdeti.ru/server/api/pid/find?id=" + handle.group(1);
    String info = new String(CatalogActivity.read(endpoint, 256_000),
      StandardCharsets.UTF_8);
    String uuid = new JSONObject(info).optString("uuid");
    if (uuid.matches("[0-9a-f-]{36}")) return uuid;
   }
   Matcher video = Pattern.compile("(?:view\\.nebdeti\\.ru|nebdeti\\.ru)/[^\"']*[?&]id=([0-9a-f-]{36})")
     .matcher(link);
   // A direct view link already carries the 36-character id in its query.
   if (video.find()) return video.group(1);
  }
  // An empty string means no usable link was found.
  return "";
 }

 static void save(Context context, ArchiveCatalog.Film film) throws Exception {
  JSONObject row = new JSONObject();
  row.put("id", film.id);   row.put("title", film.title);
  row.put("source", film.source);   row.put("kind", film.kind);
  row.put("category", film.category);   row.put("year", film.year);
  row.put("video", film.video);
  JSONArray frames = new JSONArray();
  for (URL frame : film.frames) frames.put(frame.toString());
  row.put("frames", frames);
  // archive_audio is written only when there are tracks. A null track is kept as an empty string
  // so track positions are preserved.
  if (film.archiveAudio.length > 0) {
   JSONArray tracks = new JSONArray();
   for (URL track : film.archiveAudio) tracks.put(track == null ? "" : track.toString());
   row.put("archive_audio", tracks);
  }
  File directory = new File(context.getFilesDir(), "archive-sources");
  // The mkdirs result is ignored; if the directory is missing, the stream throws.
  directory.mkdirs();
  try (Writer writer = new OutputStreamWriter(
    new FileOutputStream(new File(directory, film.id + ".json")),
    StandardCharsets.UTF_8)) {
   writer.write(row.toString());
  }
 }

 static ArchiveCatalog.Film load(Context context, String identifier) {
  // The pattern limits identifiers to 1–80 letters, digits, _ and -, so the file name stays inside
  // archive-sources.
  if (identifier == null || !identifier.matches("[a-zA-Z0-9_-]{1,80}")) return null;
  try (InputStream input = new FileInputStream(new File(
    new File(context.getFilesDir(), "archive-sources"), identifier + ".json"))) {
   ByteArrayOutputStream output = new ByteArrayOutputStream();
   byte[] buffer = new byte[8192];
   for (int value = input.read(buffer); value != -1; value = input.read(buffer))
    output.write(buffer, 0, value);
   JSONObject row = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
   JSONArray array = row.getJSONArray("frames");
   URL[] frames = new URL[array.length()];
   for (int i = 0; i < frames.length; ++i) frames[i] = new URL(array.getString(i));
   // title, source, year and category are required, while video and kind have defaults. Any read
   // or parse failure returns null.
   return new ArchiveCatalog.Film(identifier, row.getString("title"), row.getString("source"),
     row.getInt("year"), row.getString("category"), frames,
     row.optString("video", ""), row.optString("kind", "film"),
     ArchiveFilmSound.audio(row.optJSONArray("archive_audio"), frames.length));
  } catch (Exception ignored) { return null; }
 }
}
