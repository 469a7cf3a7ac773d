/*
 * Finds hands packages (files ending in ".teny-hands") on USB storage folders and turns each one
 * into a HandsPackage.Entry by reading JSON members from the zip archive. entries walks each
 * folder and its "hands" child with scan, collecting files by path, then builds entries one by one
 * and drops the ones that fail. entry reads the manifest, the credits and an optional text
 * catalogue, works out the play modes and checks schema support. member reads one archive member
 * under a byte limit, either by streaming for DocumentPath files or through ZipFile otherwise.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandsPortable {

  static List<HandsPackage.Entry> entries(Context context) {
    // Keyed by path and insertion-ordered, so results keep discovery order and a file reached
    // twice is listed once.
    Map<String, File> found = new LinkedHashMap<>();
    // Shared by every scan call, so a directory reached from both a root and its "hands" child is
    // listed only once.
    HashSet<String> visited = new HashSet<>();
    for (File root : MediaShelf.folders(MediaShelf.usb(context))) {
      scan(root, 0, found, visited);
      scan(StorageTargets.child(root, "hands"), 0, found, visited);
    }
    List<HandsPackage.Entry> entries = new ArrayList<>();
    for (File file : found.values()) {
      // A package whose manifest or credits cannot be read is logged and left out, so one broken
      // file does not empty the whole list.
      try {
        entries.add(entry(file));
      } catch (Exception error) {
        Log.w("HandsPortable", "Unreadable USB package", error);
      }
    }
    return entries;
  }

  private static void scan(
    File directory,
    int depth,
    Map<String, File> found,
    Set<String> visited
  ) {
    // Depth counts from each scan root, so directories at depths 0 through 5 are listed and deeper
    // ones are not; visited.add returning false also stops cycles.
    if (depth > 5 || !directory.isDirectory() || !visited.add(directory.getPath())) {
      return;
    }
    File[] children = directory.listFiles();
    // listFiles returns null when the directory cannot be read.
    if (children == null) return;
    for (File child : children) {
      String name = child.getName();
      if (name.startsWith(".")) {
        // Hidden entries are skipped.
      } else if (child.isFile() && name.endsWith(".teny-hands")) {
        found.put(child.getPath(), child);
      } else if (
        child.isDirectory() &&
        !Arrays.asList("figures", "voices", "frames", "audio", "images").contains(name)
      ) {
        scan(child, depth + 1, found, visited);
      }
    }
  }

  static boolean contains(Context context, File file) {
    File root = MediaShelf.usb(context);
    // The added "/" keeps a sibling whose path merely begins with the root's path, such as the
    // root path plus "2", from matching.
    return root != null && file != null &&
      (file.getPath().equals(root.getPath()) ||
       file.getPath().startsWith(root.getPath() + "/"));
  }

  static HandsPackage.Entry entry(File file) throws Exception {
    JSONObject manifest = json(file, "manifest.json");
    // The manifest names the credits and text members; a missing "kind", "credits",
    // "package_author" or author "name" throws, and entries then skips the package.
    String kind = manifest.getString("kind");
    String artist = json(file, manifest.getString("credits"))
      .getJSONObject("package_author").getString("name");
    // Each locale in the text catalogue with a non-empty title or description overwrites that
    // locale in the manifest's "titles" or "descriptions"; e.g. locales {"en":{"title":"X"}} sets
    // titles.en to X and keeps the other locales.
    if (manifest.has("text")) {
      try {
        JSONObject catalogue = json(file, manifest.getString("text"))
          .optJSONObject("locales");
        JSONObject titles = manifest.optJSONObject("titles");
        JSONObject descriptions = manifest.optJSONObject("descriptions");
        if (titles == null) titles = new JSONObject();
        if (descriptions == null) descriptions = new JSONObject();
        Iterator<String> locales;
        if (catalogue == null) locales = Collections.<String>emptyList().iterator();
        else locales = catalogue.keys();
        while (locales.hasNext()) {
          String locale = locales.next();
          JSONObject text = catalogue.optJSONObject(locale);
          if (text == null) continue;
          if (!text.optString("title").isEmpty()) {
            titles.put(locale, text.getString("title"));
          }
          if (!text.optString("description").isEmpty()) {
            descriptions.put(locale, text.getString("description"));
          }
        }
        manifest.put("titles", titles).put("descriptions", descriptions);
      } catch (Exception ignored) {
        // Localized texts are optional; a broken catalogue is ignored.
      }
    }
    Set<String> modes = new LinkedHashSet<>();
    // Lessons only get "learn"; other kinds gain "watch", "hands_view", "rehearse" and "live" from
    // manifest keys, in that insertion order.
    if (kind.equals("lesson")) modes.add("learn");
    else {
      if (manifest.has("timeline") || manifest.has("recording")) modes.add("watch");
      JSONObject recording = manifest.optJSONObject("recording");
      if (manifest.optBoolean("hands_view") ||
          (recording != null && recording.has("hands_view"))) {
        modes.add("hands_view");
      }
      if (manifest.has("score")) {
        modes.add("rehearse");
        modes.add("live");
      }
    }
    // The standard version goes into the last argument only when it is unsupported, otherwise an
    // empty string is passed.
    boolean supported = HandsPackage.supports(
      manifest.optString("schema"), manifest.optString("standard_version"));
    return new HandsPackage.Entry(
      manifest, artist, manifest.getString("cover"), 0L, new JSONArray(), modes,
      file, file.length(), "",
      supported ? "" : manifest.optString("standard_version"));
  }

  static Bitmap cover(HandsPackage.Entry entry) throws Exception {
    // Cover bytes are capped at 8 MiB; decodeByteArray returns null when the bytes are not a
    // decodable image.
    byte[] bytes = member(entry.file, entry.cover, 8 * 1024 * 1024);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  private static JSONObject json(File file, String name) throws Exception {
    // JSON members are capped at 1 MiB and decoded as UTF-8.
    return new JSONObject(new String(member(file, name, 1024 * 1024), StandardCharsets.UTF_8));
  }

  private static byte[] member(File file, String name, int limit) throws Exception {
    // DocumentPath files are opened through StorageTargets.input and read as a stream, entry by
    // entry, until the name matches, so a late member costs a pass over everything before it.
    if (file instanceof DocumentPath) {
      try (ZipInputStream zip = new ZipInputStream(StorageTargets.input(file))) {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          if (entry.getName().equals(name)) {
            return HandsStore.read(zip, limit);
          }
        }
      }
    } else try (ZipFile zip = new ZipFile(file)) {
      ZipEntry entry = zip.getEntry(name);
      if (entry == null) throw new IOException("В пакете нет " + name);
      try (InputStream input = zip.getInputStream(entry)) {
        return HandsStore.read(input, limit);
      }
    }
    // Reached when a streamed archive ends without an entry of that name.
    throw new IOException("В пакете нет " + name);
  }

  private HandsPortable() {}
}
